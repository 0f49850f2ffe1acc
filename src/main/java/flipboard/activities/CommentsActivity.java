/*
 * Shows a feed item's comment list and a reply bar that posts comments or replies through the Flap
 * network client. The static intent builder stores the section and item in a shared store and
 * passes only their ids; onCreate looks them up again, chooses the config service whose account is
 * needed to post, and wires the edit text, send button and comment view together. On tablets the
 * comment view sits in a bottom sheet whose drag position slides the reply bar and fades the send
 * button, and hiding the sheet ends the activity. An unsent draft is kept across recreation in a
 * cache on CommentsView.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.flipboard.bottomsheet.BaseViewTransformer;
import com.flipboard.bottomsheet.BottomSheetLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import flipboard.gui.CommentsView;
import flipboard.gui.FLMentionEditText;
import flipboard.gui.comments.CommentReplyHelper;
import flipboard.gui.comments.CommentType;
import flipboard.gui.community.CommunityDialogs;
import flipboard.model.AdMetricValues;
import flipboard.model.Commentary;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.UserService;
import flipboard.app.R;
import flipboard.service.Account;
import flipboard.service.AdTracker;
import flipboard.service.AdsDialogs;
import flipboard.service.AlertDialogs;
import flipboard.service.CommentItemStore;
import flipboard.service.FeedItemResolver;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.MathUtil;
import core.util.ScreenUtil;
import flipboard.toolbox.rx.LifecycleBinding;
import core.util.rx.ObserverAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.ItemUsageEvents;
import flipboard.util.FeatureFlags;
import flipboard.util.ItemNavigator;
import flipboard.util.ServiceLoginHelper;
import flipboard.util.ShareTextHelper;

import java.util.List;
import java.util.Map;

/**
 * Activity which displays a single {@link FeedItem}'s comments, allows users to submit comments,
 * and specially handles preview-able comments.
 */
public final class CommentsActivity extends BaseActivity {
    /**
     * Usage filter read from the launching intent in onCreate and attached to the view event and
     * to each comment event.
     */
    private UsageEvent.EventDataType filter = null;
    /**
     * Read once in the constructor, so a change to the user's read-only state while this screen is
     * open is not picked up. It disables the edit text and keeps the reply bar and keyboard
     * hidden.
     */
    private final boolean readOnly;

    CommentsView commentsView;
    View replyContainer;
    FLMentionEditText commentEditText;
    FloatingActionButton sendButton;
    /**
     * Send button margin in pixels. It is added to the edit text's end padding along with the
     * button width so typed text doesn't run under the button.
     */
    int editTextEndPadding;
    /**
     * Service whose account is required to post. It is chosen per item in onCreate and replaced
     * after a verified service login.
     */
    ConfigService configService;
    FeedItem feedItem;
    /**
     * The item's primary item. Its service and reply permission decide what the reply bar does,
     * and it is the default target of a comment.
     */
    FeedItem primaryFeedItem;
    Section section;
    /**
     * Holds the current reply target, selected comment and comment type. It is built in onCreate
     * after the edit text is found.
     */
    private CommentReplyHelper commentHelper;

    /**
     * Hides the keyboard and resets the comment input, pre-filling the default share text when enabled.
     */
    private void resetCommentInput() {
        ScreenUtil.hideKeyboard(this);
        commentEditText.resetMentions();

        // Existing text is cleared first so that, with default share text enabled, the field holds
        // only that text, with the cursor placed at its end.
        Editable text = commentEditText.getText();
        if (text != null) {
            text.clear();
        }

        if (configService.defaultShareTextEnabled) {
            String shareText = ShareTextHelper.getDefaultShareText(primaryFeedItem);
            commentEditText.setText(shareText);
            commentEditText.setSelection(shareText.length());
        }
    }

    public static Intent createIntent(Context context, Section section, FeedItem feedItem, String navFrom, boolean showKeyboard) {
        return createIntentWithFilter(context, section, feedItem, navFrom, showKeyboard, null);
    }

