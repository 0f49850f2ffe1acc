/*
 * A success flag plus the storyboards, each carried as a plain FeedItem.
 */
package flipboard.model;

import java.util.List;

/** The user's storyboards. */
public class ListStoryboardsResponse {
    public boolean success;
    public List<FeedItem> storyboards;
}
