/*
 * Builds a swipeable set of pages of suggested accounts to follow, one page per key in tabTypes,
 * and logs a usage event when the pages are first shown. newInstance packs the user id and
 * navigation origin into arguments that onCreate reads back, so the fragment must be created
 * through newInstance before onCreate runs. onCreateView picks the tab keys, and an inline adapter
 * then maps each key to an icon, a title and a lazily built FindFriendsListFragment, caching those
 * pages in pageFragments. The sliding tab strip is wired to the same pager and adapter, so tabs
 * and pages share one position index.
 */
package flipboard.gui.section;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import flipboard.app.R;
import flipboard.activities.FlipboardFragment;
import flipboard.gui.tabs.IconTabPagerAdapter;
import flipboard.gui.tabs.SlidingTabLayout;
import flipboard.service.ApiClient;
import flipboard.toolbox.usage.UsageEvent;

import java.util.Arrays;
import java.util.List;

/**
 * Tabbed pages of suggested users to follow, one tab per source.
 */

public class FindFriendsFragment extends FlipboardFragment {
    /**
     * The user to show followers for.
     */
    String userId;
    /**
     * The keys corresponding to the tabs to show
     */
   List<String> tabTypes;
    /**
     * Navigation origin attached to the show event; read from the arguments in onCreate.
     */
    private String navFrom;
    /**
     * Page fragments keyed by tab position and filled by getItem; it is replaced with an empty
     * array each time the view is created, so the cache lasts one view lifetime.
     */
    SparseArray<Fragment> pageFragments;
    /**
     * Zero until the first onCreateView finishes; used only to tell the first view creation of
     * this instance from later ones.
     */
    private long lastShownTime = 0;

    /**
     * The bundle keys here must match those read back in onCreate.
     */
    public static FindFriendsFragment newInstance(String userId, String navFrom) {
        FindFriendsFragment fragment = new FindFriendsFragment();
        Bundle bundle = new Bundle();

        bundle.putString("argument_user_id", userId);
        bundle.putString("argument_nav_from", navFrom);


        fragment.setArguments(bundle);
        return fragment;
    }

    public FindFriendsFragment() {
        //Required empty constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required here; they come from newInstance.
        final Bundle args = getArguments();
        userId = args.getString("argument_user_id");
        navFrom = args.getString("argument_nav_from");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The contacts-based tab is offered only when the app already holds the contacts
        // permission, because its list is built from the device address book; without it only the
        // first two tabs appear.
        if (getActivity().getPackageManager().checkPermission(Manifest.permission.READ_CONTACTS, getActivity().getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            tabTypes = Arrays.asList("flipboard", "twitter", ApiClient.UserListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name());
        } else {
            tabTypes = Arrays.asList("flipboard", "twitter");
        }

        pageFragments = new SparseArray<>();

        View tabsView = inflater.inflate(R.layout.find_friends_tabs, null);

        final ViewPager contentView = tabsView.findViewById(R.id.view_pager);

        // Every adapter method reads tabTypes by position, so pages map one-to-one onto the key
        // order chosen above.
        final IconTabPagerAdapter adapter = new IconTabPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getTabIcon(int position) {
                final String tabType = tabTypes.get(position);
                if ("flipboard".equals(tabType)) {
                    return R.drawable.tab_icon_flipboard;
                } else if ("twitter".equals(tabType)) {
                    return R.drawable.tab_icon_twitter;
                } else if (ApiClient.UserListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name().equals(tabType)) {
                    return R.drawable.tab_icon_email;
                } else if ("weibo".equals(tabType)) {
                    return R.drawable.tab_icon_weibo;
                }
                // 0 means no icon for a key that is not recognised.
                return 0;
            }

            /** The tab's source in a word, shown with its icon. */
            @Override
            public CharSequence getPageTitle(int position) {
                final String tabType = tabTypes.get(position);
                if ("flipboard".equals(tabType)) {
                    return getString(R.string.find_friends_tab_app);
                } else if ("twitter".equals(tabType)) {
                    return getString(R.string.find_friends_tab_twitter);
                } else if (ApiClient.UserListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name().equals(tabType)) {
                    return getString(R.string.find_friends_tab_email);
                }
                // A key with no title string gets no title.
                return null;
            }

            @Override
            public int getCount() {
                return tabTypes.size();
            }

            @Override
            public Fragment getItem(int position) {
                // Reusing the cached page means repeated calls for one position return the same
                // instance within this view's lifetime.
                Fragment fragment = pageFragments.get(position);
                if (fragment == null) {
                    fragment = new FindFriendsListFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("uid", userId);
                    final String type = tabTypes.get(position);
                    // The contacts tab asks for the email-based list with no service id; every
                    // other key asks for the general suggested list with the key itself as
                    // serviceId, e.g. position 1 becomes a suggested list with serviceId
                    // "twitter".
                    if (type.equals(ApiClient.UserListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                        bundle.putString("listType", ApiClient.UserListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name());
                    } else {
                        bundle.putString("listType", ApiClient.UserListType.SUGGESTED_FOLLOWERS.name());
                        bundle.putString("serviceId", type);
                    }
                    fragment.setArguments(bundle);
                    pageFragments.put(position, fragment);
                }
                return fragment;
            }

        };
        contentView.setAdapter(adapter);

        SlidingTabLayout slidingTabLayout = tabsView.findViewById(R.id.sliding_tabs);
        // Starts the tab strip at position 0 and keeps it in step with the pager's selected page.
        slidingTabLayout.setupWithViewPager(0, contentView, adapter);

        // Logging only while the field is still zero means recreating this instance's view does
        // not log a second show event.
        if (lastShownTime == 0) {
            UsageEvent.create(UsageEvent.EventAction.show_find_friends, UsageEvent.EventCategory.social)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .submit();
        }
        lastShownTime = SystemClock.elapsedRealtime();

        return tabsView;
    }

}
