/*
 * Adds the contributors, as Commentary entries, to the base success and error fields.
 */
package flipboard.model.flapresponse;

import flipboard.model.Commentary;

import java.util.List;

/** Contributors of a magazine. */
public class ContributorsResponse extends FlipboardBaseResponse {
    public List<Commentary> items;
}
