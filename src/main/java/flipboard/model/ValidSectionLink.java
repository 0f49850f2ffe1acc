package flipboard.model;

/** A section link that has what opening it needs. */
public class ValidSectionLink {
    public String remoteId;
    public String title;
    public String feedType;
    public Image image;
}
