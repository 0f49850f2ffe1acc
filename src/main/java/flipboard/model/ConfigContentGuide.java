package flipboard.model;

import java.util.List;

/** The content guide: editions and their sections. */
public class ConfigContentGuide {
    public List<Edition> editions;

    public static class Edition {
        public String id;
        public String displayName;
        public String language;
        public String locale;
        public List<FeedSectionLink> sections;
    }
}
