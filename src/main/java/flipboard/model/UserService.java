package flipboard.model;

/** A service account of the user as the server reports it. */
public class UserService {
    public String service;
    public String serviceUsername;
    public String screenname;
    public String userid;
    private String email;
    private boolean confirmedEmail;

    public String getEmail() {
        return email;
    }

    public boolean getConfirmedEmail() {
        return confirmedEmail;
    }
}
