package flipboard.createMagazine;

import flipboard.model.Magazine;
import flipboard.model.flapresponse.FlipboardBaseResponse;

/** Answer to createMagazine: the new magazine when it worked. */
public class CreateMagazineResponse extends FlipboardBaseResponse {
    public Magazine magazine;
}
