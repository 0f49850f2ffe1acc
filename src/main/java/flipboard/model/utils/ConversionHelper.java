/*
 * Builds one Magazine per feed item, keeping their order, and takes id, title and description from
 * the item's section link when it has one.
 */
package flipboard.model.utils;

import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Magazine;

import java.util.ArrayList;
import java.util.List;

/** Turns feed items that stand for magazines into magazines. */
public class ConversionHelper {
    public static List<Magazine> feedItemListToMagazineList(List<FeedItem> items) {
        List<Magazine> magazines = new ArrayList<>();
        // A null input yields an empty, mutable list, never null.
        if (items == null) {
            return magazines;
        }
        for (FeedItem item : items) {
            FeedSectionLink link = item.getSection();
            Magazine magazine = new Magazine();
            magazine.remoteid = link != null ? link.remoteid : item.id;
            // remoteid and description take the link's value even when it is null, but the title
            // falls back to the item's title when the link's title is null.
            magazine.title = link != null && link.title != null ? link.title : item.getTitle();
            magazine.description = link != null ? link.description : item.excerptText;
            // The image comes through getAvailableImage, so a post without its own image borrows
            // its first child's.
            magazine.image = item.getAvailableImage();
            magazine.author.displayName = item.getAuthorDisplayName();
            magazines.add(magazine);
        }
        return magazines;
    }
}
