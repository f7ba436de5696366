/*
 * Tests the launch path. PrivatePolicyActivity shows an uncancellable policy dialog with two
 * links; agreeing stores a flag in the "SP" preferences and starts MyGameActivity, while a refusal
 * has to be confirmed a second time. Later launches skip the dialog. The last test runs
 * MyGameActivity's onCreate with exit trapped by a SecurityManager, to check what is set up before
 * the signature check ends it.
 */
package com.fenrovan.yuki.forensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.security.Permission;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * setup() runs create, start and resume, so onCreate has already shown the dialog or moved on
     * to the game by the time this returns.
     */
    private PrivatePolicyActivity launchGate() {
        return Robolectric.buildActivity(PrivatePolicyActivity.class).setup().get();
    }

    /**
     * Button handlers finish their work on the main looper, so the looper is idled before results
     * are checked.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLaunchShowsThePolicyAndAgreeingEntersTheGame() {
        PrivatePolicyActivity gate = launchGate();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(gate.getString(R.string.policy_alert_title), shadowOf(dialog).getTitle());
        Spanned message = (Spanned) shadowOf(dialog).getMessage();
        URLSpan[] links = message.getSpans(0, message.length(), URLSpan.class);
        assertEquals(2, links.length);
        assertEquals("《用户协议》", message.subSequence(message.getSpanStart(links[0]), message.getSpanEnd(links[0])).toString());
        assertEquals(gate.getString(R.string.policy_user_url), links[0].getURL());
        assertEquals(gate.getString(R.string.policy_private_url), links[1].getURL());
        // Not cancelable, so only the two buttons can close it.
        assertFalse(shadowOf(dialog).isCancelable());

        click(dialog, DialogInterface.BUTTON_POSITIVE);

        // Agreeing stores the flag that later launches read to skip the dialog.
        assertTrue(gate.getSharedPreferences("SP", 0).getBoolean("_policy_key_confirmed", false));
        Intent started = shadowOf(gate).getNextStartedActivity();
        assertEquals(MyGameActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
        assertTrue(gate.isFinishing());
    }

    /**
     * The first refusal only opens a second dialog; refusing again finishes the gate without
     * starting anything and without storing agreement.
     */
    @Test
    public void cancellingTwiceClosesTheGateWithoutAGame() {
        PrivatePolicyActivity gate = launchGate();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(gate.isFinishing());

        AlertDialog askAgain = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(gate.getString(R.string.policy_tips_title), shadowOf(askAgain).getTitle());
        assertEquals(gate.getString(R.string.policy_second_content), shadowOf(askAgain).getMessage().toString());
        assertEquals(gate.getString(R.string.policy_alert_affirm), askAgain.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals(gate.getString(R.string.policy_alert_second_cancel), askAgain.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        click(askAgain, DialogInterface.BUTTON_NEGATIVE);

        assertTrue(gate.isFinishing());
        assertNull(shadowOf(gate).getNextStartedActivity());
        assertFalse(gate.getSharedPreferences("SP", 0).getBoolean("_policy_key_confirmed", false));
    }

    @Test
    public void laterLaunchGoesStraightToTheGame() {
        // commit() writes the flag synchronously, so the gate sees it when it is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("SP", 0).edit().putBoolean("_policy_key_confirmed", true).commit();
        PrivatePolicyActivity gate = launchGate();
        // Robolectric resets shown dialogs between tests, so null means this launch showed none.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(MyGameActivity.class.getName(), shadowOf(gate).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gate.isFinishing());
    }

    /**
     * A SecurityException subtype, so checkExit can throw it and stop System.exit before the JVM
     * halts.
     */
    static class ExitTrapped extends SecurityException {
    }

    @Test
    public void gameScreenStartsThePlayerAndEndsAtTheCheckOnAnUnlistedCertificate() {
        // Fixes the pid so wasKilled can later confirm that the check killed this process.
        ShadowProcess.setPid(4321);
        // The controller is built before create so the activity reference survives the exception
        // create ends with.
        ActivityController<MyGameActivity> controller = Robolectric.buildActivity(MyGameActivity.class);
        MyGameActivity game = controller.get();
        // checkPermission is overridden to allow everything, so this manager refuses only exit;
        // that also lets the finally block remove it.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrapped();
            }
        });
        try {
            controller.create();
            fail("the check let an unlisted certificate through");
        } catch (RuntimeException e) {
            Throwable cause = e;
            // The trapped exit may arrive wrapped in other exceptions, so the cause chain is
            // walked until ExitTrapped or its end.
            while (cause != null && !(cause instanceof ExitTrapped)) {
                cause = cause.getCause();
            }
            assertTrue("exit expected, got " + e, cause instanceof ExitTrapped);
        } finally {
            System.setSecurityManager(null);
        }
        // These hold after the exit, so onCreate sets the UnityPlayer activity, the fullscreen
        // flags and the cutout mode before it reaches the check.
        assertSame(game, UnityPlayer.currentActivity);
        assertTrue(game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(4321));
        int ui = game.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN, ui);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                game.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }
}
