/*
 * Drives MyGameActivity through the calls its game scripts make, and prints each outcome instead
 * of asserting it. The activity is built without onCreate, so the signature check never runs. The
 * run goes through Google sign-in (answered via the recorded account picker), a SQLite save backed
 * up and restored, analytics sent to a local report server, the debug config and log capture.
 * signedInUid carries state between these steps: the sign-in callback sets it, and the save row,
 * backup, restore and analytics user id all read it, so sign-in has to come first.
 */
package com.fenrovan.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import com.fenrovan.utils.IGoogleSignCallback;
import com.fenrovan.yuki.gamedebugconfig.ConfigUtils;
import com.fenrovan.yuki.logcat.LogcatMgr;
import com.fenrovan.yuki.forensdk.MyGameActivity;
import com.fenrovan.stubs.MediaStoreProvider;
import com.fenrovan.stubs.ReportServer;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.quanefen.analytics.SDKAnalyticsHelper;
import com.quanefen.device.DeviceIdUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the game scripts' part: calls MyGameActivity as the scripts would, behind the signature
 * check (the activity is made without onCreate), and prints each result; then the analytics SDK
 * against the report-server stand-in, the debug config and log capture.
 * Run by `mvn -B -q test-compile exec:exec@example` (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptCallsExample {
    private String signedInUid;

    @Test
    public void run() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // get() returns the instance without driving the lifecycle, so onCreate and the signature
        // check inside it never run.
        MyGameActivity game = Robolectric.buildActivity(MyGameActivity.class).get();
        // what onCreate sets after the check: the storage permissions that saves ask for
        Field pmList = MyGameActivity.class.getDeclaredField("pmList");
        // BehindTheCheck can assign pmList directly because it shares MyGameActivity's package;
        // this class lives elsewhere, so it needs setAccessible.
        pmList.setAccessible(true);
        pmList.set(game, new ArrayList<>(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)));
        // Grants both permissions at the application level so backup and restore go ahead without
        // asking; SavesTest shows restore answering 2 when write is denied.
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        System.out.println("app version: " + game.getAppVersion());

        game.firebaseInitComplete();
        game.LoginWithGoogle(new IGoogleSignCallback() {
            @Override
            public void onSuccess(String uid, String token, int code) {
                signedInUid = uid;
                System.out.println("LoginWithGoogle: onSuccess uid=" + uid + " token=" + token + " code=" + code);
            }

            @Override
            public void onFailed(String error, int code) {
                System.out.println("LoginWithGoogle: onFailed " + error + " " + code);
            }
        }, false);
        // the account picker's answer
        ShadowActivity.IntentForResult picker = shadowOf(game).getNextStartedActivityForResult();
        // Sign-in opened the picker for a result; popping that recorded start gives the intent and
        // request code the answer has to match.
        System.out.println("account picker opened, request " + picker.requestCode);
        // Answering the picker's intent with RESULT_OK, an account id and an ID token completes
        // the sign-in started above; signedInUid stays null unless onSuccess runs.
        shadowOf(game).receiveResult(picker.intent, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignIn.EXTRA_ACCOUNT_ID, "104455667788")
                .putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "example-google-id-token"));
        System.out.println("isAlreadySignIn: " + game.isAlreadySignIn() + ", getUserId_2: " + game.getUserId_2());

        // The save uses the game's layout: table storage with file/data columns and a _userID row
        // naming the owner, which restore compares against the user it is asked for.
        File db = new File(game.getExternalFilesDir(null), "game.db");
        SQLiteDatabase save = SQLiteDatabase.openOrCreateDatabase(db, null);
        save.execSQL("create table storage(file text, data text)");
        ContentValues row = new ContentValues();
        row.put("file", "_userID");
        row.put("data", signedInUid);
        save.insert("storage", null, row);
        save.close();

        // BackupDatabase is private, so reflection reaches it; it takes the save's file name and
        // the owner's uid and writes an encrypted copy, named dbe plus the uid, under the external
        // mergeelf folder.
        Method backup = MyGameActivity.class.getDeclaredMethod("BackupDatabase", String.class, String.class);
        backup.setAccessible(true);
        backup.invoke(game, "game.db", signedInUid);
        // getSDPath lists backups as name-length pairs each ending in ';', so a 4096-byte backup
        // for uid X reads dbeX-4096;.
        System.out.println("BackupDatabase: hasDatabase=" + game.hasDatabase(signedInUid) + ", getSDPath: " + game.getSDPath());

        db.delete();
        game.RestoreDatabase(signedInUid, "game.db", flag -> System.out.println("RestoreDatabase: " + flag + ", save back: " + db.exists()));
        // No backup exists for this user, so the callback gets 2, the code SavesTest expects for a
        // missing backup.
        game.RestoreDatabase("someone-else", "game.db", flag -> System.out.println("RestoreDatabase of a user without a backup: " + flag));

        analytics(game);
        debugConfigAndLogs(game);
    }

    /** The debug config file, and this process's log captured through the logcat stand-in. */
    private void debugConfigAndLogs(MyGameActivity game) throws Exception {
        ConfigUtils config = ConfigUtils.getMergeConfig();
        config.loadConfigWithActivity(game);
        System.out.println("debug config: isDebugMode=" + config.isDebugMode() + ", toast: " + ShadowToast.getTextOfLatestToast());
        config.setDebugMode(true);
        config.SetConfigField("IsInReview", true);
        // Reading config.json after the two setters shows what they wrote under the external
        // mergeelf folder.
        File configFile = new File(Environment.getExternalStorageDirectory(), "mergeelf/config.json");
        System.out.println("config.json: " + new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8));

        // The buffer mixes lines from pids 4242 and 1111; giving this process pid 4242 makes the
        // capture show which lines count as its own.
        ShadowProcess.setPid(4242);
        // The path comes from the LOGCAT_BUFFER environment variable; if it is unset, new
        // File(null) throws NullPointerException.
        File buffer = new File(System.getenv("LOGCAT_BUFFER"));
        buffer.getParentFile().mkdirs();
        Files.write(buffer.toPath(), ("12-17 10:00:00.100  4242  4250 I Unity: level 12 loaded\n"
                + "12-17 10:00:00.200  1111  1112 I Other: another app\n"
                + "12-17 10:00:00.300  4242  4250 W Unity: low memory\n").getBytes(StandardCharsets.UTF_8));
        LogcatMgr logs = LogcatMgr.getInstance("mergeelf", game);
        logs.start();
        Thread.sleep(1000);
        logs.stop();
        Files.write(buffer.toPath(), "12-17 10:00:05.000  4242  4250 I Unity: bye\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        String names = logs.getAllLogs();
        System.out.println("logs: " + names);
        // getAllLogs joins names with '|', and split needs that escaped as a regex; "a|b" gives
        // "a", the first log, whose content is printed.
        System.out.println("captured:\n" + logs.getFile(names.split("\\|")[0]));
    }

    /** The analytics SDK against the report-server stand-in, with the media-store stand-in. */
    private void analytics(MyGameActivity game) throws Exception {
        // Registers the provider under the MediaStore authority "media" so the SDK's content
        // queries there resolve in this host.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ReportServer server = new ReportServer(0);
        System.setProperty("quanefen.analytics.url", server.url());
        System.out.println("device id: " + DeviceIdUtils.getDeviceID(game) + ", md5: " + DeviceIdUtils.getDeviceID_MD5(game));

        SDKAnalyticsHelper analytics = SDKAnalyticsHelper.getInstance();
        // Init answers through a callback; the latch holds back the next calls until it fires, and
        // because await's result is ignored, the run goes on after 10 s regardless.
        CountDownLatch initDone = new CountDownLatch(1);
        analytics.init(game.getApplication(), 7, "google", ok -> {
            System.out.println("analytics init: " + ok);
            initDone.countDown();
        });
        initDone.await(10, TimeUnit.SECONDS);
        analytics.pay("order-1001", "gems_pack", 600, "USD");
        analytics.setUserId(signedInUid);
        // Runs main-looper tasks due within the next two seconds, so work the SDK posts with a
        // delay can send its requests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Polls every 20 ms until the server has taken three requests or ten seconds pass; the
        // count is printed either way.
        for (long end = System.currentTimeMillis() + 10_000; server.taken().size() < 3 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        System.out.println("the report server took " + server.taken().size() + " requests");
        server.stop();
    }
}
