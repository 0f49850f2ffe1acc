/*
 * Wraps a stored TocSection together with feed data loaded at run time: items, sidebar groups and
 * a Meta that SectionUpdater fills in. A section is identified by its remote id, compared
 * URL-decoded and ignoring case, with an optional favorite id as a second name. Type checks
 * combine the feed type string with the remote id or board id, while following and ownership ask
 * the current user held by FlipboardManager. Removing a contributor changes the list before the
 * server answers and undoes the change if the request fails.
 */
package flipboard.service;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import flipboard.model.AdMetricValues;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.SidebarGroup;
import flipboard.model.TocSection;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;

/**
 * A feed the app can show: a topic, magazine, board, profile, community or the cover stories.
 * What is stored of it is its TocSection; items, sidebar and metadata come from the server.
 */
public class Section {
    /**
     * The only part User.save keeps: title, type, service and image are all read through it.
     */
    private final TocSection toc;
    /**
     * Final and changed in place by SectionUpdater, so anyone holding this Meta sees later loads.
     */
    private final Meta meta = new Meta();
    private List<FeedItem> items = new ArrayList<>();
    private List<SidebarGroup> sidebarGroups = new ArrayList<>();
    /**
     * A second id the section answers to in hasId, and the key getFavoriteKey prefers when set.
     */
    private String favoriteRemoteId;
    private boolean favorited;
    private boolean preselectTopics = true;
    private AdMetricValues adMetricValues;
    private int adId;
    private String adType;
    private String referringSectionId;

    /** What the feed's metadata says about the section. */
    public static class Meta {
        public String magazineTarget;
        public String rootTopic;
        public String adHints;
        public boolean noAds;
        public boolean restricted;
        public String alternateTitle;
        public String authorDisplayName;
        public String authorUserId;
        public FeedItem ownerItem;
        public FeedSectionLink profileSectionLink;
        public List<Commentary> contributors;
        public List<Metric> metrics;
        /**
         * Starts as an empty CommunityInfo, and SectionUpdater keeps it when the metadata has
         * none, so a loaded feed never leaves it null.
         */
        public CommunityInfo community = new CommunityInfo();
        public String mastheadLogoLight;
        public String mastheadLogoDark;
        public String mastHeadAvatarLight;
        /** The topic has a customization (TopicCustomizeSheet) to pick its subtopics from. */
        public boolean personalizable;
        /**
         * Written by SectionUpdater only when the metadata has the key, so a missing key does not
         * reset it to false.
         */
        private boolean dynamicFeed;

        public boolean getDynamicFeed() {
            return dynamicFeed;
        }

        public void setDynamicFeed(boolean dynamicFeed) {
            this.dynamicFeed = dynamicFeed;
        }

        public FeedSectionLink getProfileSectionLink() {
            return profileSectionLink;
        }
    }

    /** A count shown for the section, such as its followers. */
    public static class Metric {
        public String type;
        public String value;
    }

    public static class CommunityInfo {
        public boolean member;

        public boolean isMember() {
            return member;
        }
    }

    /**
     * Builds a fresh TocSection from the parts, as User does for cover stories and
     * FlipboardManager does for first-launch picks.
     */
    public Section(String remoteId, String feedType, String title, String service, String image, boolean isPrivate) {
        toc = new TocSection(remoteId, feedType);
        toc.setTitle(title);
        toc.setService(service);
        toc.setImage(image);
        toc.set_private(isPrivate);
    }

    public Section(TocSection toc) {
        this.toc = toc;
    }

    public TocSection getTocSection() {
        return toc;
    }

    public Meta getMeta() {
        return meta;
    }

    public String getRemoteId() {
        return toc.getRemoteid();
    }

    public String getTitle() {
        return toc.getTitle();
    }

    public String getService() {
        return toc.getService();
    }

    public String getFeedType() {
        return toc.getFeedType();
    }

    public String getImage() {
        return toc.getImage();
    }

    /** Ids compare URL-decoded and ignoring case ("flipboard/topic%2Fart" is "flipboard/topic/art"). */
    public static boolean isSameRemoteId(String a, String b) {
        // Null on either side gives false, even when both are null; "Flipboard/Topic%2FArt" and
        // "flipboard/topic/art" decode to strings equal ignoring case, so they match.
        return a != null && b != null && Uri.decode(a).equalsIgnoreCase(Uri.decode(b));
    }

    public boolean hasId(String id) {
        // Because of the favorite id, User's lookups also find this section when they are given
        // that id.
        return isSameRemoteId(getRemoteId(), id) || isSameRemoteId(favoriteRemoteId, id);
    }

    public boolean isSameSection(Section other) {
        return other != null && isSameRemoteId(getRemoteId(), other.getRemoteId());
    }

    private boolean isType(String type) {
        return type.equals(getFeedType());
    }

    public boolean isTopic() {
        // The prefix test is case-sensitive and runs on the raw id, unlike isSameRemoteId:
        // "flipboard/topic%2Fart" matches, "Flipboard/topic/art" does not.
        return isType("topic") || (getRemoteId() != null && getRemoteId().startsWith("flipboard/topic"));
    }

    public boolean isTopicGroup() {
        return isType("topicgroup");
    }

    public boolean isMagazine() {
        return isType("magazine");
    }

    public boolean isBoard() {
        // Any section with a board id counts as a board, so every topical board is also a board.
        return isType("board") || toc.getBoardId() != null;
    }

    public boolean isTopicalBoard() {
        return toc.getBoardId() != null;
    }

    public boolean isCommunity() {
        return isType("community");
    }

