package flipboard.model;

/** The video currently playing. */
public class VideoItem<T> extends ValidItem<T> {
    public VideoUrlItem<T> video;
}
