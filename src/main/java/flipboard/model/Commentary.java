package flipboard.model;

import java.util.List;

/** One comment, like or contributor entry of an item or magazine. */
public class Commentary {
    public String id;
    public String type;
    public String text;
    public String parentCommentId;
    public String authorDisplayName;
    public String authorUsername;
    public Image authorImage;
    public long dateCreated;
    public List<FeedSectionLink> sectionLinks;
}
