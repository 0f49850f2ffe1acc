package flipboard.model;

import java.util.List;

/** Commentary of items, one entry per item id. */
public class CommentaryResult {
    public boolean success;
    public List<Item> items;

    public static class Item {
        public String id;
        public int commentCount;
        public int likeCount;
        public List<Commentary> commentary;
    }
}
