/*
 * On creation it forwards the launch extras to the account login flow. The source passed on is
 * "briefing" when started from the briefing and the extra_nav_from value otherwise, and the flag
 * that AccountSelectionActivity sets from extra_login_only is passed as false here.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

/**
 * Starts the account login flow for account creation and finishes with its result.
 */
@Deprecated
public class CreateAccountActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent extras = getIntent();
        final boolean initializedFromBriefing = extras.getBooleanExtra("extra_initialized_from_briefing", false);
        AccountLoginActivity.launch(this,
                (initializedFromBriefing
                        ? "briefing"
                        : extras.getStringExtra("extra_nav_from")), null
                , false
                , false
                , initializedFromBriefing
                , false
                , false
                , 9946
                , new kotlin.jvm.functions.Function1<AccountLoginResult, kotlin.Unit>() {
                    @Override
                    public kotlin.Unit invoke(AccountLoginResult accountLoginResult) {
                        // The login flow's result code becomes this activity's result before it
                        // closes, so its caller sees the same outcome.
                        setResult(accountLoginResult.getResultCode());
                        finish();
                        return null;
                    }
                });
    }

    @Override
    public String getPageName() {
        return "create_account";
    }
}
