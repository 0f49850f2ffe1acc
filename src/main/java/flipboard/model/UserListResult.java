package flipboard.model;

import java.util.List;

/** One page of users; a null pageKey ends the list. */
public class UserListResult {
    public boolean success;
    public List<FeedSectionLink> items;
    public String pageKey;
}
