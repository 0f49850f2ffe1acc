package flipboard.model.flapresponse;

/** Count of unread notifications. */
public class UnreadNotificationsResponse extends FlipboardBaseResponse {
    public int unreadCount;
}
