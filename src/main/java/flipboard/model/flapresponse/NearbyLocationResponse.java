/*
 * Adds the nearby places, as section links, to the base success and error fields.
 */
package flipboard.model.flapresponse;

import flipboard.model.FeedSectionLink;

import java.util.List;

/** Places near a location. */
public class NearbyLocationResponse extends FlipboardBaseResponse {
    public List<FeedSectionLink> items;
}
