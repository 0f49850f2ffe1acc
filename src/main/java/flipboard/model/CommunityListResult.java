package flipboard.model;

import java.util.List;

/** Members or groups of a community, one page. */
public class CommunityListResult {
    public boolean success;
    public List<FeedSectionLink> items;
    public String pageKey;
}