    /**
     * Creates an intent that opens the comments page of a feed item.
     *
     * @param context    {@link Context}.
     * @param section    the source {@link Section} containing this {@link FeedItem}.
     * @param feedItem   a {@link FeedItem} with comments.
     * @param navFrom    a string describing where the user came from.
     * @param showKeyboard flag indicating whether the keyboard should be shown.
     * @param filter     the applied usage filter.
     * @return a {@link CommentsActivity} intent.
     */
    public static Intent createIntentWithFilter(Context context, Section section, FeedItem feedItem, String navFrom, boolean showKeyboard, UsageEvent.EventDataType filter) {
        // Stores the section and item for later lookup. The intent itself carries only the
        // section's remote id and the item id string, which onCreate resolves back.
        CommentItemStore.INSTANCE.put(section, feedItem);
        Intent commentIntent = new Intent(context, CommentsActivity.class);
        commentIntent.putExtra("sid", section.getRemoteId());
        commentIntent.putExtra("item_id_string", feedItem.getIdString());
        commentIntent.putExtra("flipboard_nav_from", navFrom);
        // A null filter reads back as null in onCreate and leaves events unfiltered.
        commentIntent.putExtra("flipboard_filter", filter);
        commentIntent.putExtra("show_keyboard", showKeyboard);
        return commentIntent;
    }

