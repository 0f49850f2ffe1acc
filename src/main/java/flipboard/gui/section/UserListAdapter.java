/*
 * Feeds the user list of a FindFriendsListFragment into a RecyclerView: one row per loaded
 * account, followed by a loading row while more may load. It reads the fragment's items and
 * hasMore fields on every call instead of keeping a copy, so the fragment must notify it after
 * changing them. Account rows show name, verification badge, description and avatar, open the
 * account when tapped and carry a follow button, with navFrom passed along as the origin tag.
 */
package flipboard.gui.section;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import flipboard.app.R;
import flipboard.core.ViewUtil;
import flipboard.gui.FollowButton;
import flipboard.gui.UsernameTextView;
import flipboard.model.FeedSectionLink;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageLoader;

class UserListAdapter extends RecyclerView.Adapter {
    private FindFriendsListFragment fragment;
    /**
     * Origin tag handed to link navigation and to the follow button.
     */
    private String navFrom;

    public UserListAdapter(FindFriendsListFragment fragment, String navFrom) {
        this.fragment = fragment;
        this.navFrom = navFrom;
    }

    class LoadingViewHolder extends RecyclerView.ViewHolder {
        public LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    class UserViewHolder extends RecyclerView.ViewHolder {
        UsernameTextView nameView;
        TextView descriptionView;
        ImageView avatarView;
        FollowButton followButton;
        /**
         * Account shown in this row; set by bind and null before the first bind, so a tap does
         * nothing until then.
         */
        FeedSectionLink link;

        public UserViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.user_name);
            descriptionView = itemView.findViewById(R.id.user_description);
            avatarView = itemView.findViewById(R.id.user_avatar);
            followButton = itemView.findViewById(R.id.follow_button);
            followButton.setInverted(false);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (link != null) {
                        SectionLinkNavigator.forSectionLink(link)
                                .open(itemView.getContext(), navFrom);
                    }
                }
            });
        }

        void bind(FeedSectionLink sectionLink) {
            // The click listener opens the link bound last
            link = sectionLink;
            nameView.setText(link.title);
            nameView.setVerifiedType(link.verifiedType);
            ViewUtil.setTextOrHide(descriptionView, link.description);
            ImageLoader.from(avatarView.getContext())
                    .circleCrop()
                    .placeholder(R.drawable.avatar_placeholder)
                    .load(link.image)
                    .into(avatarView);
            // The follow button works on the Section the current user has for this link, so its
            // state reflects the user's own follows.
            Section followedUser = FlipboardManager.getInstance().getUser().getSectionForLink(link);
            followButton.setSection(followedUser);
            followButton.setFrom(navFrom);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View types match getItemViewType: 0 for accounts, 1 for the loading row.
        switch (viewType) {
            case 0:
                return new UserViewHolder(LayoutInflater.from(fragment.getContext()).inflate(R.layout.user_list_item, parent, false));
            case 1:
                return new LoadingViewHolder(LayoutInflater.from(fragment.getContext()).inflate(R.layout.loading_list_item, parent, false));
            default:
                return null;
        }
    }

    private FeedSectionLink getLinkAt(int position) {
        if (position < fragment.items.size()) {
            return fragment.items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        // With 5 items and hasMore the count is 6 and position 5 is the loading row; with hasMore
        // false the count is 5.
        int size = fragment.items.size();
        // Extra row for the loading indicator
        if (fragment.hasMore) {
            size++;
        }
        return size;
    }

    @Override
    public int getItemViewType(int position) {
        // The only position past the items is the trailing loading row, which gets type 1.
        if (position < fragment.items.size()) {
            return 0;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The loading row needs no data, so only account rows are bound.
        if (holder.getItemViewType() == 0) {
            FeedSectionLink item = getLinkAt(position);
            final UserViewHolder vh = (UserViewHolder) holder;
            vh.bind(item);
        }
    }
}
