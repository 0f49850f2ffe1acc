package flipboard.model;

/** A link from an item or user list to a section (user, topic, magazine). */
public class FeedSectionLink {
    public String remoteid;
    public String feedType;
    public String title;
    public String description;
    public String verifiedType;
    public String username;
    /** The link's role: "author", "detail", "magazine", ... */
    public String type;
    public String service;
    public Image image;
    public Image tileImage;
    public boolean isFollowingAuthor;
}
