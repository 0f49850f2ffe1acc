/*
 * Runs the first-launch flow as a horizontal FlipView, where page 0 is a cover and every later
 * page is a category selector built by FirstRunAdapter. Tapping a category tile toggles it in the
 * selected-sections collection that FlipboardManager holds, and the Next control is enabled only
 * while enough sections are selected. Get Started or Sign Up then either finishes with the
 * selection or opens account login, whose callback completes first launch or falls back to
 * finishing with the selection. Enter and exit usage events are sent on page changes and on resume
 * and pause, and usageSubmitted stops the lifecycle events once an exit has been logged. Leaving
 * while still in first launch schedules a reminder, which onResume cancels.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import androidx.core.content.ContextCompat;

import flipboard.app.R;
import core.network.api.ApiClient;
import core.network.api.ConfigLoader;
import core.util.rx.ObserverAdapter;
import core.toolbox.util.PlayStoreReferral;
import flipboard.flip.FlipView;
import flipboard.gui.firstrun.FirstRunAdapter;
import flipboard.gui.firstrun.SelectCategoriesGrid;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.model.LengthenURLResponse;
import flipboard.receivers.FirstLaunchReminderReceiver;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ActivityUtil;
import flipboard.util.FirstLaunchUtil;
import flipboard.util.LogMessage;
import flipboard.util.UrlRouter;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class FirstLaunchCategoryPickerActivity extends BaseActivity {
    private FirstRunAdapter pickerAdapter;
    /**
     * Read in onDestroy to decide whether a reminder is scheduled; onResume resets it to false.
     */
    private boolean skipReminder = false;
    /**
     * Static, so it is shared by every instance. startSignUp sets it just before login opens, so
     * the onPause that follows reports success 1; onResume clears it again.
     */
    private static boolean signUpStarted = false;

    public enum PageType {
        cover, // The first page
        category_selector // Any other page
    }

    /**
     * Page type last reported in the usage events, used to detect page changes.
     */
    private PageType currentPageType;
    /**
     * Built in onCreate. getCurrentPageType and onSaveInstanceState read its page index, so
     * neither may run before onCreate has assigned it.
     */
    private FlipView flipView;
    private String navFrom;
    private String partnerId;
    /**
     * Set once an exit event has been logged by logExitEvent or a completed login. While true,
     * onPause and onResume send no events of their own, which keeps one exit from being counted
     * twice.
     */
    private boolean usageSubmitted;
    /**
     * Threshold compared with the selected-section count. With 1, zero selections disable Next and
     * one or more enable it.
     */
    private static int minSelectedSections = 1;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An activity started after first launch is complete closes at once and shows nothing.
        if (!FlipboardManager.getInstance().isFirstLaunch()) {
            finish();
            return;
        }

        ConfigFirstLaunch configFirstLaunch = ConfigLoader.getFirstLaunchConfig();
        // Without the config there are no sections or pages to build, so the activity closes
        // instead of continuing.
        if(configFirstLaunch == null) {
            LogMessage.MAIN.error("Exception loading first launch config, can't create a new flipboard now");
            this.finish();
            return;
        }

        redirectToFirstLaunch = false;

        // A user who is not logged in gets an anonymous user prepared, so the picker has a user to
        // work with.
        if (!flipboardManager.getUser().isLoggedIn()) {
            flipboardManager.prepareAnonymousUser();
            flipboardManager.setAccountSetupPending(false);
        }

        // Initialize default list of selected sections
        for(FirstRunSection section: configFirstLaunch.SectionsToChooseFrom) {
            // Preselected sections from the config are added to the shared selection. This lets
            // Next be enabled at the check near the end of onCreate before any tile is tapped.
            if(section.preselected) {
                FlipboardManager.getInstance().getSelectedSections().add(section);
            }
        }

        Intent intent = getIntent();

        navFrom = intent.getStringExtra("flipboard_nav_from");
        partnerId = intent.getStringExtra("usage_partner_id");

        /*
         * Resolve the Play Store install referral link
         */
        if(intent.getBooleanExtra("subscribe_to_play_store_referral", false)) {
            // Taken before the request is sent, so the timeout below measures the full round trip
            // on the monotonic clock.
            final long startTime = SystemClock.elapsedRealtime();
            ApiClient.lengthenUrl(PlayStoreReferral.getReferralUrl(this))
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(new ObserverAdapter<LengthenURLResponse>() {
                        @Override
                        public void onNext(LengthenURLResponse rsp) {
                            // Ignore the result if it took more than 2 seconds to arrive
                            if(SystemClock.elapsedRealtime() - startTime > 2000) {
                                LogMessage.MAIN.info("FirstLaunchCategoryPickerActivity handle timeout");
                                return;
                            }
                            LogMessage.MAIN.info("FirstLaunchCategoryPickerActivity handling flipit referral");
                            UrlRouter.openUrl(FirstLaunchCategoryPickerActivity.this, rsp.result, "firstlaunch", null);
                            FirstLaunchCategoryPickerActivity.this.finish();
                        }

                        @Override
                        public void onError(Throwable e) {
                        }
                    });
        }

        flipView = new FlipView(this);
        flipView.setOrientation(FlipView.Orientation.HORIZONTAL);

        View transitionTo = new View(this);
        transitionTo.setBackgroundColor(ContextCompat.getColor(this, R.color.first_launch_background));
        // Plain views in the first-launch background colour sit before the first page and after
        // the last page.
        flipView.setStartView(transitionTo, null);

        View transitionFrom = new View(this);
        transitionFrom.setBackgroundColor(ContextCompat.getColor(this, R.color.first_launch_background));
        flipView.setEndView(transitionFrom, null);
        setMainFlipView(flipView);

        flipView.addFlipStateListener(new Function1<FlipView.FlipState, Unit>() {
            @Override public Unit invoke(FlipView.FlipState state) {
                // Only a settled flip is considered, so a page change is reported once, after the
                // animation ends.
                if (state == FlipView.FlipState.IDLE) {
                    PageType pageType = getCurrentPageType();

                    if (currentPageType != pageType) {
                        // Page has changed: submit the exit and enter events
                        UsageEvent previousEvent = UsageEvent.create(
                                UsageEvent.EventAction.exit,
                                UsageEvent.EventCategory.firstlaunch);
                        previousEvent.set(UsageEvent.CommonEventData.type, currentPageType);

                        // Leaving a category selector (for example, flipping back to the cover) is
                        // logged with success 0, while leaving the cover is logged with success 1.
                        if (currentPageType == PageType.category_selector) {
                            previousEvent.set(UsageEvent.CommonEventData.success, 0);
                        } else if (currentPageType == PageType.cover) {
                            previousEvent.set(UsageEvent.CommonEventData.success, 1);
                        }

                        UsageEvent enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch);
                        enterEvent.set(UsageEvent.CommonEventData.type, pageType);

                        // Each arrival on the cover increments the stored app_view_count and sends
                        // it with the event. Example: a stored 3 becomes 4 and is both saved and
                        // reported.
                        if (PageType.cover == getCurrentPageType()) {
                            int existing = FlipboardManager.getInstance().getSharedPrefs().getInt("app_view_count", 0);
                            int view_count = existing + 1;
                            FlipboardManager.getInstance().getSharedPrefs().edit().putInt("app_view_count", view_count).apply();
                            enterEvent.set(UsageEvent.CommonEventData.view_count, view_count);
                        }

                        if (!FlipboardManager.getInstance().getUser().isLoggedIn()) { // if user isn't logged in
                            previousEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
                            enterEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
                        } else {
                            previousEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
                            enterEvent.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);

                        }
                        previousEvent.submit();
                        enterEvent.submit();
                        // Records the page just reported, so the next idle state sends events only
                        // if the page has changed again.
                        currentPageType = pageType;
                    }
                }
                return Unit.INSTANCE;
            }
        });

        View.OnClickListener sectionsTileListener = new View.OnClickListener() {
            @Override public void onClick(View view) {
                FirstLaunchCategoryPickerActivity.this.onTileClicked(view);
            }
        };

        View.OnClickListener getStartedTileListener = new View.OnClickListener() {
            @Override public void onClick(View view) {
                FirstLaunchCategoryPickerActivity.this.onGetStarted();
            }
        };

        if(intent.getBooleanExtra("extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.onOpenedFromReminder();
            // The extra is taken off after it is handled, so later reads of this intent do not
            // report the reminder open a second time.
            intent.removeExtra("extra_from_reminder_notification");
        }

        View.OnClickListener dismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FirstLaunchCategoryPickerActivity.this.onDismiss();
            }
        };

        final View.OnClickListener signUpListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSignUp();
            }
        };

        pickerAdapter = new FirstRunAdapter(this, configFirstLaunch, signUpListener, getStartedTileListener, sectionsTileListener, dismissListener);
        flipView.setAdapter(pickerAdapter);

        // Choose start page, if one is provided
        int startPage;
        // A restored state takes priority over the intent. Bundle.getInt returns 0 when the key is
        // missing, and the intent extra defaults to -1, which means no flip.
        if (savedInstanceState != null) {
            startPage = savedInstanceState.getInt("flip_position");
        }
        else {
            startPage = intent.getIntExtra("extra_first_launch_start_page", -1);
        }
        if(startPage >= 0) {
            flipView.flipTo(startPage, false);
        }

        // Gives Next its initial state from the preselected sections. After this, toggleSection
        // keeps it current.
        pickerAdapter.setNextEnabled(FlipboardManager.getInstance().getSelectedSections().size() >= minSelectedSections);

        setContentView(flipView);
        /*
         * Track and set initial currentPageType
         */
        currentPageType = getCurrentPageType();
    }

    /**
     * Always logs the exit as leaving a category selector with success 1, then sets usageSubmitted
     * so onPause does not send a second exit.
     */
    private void logExitEvent(boolean existingUser) {
        UsageEvent event = UsageEvent.create(
                UsageEvent.EventAction.exit,
                UsageEvent.EventCategory.firstlaunch);
        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
        event.set(UsageEvent.CommonEventData.partner_id, partnerId);
        event.set(UsageEvent.CommonEventData.type, PageType.category_selector);
        if (existingUser) {
            event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
        } else {
            event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
        }
        event.set(UsageEvent.CommonEventData.success, 1);
        event.submit();
        usageSubmitted = true;
    }

    public final PageType getCurrentPageType() {
        // Index 0 maps to the cover and any other index maps to a category selector.
        int currentPageIndex = flipView.getCurrentPageIndex();
        if (currentPageIndex == 0) {
            return PageType.cover;
        }
        return PageType.category_selector;
    }

    public void onDismiss() {

    }

    public void startSignUp() {
        // Set before launching login, so the onPause caused by the login screen sees it.
        signUpStarted = true;
        FlipboardManager.getInstance().setPendingAction(null);
        AccountLoginActivity.launch(this, "firstlaunch", null, true, true, false, false, false, 1337, loginCallback);
    }

    private boolean toggleSection(FirstRunSection section) {
        boolean isSelected = true;
        // remove returning true means the section was already selected, so the tap deselects it.
        // Otherwise the tap adds it. Example: with one section selected, deselecting it leaves 0,
        // which is below minSelectedSections and disables Next.
        if (FlipboardManager.getInstance().getSelectedSections().remove(section)) {
            isSelected = false;
        }
        else {
            FlipboardManager.getInstance().getSelectedSections().add(section);
        }
        pickerAdapter.setNextEnabled(FlipboardManager.getInstance().getSelectedSections().size() >= minSelectedSections);
        return isSelected;
    }

    /**
     * Called when the user taps on a category tile on first launch
     */
    public void onTileClicked(View view) {
        // The tile's tag must hold its FirstRunSection, because the cast and the toggle depend on
        // it.
        FirstRunSection category = (FirstRunSection) view.getTag();
        final boolean isSelected = toggleSection(category);
        // Updates the tile's appearance from the new state that toggleSection returned.
        SelectCategoriesGrid.updateTileSelection(this, view, view.findViewById(R.id.tile_text), category, isSelected);
    }

    public void onGetStarted() {
        // Logged as a new user before either branch runs. usageSubmitted is therefore already true
        // when this activity pauses.
        logExitEvent(false);

        // When login can be skipped, the flow ends right away with the current selection.
        if (FlipboardManager.getInstance().shouldSkipLogin()) {
            FirstLaunchUtil.finishWithSelectedSections(this);
            return;
        }

        // otherwise go to account sign in
        AccountLoginActivity.launch(this, "firstlaunch", null, false, true, false, false, false, 1337, loginCallback);
    }

    private Function1<AccountLoginResult, Unit> loginCallback = new Function1<AccountLoginResult, Unit>() {
        @Override public Unit invoke(AccountLoginResult result) {
            // A login that was not completed resets usageSubmitted to false, so returning to this
            // activity logs enter and exit events again.
            if (result.isCompleted()) {
                usageSubmitted = true;

                if (!result.isSuccessful()) {
                    // A completed but unsuccessful login still ends first launch with the sections
                    // picked here. The step is posted to the UI thread because it finishes this
                    // activity.
                    FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                        @Override public void run() {
                            FirstLaunchUtil.finishWithSelectedSections(FirstLaunchCategoryPickerActivity.this);
                        }
                    });
                } else {
                    // A successful login marks first launch complete, so onDestroy schedules no
                    // reminder and a new start of this activity closes at once.
                    FlipboardManager.getInstance().completeFirstLaunch();
                    FlipboardManager.getInstance().setAccountSetupPending(false);

                    // Remove the PlayStore referral URL if there is any.
                    FlipboardManager.getInstance().getSharedPrefs().edit().remove("key_playstore_flipit_redirect").apply();
                    Intent intent = LaunchActivity.createIntent(FirstLaunchCategoryPickerActivity.this, "firstlaunch");
                    // Clearing the task removes this picker from the back stack when
                    // LaunchActivity starts.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    FirstLaunchCategoryPickerActivity.this.startActivity(intent);
                }
            } else {
                usageSubmitted = false;
            }
            return null;
        }
    };

    @Override protected void onDestroy() {
        super.onDestroy();
        // A reminder is scheduled only while first launch is still pending, such as when the user
        // leaves without finishing.
        if(!skipReminder && FlipboardManager.getInstance().isFirstLaunch()) {
            FirstLaunchReminderReceiver.scheduleReminder(this);
        }
    }

    @Override protected void onPause() {
        super.onPause();
        final boolean isLoggedOut = !FlipboardManager.getInstance().getUser().isLoggedIn();
        // Only logged-out users without an exit already logged get this event. Its type is the
        // page on screen when the pause happens.
        if (!usageSubmitted && isLoggedOut) {
            UsageEvent event = UsageEvent.create(
                    UsageEvent.EventAction.exit,
                    UsageEvent.EventCategory.firstlaunch);
            event.set(UsageEvent.CommonEventData.nav_from, navFrom);
            event.set(UsageEvent.CommonEventData.partner_id, partnerId);
            event.set(UsageEvent.CommonEventData.type, getCurrentPageType());
            if (!signUpStarted) {
                event.set(UsageEvent.CommonEventData.success, 0);
            } else {
                event.set(UsageEvent.CommonEventData.success, 1);
            }
            event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user)
                    .submit();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        ActivityUtil.onActivityResumed(this);
        // Returning to the picker cancels any pending reminder, and both flags start fresh for
        // this visit.
        FirstLaunchReminderReceiver.cancelReminder(this);
        skipReminder = false;
        signUpStarted = false;

        final boolean loggedOut = !FlipboardManager.getInstance().getUser().isLoggedIn();
        if (!usageSubmitted) {
            PageType pageType = getCurrentPageType();
            // Because && binds tighter than ||, this reads as (logged out on the cover) or (any
            // user on a category selector). A logged-in user on the cover gets no enter event.
            if(loggedOut && PageType.cover == pageType || PageType.category_selector == pageType) {
                UsageEvent event = UsageEvent.create(
                        UsageEvent.EventAction.enter,
                        UsageEvent.EventCategory.firstlaunch);
                event.set(UsageEvent.CommonEventData.nav_from, navFrom);
                event.set(UsageEvent.CommonEventData.partner_id, partnerId);
                event.set(UsageEvent.CommonEventData.type, pageType);
                // Only logged-out users on the cover increment app_view_count, which is the same
                // counter the flip listener increments.
                if (loggedOut && PageType.cover == pageType) {
                    int existing = prefs.getInt("app_view_count", 0);
                    int view_count = existing + 1;
                    prefs.edit().putInt("app_view_count", view_count).apply();
                    event.set(UsageEvent.CommonEventData.view_count, view_count);
                }
                if (loggedOut) {
                    event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
                } else {
                    event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
                }

                event.submit();
            }
        }
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the page index, which onCreate reads back under the same key to return to this
        // page after recreation.
        outState.putInt("flip_position", flipView.getCurrentPageIndex());
    }

    @Override public String getPageName() {
        return "firstlaunch";
    }
}
