package flipboard.model;

/** A user mention inside a comment text; sent as a form field, so toString is its JSON. */
public class MentionLink {
    public String userid;
    public String username;
    public int offset;
    public int length;

    @Override
    public String toString() {
        return "{\"type\":\"user\",\"userid\":\"" + userid + "\",\"username\":\"" + username + "\",\"offset\":" + offset + ",\"length\":" + length + "}";
    }
}
