/*
 * Shows one page of suggested accounts to follow, fed either by the server's paged user list for a
 * service or by emails read from the device address book and looked up in batches. loadMore starts
 * a request guarded by the loading and hasMore flags; the fragment itself receives the reply
 * through onSuccess or onFailure, which append to items, move pageKey on, and refresh the adapter
 * and the empty state on the UI thread. UserListAdapter reads items and hasMore directly, so each
 * change to them is followed by notifyDataSetChanged. Service events update follow state and
 * restart loading after an account is connected, and a returned login activity arms a one-shot
 * connect usage event.
 */
package flipboard.gui.section;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import flipboard.app.R;
import core.json.JsonSerializer;
import core.util.Format;
import flipboard.util.StringUtil;
import flipboard.toolbox.rx.LifecycleBinding;
import flipboard.activities.BaseActivity;
import flipboard.activities.FlipboardFragment;
import flipboard.activities.ServiceLoginActivity;
import flipboard.model.ConfigService;
import flipboard.model.FeedSectionLink;
import flipboard.model.UserListResult;
import flipboard.service.AccountUserRequest;
import flipboard.service.ApiClient;
import flipboard.service.AccountService;
import flipboard.service.FlipboardManager;
import flipboard.service.FollowingChanged;
import flipboard.service.Section;
import flipboard.service.ServiceEvent;
import flipboard.service.ServiceEventBus;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.SocialHelper;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.functions.Consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Fragment that shows a list of suggested users to follow
 */
public class FindFriendsListFragment extends FlipboardFragment implements ApiClient.Callback<Map<String, Object>> {
    UserListAdapter adapter;
    /**
     * Every account loaded so far, in reply order; indexes here are adapter positions, and the
     * adapter's loading row follows the last one.
     */
    final ArrayList<FeedSectionLink> items = new ArrayList<>();
    /**
     * True while another page or contact batch may exist; it also makes the adapter add the
     * loading row.
     */
    boolean hasMore = true;
    /**
     * True from the start of a request until its reply is handled, so scrolling cannot start a
     * second one.
     */
    boolean loading;
    /**
     * Request failed
     */
    boolean failed;
    /**
     * Paging cursor from the last server reply; null asks for the first page, and a null reply
     * ends paging for server lists.
     */
    String pageKey;
    /**
     * Origin tag handed to the adapter for opening profiles and following.
     */
    String sourceName;

