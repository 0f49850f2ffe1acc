/*
 * Hands off to the account login flow as soon as it is created, forwarding the navigation source
 * and briefing flag from the launching intent. It then copies the login flow's result code into
 * its own result and closes.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

@Deprecated
public class AccountSelectionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent extras = getIntent();
        // Login-only defaults to true when the caller sets no extra. When started from the
        // briefing, the source passed on is "briefing" instead of the extra_nav_from value.
        boolean loginOnly = extras.getBooleanExtra("extra_login_only", true);
        boolean initializedFromBriefing = extras.getBooleanExtra("extra_initialized_from_briefing", false);
        AccountLoginActivity.launch(this,
                (initializedFromBriefing
                        ? "briefing"
                        : extras.getStringExtra("extra_nav_from")), null
                , loginOnly
                , false
                , initializedFromBriefing
                , false
                , false
                , 9946
                , new kotlin.jvm.functions.Function1<AccountLoginResult, kotlin.Unit>() {
                    @Override
                    public kotlin.Unit invoke(AccountLoginResult accountLoginResult) {
                        setResult(accountLoginResult.getResultCode());
                        finish();
                        return null;
                    }
                });
    }

    @Override
    public String getPageName() {
        return "account_selection";
    }
}
