/*
 * Shows a bottom sheet that lists the user's home feed sections so they can be reordered, removed,
 * hidden or restored. The cover stories row comes first, then the favorites, then a header and the
 * opted-out sections below it. Two sources rebuild the list through updateSections: favorites
 * state events and an initial fetch. A drag first reorders the local list in onItemMove, and the
 * drop then saves the move through FavoritesManager.moveFavorite. The `reordered` flag is shared
 * by the drop and button handlers and is reported when the sheet is dismissed. show() assigns
 * `dialog`, which the personalize button dismisses.
 */
package flipboard.gui.board

import android.app.Dialog
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import core.analytics.events.SectionUsageEvents
import flipboard.app.R
import core.util.Format
import core.util.observeOnMain
import core.util.rx.ObserverAdapter
import core.util.subscribeIo
import flipboard.activities.BaseActivity
import flipboard.gui.ActionPopup
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.DialogEventListener
import flipboard.gui.dialog.ProgressDialogFragment
import flipboard.gui.recyclerview.DragReorderCallback
import flipboard.io.FavoritesAndOptOuts
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.service.AccountService
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageLoader
import flipboard.util.bindTo
import flipboard.toolbox.rx.LifecycleBinding
import flipboard.util.getActivity

/**
 * navMethod is sent as target_id in the dismiss event and in the remove, delete and log calls made
 * from the rows.
 */
