/*
 * Plain bean with getters and setters and no logic; all four fields are null until set.
 */
package com.valrovan.damingecg.data;

/**
 * One guardian of the user: account id, login name, display name and password.
 */
public class GuardianData {
    private String id;
    private String login_name;
    private String username;
    private String password;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLogin_name() {
        return login_name;
    }

    public void setLogin_name(String login_name) {
        this.login_name = login_name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
