package flipboard.model;

import java.util.List;
import java.util.Map;

/** Answer of the account endpoints: the user's id and connected services. */
public class UserInfo {
    public boolean success;
    public String errormessage;
    public int errorcode;
    public String userid;
    public List<UserService> myServices;
    /** The account's push notification settings by name (on or off). */
    public Map<String, Boolean> pushNotificationSettings;
}
