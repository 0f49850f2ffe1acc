package flipboard.model.flapresponse;

/** What every server answer has: whether it worked, and why not. */
public class FlipboardBaseResponse {
    public boolean success;
    public String errormessage;
    public int errorcode;
}
