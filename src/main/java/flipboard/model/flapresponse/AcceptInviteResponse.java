package flipboard.model.flapresponse;

/** Answer to accepting a contributor invite. */
public class AcceptInviteResponse extends FlipboardBaseResponse {
    public String magazineTarget;
}
