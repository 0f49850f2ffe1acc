package flipboard.model.flapresponse;

import java.util.List;

/** Whether a user name is free to use. */
public class CheckUsernameResponse extends FlipboardBaseResponse {
    public boolean available;
    public List<String> suggestions;
}
