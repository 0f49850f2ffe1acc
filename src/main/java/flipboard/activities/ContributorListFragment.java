/*
 * Lists a magazine section's owner and contributors, lets editors remove contributors with an undo
 * window, and filters the rows by name. onCreate resolves the section from the fragment argument,
 * and onCreateView fills ContributorAdapter from that section. Removal takes two steps: a long
 * press shows a confirm snackbar, confirming hides the row locally and stores it in
 * pendingRemoval, and then an undo snackbar either reloads the list or lets commitRemoval send the
 * request. commitRemoval runs when that snackbar is dismissed or the fragment pauses. The adapter
 * keeps a full row list and a visible list, and the search filter rebuilds the visible list from
 * the full one.
 */
package flipboard.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.FollowButton;
import flipboard.gui.Toaster;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.board.ContributorInviter;
import flipboard.gui.section.SectionLinkNavigator;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.service.ApiClient;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import core.util.Format;
import flipboard.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContributorListFragment extends FlipboardFragment {

    private FLToolbar toolbar;
    private ListView listView;

    /**
     * Resolved once in onCreate and then read by the adapter, the removal callbacks and the invite
     * action.
     */
    Section section;
    /**
     * Computed once in onCreate for the current user. It decides whether the add action stays in
     * the menu and whether a long press can start a removal.
     */
    boolean canEdit;
    ContributorAdapter adapter;
    /**
     * Holds the contributor the user confirmed for removal but has not yet sent to the server. The
     * row is already gone from the adapter while this is set, and it is null when nothing is
     * waiting.
     */
    Commentary pendingRemoval;

    /**
     * The "extra_section_id" key must match the one read back in onCreate.
     */
    public static ContributorListFragment newInstance(String sectionIdentifier) {
        ContributorListFragment fragment = new ContributorListFragment();
        Bundle args = new Bundle();
        args.putString("extra_section_id", sectionIdentifier);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // The section is looked up through the user by the id stored in newInstance, with
        // "magazine" passed as the section type.
        String sectionIdentifier = requireArguments().getString("extra_section_id");
        section = FlipboardManager.getInstance().getUser().getSectionById(sectionIdentifier, "magazine", null, null, null, false);
        canEdit = section.canEdit(FlipboardManager.getInstance().getUser());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.contributor_list_fragment, container, false);
        toolbar = rootView.findViewById(R.id.toolbar);
        listView = rootView.findViewById(R.id.list);
        toolbar.setTitle(R.string.contributor_section_title);
        // The adapter is rebuilt and refilled from section each time the view is created, so it
        // always starts unfiltered and with no removed rows hidden.
        adapter = new ContributorAdapter();
        adapter.loadContributors(section);
        listView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final BaseActivity activity = getBaseActivity();
        if (activity != null) {
            // The toolbar becomes the support action bar only while the fragment is attached to a
            // BaseActivity, which lets the options menu callbacks below act on it.
            activity.setSupportActionBar(toolbar);
        }
    }

    /**
     * Picks where a tapped row leads. The owner row uses the section's own profile link, and any
     * other row uses its first section link. Nothing opens when no link is found or the fragment
     * has no context.
     */
    void openContributor(Commentary commentary) {
        if (commentary != null) {
            FeedSectionLink sectionLink = null;
            if (commentary.type.equals("owner")) {
                sectionLink = this.section.getMeta().getProfileSectionLink();
            } else {
                if ((commentary.sectionLinks != null) && (!(commentary.sectionLinks.isEmpty()))) {
                    sectionLink = commentary.sectionLinks.get(0);
                }
            }
            Context context = getContext();
            if (context != null && sectionLink != null) {
                SectionLinkNavigator.forSectionLink(sectionLink).open(context, "contributor_list");
            }
        }
    }

    /**
     * Second step of a removal. An indefinite snackbar offers undo while the row is already
     * hidden. Undo clears pendingRemoval and reloads the full list from section, so a later
     * commitRemoval sends nothing. Dismissal commits the removal instead.
     */
    void showCommitSnackbar(){

        final com.nispok.snackbar.Snackbar snackbar = com.nispok.snackbar.Snackbar.with(getActivity());
        snackbar.duration(com.nispok.snackbar.Snackbar.SnackbarDuration.LENGTH_INDEFINITE);
        snackbar.colorResource(R.color.snackbar_background);
        snackbar.text(R.string.contributor_removal_snackbar_message);
        snackbar.textColorResource(R.color.snackbar_text);
        snackbar.textTypeface(FlipboardManager.getInstance().getDefaultTypeface());
        snackbar.actionLabel(R.string.undo);
        snackbar.actionColorResource(R.color.snackbar_undo_action);
        snackbar.actionLabelTypeface(FlipboardManager.getInstance().getDefaultTypeface());
        snackbar.actionListener(new com.nispok.snackbar.listeners.ActionClickListener() {
            @Override
            public void onActionClicked(com.nispok.snackbar.Snackbar sb) {
                // pendingRemoval must be cleared before reloading, because the reload brings the
                // row back and the removal must not still be sent afterwards.
                pendingRemoval = null;
                adapter.loadContributors(section);
                adapter.notifyDataSetChanged();
            }
        });
        snackbar.eventListener(new com.nispok.snackbar.listeners.EventListener() {

            @Override
            public void onDismissed(com.nispok.snackbar.Snackbar sb) {
                // Any dismissal that reaches here commits, so the removal goes to the server
                // unless undo cleared pendingRemoval first.
                commitRemoval();
            }

            @Override
            public void onShow(com.nispok.snackbar.Snackbar sb) {

            }

            @Override
            public void onShowByReplace(com.nispok.snackbar.Snackbar sb) {

            }

            @Override
            public void onShown(com.nispok.snackbar.Snackbar sb) {

            }

            @Override
            public void onDismiss(com.nispok.snackbar.Snackbar sb) {

            }

            @Override
            public void onDismissByReplace(com.nispok.snackbar.Snackbar sb) {

            }

        });
        snackbar.attachToAbsListView(listView);
        // Swipe-to-dismiss is off on both snackbars, so a dismissal comes only from the action
        // buttons or the snackbar's duration.
        snackbar.swipeToDismiss(false);
        com.nispok.snackbar.SnackbarManager.show(snackbar);
    }

    /**
     * First step of a removal, reached from a long press on a contributor row. Nothing changes
     * unless the user taps the remove action before this long-duration prompt goes away.
     */
    void removeContributor(final Commentary commentary) {
        final com.nispok.snackbar.Snackbar snackbar = com.nispok.snackbar.Snackbar.with(getActivity());
        snackbar.duration(com.nispok.snackbar.Snackbar.SnackbarDuration.LENGTH_LONG);
        snackbar.colorResource(R.color.snackbar_background);
        snackbar.text(R.string.remove_contributor_prompt_message);
        snackbar.textColorResource(R.color.snackbar_text);
        snackbar.textTypeface(FlipboardManager.getInstance().getDefaultTypeface());
        snackbar.actionLabel(R.string.remove_action);
        snackbar.actionColorResource(R.color.snackbar_remove_action);
        snackbar.actionLabelTypeface(FlipboardManager.getInstance().getDefaultTypeface());
        snackbar.actionListener(new com.nispok.snackbar.listeners.ActionClickListener() {
            @Override
            public void onActionClicked(com.nispok.snackbar.Snackbar sb) {
                pendingRemoval = commentary;
                // Only the local lists change here, and the server request waits in pendingRemoval
                // so undo can still bring the row back without a network call.
                adapter.removeCommentary(pendingRemoval);
                adapter.notifyDataSetChanged();
                showCommitSnackbar();
            }
        });
        snackbar.attachToAbsListView(listView);
        snackbar.swipeToDismiss(false);
        com.nispok.snackbar.SnackbarManager.show(snackbar);
    }

    /**
     * Called from both the snackbar callback and onPause. pendingRemoval is cleared before the
     * request starts, so a second call sends nothing and the contributor is removed at most once.
     */
    void commitRemoval() {
        if (null != pendingRemoval) {
            final Commentary commentary = pendingRemoval;
            pendingRemoval = null;
            section.removeContributor(commentary, new ApiClient.Callback<Map<String, Object>>() {
                @Override
                public void onFailure(String message) {
                    BaseActivity activity = getBaseActivity();
                    if ((activity != null) && (activity.isActive())) {
                        Toaster.showError(activity, activity.getString(R.string.magazine_toggle_contributor_error));
                    }
                    // On failure, the list is rebuilt from section so the row the user removed
                    // shows again. The callback may not run on the main thread, so the list is
                    // rebuilt and the adapter notified through runOnUiThread.
                    FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.loadContributors(section);
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

                @Override
                public void onSuccess(Map<String, Object> result) {
                }

            });
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        toolbar.inflateMenu(R.menu.contributor_list_menu);
        // Users who cannot edit the section lose the invite action.
        if (!canEdit) {
            menu.removeItem(R.id.add_contributor_action);
        }
        // The count includes the three rows that loadContributors always adds (two headers and the
        // owner), so search needs at least seven contributors. For example, six contributors give
        // nine rows, and the search item is removed.
        if (adapter.getCount() < 10) {
            menu.removeItem(R.id.search_action);
        } else {
            final MenuItem searchItem = menu.findItem(R.id.search_action);
            final SearchView searchView = (SearchView) searchItem.getActionView();

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String query) {
                    // The list is filtered on every keystroke, so submitting has nothing left to
                    // do. Returning false there leaves the submit to SearchView's default
                    // handling.
                    adapter.getFilter().filter(query);
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String newText) {
                    return false;
                }
            });
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // When the search field loses focus, the action view collapses and the query
                    // text is emptied.
                    if (!hasFocus) {
                        searchItem.collapseActionView();
                        searchView.setQuery("", false);
                    }
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        BaseActivity activity = getBaseActivity();
        // The invite goes through ContributorInviter with this section. The item is still passed
        // to super, so the return value comes from the base class.
        if (activity != null && item.getItemId() == R.id.add_contributor_action) {
            ContributorInviter.invite(activity, section, null, "magazine_contributors");
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen sends any confirmed removal at once, even if the undo snackbar is
        // still showing.
        commitRemoval();
    }

    /**
     * Feeds the ListView with two kinds of rows: headers, marked by the type "header", and person
     * rows for the owner and the contributors. Filtering only changes which rows are visible.
     */
    class ContributorAdapter extends BaseAdapter implements Filterable {

        /**
         * allCommentaries is the full row set that loadContributors builds. visibleCommentaries is
         * what the ListView shows: either a copy of all rows or the filtered subset. Every
         * position-based method reads the visible list.
         */
        final List<Commentary> allCommentaries = new ArrayList<>();
        final List<Commentary> visibleCommentaries = new ArrayList<>();

        @Override
        public int getCount() {
            return visibleCommentaries.size();
        }

        @Override
        public Commentary getItem(int position) {
            return visibleCommentaries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Header rows are disabled so the ListView does not treat them as clickable items.
            return !"header".equals(getItem(position).type);
        }

        @Override
        public int getViewTypeCount() {
            // Two view types, 0 for person rows and 1 for headers, so a recycled convertView
            // always comes from the same type. That keeps the tag casts in getView matching the
            // holder class.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return "header".equals(getItem(position).type) ? 1 : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Commentary commentary = getItem(position);
            if (getItemViewType(position) == 0) {
                ContributorViewHolder vh;
                if (convertView == null) {
                    convertView = View.inflate(parent.getContext(), R.layout.contributor_item, null);
                    vh = new ContributorViewHolder(convertView);
                    convertView.setTag(vh);
                } else {
                    vh = (ContributorViewHolder) convertView.getTag();
                }
                vh.bind(commentary);
            } else {
                HeaderViewHolder vh;
                if (convertView == null) {
                    convertView = View.inflate(parent.getContext(), R.layout.contributor_header_item, null);
                    vh = new HeaderViewHolder(convertView);
                    convertView.setTag(vh);
                } else {
                    vh = (HeaderViewHolder) convertView.getTag();
                }
                vh.titleView.setText(commentary.authorDisplayName);
            }
            return convertView;
        }

        /**
         * Removes by object equality from both lists, so the row stays gone even after the filter
         * rebuilds the visible list from allCommentaries.
         */
        public void removeCommentary(Commentary commentary) {
            visibleCommentaries.remove(commentary);
            allCommentaries.remove(commentary);
        }

        /**
         * Rebuilds both lists from section, in a fixed order: the owner header, the owner row, the
         * contributors header, then each contributor. For example, two contributors give five
         * rows.
         */
        public void loadContributors(Section section) {

            List<Commentary> contributors = section.getContributors();
            visibleCommentaries.clear();
            allCommentaries.clear();

            Commentary commentary = new Commentary();
            commentary.type = "header";
            commentary.authorDisplayName = FlipboardManager.getInstance().getAppContext().getString(R.string.owner_name_header_text);
            allCommentaries.add(commentary);

            commentary = new Commentary();
            commentary.type = "owner";
            commentary.authorDisplayName = section.getAuthorDisplayName();
            // Generate a commentary object for the section owner.
            final FeedItem feedItem = section.getOwnerItem();
            if (feedItem != null) {
                // Avatar and username come from the section's owner item when one exists.
                // Otherwise the owner row has only the display name.
                commentary.authorImage = feedItem.getPrimaryItem().getAuthorImage();
                commentary.authorUsername = feedItem.getPrimaryItem().getAuthorUsername();
            }

            allCommentaries.add(commentary);

            commentary = new Commentary();
            commentary.type = "header";
            // A null contributor list counts as zero. Exactly one contributor uses the singular
            // header text, and zero or more than one uses the formatted text with the count, so
            // three contributors format the count 3 into it.
            int contributorCount = null == contributors ? 0 : contributors.size();
            if (contributorCount == 1) {
                commentary.authorDisplayName = FlipboardManager.getInstance().getAppContext().getString(R.string.contributor_header_text);
            } else {
                commentary.authorDisplayName = Format.format(FlipboardManager.getInstance().getAppContext().getString(R.string.contributors_header_text), contributorCount);
            }
            allCommentaries.add(commentary);
            if (null != contributors) {
                allCommentaries.addAll(contributors);
            }
            // Loading always resets the visible list to every row, which drops any active filter.
            visibleCommentaries.addAll(allCommentaries);
        }

        /**
         * Holds the views of one person row and acts as its click and long-click listener. It
         * keeps the row's current commentary so the listeners act on whatever was last bound.
         */
        class ContributorViewHolder implements View.OnClickListener, View.OnLongClickListener {

            FLTextView nameView;
            FLTextView usernameView;
            FollowButton followButton;
            FLMediaView avatarView;
            private Commentary commentary;

            ContributorViewHolder(View view) {
                nameView = view.findViewById(R.id.contributor_name);
                usernameView = view.findViewById(R.id.contributor_username);
                avatarView = view.findViewById(R.id.avatar);
                followButton = view.findViewById(R.id.contributor_follow_button);

                view.setBackgroundResource(R.drawable.contributor_item_background);
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);

                // The avatar is forced to a square of the avatar dimension on both width and
                // height.
                int imageSize = FlipboardManager.getInstance().getResources().getDimensionPixelSize(R.dimen.avatar);
                ViewGroup.LayoutParams avatarViewLayoutParams = avatarView.getLayoutParams();
                avatarViewLayoutParams.width = imageSize;
                avatarViewLayoutParams.height = imageSize;
                avatarView.setVisibility(View.VISIBLE);
                followButton.setInverted(false);
                followButton.setFrom("magazine_contributors");
            }

            void bind(Commentary commentary) {
                this.commentary = commentary;
                nameView.setText(commentary.authorDisplayName);
                usernameView.setText(commentary.authorUsername);
                // Resetting first matters because row views are recycled, so an old avatar must
                // not linger while the new image loads.
                avatarView.reset();
                ImageLoader.from(getContext()).circleCrop().placeholder(R.drawable.avatar_placeholder).load(commentary.authorImage).into(avatarView);
                // The follow button shows only for signed-in users and contributors with at least
                // one section link. It then follows the section for the first link and records
                // this magazine's remote id as the feed.
                if ((FlipboardManager.getInstance().getUser().isAnonymous())
                        || (null == commentary.sectionLinks) || (commentary.sectionLinks.isEmpty())) {
                    followButton.setVisibility(View.GONE);
                } else {
                    followButton.setSection(FlipboardManager.getInstance().getUser().getSectionForLink(commentary.sectionLinks.get(0)));
                    followButton.setFeedId(section.getRemoteId());
                    followButton.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onClick(View v) {
                openContributor(this.commentary);
            }

            @Override
            public boolean onLongClick(View v) {
                // Long press only starts a removal for editors and never for the owner row.
                // Returning false leaves the event unhandled. Header rows have no holder of this
                // type, so they cannot be long-pressed.
                if (!canEdit) {
                    return false;
                }
                if ("owner".equals(commentary.type)) {
                    return false;
                }
                removeContributor(this.commentary);
                return true;
            }
        }

        class HeaderViewHolder {

            FLTextView titleView;

            HeaderViewHolder(View view) {
                titleView = view.findViewById(R.id.item_title);
            }
        }

        @Override
        public Filter getFilter() {
            // Android runs performFiltering off the main thread and publishResults on it, so only
            // publishResults touches the list the ListView reads.
            return new Filter() {

                private List<Commentary> filterCommentaries(CharSequence constraint) {
                    // An empty query returns the full list itself. Otherwise matching is a
                    // case-insensitive substring test on the display name, applied to every row
                    // including headers. For example, "an" keeps rows named "Ann" and "Dan" but
                    // drops a header whose text lacks those letters.
                    if (constraint.length() == 0) {
                        return allCommentaries;
                    } else {
                        final List<Commentary> filteredList = new ArrayList<>();
                        final String lowerConstraint = constraint.toString().toLowerCase();
                        for (final Commentary commentary : allCommentaries) {
                            if (commentary.authorDisplayName.toLowerCase().contains(lowerConstraint)) {
                                filteredList.add(commentary);
                            }
                        }
                        return filteredList;
                    }
                }

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    final List<Commentary> filteredList = filterCommentaries(constraint);
                    final FilterResults results = new FilterResults();
                    results.values = filteredList;
                    results.count = filteredList.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The visible list is cleared and refilled rather than replaced, since the
                    // adapter's other methods hold on to this list object.
                    visibleCommentaries.clear();
                    //noinspection unchecked
                    visibleCommentaries.addAll((List<Commentary>) results.values);
                    notifyDataSetChanged();
                }
            };
        }
    }
}
