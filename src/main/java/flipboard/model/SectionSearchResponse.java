/*
 * Holds the result list; each result's remoteid is typed Object, so readers must check its type
 * before treating it as text.
 */
package flipboard.model;

import java.util.List;

/** Section search answer. */
public class SectionSearchResponse {
    public List<SearchResultItem> searchResultItems;

    public static class SearchResultItem {
        public Object remoteid;
        public String title;
        public String feedType;
        public Image image;
    }
}
