package flipboard.model;

import java.util.List;

/** Answer of the account endpoints: the user's id and connected services. */
public class UserInfo {
    public boolean success;
    public String errormessage;
    public int errorcode;
    public String userid;
    public List<UserService> myServices;
}
