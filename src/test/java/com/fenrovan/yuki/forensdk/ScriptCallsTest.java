/*
 * Tests the script-facing calls of a MyGameActivity from BehindTheCheck, whose onCreate never
 * runs. It covers permission requests and their callbacks, the native dialog, routing activity
 * results to registered IActivityData, forwarding new intents, memory logging, event tracking, the
 * version string and toasts. Outcomes are gathered as strings in results, and log output is read
 * back from ShadowLog by tag, so each test asserts on what was reported and in what order.
 */
package com.fenrovan.yuki.forensdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;

import com.fenrovan.utils.IPMCallBack;
import com.fenrovan.yuki.gamedebugconfig.IActivityData;
import com.google.firebase.messaging.MessageForwardingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class ScriptCallsTest {
    private MyGameActivity game;
    /**
     * Each callback outcome as a string, in the order it arrived.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        game = BehindTheCheck.game();
    }

    private IPMCallBack permissionCallback(String name) {
        return new IPMCallBack() {
            @Override
            public void PermissionDenied(String reason) {
                results.add(name + " denied " + reason);
            }

            @Override
            public void onPermissionGrant() {
                results.add(name + " granted");
            }
        };
    }

    /**
     * Only the message texts logged under the tag, in logging order.
     */
    private List<String> logged(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void permissionsAreGrantedAtOnceOrAfterAsking() {
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        game.checkAndRequestPermissions(BehindTheCheck.STORAGE, 7, permissionCallback("a"));
        assertNull(shadowOf(game).getLastRequestedPermission());

        shadowOf(game.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        game.checkAndRequestPermissions(BehindTheCheck.STORAGE, 7, permissionCallback("b"));
        ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        assertEquals(7, asked.requestCode);
        assertEquals(BehindTheCheck.STORAGE, List.of(asked.requestedPermissions));
        shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // 0 is PERMISSION_GRANTED, so both entries are grants.
        game.onRequestPermissionsResult(7, asked.requestedPermissions, new int[]{0, 0});
        assertEquals(List.of("a granted", "b granted"), results);
    }

    @Test
    public void refusalsAndReplacedCallsAreReported() {
        shadowOf(game.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        game.checkAndRequestPermissions(BehindTheCheck.STORAGE, 8, permissionCallback("first"));
        // Android asks one set at a time and answers a second request at once, unanswered
        game.checkAndRequestPermissions(BehindTheCheck.STORAGE, 8, permissionCallback("second"));

        MyGameActivity other = BehindTheCheck.game();
        shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        other.checkAndRequestPermissions(BehindTheCheck.STORAGE, 9, permissionCallback("third"));
        other.onRequestPermissionsResult(9, new String[0], new int[0]);
        other.onRequestPermissionsResult(9, new String[0], new int[0]);

        // The third callback appears once although its result was delivered twice, so a request is
        // settled by its first answer.
        assertEquals(List.of("first denied new call replace", "second denied user denied", "third denied user reject"), results);
    }

    @Test
    public void nativeDialogCannotBeCancelledAndAnswersWithItsButtons() {
        // The callback gets 0 for the positive button and 1 for the negative one; the dialog
        // cannot be cancelled away.
        game.ShowNativeDialog(flag -> results.add("" + flag), "标题", "内容", "好", "不");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals("内容", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        game.ShowNativeDialog(flag -> results.add("" + flag), "标题", "内容", "好", "不");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // One idle covers both clicks, since button handling finishes on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("0", "1"), results);
    }

    @Test
    public void activityResultsGoToTheRegisteredDataOfThatIdOnce() {
        class Data implements IActivityData {
            final int id;

            Data(int id) {
                this.id = id;
            }

            public int ID() {
                return id;
            }

            public void OnResult(int resultCode, Intent data) {
                results.add(id + ":" + resultCode + ":" + data.getStringExtra("k"));
            }
        }
        // first and dropped share ID 8011, and dropped is unregistered, so only first is left to
        // receive a result for that code.
        Data first = new Data(8011), other = new Data(8012), dropped = new Data(8011);
        game.Regist(first);
        game.Regist(other);
        game.Regist(dropped);
        game.UnRegist(dropped);
        Intent request = new Intent("ask");
        game.startActivityForResult(request, 8011);
        shadowOf(game).receiveResult(request, 0, new Intent().putExtra("k", "v"));
        game.startActivityForResult(request, 8011);
        shadowOf(game).receiveResult(request, 0, new Intent().putExtra("k", "again"));
        // The second result for 8011 reaches nobody: a registered data is removed once it has
        // received its result, which leaves only other in datas.
        assertEquals(List.of("8011:0:v"), results);
        assertEquals(List.of(other), game.datas);
    }

    @Test
    public void newIntentWithDataGoesToTheMessageServiceAndOtherwiseToUnity() {
        // An intent carrying data is forwarded as a RECEIVE service start to
        // MessageForwardingService, keeping its data and extras.
        Intent message = new Intent().setData(Uri.parse("mergeelf://gift/7")).putExtra("from", "push");
        game.onNewIntent(message);
        Intent forwarded = shadowOf(game.getApplication()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals(MessageForwardingService.class.getName(), forwarded.getComponent().getClassName());
        assertEquals(message.getData(), forwarded.getData());
        assertEquals("push", forwarded.getStringExtra("from"));

        Intent plain = new Intent("plain");
        game.onNewIntent(plain);
        assertNull(shadowOf(game.getApplication()).getNextStartedService());
        // Without data nothing is forwarded, and the intent becomes the activity's current one.
        assertSame(plain, game.getIntent());
    }

    @Test
    public void memoryIsLoggedToCrashlyticsOnlyOnceFirebaseIsReady() {
        game.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertTrue(logged("FirebaseCrashlytics").isEmpty());
        // Robolectric's host gives no process memory info: the failure path, -1
        assertEquals(-1f, MyGameActivity.GetMemory(game), 0f);
        assertEquals(-1f, MyGameActivity.GetTotalMemory(game), 0f);

        game.firebaseInitComplete();
        game.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        game.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
        game.printMemoryUsage();
        List<String> crashlytics = logged("FirebaseCrashlytics");
        // recordException entries are left out of the order check and only required to be present.
        assertEquals(List.of("当前使用内存大小:-1.0", "收到内存事件:[10]-1.0", "收到内存事件:[60]-1.0", "内存严重不足"),
                crashlytics.stream().filter(m -> !m.equals("recordException")).collect(Collectors.toList()));
        assertTrue(crashlytics.contains("recordException"));
        assertEquals(List.of("private memory :-1.0\ntotal memory-1.0\n"), logged("gamestudio"));
    }

    @Test
    public void eventsAreLoggedInPairsAndKeepTheDragonPower() {
        // The backtick-separated text is read as key/value pairs and each part is logged under
        // Track. The value after the first event's first key is kept in lastDragon, and an event
        // without that key leaves it unchanged.
        game.trackEvent("home", "家园龙力`35`level`4");
        assertEquals("35", game.lastDragon);
        List<String> track = logged("Track");
        assertTrue(track.containsAll(List.of("家园龙力", "35", "level", "4")));
        game.trackEvent("shop", "coins`9");
        assertEquals("35", game.lastDragon);
    }

    @Test
    public void versionAndToast() {
        assertEquals("1.0.0_1", game.getAppVersion());
        game.toast("已保存");
        assertEquals("已保存", ShadowToast.getTextOfLatestToast());
        game.initUmeng("key");
        // initUmeng's single ELF_TAGS line carries the key it was given.
        assertEquals(List.of("INIT UMENG key"), logged("ELF_TAGS"));
    }
}
