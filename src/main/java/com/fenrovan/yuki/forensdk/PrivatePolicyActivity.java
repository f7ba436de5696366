/*
 * Gate that runs before the game: without a stored consent flag it shows a two-step privacy policy
 * dialog, and it enters the game from the dialog's agree callback after saving the flag. When the
 * flag is already set, it skips the dialog and enters the game at once. Entering always starts
 * MyGameActivity and then finishes this activity.
 */
package com.fenrovan.yuki.forensdk;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.nan.privacypolicy.PrivacyPolicyDialog;
import com.nan.privacypolicy.listener.DefaultPrivacyPolicyListener;

public class PrivatePolicyActivity extends Activity {
    final private static String PolicyKey = "_policy_key_confirmed";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final SharedPreferences sp = getBaseContext().getSharedPreferences("SP", MODE_PRIVATE);
        // The default of false means a first launch, or cleared app data, shows the dialog.
        boolean has_confirmed = sp.getBoolean(PolicyKey, false);

        if (!has_confirmed) {
            new PrivacyPolicyDialog.Builder(PrivatePolicyActivity.this)
                    .setTitle(getString(R.string.policy_alert_title))
                    .setMessage(getString(R.string.policy_content))
                    .setSecondTitle(getString(R.string.policy_tips_title))
                    .setSecondMessage(getString(R.string.policy_second_content))
                    .setPolicySpan(new String[]{"《用户协议》","《隐私政策》"})
                    .setPolicyUrl(new String[]{getString(R.string.policy_user_url), getString(R.string.policy_private_url)})
                    .setAffirmText(getString(R.string.policy_alert_affirm))
                    .setCancelText(getString(R.string.policy_alert_cancel))
                    .setSecondCancelText(getString(R.string.policy_alert_second_cancel))
                    .setAskAgainEnable(true)
                    .setListener(new DefaultPrivacyPolicyListener(this) {
                        @Override
                        public void onPolicyAgree() {
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putBoolean(PolicyKey, true);
                            // commit writes synchronously, so the flag is stored before this
                            // activity is finished.
                            editor.commit();
                            EnterGame();
                        }
                    })
                    .show();
        }
        else {
            EnterGame();
        }
    }

    private void EnterGame() {
        Intent intent = new Intent(this, MyGameActivity.class);
        // If MyGameActivity is already in the task, the activities above it are cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing removes the gate from the back stack, so Back from the game does not return
        // here.
        finish();
    }
}
