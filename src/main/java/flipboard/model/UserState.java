package flipboard.model;

/** The user's synced state: settings that follow the account. */
public class UserState {
    public boolean success;
    public int revision;
    public boolean adsEnabled = true;
    public State state = new State();

    public static class State {
        public int muteCount;
        /** Names of the authors the user muted. */
        public java.util.List<String> mutedAuthors;
    }
}