class FavoritesReorderSheet(
        private val activity: BaseActivity,
        private val navMethod: UsageEvent.MethodEventData
) {
    /**
     * Inflated with no parent; show() later makes it the content of the BottomSheetDialog, and the
     * Rx subscriptions below are bound to it.
     */
    private val contentView = LayoutInflater.from(activity).inflate(R.layout.v_favorites_reorder_sheet, null)
    private val countView: TextView = contentView.findViewById(R.id.fragment_favorites_reorder_count_view)
    private val recyclerView: RecyclerView = contentView.findViewById(R.id.fragment_favorites_reorder_recycler_view)
    /**
     * Flat backing list for the adapter, so an index here equals an adapter position;
     * updateSections replaces it and onItemMove reorders it in place.
     */
    private val items = mutableListOf<SheetItem>()
    private val adapter = ReorderAdapter()
    // Hidden sections whose display has already been logged
    private val loggedHiddenSectionIds = mutableSetOf<String>()
    /**
     * Set to true on any drop or any remove/add button tap, even if the popup or dialog that
     * follows is cancelled; the dismiss event reports it as 1 or 0.
     */
    private var reordered = false
    /**
     * Assigned only in show(); a personalize tap on a row dismisses it.
     */
    private lateinit var dialog: Dialog
    /**
     * Created in init and used by each row's drag handle to start a drag by hand.
     */
    private lateinit var touchHelper: ItemTouchHelper

    init {
        recyclerView.setAdapter(adapter)
        val linearLayoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerView.setLayoutManager(linearLayoutManager)

        // Only Loaded states rebuild the list; any other state event is passed over by the type
        // check.
        FavoritesManager.favoritesState.events()
                .bindTo(contentView)
                .observeOnMain()
                .doOnNext { event ->
                    if (event is FavoritesManager.FavoritesState.Loaded) {
                        updateSections(event.favoritesAndOptOuts.favorites, event.favoritesAndOptOuts.optOuts)
                    }
                }
                .subscribe(ObserverAdapter<FavoritesManager.FavoritesState>())

        // Initial load. An error is only printed, so the list stays empty until a favorites state
        // event arrives.
        FavoritesManager.fetchFavorites().subscribeIo().observeOnMain().subscribe(object : ObserverAdapter<FavoritesAndOptOuts>() {
            override fun handleError(throwable: Throwable) {
                throwable.printStackTrace()
            }

            override fun handleNext(favoritesAndOptOuts: FavoritesAndOptOuts) {
                updateSections(favoritesAndOptOuts.favorites, favoritesAndOptOuts.optOuts)
            }
        })

        // The adapter serves as the callback's listener, so drag moves and drops come back to
        // onItemMove and onItemDropped.
        val touchHelperCallback = DragReorderCallback(adapter, linearLayoutManager, false)
        touchHelper = ItemTouchHelper(touchHelperCallback)
        touchHelper.attachToRecyclerView(recyclerView)
    }

    /**
     * Rebuilds all rows. Example: favorites A and dynamic D, with hidden C, give [cover stories,
     * A, D, header, C]. That is five rows, and the count text reads 1 of maxFavoritesCount, since
     * D is dynamic.
     */
    private fun updateSections(feedSections: List<Section>, hiddenSections: List<Section>) {
        items.clear()
        // The cover stories row is always added first and enabled, whether or not feedSections
        // also contains it.
        val myFeedItem = SheetItem.SectionItem(FlipboardManager.instance.user.coverStories, true)
        items.add(myFeedItem)
        for (section in feedSections) {
            items.add(SheetItem.SectionItem(section, true))
        }

        // The header and the disabled rows are added only when at least one section is hidden, so
        // an empty opt-out list adds no header.
        if (hiddenSections.isNotEmpty()) {
            items.add(SheetItem.HeaderItem(R.string.hidden_sections))
            for (section in hiddenSections) {
                items.add(SheetItem.SectionItem(section, false))
            }
        }

        // A full refresh is needed because every item was replaced, not moved.
        adapter.notifyDataSetChanged()

        // Only non-dynamic favorites count toward the quota shown in the text.
        val count = feedSections.count { !it.meta.dynamicFeed }
        val total = AccountService.config.maxFavoritesCount
        countView.text = Format.format(activity.getString(R.string.free_profile_includes), count, total)
    }

    fun show() {
        val dialog = BottomSheetDialog(activity)
        dialog.setContentView(contentView)
        // Logs one edit_home event per dismissal, with success set to whether anything was dropped
        // or tapped while the sheet was open.
        dialog.setOnDismissListener { dialogInterface ->
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.edit_home, UsageEvent.EventCategory.section)
            usageEvent.set(UsageEvent.CommonEventData.success, if (reordered) 1 else 0)
            usageEvent.set(UsageEvent.CommonEventData.target_id, navMethod)
            usageEvent.submit()
        }
        this.dialog = dialog
        dialog.show()

        // Each call to show() also logs an enter event for the sheet.
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
        event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_sheet)
        event.submit()
    }

    /**
     * View types: 1 is a header, 2 is an enabled section and 3 is a hidden section.
     * onCreateViewHolder maps every type other than 1 to SectionViewHolder, so types 2 and 3
     * differ only in what bind does with `enabled`.
     */
    inner class ReorderAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), DragReorderCallback.Listener {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (viewType) {
                1 -> HeaderViewHolder(parent)
                else -> SectionViewHolder(parent)
            }
        }

        /**
         * A holder and item pair that doesn't match either branch is left unbound.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            when {
                holder is SectionViewHolder && item is SheetItem.SectionItem -> {
                    holder.bind(item.section, item.enabled)
                }
                holder is HeaderViewHolder && item is SheetItem.HeaderItem -> {
                    holder.textView.setText(item.titleRes)
                }
            }
        }

        override fun getItemCount(): Int = items.size

        override fun getItemViewType(position: Int): Int {
            return when (val item = items[position]) {
                is SheetItem.HeaderItem -> 1
                is SheetItem.SectionItem -> if (item.enabled) 2 else 3
            }
        }

        /**
         * Shows a progress dialog while the move is saved; doFinally dismisses it on both success
         * and error.
         */
        override fun onItemDropped(fromPosition: Int, fromHolder: RecyclerView.ViewHolder?, toPosition: Int, toHolder: RecyclerView.ViewHolder?) {
            val progressDialog = ProgressDialogFragment()
            progressDialog.setMessage(R.string.reorder_toast)
            progressDialog.show(activity, "reordering")

            reordered = true
            // Favorites are indexed without cover stories and dynamic feeds
            val movableItems = items.filterIsInstance<SheetItem.SectionItem>()
                    .filter { !(it.section.meta.dynamicFeed || it.section.isCoverStories()) }
            // Adapter positions are mapped to indices in the movable-only list. Example: with
            // items [cover, dynamic D, A, B, C], the movable list is [A, B, C], so the item at
            // position 4 (C) becomes index 2. The success value isn't used here; the order shown
            // is the one onItemMove produced.
            FavoritesManager.moveFavorite(movableItems.indexOf(items[fromPosition]), movableItems.indexOf(items[toPosition]))
                    .subscribeIo()
                    .observeOnMain()
                    .doFinally { progressDialog.dismiss() }
                    .compose(LifecycleBinding.bindTo(activity))
                    .subscribe(object : ObserverAdapter<FavoritesAndOptOuts>() {
                        // A failed move prints the trace and shows a retry alert with a generic
                        // network error message.
                        override fun handleError(throwable: Throwable) {
                            throwable.printStackTrace()
                            val errorDialog = AlertDialogFragment()
                            errorDialog.setTitleResource(R.string.retry)
                            errorDialog.setMessage(R.string.generic_network_error)
                            errorDialog.show(activity, "error")
                        }
                    })
        }

        /**
         * Moves a single item by removing it and inserting it again. Example: oldPos 4, newPos 2
         * turns [a, b, c, d, e] into [a, b, e, c, d], and notifyItemMoved animates the same
         * change.
         */
        override fun onItemMove(viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) {
            val oldPos = viewHolder.adapterPosition
            val newPos = target.adapterPosition

            val itemToMove = items.removeAt(oldPos)
            items.add(newPos, itemToMove)
            notifyItemMoved(oldPos, newPos)
        }

        /**
         * Headers, hidden rows, cover stories and dynamic feeds are not draggable, because bind
         * sets reorderable to false for each of them.
         */
        override fun isItemDraggable(vh: RecyclerView.ViewHolder): Boolean {
            return vh is SectionViewHolder && vh.isReorderable()
        }

        override fun onSelectedChanged(actionState: Int) {}

        private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.v_dynamic_reorder_sheet_header, parent, false)) {
            val textView = itemView as TextView
        }

        /**
         * The row view is built in code rather than inflated, so its height is set in init from a
         * dimension resource.
         */
        inner class SectionViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(FavoritesReorderItemView(parent.context)) {
            private val rowView = itemView as FavoritesReorderItemView

            init {
                val itemHeight = itemView.context.resources.getDimensionPixelOffset(R.dimen.favorites_reorder_item_height)
                itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight)
            }

            /**
             * Defaults to true until bind runs; isItemDraggable reads it.
             */
            private var reorderable = true

            fun bind(section: Section, enabled: Boolean) {
                val sectionId = section.remoteId
                // loggedHiddenSectionIds ensures each hidden section logs its display event at
                // most once per sheet, even when its row is rebound while scrolling.
                if (!enabled && !loggedHiddenSectionIds.contains(sectionId)) {
                    loggedHiddenSectionIds.add(sectionId)
                    val displayEvent = SectionUsageEvents.create(UsageEvent.EventCategory.general, UsageEvent.EventAction.display_item, section)
                    displayEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_hidden_section_viewed)
                    displayEvent.submit()
                }
                // Only enabled sections that are neither cover stories nor dynamic feeds can be
                // dragged. Dynamic feeds still keep their remove button.
                reorderable = !section.isCoverStories() && !section.meta.dynamicFeed && enabled
                rowView.removeButton.visibility = if (section.isCoverStories()) View.GONE else View.VISIBLE
                // INVISIBLE, not GONE, keeps the handle's space in the row, so rows with and
                // without a handle share the same layout.
                rowView.reorderHandleView.visibility = if (reorderable) View.VISIBLE else View.INVISIBLE
                val showPersonalize = section.isPersonalizable() && !section.isRestricted()
                rowView.titleIconView.visibility = if (showPersonalize) View.VISIBLE else View.GONE
                rowView.personalizeButton.visibility = if (showPersonalize) View.VISIBLE else View.GONE
                // The same button removes enabled sections and restores hidden ones; only its icon
                // changes.
                if (enabled) {
                    rowView.removeButton.setImageResource(R.drawable.ic_remove_circle)
                } else {
                    rowView.removeButton.setImageResource(R.drawable.ic_add_circle)
                }
                rowView.titleTextView.text = if (section.useAlternateTitle()) section.alternateTitle else section.title
                val coverItem: FeedItem? = section.coverItem
                val image: Image? = coverItem?.availableImage
                // Sections without a cover image fall back to the configured default magazine
                // image.
                if (image != null) {
                    ImageLoader.from(activity).load(image).centerCrop().into(rowView.itemImageView)
                } else {
                    ImageLoader.from(activity).loadUrl(AccountService.config.defaultMagazineImageURLString).centerCrop()
                            .into(rowView.itemImageView)
                }

                // The sheet is dismissed first, which also fires its edit_home dismiss event, and
                // then the topic customize sheet opens.
                rowView.personalizeButton.setOnClickListener {
                    dialog.dismiss()
                    TopicCustomizeSheet.show(activity, section, UsageEvent.MethodEventData.personalize, "edit_home")
                }

                // Enabled dynamic feeds get an opt-out popup. Enabled sections that are user-owned
                // and not restricted get a remove-or-delete popup. Other enabled sections go
                // straight to the remove confirmation. Hidden dynamic feeds are restored at once,
                // and hidden non-dynamic sections only set the flag.
                rowView.removeButton.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        reordered = true

                        if (enabled) {
                            if (section.meta.dynamicFeed) {
                                val event = SectionUsageEvents.create(UsageEvent.EventCategory.general, UsageEvent.EventAction.enter, section)
                                event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_hide_forever_alert)
                                event.submit()

                                val actionPopup = ActionPopup(activity, v)
                                // The opt-out runs only when the popup action is tapped; the
                                // loading indicator is hidden in doFinally whether the call
                                // succeeds or fails.
                                actionPopup.addActionResource(R.string.cancel_subscription_button) {
                                    activity.loadingIndicator.show()
                                    FavoritesManager.optOutCarousel(section)
                                            .observeOnMain()
                                            .bindTo(contentView)
                                            .doFinally { activity.hideLoadingIndicator() }
                                            .subscribe(ObserverAdapter())

                                    val confirmEvent = SectionUsageEvents.create(UsageEvent.EventCategory.general, UsageEvent.EventAction.tap_action, section)
                                    confirmEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_hide_forever_confirm)
                                    confirmEvent.submit()
                                }
                                actionPopup.show()
                            } else if (section.isUserOwned() && !section.isRestricted()) {
                                val actionPopup = ActionPopup(activity, v)
                                actionPopup.addAction(activity.getString(R.string.remove_from_home)) { removeFromHomeDialog(section) }
                                actionPopup.addAction(activity.getString(R.string.delete_section)) {
                                    // The delete helper returns the new favorites and opt-out
                                    // lists, which rebuild the sheet directly.
                                    SectionDeleteHelper.confirmDeleteSection(section, activity, section.remoteId, navMethod, "edit_home") { newFavoritesList, newOptOutsList ->
                                        updateSections(newFavoritesList, newOptOutsList)
                                    }
                                }
                                actionPopup.show()
                            } else {
                                removeFromHomeDialog(section)
                            }
                        } else {
                            // Restoring a hidden dynamic feed needs no confirmation; it logs the
                            // unhide and calls removeOptOutCarousel with a loading indicator.
                            if (section.meta.dynamicFeed) {
                                val event = SectionUsageEvents.create(UsageEvent.EventCategory.general, UsageEvent.EventAction.tap_action, section)
                                event.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.dynamic_home_feed_unhide)
                                event.submit()

                                activity.loadingIndicator.show()
                                FavoritesManager.removeOptOutCarousel(section)
                                        .observeOnMain()
                                        .bindTo(contentView)
                                        .doFinally { activity.hideLoadingIndicator() }
                                        .subscribe(ObserverAdapter())
                            }
                        }
                    }
                })

                // Starts the drag on touch-down, so the handle works without a long press.
                // Returning false leaves the event unconsumed.
                rowView.reorderHandleView.setOnTouchListener(object : View.OnTouchListener {
                    override fun onTouch(v: View, event: MotionEvent): Boolean {
                        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                            touchHelper.startDrag(this@SectionViewHolder)
                        }
                        return false
                    }

                })
            }

            fun isReorderable() = reorderable

            /**
             * Asks for confirmation before removing a section from home. A positive answer removes
             * the favorite and logs the action with 1 on success or 0 on error. A success also
             * rebuilds the list from the returned favorites and opt-outs.
             */
            private fun removeFromHomeDialog(section: Section) {
                val flipboardDialog = AlertDialogFragment()
                flipboardDialog.setTitle(itemView.getActivity().resources.getString(R.string.remove_from_home))
                flipboardDialog.setPositiveButtonText(R.string.remove_from_home_confirmation_message)
                flipboardDialog.setNegativeButtonText(R.string.cancel)
                flipboardDialog.setListener(object : DialogEventListener() {
                    override fun onPositive(dialogFragment: DialogFragment) {
                        FavoritesManager.removeFavorite(section, "carousel")
                                .subscribeIo()
                                .observeOnMain()
                                .compose(LifecycleBinding.bindTo(itemView.getActivity()))
                                .doOnNext { (favorites, optOuts) ->
                                    BoardUsage.logSectionAction(section, UsageEvent.EventDataType.remove_from_home, navMethod, "edit_home", 1)
                                    updateSections(favorites, optOuts)
                                }
                                .doOnError {
                                    BoardUsage.logSectionAction(section, UsageEvent.EventDataType.remove_from_home, navMethod, "edit_home", 0)
                                }
                                .subscribe(ObserverAdapter())
                    }
                })
                flipboardDialog.show(itemView.getActivity(), "remove_from_home")
            }
        }
    }
}
