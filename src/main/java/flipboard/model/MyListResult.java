package flipboard.model;

import java.util.List;

/** Lists owned by the user (thanks lists, nearby places). */
public class MyListResult {
    public boolean success;
    public List<FeedSectionLink> items;
    public String pageKey;
}
