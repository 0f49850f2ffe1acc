package flipboard.model;

import java.util.List;

/** A feed answer parsed in one piece (not streamed). */
public class FeedItemStream {
    public boolean success;
    public List<FeedItem> items;
    public String pageKey;
}
