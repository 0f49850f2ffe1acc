package flipboard.model;

import java.util.List;

/** A group of items shown beside a section's feed. */
public class SidebarGroup {
    public String title;
    public String usageType;
    public List<FeedItem> items;

    public boolean isMagazineUsageType() {
        return "magazines".equals(usageType);
    }
}
