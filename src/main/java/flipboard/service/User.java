/*
 * Holds the signed-in or anonymous user: followed sections, connected accounts keyed by service,
 * magazines, push settings and a synced UserState. Following and unfollowing match sections by
 * remote id through Section.hasId and post each change as FollowingChanged on ServiceEventBus.
 * Sections asked for but not followed are cached by id, so all callers share one object. save
 * writes a reduced Stored snapshot as JSON under one prefs key, and load rebuilds a User from it,
 * putting cover stories back and posting account and state events again.
 */
package flipboard.service;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import flipboard.model.FeedSectionLink;
import flipboard.model.Magazine;
import flipboard.model.TocSection;
import flipboard.model.UserService;
import flipboard.model.UserState;

/**
 * The app's user: anonymous (uid "0") until a login, with the sections it follows, its connected
 * accounts, magazines and synced state. Stored in the app prefs as JSON.
 */
public class User {
    public static final String ANONYMOUS_UID = "0";
    public static final String COVER_STORIES_ID = "auth/flipboard/coverstories";
    private static final String PREFS_KEY = "user";

    /**
     * A null uid also counts as anonymous in isAnonymous.
     */
    public String uid;
    /** The server wants a new login before anything is posted. */
    public boolean loginRequired;
    private boolean readOnly;
    /**
     * Starts with cover stories at index 0, which getCoverStories falls back to.
     */
    private final List<Section> sections = new ArrayList<>();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    /**
     * Keyed by the exact id string, without the decoding and case folding followed uses; never
     * saved.
     */
    private final Map<String, Section> unfollowed = new HashMap<>();
    private List<Magazine> magazines = new ArrayList<>();
    private Map<String, Boolean> pushNotificationSettings;
    private UserState state = new UserState();
    /**
     * 0 until setState runs, so needsUpdate is then true for any interval up to the current time.
     */
    private long lastUpdated;

    public User(String uid) {
        this.uid = uid;
        sections.add(new Section(COVER_STORIES_ID, "section", "Cover Stories", "flipboard", null, false));
    }

    public boolean isAnonymous() {
        return uid == null || ANONYMOUS_UID.equals(uid);
    }

