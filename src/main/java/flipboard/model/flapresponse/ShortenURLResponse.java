package flipboard.model.flapresponse;

/** Short URL of a link. */
public class ShortenURLResponse extends FlipboardBaseResponse {
    public String result;
}
