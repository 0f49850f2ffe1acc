/*
 * Adds the guide's sections, as links, to the base success and error fields.
 */
package flipboard.model.flapresponse;

import flipboard.model.FeedSectionLink;

import java.util.List;

/** A section's content guide. */
public class ContentGuideResponse extends FlipboardBaseResponse {
    public List<FeedSectionLink> sections;
}
