package flipboard.model;

/** A category offered on first launch. Equal when the remote ids match, so it can live in a Set. */
public class FirstRunSection {
    public String remoteid;
    public String title;
    public String imageURL;
    public boolean preselected;

    @Override
    public boolean equals(Object o) {
        return o instanceof FirstRunSection && String.valueOf(remoteid).equals(String.valueOf(((FirstRunSection) o).remoteid));
    }

    @Override
    public int hashCode() {
        return String.valueOf(remoteid).hashCode();
    }
}
