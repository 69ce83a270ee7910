/*
 * A write-only holder: each field is set through its setter and read only by Gson, which
 * serializes the private fields under their names, so renaming a field changes the JSON key sent.
 * Fields never set stay null, and by default Gson leaves null fields out of its output, so only
 * the values that were set are sent.
 */
package com.valrovan.damingecg.data;

/**
 * The profile the user edits, turned into JSON by Gson for the profile update. Field names are the
 * keys of the getUserInfo reply, so Gson writes the same keys the server sends.
 */
public class Account {
    private String accountCode;
    private String name;
    private String sex;
    /**
     * The spelling mbirthDay is the JSON key itself and must stay as it is.
     */
    private String mbirthDay;
    private String height;
    private String weight;
    private String city;
    private String telephoneNo;
    private String mobile;
    private String address;
    private String postCode;
    private String remark;
    private String email;

    public void setAccountCode(String accountCode) {
        this.accountCode = accountCode;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public void setMbirthDay(String mbirthDay) {
        this.mbirthDay = mbirthDay;
    }

    public void setHeight(String height) {
        this.height = height;
    }

    public void setWeight(String weight) {
        this.weight = weight;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setTelephoneNo(String telephoneNo) {
        this.telephoneNo = telephoneNo;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