    public boolean isLoggedIn() {
        return !isAnonymous();
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public boolean isFollowingDisabled() {
        return readOnly;
    }

    public boolean isPersonalizationDisabled() {
        return readOnly;
    }

    public Section getCoverStories() {
        Section cover = followed(COVER_STORIES_ID);
        // If cover stories was unfollowed, the first followed section is returned instead; with an
        // empty list get(0) throws IndexOutOfBoundsException.
        return cover != null ? cover : sections.get(0);
    }

    public List<Section> getSections() {
        return sections;
    }

    private Section followed(String remoteId) {
        for (Section section : sections) {
            // The first match in list order wins; hasId also accepts a section's favorite id.
            if (section.hasId(remoteId)) {
                return section;
            }
        }
        return null;
    }

    /** A followed section, else one handed over for the comments screen. */
    public Section findSectionById(String remoteId) {
        Section section = followed(remoteId);
        return section != null ? section : CommentItemStore.INSTANCE.findSection(remoteId);
    }

    /** Follows the section (once); followers are told through the service event bus. */
    public void addSection(Section section) {
        // Checked by id, not by object: adding a second section with a followed id does nothing
        // and posts no event.
        if (followed(section.getRemoteId()) == null) {
            sections.add(section);
            ServiceEventBus.getEventBus().post(new FollowingChanged(section));
        }
    }

    public void removeSection(Section section) {
        // Removes the followed instance with that id, which may be a different object; when
        // nothing is followed, remove(null) is false and no event is posted. The event carries the
        // section passed in.
        if (sections.remove(followed(section.getRemoteId()))) {
            ServiceEventBus.getEventBus().post(new FollowingChanged(section));
        }
    }

    public boolean isFollowing(Section section) {
        return followed(section.getRemoteId()) != null;
    }

    /** The followed section with that id, or a new unfollowed one made from the rest. */
    public Section getSectionById(String remoteId, String feedType, String title, String service, String image, boolean isPrivate) {
        Section section = findSectionById(remoteId);
        // Followed sections take precedence on every call; the cache is keyed by the exact string,
        // so "a%2Fb" and "a/b" get two entries here although followed treats them as one.
        if (section == null) {
            // Kept, so every screen that asks for an unfollowed section shares what was loaded into it.
            section = unfollowed.get(remoteId);
            if (section == null) {
                section = new Section(remoteId, feedType, title, service, image, isPrivate);
                unfollowed.put(remoteId, section);
            }
        }
        return section;
    }

    public Section getSectionForLink(FeedSectionLink link) {
        return getSectionById(link.remoteid, link.feedType, link.title, link.service, link.image != null ? link.image.image : null, false);
    }

    public Magazine findMagazine(String remoteId) {
        if (remoteId == null) {
            return null;
        }
        for (Magazine magazine : magazines) {
            // A magazine matches by its own id or by its target.
            if (remoteId.equals(magazine.remoteid) || remoteId.equals(magazine.magazineTarget)) {
                return magazine;
            }
        }
        return null;
    }

    public void setMagazines(List<Magazine> magazines) {
        this.magazines = magazines != null ? magazines : new ArrayList<Magazine>();
    }

    public Account getAccount(String service) {
        return accounts.get(service);
    }

    public boolean isConnectedTo(String service) {
        return accounts.containsKey(service);
    }

    /** Replaces the connected accounts with what the server reports. */
    public void updateAccounts(List<UserService> services) {
        // Keys from before the clear tell new services apart: before {"a"}, reported ["a","b"],
        // gives one AccountUserRequest for "b". Dropped services post nothing.
        java.util.Set<String> before = new java.util.HashSet<>(accounts.keySet());
        accounts.clear();
        if (services != null) {
            for (UserService service : services) {
                Account account = new Account(service);
                accounts.put(account.getService(), account);
                if (!before.contains(account.getService())) {
                    // A newly connected service: screens waiting for it (find friends) go on.
                    ServiceEventBus.getEventBus().post(new AccountUserRequest(ServiceEventBus.getEventBus(), account));
                }
            }
        }
    }

    public Map<String, Boolean> getPushNotificationSettings() {
        return pushNotificationSettings;
    }

    public void savePushNotificationSettings(Map<String, Boolean> settings) {
        // Copied so the caller's later changes do not leak in; saved at once to the app prefs.
        pushNotificationSettings = settings == null ? null : new HashMap<>(settings);
        save(AppPreferences.getSharedPreferences());
    }

    /** A copy, so callers cannot change the synced state by accident. */
    public UserState getStateCopy() {
        Gson gson = new Gson();
        // A JSON round trip, so nested objects are copied too.
        return gson.fromJson(gson.toJson(state), UserState.class);
    }

    public void setState(UserState newState) {
        // Null is ignored; otherwise the time is stamped and a UserSyncRequest is posted.
        if (newState != null) {
            state = newState;
            lastUpdated = System.currentTimeMillis();
            ServiceEventBus.getEventBus().post(new UserSyncRequest(ServiceEventBus.getEventBus()));
        }
    }

    /** Whether the last refresh is older than the interval. */
    public boolean needsUpdate(long intervalMillis) {
        return System.currentTimeMillis() - lastUpdated >= intervalMillis;
    }

    // Storage: the parts worth keeping, as JSON in the app prefs.
    private static class Stored {
        String uid;
        boolean loginRequired;
        boolean readOnly;
        List<TocSection> sections;
        List<UserService> services;
        Map<String, Boolean> push;
        UserState state;
    }

    public void save(SharedPreferences prefs) {
        // Only TocSections, account services, push settings and state are kept; items, metadata,
        // magazines, the unfollowed cache and lastUpdated are not. apply writes asynchronously.
        Stored stored = new Stored();
        stored.uid = uid;
        stored.loginRequired = loginRequired;
        stored.readOnly = readOnly;
        stored.sections = new ArrayList<>();
        for (Section section : sections) {
            stored.sections.add(section.getTocSection());
        }
        stored.services = new ArrayList<>();
        for (Account account : accounts.values()) {
            stored.services.add(account.getUserService());
        }
        stored.push = pushNotificationSettings;
        stored.state = state;
        prefs.edit().putString(PREFS_KEY, new Gson().toJson(stored)).apply();
    }

    public static User load(SharedPreferences prefs) {
        String json = prefs.getString(PREFS_KEY, null);
        Stored stored = json == null ? null : new Gson().fromJson(json, new TypeToken<Stored>() { }.getType());
        // With no stored user, a fresh anonymous one with just cover stories is returned.
        if (stored == null) {
            return new User(ANONYMOUS_UID);
        }
        User user = new User(stored.uid);
        user.loginRequired = stored.loginRequired;
        user.readOnly = stored.readOnly;
        // A null list keeps the constructor's cover stories; otherwise the stored order replaces
        // it.
        if (stored.sections != null) {
            user.sections.clear();
            for (TocSection toc : stored.sections) {
                user.sections.add(new Section(toc));
            }
            // If the stored list lacks cover stories, they are put back at the front.
            if (user.followed(COVER_STORIES_ID) == null) {
                user.sections.add(0, new Section(COVER_STORIES_ID, "section", "Cover Stories", "flipboard", null, false));
            }
        }
        // The new user has no accounts yet, so every stored service counts as newly connected and
        // posts an AccountUserRequest on each load.
        user.updateAccounts(stored.services);
        user.pushNotificationSettings = stored.push;
        user.setState(stored.state);
        // Cleared after setState stamped it, so a freshly loaded user always needs an update.
        user.lastUpdated = 0;
        return user;
    }
}
