/*
 * Drives the game activity's Google sign-in under Robolectric. Each test calls a login method,
 * then answers the account-picker request that call started with a result built by the test, and
 * checks what the shared callback recorded. The callback appends one formatted string per outcome
 * to results, so assertions compare both the order and the exact text of successes and failures.
 * Logging in through Firebase needs firebaseInitComplete first, while PureGoogleLogin hands back
 * the Google account without opening a session.
 */
package com.fenrovan.yuki.forensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.fenrovan.utils.IGoogleSignCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * A new activity for each test, set in setUp from BehindTheCheck.game().
     */
    private MyGameActivity game;
    /**
     * Both callback methods write here, so index 0 holds the first login's outcome, index 1 the
     * second, and so on.
     */
    private final List<String> results = new ArrayList<>();
    /**
     * Encodes each outcome as one space-separated string. For example, onSuccess("u1", "t", 0)
     * becomes "ok u1 t 0", so a single list equality checks both the kind of outcome and every
     * field.
     */
    private final IGoogleSignCallback callback = new IGoogleSignCallback() {
        @Override
        public void onSuccess(String id, String token, int code) {
            results.add("ok " + id + " " + token + " " + code);
        }

        @Override
        public void onFailed(String error, int code) {
            results.add("failed " + error + " " + code);
        }
    };

    @Before
    public void setUp() {
        game = BehindTheCheck.game();
    }

    /** Answers the account picker that the sign-in opened. */
    private void pick(String id, String idToken) {
        pick(game, id, idToken);
    }

    /**
     * Takes the activity as a parameter so the last test can answer a second activity.
     * getNextStartedActivityForResult removes the pending request, so each login must be answered
     * once and in order.
     */
    private void pick(Activity game, String id, String idToken) {
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        // Request code 9001 and the sign-in action identify the picker request; any other started
        // activity fails here.
        assertEquals(9001, request.requestCode);
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, request.intent.getAction());
        // A null id stands for a cancelled picker, sent as RESULT_CANCELED with no data. Otherwise
        // the account id and ID token go in the extras with RESULT_OK.
        Intent answer = id == null ? null
                : new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, id).putExtra(GoogleSignIn.EXTRA_ID_TOKEN, idToken);
        shadowOf(game).receiveResult(request.intent, id == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, answer);
    }

    private String firebaseToken() {
        // A one-element array lets the lambda write the value. It stays "unset" unless
        // getFirebaseToken calls back before it returns.
        String[] token = {"unset"};
        game.getFirebaseToken(t -> token[0] = t);
        return token[0];
    }

    @Test
    public void loginIsRefusedBeforeFirebaseIsReady() {
        // Without firebaseInitComplete the login fails at once with code -2 and starts no picker.
        game.LoginWithGoogle(callback, false);
        assertEquals(List.of("failed firebase not inited -2"), results);
        assertNull(shadowOf(game).getNextStartedActivityForResult());
        assertFalse(game.isAlreadySignIn());
        assertEquals("", game.getUserId_2());
    }

    @Test
    public void loginSignsIntoFirebaseWithTheGoogleTokenAndLogoutEndsTheSession() {
        game.firebaseInitComplete();
        assertTrue(game.isFireabseOK());
        // Before any login the token callback receives null.
        assertNull(firebaseToken());
        game.LoginWithGoogle(callback, false);
        pick("g-1001", "token-1001");

        String uid = game.getUserId_2();
        assertTrue(game.isAlreadySignIn());
        assertFalse(uid.isEmpty());
        // On success the callback carries the Firebase uid (not the Google id "g-1001"), the
        // Google ID token and code 0.
        assertEquals(List.of("ok " + uid + " token-1001 0"), results);
        assertNotNull(firebaseToken());

        game.logoutGoogle();
        assertFalse(game.isAlreadySignIn());
        assertEquals("", game.getUserId_2());
        assertNull(firebaseToken());
    }

    @Test
    public void googleAndFirebaseFailuresReachTheCallback() {
        game.firebaseInitComplete();
        game.LoginWithGoogle(callback, false);
        pick(null, null);
        // A cancelled picker reaches onFailed with status 12501 inside the message and code 0.
        assertEquals("failed [12501]sign in cancelled 0", results.get(0));

        game.LoginWithGoogle(callback, false);
        // An empty ID token gets past the picker, but the login still fails with code 2 and leaves
        // no session.
        pick("g-1002", "");
        assertTrue(results.get(1), results.get(1).startsWith("failed ") && results.get(1).endsWith(" 2"));
        assertFalse(game.isAlreadySignIn());
    }

    @Test
    public void pureLoginGivesTheGoogleAccount() throws Exception {
        assertEquals("", BehindTheCheck.call(game, "getGoogleID"));
        // This works without firebaseInitComplete. The callback gets the Google id itself, and no
        // Firebase session is opened.
        game.PureGoogleLogin(callback, true);
        pick("g-1003", "token-1003");
        assertEquals(List.of("ok g-1003 token-1003 0"), results);
        assertEquals("g-1003", BehindTheCheck.call(game, "getGoogleID"));
        assertFalse(game.isAlreadySignIn());
    }

    @Test
    public void aLoginAfterAFailedPureLoginStillGoesThroughFirebase() {
        game.firebaseInitComplete();
        // A cancelled pure login must not change what the next LoginWithGoogle does: the later
        // success still carries a Firebase uid and opens a session.
        game.PureGoogleLogin(callback);
        pick(null, null);
        game.LoginWithGoogle(callback, false);
        pick("g-1004", "token-1004");
        assertEquals("ok " + game.getUserId_2() + " token-1004 0", results.get(1));
        assertTrue(game.isAlreadySignIn());

        game.logoutGoogle();
        // Repeats the same sequence on MyGameActivityNew, built but not started. results keeps
        // growing across both halves, so the second success is entry 3.
        MyGameActivityNew other = Robolectric.buildActivity(MyGameActivityNew.class).get();
        other.firebaseInitComplete();
        other.PureGoogleLogin(callback);
        pick(other, null, null);
        other.LoginWithGoogle(callback, false);
        pick(other, "g-1005", "token-1005");
        assertEquals("ok " + other.getUserId_2() + " token-1005 0", results.get(3));
        assertTrue(other.isAlreadySignIn());
    }
}
