/*
 * Adds favorites and their version to the base fields; opt-outs sit one level deeper, in
 * optOut.feedSections, so both levels need null checks.
 */
package flipboard.model.flapresponse;

import flipboard.model.FeedSection;

import java.util.List;

/** The user's carousel favorites and hidden sections. */
public class FavoritesResponse extends FlipboardBaseResponse {
    public List<FeedSection> results;
    public OptOut optOut;
    public int version;

    public static class OptOut {
        public List<FeedSection> feedSections;
    }
}
