package flipboard.model;

/** A checked, typed view of a feed item; legacyItem is the item it was made from. */
public class ValidItem<T> {
    public String id;
    public String type;
    public String title;
    public String sourceDomain;
    public T legacyItem;
}
