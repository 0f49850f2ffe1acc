package flipboard.model;

/** A video item that plays from a URL. */
public class VideoUrlItem<T> extends ValidItem<T> {
    public String videoUrl;
    public Image image;
    public FeedSectionLink authorSectionLink;
    /** Seconds. */
    public Long duration;
    public Long dateCreated;
}
