package flipboard.model.flapresponse;

/** Short URL of a section. */
public class ShortenSectionResponse extends FlipboardBaseResponse {
    public String result;
}
