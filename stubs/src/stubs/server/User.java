// Stand-in for the app's HTTPS server: one account as AppServer keeps it.
package stubs.server;

/**
 * One account. Text fields hold what the app sends and reads back as text; password is the
 * encrypted form the app sends (null for a WeChat account, which has none).
 */
public class User {
    public String accountCode;
    public String userName;
    public String password;
    public String name = "";
    /** "1" male, "0" female, "" unknown. */
    public String sex = "";
    /** Birth date as the profile form writes it, e.g. "1990-3-7". */
    public String mbirthDay = "";
    public String height = "";
    public String weight = "";
    public String city = "";
    public String telephoneNo = "";
    public String mobile = "";
    /** The bound patch's MAC; empty means no patch, which the app treats as a guardian. */
    public String equipmentNumber = "";
    public String address = "";
    public String postCode = "";
    public String remark = "";
    public String email = "";
    /** "user", "guardian" or "dualRole". */
    public String roleName = "user";
    public String flag = "1";
    /** "0" makes the app ask for a new password at sign-in; a password change sets "1". */
    public String updateFlag = "1";
    /** Last status from setLoginStatus ("4" on sign-out); a sign-in sets "1". */
    public String status = "1";
    /** 0 means disabled: the sign-in answers but the app refuses to go on. */
    public int enabled = 1;
    public int organId;
    /** Heart-rate limits sent in the profile's alarmSetting (alertType "1"). */
    public String upperLimit = "160";
    public String floorLimit = "40";
    /** End of the paid package in epoch milliseconds, or null for none. */
    public Long packageEndDate;
}