    @Override
    protected void applyOrientationPolicy() {
        // Tablets keep the base activity's orientation rule; phones follow the user's rotation
        // setting.
        if (FlipboardManager.getInstance().isTablet()) {
            super.applyOrientationPolicy();
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
    }

    public CommentsActivity() {
        this.readOnly = FlipboardManager.getInstance().getUser().isReadOnly();
    }

    /**
     * Posts user's comment to the server and updates the UI to reflect the new comment.
     *
     * If user's {@link Account} is not present, prompts them to log in again.
     */
    public void submitComment() {
        // Posting needs an account for the chosen service. Without one, the method only starts a
        // login and returns, leaving the typed text in place.
        Account account = flipboardManager.getUser().getAccount(configService.id);
        if (account == null) {
            if ("flipboard".equals(configService.id) && FeatureFlags.isAccountLoginEnabled()) {
                // After a successful login, this path retries the submission on its own.
                AccountLoginActivity.launch(this, "social_card_view",
                        new LoginOptions(null),
                        false,
                        false,
                        false,
                        false,
                        true,
                        2421,
                        new kotlin.jvm.functions.Function1<AccountLoginResult, kotlin.Unit>() {
                            @Override
                            public kotlin.Unit invoke(AccountLoginResult accountLoginResult) {
                                if (accountLoginResult.isSuccessful()) {
                                    submitComment();
                                }
                                return kotlin.Unit.INSTANCE;
                            }
                        });
            } else {
                ServiceLoginHelper.requestLogin(this, configService, new ServiceLoginHelper.Callback() {
                    @Override
                    public void onResult(boolean verified, ConfigService service) {
                        if (verified) {
                            // This path only swaps in the verified service, so the user has to
                            // send again.
                            configService = service;
                        }
                    }
                });
            }
            return;
        }

        final List mentions = commentEditText.getMentions();
        String comment = commentEditText.getStrippedText();
        FeedItem feedItemToComment = commentHelper.getReplyItem();
        if (feedItemToComment == null) {
            feedItemToComment = primaryFeedItem;
        }
        Commentary selectedComment = commentHelper.getSelectedComment();
        CommentType commentType = commentHelper.getCommentType();
        String parentId = null;
        // The assignment in the condition picks the parent: a reply to a comment that has a parent
        // attaches to that parent, and otherwise to the selected comment itself. Example: selected
        // comment c2 with parentCommentId c1 gives parentId c1, and a top-level c1 also gives c1.
        // Other comment types send a null parent.
        if (commentType == CommentType.REPLY_TO_COMMENT
                && selectedComment != null
                && (parentId = selectedComment.parentCommentId) == null) {
            parentId = selectedComment.id;
        }
        // The request runs on the io scheduler and its result is delivered on the main thread, so
        // the callbacks can touch views and show dialogs.
        FlipboardManager.getInstance().getFlapClient().getNetwork().comment(feedItemToComment.getFeedItemSocialId(), String.valueOf(comment), mentions, parentId)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new ObserverAdapter<FlapObjectResult<Map<String, Object>>>() {
                    @Override
                    public void onError(Throwable t) {
                        String title = getString(R.string.comment_error_title);
                        String message;
                        // The error text depends on connectivity at the moment the error arrives,
                        // which separates offline failures from server failures.
                        if (FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                            message = getString(R.string.comment_error_message);
                        } else {
                            message = getString(R.string.comment_error_message_offline);
                        }
                        AlertDialogs.showError(CommentsActivity.this, title, message, false);
                    }

                    @Override
                    public void onNext(FlapObjectResult<Map<String, Object>> response) {
                        if (response.success) {
                            UsageEvent event = ItemUsageEvents.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.comment, section, primaryFeedItem, primaryFeedItem.getService(), -1);
                            // For an item that is a section, the section's remote id is recorded
                            // as the method. The number of mentions goes into tap_count.
                            if (feedItem.isSection() && feedItem.getSection() != null) {
                                event.set(UsageEvent.CommonEventData.method, feedItem.getSection().remoteid);
                            }
                            event.set(UsageEvent.CommonEventData.tap_count, mentions.size());
                            if (filter != null) {
                                event.set(UsageEvent.CommonEventData.filter, filter);
                            }
                            event.submit(true);

                            // Items that carry ad metrics also report the comment to the ad
                            // tracker.
                            AdMetricValues adMetricValues = feedItem.getAdMetricValues();
                            if(adMetricValues != null) {
                                AdTracker.fireEvent(adMetricValues.getComment(), feedItem.getFlintAd(), true, false);
                            }
                            // Reloads the list, passing the from_user extra given when the screen
                            // was opened.
                            commentsView.refreshComments(true, getIntent().getStringExtra("from_user"));
                        } else {
                            Map<String, Object> result = response.result;
                            // A failed response is acted on only when the server asks for a
                            // relogin, which opens the service login screen. Any other failure is
                            // dropped without a message.
                            if (result != null && "relogin".equals(result.get("action"))) {
                                Intent intent = new Intent(CommentsActivity.this, ServiceLoginActivity.class);
                                intent.putExtra("service", configService.getService());
                                intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                                startActivity(intent);
                            }
                        }
                    }
                });
        // Runs as soon as the request is subscribed, not when it finishes, so the input is already
        // reset while the post is in flight.
        resetCommentInput();
    }

    @Override
    public String getPageName() {
        return "social_card";
    }

    @Override
    public void finish() {
        super.finish();

        if (FlipboardManager.getInstance().isTablet()) {
            // On tablets the screen closes without a transition animation.
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 26 and above, the keyboard starts hidden and the window resizes around it when it
        // opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        setActionBarEnabled(false);
        setContentView(R.layout.activity_comments);

        ViewStub animatableRoot = findViewById(R.id.comments_stub);
        // Tablets inflate a sheet container and add the comment view to it later; phones inflate
        // the comment view in place.
        animatableRoot.setLayoutResource(FlipboardManager.getInstance().isTablet() ? R.layout.comments_sheet_container : R.layout.comments_view);
        animatableRoot.inflate();

        if (FlipboardManager.getInstance().isLargeTablet()) {
            // Large tablets keep the screen open when the user touches outside it.
            setFinishOnTouchOutside(false);
        }

        replyContainer = findViewById(R.id.reply_container);
        commentEditText = findViewById(R.id.comment_edit_text);
        commentEditText.setEnabled(!readOnly);

        sendButton = findViewById(R.id.send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitComment();
            }
        });
        editTextEndPadding = getResources().getDimensionPixelSize(R.dimen.send_button_margin);
        configureSwipeBack(false, false);

        Intent intent = getIntent();
        String sid = intent.getStringExtra("sid");
        if (sid != null) {
            // Lookup Section on client first.
            section = flipboardManager.getUser().findSectionById(sid);
            // Failing that, create a Section object with the SID and register it.
            if (section == null) {
                // A section the user doesn't know is created from its id alone and added to the
                // user, so the item lookup below has a section to search.
                section = new Section(sid, null, null, "flipboard", null, false);
                FlipboardManager.getInstance().getUser().addSection(section);
            }
        }

        String fromUser = intent.getStringExtra("from_user");
        if (!TextUtils.isEmpty(fromUser)) {
            // Replying to a named user puts that name in the hint.
            commentEditText.setHint(String.format(getString(R.string.reply_to_user_hint), fromUser));
        }

        commentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME done action submits; other actions are returned as unhandled.
                boolean handled = actionId == EditorInfo.IME_ACTION_DONE;
                if (handled) {
                    submitComment();
                }
                return handled;
            }
        });

        String itemIdString = intent.getStringExtra("item_id_string");
        if (itemIdString != null && section != null) {
            feedItem = section.findItem(itemIdString);
            feedItem = FeedItemResolver.resolve(feedItem);
        }

        // Everything below dereferences the item and section, so an unresolvable item or unknown
        // section closes the screen at once.
        if (feedItem == null || section == null) {
            finish();
            return;
        }

        primaryFeedItem = feedItem.getPrimaryItem();
        // Items with social context, or that pass isGoogleReaderItem, post through their primary
        // item's service. All others post through the "flipboard" service.
        if (feedItem.hasSocialContext() || feedItem.isGoogleReaderItem()) {
            configService = FlipboardManager.getInstance().getConfigService(primaryFeedItem.getService());
        } else {
            configService = FlipboardManager.getInstance().getConfigService("flipboard");
        }

        if (primaryFeedItem.getCanReply() && !readOnly) {
            replyContainer.setVisibility(View.VISIBLE);
            // The padding is set in a posted runnable because the send button's measured width is
            // known only after layout. Example: padding 16, button 56 and margin 8 give an end
            // padding of 80.
            commentEditText.post(new Runnable() {
                @Override
                public void run() {
                    commentEditText.setPadding(
                        commentEditText.getPaddingLeft(),
                        commentEditText.getPaddingTop(),
                        commentEditText.getPaddingRight() + sendButton.getMeasuredWidth() + editTextEndPadding,
                        commentEditText.getPaddingBottom());
                }
            });
            resetCommentInput();
        } else {
            // When replies aren't allowed or the user is read-only, both the reply bar and the
            // send button are removed from layout.
            replyContainer.setVisibility(View.GONE);
            sendButton.setVisibility(View.GONE);
        }
        commentHelper = new CommentReplyHelper(commentEditText);
        // Mentions are set up against the primary item's service and share the reply helper with
        // the comment view.
        commentEditText.setupMentions(this, primaryFeedItem.getService(), commentHelper);

        boolean showPreview = intent.getBooleanExtra("show_preview", false);
        final BottomSheetLayout sheet = FlipboardManager.getInstance().isTablet() ? findViewById(R.id.bottom_sheet) : null;
        // On tablets the comment view is inflated with the sheet as layout parent but not
        // attached; the sheet shows it later.
        commentsView = (CommentsView) (FlipboardManager.getInstance().isTablet() ? getLayoutInflater().inflate(R.layout.comments_view, sheet, false) : findViewById(R.id.comments_view));
        commentsView.bind(section, feedItem, fromUser, commentHelper, showPreview);
        commentsView.setPreviewClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemNavigator.openItem(CommentsActivity.this, feedItem, "social_card");
            }
        });

        // Keep the list's bottom padding clear of the reply bar and half of the send button.
        final RecyclerView recyclerView = commentsView.getCommentaryRecyclerView();
        // The original bottom padding is captured once, before the listener, so repeated layout
        // passes recompute from it instead of stacking. Example: padding 8, bar height 64 and
        // button 56 give 8 + 64 + 28 = 100.
        final int bottomPadding = replyContainer.getPaddingBottom();
        replyContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                recyclerView.setPadding(recyclerView.getPaddingLeft(),
                        recyclerView.getPaddingTop(),
                        recyclerView.getPaddingRight(),
                        bottomPadding + v.getMeasuredHeight() + (sendButton.getMeasuredHeight() / 2));
            }
        });

        // region Bottom sheet

        if (sheet != null) {
            // The sheet first rests at two thirds of the screen height, e.g. 1200 px on a 1800 px
            // screen.
            sheet.setPeekSheetTranslation(ScreenUtil.getScreenHeight() * 2 / 3);
            sheet.setShouldDimContentView(true);
            // The send button starts invisible and fades in as the sheet is dragged open.
            sendButton.setAlpha(0f);
            // Posted so that the sheet is shown after the first layout pass.
            sheet.post(new Runnable() {
                @Override
                public void run() {
                    sheet.showWithSheetView(commentsView, new BaseViewTransformer() {
                        @Override
                        public void transformView(float translation, float mappedTranslation, float peekedTranslation, BottomSheetLayout sheet, View bottomSheet) {
                            if (replyContainer.getVisibility() == View.GONE) {
                                return;
                            }
                            // interpolation is 0 with the sheet closed and 1 at or past the peek
                            // position. The reply bar slides from its own height below down to 0,
                            // and the send button from half its height to 0. Example: a bar height
                            // of 100 with interpolation 0.5 gives 50, and a 56 px button at 0 sits
                            // 28 px down.
                            float interpolation = MathUtil.clamp(translation / peekedTranslation, 0, 1);
                            replyContainer.setTranslationY(replyContainer.getHeight() - replyContainer.getHeight() * interpolation);
                            sendButton.setTranslationY(sendButton.getHeight() - sendButton.getHeight() * (0.5f + (interpolation / 2)));

                            // Accessibility is left to the system (auto) only while the sheet
                            // rests fully collapsed or fully expanded; while it moves, it is "no".
                            if (translation == 0 || translation == sheet.getHeight()) {
                                ScreenUtil.setImportantForAccessibility(sendButton, View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
                            } else {
                                ScreenUtil.setImportantForAccessibility(sendButton, View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                            }
                            sendButton.setAlpha(interpolation);
                        }
                    });
                }
            });
            sheet.addOnSheetStateChangeListener(new BottomSheetLayout.OnSheetStateChangeListener() {
                @Override
                public void onSheetStateChanged(BottomSheetLayout.State state) {
                    if (state == BottomSheetLayout.State.HIDDEN) {
                        // Hiding the sheet ends the activity. The listener then removes itself so
                        // a later hidden state can't call finish again.
                        finish();
                        sheet.removeOnSheetStateChangeListener(this);
                    }
                }
            });
        }

        // endregion

        String fromNav = getIntent().getStringExtra("flipboard_nav_from");
        // filter is read here and is also used by later comment events in submitComment.
        filter = (UsageEvent.EventDataType) getIntent().getSerializableExtra("flipboard_filter");
        UsageEvent eventLog = ItemUsageEvents.createEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.social_card_view, section, primaryFeedItem, null, -1);
        eventLog.set(UsageEvent.CommonEventData.nav_from, fromNav);
        if (filter != null) {
            eventLog.set(UsageEvent.CommonEventData.filter, filter);
        }
        eventLog.submit(true);

        commentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only gaining focus is checked. A required login blocks commenting everywhere; in
                // a community section the user must be a member, and a member whose email is
                // unconfirmed is asked to confirm it. Each block clears focus and hides the
                // keyboard so typing can't start.
                if (hasFocus) {
                    boolean triggerAccountLoginUi = false;
                    boolean isCommunitySection = false;

                    User user = FlipboardManager.getInstance().getUser();
                    final Account account = user.getAccount("flipboard");
                    UserService userService = null;
                    if (account != null) {
                        userService = account.getUserService();
                    }

                    if (user.loginRequired) {
                        AdsDialogs.INSTANCE.showLoginRequired(CommentsActivity.this, "comment");
                        commentEditText.clearFocus();
                        ScreenUtil.hideKeyboard(CommentsActivity.this);
                        return;
                    } else if (section.isCommunity()) {
                        isCommunitySection = true;
                        if (!section.getCommunityInfo().isMember()) {
                            CommunityDialogs.INSTANCE.showJoinPrompt(CommentsActivity.this, section, "social_card");
                            commentEditText.clearFocus();
                            ScreenUtil.hideKeyboard(CommentsActivity.this);
                            return;
                        }
                    }

                    // True only in a community section with a flipboard account whose email is
                    // unconfirmed. With no account, userService stays null and no dialog shows.
                    triggerAccountLoginUi = isCommunitySection && userService != null && !userService.getConfirmedEmail();

                    if (triggerAccountLoginUi) {
                        AdsDialogs.INSTANCE.showConfirmEmail(
                                CommentsActivity.this,
                                section.getRemoteId(),
                                section.getTitle(),
                                userService.getEmail(),
                                "comment",
                                "social_card");

                        commentEditText.clearFocus();
                        ScreenUtil.hideKeyboard(CommentsActivity.this);
                    }
                }
            }
        });

        final AccelerateInterpolator interpolator = new AccelerateInterpolator();
        // distinctUntilChanged makes the animations run only when the field turns empty or
        // non-empty, not on every keystroke. The lifecycle binding ties the subscription to this
        // activity.
        com.jakewharton.rxbinding4.widget.RxTextView.textChanges(commentEditText).map(new io.reactivex.rxjava3.functions.Function<CharSequence, Boolean>() {
            @Override
            public Boolean apply(CharSequence charSequence) {
                // The mapped value is true when the text is empty.
                return TextUtils.isEmpty(charSequence);
            }
        }).distinctUntilChanged().compose(LifecycleBinding.<Boolean>bindTo(this)).subscribe(new io.reactivex.rxjava3.functions.Consumer<Boolean>() {
            @Override
            public void accept(Boolean textEmpty) {
                // Empty text shrinks the button over 100 ms, then hides it and restores its scale
                // so it is ready to grow again.
                if (textEmpty) {
                    androidx.core.view.ViewPropertyAnimatorCompat animation = androidx.core.view.ViewCompat.animate(sendButton);
                    animation.scaleX(0f);
                    animation.scaleY(0f);
                    animation.setDuration(100);
                    animation.setInterpolator(interpolator);
                    animation.setListener(new androidx.core.view.ViewPropertyAnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(View view) {
                            sendButton.setVisibility(View.INVISIBLE);
                            sendButton.setScaleX(1f);
                            sendButton.setScaleY(1f);
                        }
                    });
                    animation.start();
                } else {
                    // Cancels a shrink that is still running, then grows the button from zero to
                    // full size.
                    androidx.core.view.ViewCompat.animate(sendButton).cancel();
                    sendButton.setScaleX(0f);
                    sendButton.setScaleY(0f);
                    sendButton.setVisibility(View.VISIBLE);
                    androidx.core.view.ViewPropertyAnimatorCompat animation = androidx.core.view.ViewCompat.animate(sendButton);
                    animation.scaleX(1f);
                    animation.scaleY(1f);
                    animation.setDuration(100);
                    animation.setInterpolator(interpolator);
                    // The view's animator is shared between calls, so the hide-on-end listener
                    // from the shrink is cleared before growing.
                    animation.setListener(null);
                    animation.start();
                }
            }
        });

        if (intent.getBooleanExtra("show_keyboard", false)) {
            // Read-only users never get the keyboard, even when the intent asks for it.
            if (!readOnly) {
                commentEditText.requestFocus();
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Restore a comment draft cached for this item.
        CommentsView.CommentCache cache = CommentsView.getCommentCache();
        // A draft is restored only for the same item. The cache is static on CommentsView, so a
        // draft saved for another item is ignored here.
        if (cache != null && cache.getItem().equals(feedItem)) {
            commentEditText.setText(cache.getText());
            commentHelper.setReplyItem(cache.getReplyItem());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String strippedText = commentEditText.getStrippedText();
        // Only non-blank text is kept, together with the reply target. A blank field clears the
        // cache, dropping any older draft.
        if (!kotlin.text.StringsKt.isBlank(strippedText)) {
            CommentsView.setCommentCache(new CommentsView.CommentCache(feedItem, strippedText, commentHelper.getReplyItem()));
        } else {
            CommentsView.setCommentCache(null);
        }
    }
}
