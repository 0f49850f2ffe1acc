/*
 * Holds one feed entry's server fields, most public and some private behind getters, along with
 * live native ad objects. Several getters fill gaps instead of returning raw values. getService
 * falls back to "flipboard" and getFeedItemSocialId to id. getPrimaryItem unwraps a post to its
 * first child, and getAvailableImage searches the item, its primary item and refersTo. Identity
 * rests on id through equals and hashCode, so sets and maps of items dedupe by id.
 */
package flipboard.model;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import java.util.List;

/** One entry of a feed: an article, video, section link, status or ad. */
public class FeedItem {
    public String id;
    public String type;
    private String service;
    private String title;
    public String excerptText;
    public String subtitle;
    public String caption;
    public String sourceURL;
    public String h264URL;
    public String videoSiteURL;
    public String verifiedType;
    private String authorDisplayName;
    private String authorUsername;
    private Image authorImage;
    public Image image;
    private FeedSectionLink section;
    public List<FeedSectionLink> sectionLinks;
    public List<FeedItem> items;
    public FeedItem refersTo;
    public boolean canReply;
    public String socialId;
    public long dateCreated;
    /** Seconds of video. */
    public long duration;
    /**
     * Each starts as the shared immutable empty list, so reading needs no null check, but adding
     * to it throws until a real list replaces it.
     */
    public List<String> brandSafetyTags = java.util.Collections.emptyList();
    public List<String> brandSafetyKeywords = java.util.Collections.emptyList();
    public List<String> brandSafetyAdjacentTopics = java.util.Collections.emptyList();
    // Ad items
    private Ad flintAd;
    private AdMetricValues adMetricValues;
    public Vast vast;
    public AdHolder adHolder;
    public String advertiserName;
    public String clickValue;
    public String impressionValue;
    public List<String> clickTrackingUrls;
    /**
     * transient keeps these live Google ad objects out of Java serialization and out of
     * serializers that skip transient fields.
     */
    public transient NativeAd dfpUnifiedNativeAd;
    public transient NativeCustomFormatAd dfpNativeCustomTemplateAd;

    public static class Vast {
        public VastAd ad;
    }

    public static class VastAd {
        public List<String> impression;
    }

    public static class AdHolder {
        public Ad ad;
    }

    public String getIdString() {
        return id;
    }

    /** A post wraps the item it shares; every other item is its own primary item. */
    public FeedItem getPrimaryItem() {
        // A post whose items list is null or empty counts as its own primary item; otherwise the
        // first child wins and later children are ignored.
        return "post".equals(type) && items != null && !items.isEmpty() ? items.get(0) : this;
    }

    public String getService() {
        return service != null ? service : "flipboard";
    }

    public boolean hasSocialContext() {
        return service != null && !"flipboard".equals(service);
    }

    public boolean isGoogleReaderItem() {
        return "googlereader".equals(service);
    }

    public boolean isSection() {
        return "section".equals(type);
    }

    public boolean getCanReply() {
        return canReply;
    }

    public String getFeedItemSocialId() {
        return socialId != null ? socialId : id;
    }

    public String getTitle() {
        return title;
    }

    public String getStrippedTitle() {
        return strip(title);
    }

    public String getStrippedExcerptText() {
        return strip(excerptText);
    }

    public String getAuthorDisplayName() {
        return authorDisplayName;
    }

    public String getAuthorUsername() {
        return authorUsername;
    }

    public Image getAuthorImage() {
        return authorImage;
    }

    public FeedSectionLink getSection() {
        return section;
    }

    /** The link the item's detail view opens: the "detail" section link, else the item's section. */
    public FeedSectionLink getDetailSectionLink() {
        if (sectionLinks != null) {
            for (FeedSectionLink link : sectionLinks) {
                // The first link typed "detail" wins; if none matches, or sectionLinks is null,
                // the item's own section is returned, and that may be null.
                if ("detail".equals(link.type)) {
                    return link;
                }
            }
        }
        return section;
    }

    public Image getAvailableImage() {
        if (image != null) {
            return image;
        }
        // Without its own image, a post delegates to its first child, whose search can reach that
        // child's refersTo; this post's own refersTo is then never checked.
        FeedItem primary = getPrimaryItem();
        if (primary != this) {
            return primary.getAvailableImage();
        }
        return refersTo != null ? refersTo.getAvailableImage() : null;
    }

    public Ad getFlintAd() {
        return flintAd;
    }

    public AdMetricValues getAdMetricValues() {
        return adMetricValues;
    }

    public boolean isMraidFullBleed() {
        return flintAd != null && flintAd.mraidFullBleed;
    }

    public boolean isDfpCustomTemplateAd() {
        return dfpNativeCustomTemplateAd != null;
    }

    private static String strip(String html) {
        // Removes anything between angle brackets and trims, e.g. " <b>Hi</b> there " becomes "Hi
        // there"; entities such as &amp; stay as they are.
        return html == null ? null : html.replaceAll("<[^>]*>", "").trim();
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests on id alone, so two copies of an item with different fields match; an
        // item with a null id matches nothing.
        return o instanceof FeedItem && id != null && id.equals(((FeedItem) o).id);
    }

    @Override
    public int hashCode() {
        // Same id gives the same hash, as equals needs; a null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }
}
