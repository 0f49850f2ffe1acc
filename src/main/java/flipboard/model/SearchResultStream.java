package flipboard.model;

import java.util.List;

/** Section search results in one piece. */
public class SearchResultStream {
    public boolean success;
    public List<SectionSearchResponse.SearchResultItem> searchResultItems;
}
