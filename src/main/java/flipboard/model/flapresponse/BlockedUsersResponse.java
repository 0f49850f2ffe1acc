/*
 * Adds the blocked users, as section links, to the base success and error fields.
 */
package flipboard.model.flapresponse;

import flipboard.model.FeedSectionLink;

import java.util.List;

/** Users the user blocked. */
public class BlockedUsersResponse extends FlipboardBaseResponse {
    public List<FeedSectionLink> items;
}