    public boolean isCoverStories() {
        return User.COVER_STORIES_ID.equals(getRemoteId());
    }

    public boolean isRestricted() {
        return meta.restricted;
    }

    public boolean isPersonalizable() {
        // Boards always qualify; a topic qualifies only once loaded metadata sets personalizable.
        return isBoard() || (isTopic() && meta.personalizable);
    }

    public boolean requiresTopicSelection() {
        return isTopicGroup();
    }

    public boolean isAdEnabled() {
        return !meta.noAds;
    }

    public boolean isFollowable() {
        // Cover stories and restricted sections can never be followed; the overload below also
        // refuses them when the user's following is disabled.
        return !isCoverStories() && !isRestricted();
    }

    public boolean isFollowable(User user) {
        return !user.isFollowingDisabled() && isFollowable();
    }

    public boolean isFollowing() {
        // Matches by remote id through User, so a different Section object with the same id still
        // counts as followed.
        return FlipboardManager.getInstance().getUser().isFollowing(this);
    }

    /** Magazines the user made, and boards (always the user's own). */
    public boolean isUserOwned() {
        return isBoard() || (isMagazine() && canEdit(FlipboardManager.getInstance().getUser()));
    }

    public boolean canEdit(User user) {
        // Before metadata is loaded, authorUserId is null and this is false; a null uid is false
        // as well.
        return isMagazine() && user.uid != null && user.uid.equals(meta.authorUserId);
    }

    public boolean useAlternateTitle() {
        return meta.alternateTitle != null;
    }

    public String getAlternateTitle() {
        return meta.alternateTitle;
    }

    public String getTopicName() {
        return isTopic() ? getTitle() : null;
    }

    public String getAuthorDisplayName() {
        return meta.authorDisplayName;
    }

    public FeedItem getOwnerItem() {
        return meta.ownerItem;
    }

    public CommunityInfo getCommunityInfo() {
        return meta.community;
    }

    public List<Commentary> getContributors() {
        return meta.contributors;
    }

    /** Takes the contributor off at once; a failed request puts it back before the callback runs. */
    public void removeContributor(final Commentary contributor, final ApiClient.Callback<java.util.Map<String, Object>> callback) {
        final List<Commentary> contributors = meta.contributors;
        // -1 when there is no list or the contributor is not in it; then nothing is removed and
        // nothing is restored, but the request is still sent.
        final int index = contributors == null ? -1 : contributors.indexOf(contributor);
        if (index >= 0) {
            contributors.remove(index);
        }
        FlipboardManager.getInstance().getApiClient().removeContributor(getRemoteId(), contributor.id, new ApiClient.Callback<java.util.Map<String, Object>>() {
            @Override
            public void onSuccess(java.util.Map<String, Object> result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(String message) {
                if (index >= 0) {
                    // Puts it back at its old position, moved to the end if the list has shrunk
                    // meanwhile: old index 4 in a list now 2 long goes to position 2.
                    contributors.add(Math.min(index, contributors.size()), contributor);
                }
                callback.onFailure(message);
            }
        });
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void setItems(List<FeedItem> items) {
        // Null becomes an empty list, so findItem, getCoverItem and getSidebarGroups never meet
        // null.
        this.items = items != null ? items : new ArrayList<FeedItem>();
    }

    public void setSidebarGroups(List<SidebarGroup> groups) {
        sidebarGroups = groups != null ? groups : new ArrayList<SidebarGroup>();
    }

    public FeedItem findItem(String id) {
        for (FeedItem item : items) {
            // The id must not be null; the first match in feed order wins.
            if (id.equals(item.getIdString())) {
                return item;
            }
        }
        return null;
    }

    public FeedItem getCoverItem() {
        return items.isEmpty() ? null : items.get(0);
    }

    /** The sidebar groups of the feed, loading the feed first if it never was; on the main thread. */
    public Observable<List<SidebarGroup>> getSidebarGroups() {
        // An empty item list is taken as never loaded, so a feed that loads with zero items is
        // fetched again (30 items, not limited) on every call.
        Observable<Section> loaded = items.isEmpty() ? SectionUpdater.load(this, false) : Observable.just(this);
        return loaded.map(section -> section.sidebarGroups).observeOn(AndroidSchedulers.mainThread());
    }

    public Observable<Metric> getMetric(String type) {
        // With no metrics the Observable completes at once with no value; several metrics of the
        // same type are all emitted.
        List<Metric> metrics = meta.metrics != null ? meta.metrics : new ArrayList<Metric>();
        return Observable.fromIterable(metrics).filter(metric -> type.equals(metric.type));
    }

    public boolean getPreselectTopics() {
        return preselectTopics;
    }

    public void setPreselectTopics(boolean preselect) {
        preselectTopics = preselect;
    }

    public void setFavoriteRemoteId(String id) {
        favoriteRemoteId = id;
    }

    public String getFavoriteKey() {
        // Falls back to the remote id, so the key is null only when both are null.
        return favoriteRemoteId != null ? favoriteRemoteId : getRemoteId();
    }

    public void setFavorited(boolean favorited) {
        this.favorited = favorited;
    }

    /** Ad metrics of the ad the section was reached from; a follow then counts for that ad. */
    public void applyMetricValues(AdMetricValues values) {
        adMetricValues = values;
    }

    public AdMetricValues getAdMetricValues() {
        return adMetricValues;
    }

    public int getAdId() {
        return adId;
    }

    public String getAdType() {
        return adType;
    }

    public String getReferringSectionId() {
        return referringSectionId;
    }

    @Override
    public String toString() {
        return "Section(" + getRemoteId() + ")";
    }
}
