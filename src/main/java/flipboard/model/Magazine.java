/*
 * Public fields for one magazine; only author starts with a value.
 */
package flipboard.model;

/** A magazine of a user. */
public class Magazine {
    public String remoteid;
    public String magazineTarget;
    public String title;
    public String description;
    public String magazineVisibility;
    public boolean magazineContributorsCanInviteOthers;
    public Image image;
    /**
     * Created empty so callers can set displayName directly without a null check, as the
     * conversion helper does.
     */
    public Author author = new Author();

    public static class Author {
        public String userid;
        public String displayName;
    }
}
