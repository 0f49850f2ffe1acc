package flipboard.model.flapresponse;

/** Whether an email is free to use. */
public class CheckEmailResponse extends FlipboardBaseResponse {
    public boolean available;
}