    /**
     * The person to show followers for
     */
    String uid;
    private RecyclerView recyclerView;
    private ViewGroup emptyContainer;
    private TextView messageView;
    private TextView actionView;
    /**
     * The id of the service we're showing a list of users for
     */
    String serviceId;
    /**
     * The type of list we are displaying
     */
    ApiClient.UserListType listType;
    private LinearLayoutManager layoutManager;
    private ContentResolver contentResolver;
    /**
     * Kept open across loadMore calls so each contact batch resumes after the last contact read;
     * closed in onDestroy.
     */
    private Cursor contactsCursor;
    /**
     * Whether we're waiting for a login result so we can submit usage information
     */
    private boolean awaitingLoginResult = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null) {
            uid = args.getString("uid");
            // The listType argument must be the name of a UserListType constant; valueOf throws
            // for null or unknown names.
            listType = ApiClient.UserListType.valueOf(args.getString("listType"));
            serviceId = args.getString("serviceId");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Default origin tag by list type; a known serviceId below overrides it.
        switch (listType) {
            case SUGGESTED_FOLLOWERS:
                sourceName = "find_friends";
                break;
            case SUGGESTED_FOLLOWERS_FROM_EMAIL:
                sourceName = "find_friends_contacts";
                break;
        }
        View findFriendsView = inflater.inflate(R.layout.find_friends_list, null);
        this.recyclerView = findFriendsView.findViewById(R.id.recycler_view);
        this.layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(this.layoutManager);

        this.emptyContainer = findFriendsView.findViewById(R.id.empty_container);
        messageView = findFriendsView.findViewById(R.id.empty_message);
        actionView = findFriendsView.findViewById(R.id.empty_action);
        boolean haveService = !StringUtil.isEmpty(serviceId);

        // Clearing hasMore before the first loadMore means no request is made and the adapter
        // shows no loading row, so updateViews falls through to its connect prompt.
        if (listType == ApiClient.UserListType.SUGGESTED_FOLLOWERS) {
            // Stop searching for friends if we haven't connected to the current service.
            boolean externalService = haveService && !"flipboard".equals(serviceId);
            boolean isConnectedToService = FlipboardManager.getInstance().getUser().isConnectedTo(serviceId);
            if (externalService && !isConnectedToService) {
                hasMore = false;
            }
        }

        // Picks the tag from the service key, with a generic tag for unknown keys; e.g. serviceId
        // "weibo" gives "find_friends_weibo".
        if (haveService) {
            if (serviceId.equals(ApiClient.UserListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                sourceName = "find_friends_contacts";
            } else {
                switch (serviceId) {
                    case "weibo":
                        sourceName = "find_friends_weibo";
                        break;
                    case "flipboard":
                        sourceName = "find_friends_flipboard";
                        break;
                    case "twitter":
                        sourceName = "find_friends_twitter";
                        break;
                    default:
                        sourceName = "find_friends";
                        break;
                }
            }
        }
        adapter = new UserListAdapter(this, sourceName);
        recyclerView.setAdapter(adapter);

        // Bringing the loading row fully into view requests the next batch; loadMore drops the
        // call while a request is running or paging is over.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The loading row sits at items.size()
                if (layoutManager.findLastCompletelyVisibleItemPosition() == items.size()) {
                    loadMore();
                }
            }
        });

        // The subscription ends with this fragment's lifecycle and its handler runs on the main
        // thread, where items and the adapter are changed elsewhere too.
        ServiceEventBus.getEventBus()
                .events()
                .compose(LifecycleBinding.bindTo(this))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<ServiceEvent>() {
                    @Override
                    public void accept(ServiceEvent serviceEvent) {
                        // Follow changes made elsewhere are copied into loaded items with a
                        // matching remote id; no refresh is triggered here, so the change shows
                        // when a row is next bound.
                        if (serviceEvent instanceof FollowingChanged) {
                            FollowingChanged followingChanged = (FollowingChanged) serviceEvent;
                            Section changedSection = followingChanged.getSection();
                            for (int i = 0; i < items.size(); i++) {
                                FeedSectionLink link = items.get(i);
                                if (link.remoteid.equals(changedSection.getRemoteId())) {
                                    link.isFollowingAuthor = changedSection.isFollowing();
                                }
                            }
                        } else if (serviceEvent instanceof AccountUserRequest) {
                            AccountUserRequest accountChanged = (AccountUserRequest) serviceEvent;
                            // A new account for this page's service reopens paging; notifying the
                            // adapter brings back the loading row.
                            if (serviceId != null && serviceId.equals(accountChanged.getAccount().getService())) {
                                hasMore = true;
                                loadMore();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                })
                .subscribe();
        // loadMore sets loading before updateViews runs, so a page that will request data shows
        // the list with its loading row rather than the empty message.
        loadMore();
        updateViews();

        return findFriendsView;
    }

    /**
     * Turns the empty-state action into a button that opens a social prompt dialog.
     */
    private void showConnectPrompt() {
        actionView.setVisibility(View.VISIBLE);
        actionView.setText(R.string.find_friends_prompt_action);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final BaseActivity activity = getBaseActivity();
                if (activity != null) {
                    SocialHelper.showPrompt(activity, getString(R.string.find_friends_prompt_title),
                            getString(R.string.find_friends_prompt_message), null, null);
                }
            }
        });
    }

    /**
     * Records whether the first reply after a login attempt succeeded and how many accounts it
     * held; null items count as failure.
     */
    private void logConnectUsage(List<FeedSectionLink> items) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.connect_find_friends, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.target_id, serviceId);
        if (items != null) {
            event.set(UsageEvent.CommonEventData.success, 1);
            event.set(UsageEvent.CommonEventData.num_items, items.size());
        } else {
            event.set(UsageEvent.CommonEventData.success, 0);
        }
        event.submit();
        // Clearing the flag makes the event fire once per login attempt.
        awaitingLoginResult = false;
    }

    /**
     * Chooses between the list and the empty container, then sets the empty message and action;
     * the message is set even while the list shows and is seen only when the list is empty and
     * idle.
     */
    void updateViews() {
        if (!items.isEmpty() || loading) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);

        } else {
            emptyContainer.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
        // A failure message takes precedence over every other empty message and hides the action;
        // its wording follows current connectivity.
        if (failed) {
            if (FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                messageView.setText(R.string.find_friends_load_error);
            } else {
                messageView.setText(R.string.find_friends_offline_error);
            }
            actionView.setVisibility(View.GONE);
        } else {
            // The prompts below apply only when viewing one's own suggestions; for another uid the
            // message is left unchanged.
            boolean showFriends = FlipboardManager.getInstance().getUser().uid.equals(uid);
            if (listType == ApiClient.UserListType.SUGGESTED_FOLLOWERS) {
                if (showFriends) {
                    /**
                     * We need to prompt the user to log in for the current service there
                     * are no follow suggestions
                     */
                    boolean promptUserToLogin = false;

                    // Stop searching for friends if we haven't connected to the current service.
                    boolean externalService = !StringUtil.isEmpty(serviceId) && !"flipboard".equals(serviceId);
                    boolean isConnectedToService = FlipboardManager.getInstance().getUser().isConnectedTo(serviceId);
                    if (externalService && !isConnectedToService) {
                        promptUserToLogin = true;
                    }

                    // Three cases: an external service not yet connected offers its login screen,
                    // no service or the in-app key gets the generic empty text, and a connected
                    // external service with no results names that service.
                    if (promptUserToLogin) {
                        ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);

                        messageView.setText(Format.format(getString(R.string.find_friends_connect_prompt_format, service.displayName())));
                        actionView.setVisibility(View.VISIBLE);
                        actionView.setText(R.string.find_friends_connect_action);
                        actionView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Request code 0 is what onActivityResult treats as a login
                                // result; the section is not opened after login.
                                Intent intent = new Intent(getActivity(), ServiceLoginActivity.class);
                                intent.putExtra("service", serviceId);
                                intent.putExtra("viewSectionAfterSuccess", false);
                                startActivityForResult(intent, 0);
                            }
                        });
                    } else if (!externalService) {
                        messageView.setText(R.string.find_friends_empty);
                        showConnectPrompt();
                    } else {
                        ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);
                        messageView.setText(Format.format(FlipboardManager.getInstance().getAppContext().getString(R.string.find_friends_empty_service_format), service.displayName()));
                        showConnectPrompt();
                    }
                }
            } else if (listType == ApiClient.UserListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                if (showFriends) {
                    messageView.setText(R.string.find_friends_empty_contacts);
                    showConnectPrompt();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The flag is set whatever resultCode says, so the next reply, success or failure, is
        // logged as the outcome of connecting.
        if (requestCode == 0) {
            // Assume this is the result of logging in.
            awaitingLoginResult = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (contactsCursor != null) {
            contactsCursor.close();
        }
    }

    /**
     * Collects addresses until at least maxCount are gathered or the contacts run out; each
     * contact's addresses are added whole, so the result can exceed maxCount, e.g. 9 collected
     * plus a contact with 3 gives 12. Exhausting the cursor clears hasMore, which also stops later
     * loadMore calls. Called by loadMore on a background thread.
     */
    public ArrayList<String> readContactEmails(int maxCount) {
        //read emails from local address book.
        ArrayList<String> emails = new ArrayList<>();
        if (contentResolver == null) {
            contentResolver = getActivity().getContentResolver();
        }
        if (contactsCursor == null) {
            contactsCursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        }
        String emailWhere = ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?";
        while (emails.size() < maxCount && hasMore) {
            if (!contactsCursor.isClosed() && contactsCursor.moveToNext()) {
                String id = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
                String[] selectionArgs = new String[]{id};
                // One query per contact fetches all of that contact's email rows; empty addresses
                // are skipped.
                Cursor emailCursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, emailWhere, selectionArgs, null);
                while (emailCursor.moveToNext()) {
                    String address = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                    if (!StringUtil.isEmpty(address)) {
                        emails.add(address);
                    }
                }
                emailCursor.close();
            } else {
                hasMore = false;
            }
        }
        return emails;
    }

    /**
     * Entry point for every fetch; returns at once if paging is over or a request is in flight,
     * and loading stays set until onSuccess or onFailure clears it.
     */
    public void loadMore() {
        if (!hasMore || loading) {
            return;
        }
        loading = true;
        if (listType == ApiClient.UserListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
            // The address book is read off the UI thread, then the lookup is issued from the UI
            // thread with the collected batch, which may be empty.
            FlipboardManager.getInstance().runInBackground(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<String> emails = readContactEmails(AccountService.getConfig().getMaxNumberEmailsPerLookupRequest());
                    FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FlipboardManager.getInstance().getApiClient().lookupUsersByEmail(uid, emails, serviceId, FindFriendsListFragment.this);
                        }
                    });
                }
            });
        } else {
            // The flag is true only when serviceId is null or the in-app key; pageKey is null on
            // the first call and the last reply's key after that.
            boolean followFlipboardUsers = serviceId == null || serviceId.equals("flipboard");
            FlipboardManager.getInstance().getApiClient().getUserList(uid, pageKey, listType, followFlipboardUsers, serviceId, this);
        }
    }

    @Override
    public void onSuccess(final Map<String, Object> data) {
        // The raw map is serialised and parsed back into UserListResult; a null parse adds nothing
        // and clears pageKey.
        UserListResult result = JsonSerializer.fromJson(JsonSerializer.toJson(data), UserListResult.class);
        final List<FeedSectionLink> sectionItems;
        if (result != null) {
            sectionItems = result.items;
        } else {
            sectionItems = null;
        }
        // Logged before the UI update, so the count is the size of this reply alone.
        if (awaitingLoginResult) {
            logConnectUsage(sectionItems);
        }
        final String pageKey = result != null ? result.pageKey : null;
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (sectionItems != null) {
                    items.addAll(sectionItems);
                }
                FindFriendsListFragment.this.pageKey = pageKey;
                // A null page key ends server paging; the contacts list ignores it, since its end
                // is reached when readContactEmails runs out of contacts.
                if (FindFriendsListFragment.this.pageKey == null && listType != ApiClient.UserListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                    hasMore = false;
                }
                adapter.notifyDataSetChanged();
                updateViews();
            }
        });
    }

    @Override
    public void onFailure(String error) {
        if (awaitingLoginResult) {
            logConnectUsage(null);
        }
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After a failure paging stops, the loading row goes away and updateViews shows an
                // error message; nothing in this class clears failed again.
                failed = true;
                loading = false;
                hasMore = false;
                pageKey = null;
                adapter.notifyDataSetChanged();
                updateViews();
            }
        });
    }
}
