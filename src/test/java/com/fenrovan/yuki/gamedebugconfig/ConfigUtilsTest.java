/*
 * Exercises ConfigUtils, which holds boolean debug flags read either from mergeelf/config.json on
 * external storage or from a reply sent by a helper app. The file wraps the flags as an escaped
 * JSON string under configStr, next to a numeric version. The tests write that format, load it,
 * change flags, and read it back with a second instance to see what was saved. Loading from the
 * helper goes through startActivityForResult and reports success to a Boolean callback. The last
 * test switches the ad SDKs into their test modes.
 */
package com.fenrovan.yuki.gamedebugconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.applovin.sdk.AppLovinSdk;
import com.facebook.ads.AdSettings;
import com.fenrovan.yuki.forensdk.MyGameActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigUtilsTest {
    private File file;
    private MyGameActivity game;
    private final List<Boolean> results = new ArrayList<>();

    @Before
    public void setUp() {
        // External storage must read as mounted for the config path to be used.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The same path that ConfigUtils("mergeelf", "config.json") and getMergeConfig read and
        // write, as the tests below show.
        file = new File(Environment.getExternalStorageDirectory(), "mergeelf/config.json");
        game = Robolectric.buildActivity(MyGameActivity.class).get();
    }

    /**
     * Builds the on-disk wrapper. For example, versioned("{\"a\":true}", 1.2) gives
     * {"configStr":"{\"a\":true}","version":1.2}; the inner quotes are escaped so the config stays
     * a single string value.
     */
    private static String versioned(String config, double version) {
        return "{\"configStr\":\"" + config.replace("\"", "\\\"") + "\",\"version\":" + version + "}";
    }

    private void writeFile(String text) throws Exception {
        // Files.write does not create parent directories, so mergeelf/ is made first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void loadReadsTheVersionedFileIgnoringNewerFieldsElseDefaults() throws Exception {
        String config = "{\"isDebug\":true,\"testStuck\":true,\"IsInReview\":true,\"UseLanAssetBundle\":true}";
        writeFile(versioned(config, 1.2));
        ConfigUtils utils = ConfigUtils.getMergeConfig();
        utils.loadConfig();
        assertTrue(utils.isDebugMode());
        assertTrue(utils.isTestStuck());
        // From the version 1.2 file, isDebug and testStuck are read but IsInReview is not. The
        // same flags written at version 2.0 make UseLanAssetBundle readable.
        assertFalse(utils.GetConfigField("IsInReview"));

        writeFile(versioned(config, 2.0));
        // loadConfigWithActivity also shows a toast, and its text tells which source was used.
        utils.loadConfigWithActivity(game);
        assertEquals("成功加载配置文件", ShadowToast.getTextOfLatestToast());
        assertTrue(utils.GetConfigField("UseLanAssetBundle"));

        file.delete();
        // With the file deleted, the load falls back to defaults: every flag reads false, and so
        // does a name that was never defined.
        utils.loadConfigWithActivity(game);
        assertEquals("加载默认配置文件", ShadowToast.getTextOfLatestToast());
        assertFalse(utils.isDebugMode());
        assertFalse(utils.GetConfigField("noSuchField"));
    }

    @Test
    public void changesAreSavedToTheFile() throws Exception {
        // Until loadConfig runs, setters write nothing, so the file is still absent after
        // setDebugMode.
        ConfigUtils utils = new ConfigUtils("mergeelf", "config.json");
        assertFalse(utils.isDebugMode());
        utils.setDebugMode(true);
        assertFalse(file.exists());

        // After loadConfig, each setter saves to the file, so a second instance sees all three
        // changes. A field that was never set still reads false.
        utils.loadConfig();
        utils.setDebugMode(true);
        utils.setStuck(true);
        utils.SetConfigField("skipInitialEvent", true);

        ConfigUtils reread = new ConfigUtils("mergeelf", "config.json");
        reread.loadConfig();
        assertTrue(reread.isDebugMode());
        assertTrue(reread.isTestStuck());
        assertTrue(reread.GetConfigField("skipInitialEvent"));
        assertFalse(reread.GetConfigField("testVar"));
    }

    @Test
    public void withoutTheHelperAppTheConfigIsTheDefault() {
        ConfigUtils utils = new ConfigUtils("mergeelf", "config.json");
        // No helper app is installed, so no activity is started and the callback receives false,
        // both times.
        utils.loadConfigFromHelper(game, game, results::add);
        assertFalse(utils.isDebugMode());
        utils.loadConfigFromHelper(game, game, results::add);
        assertEquals(List.of(false, false), results);
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void theHelperAppAnswersWithItsConfig() {
        // Registers a package with one exported activity so the intent aimed at the helper
        // resolves in Robolectric's package manager.
        ApplicationInfo application = new ApplicationInfo();
        application.packageName = "com.fenrovan.GameHelper";
        ActivityInfo activity = new ActivityInfo();
        activity.packageName = application.packageName;
        activity.name = "com.fenrovan.yuki.forgamedebug.MergeelfActivity";
        activity.exported = true;
        activity.applicationInfo = application;
        PackageInfo helper = new PackageInfo();
        helper.packageName = application.packageName;
        helper.applicationInfo = application;
        helper.activities = new ActivityInfo[]{activity};
        shadowOf(game.getPackageManager()).installPackage(helper);

        // getMergeConfigFromHelper starts the helper and returns before the reply arrives; the
        // flags apply only when receiveResult delivers it.
        ConfigUtils utils = ConfigUtils.getMergeConfigFromHelper(game, game, results::add);
        ShadowActivity.IntentForResult asked = shadowOf(game).getNextStartedActivityForResult();
        // The helper receives request code 8011, its own action, and the config's relative path in
        // the "path" extra.
        assertEquals(8011, asked.requestCode);
        assertEquals("com.fenrovan.game.mergeelfactivity", asked.intent.getAction());
        assertEquals("mergeelf/config.json", asked.intent.getStringExtra("path"));
        // Result code 0 with a "result" extra counts as success, so the outcome depends on the
        // extra and not on the result code.
        shadowOf(game).receiveResult(asked.intent, 0,
                new Intent().putExtra("result", versioned("{\"isDebug\":true,\"testStuck\":true}", 1.5)));
        assertEquals(List.of(true), results);
        assertTrue(utils.isDebugMode());
        assertTrue(utils.isTestStuck());

        utils.loadConfigFromHelper(game, game, results::add);
        asked = shadowOf(game).getNextStartedActivityForResult();
        // RESULT_OK (-1) without data still gives false. Any reply without the "result" extra
        // fails, whatever its code.
        shadowOf(game).receiveResult(asked.intent, -1, null);
        utils.loadConfigFromHelper(game, game, results::add);
        asked = shadowOf(game).getNextStartedActivityForResult();
        shadowOf(game).receiveResult(asked.intent, 0, null); // back pressed in the helper
        assertEquals(List.of(true, false, false), results);
    }

    @Test
    public void adSdkTestModesAreSwitchedOn() {
        ConfigUtils utils = new ConfigUtils("mergeelf", "config.json");
        // These calls change static state in AdSettings and the shared AppLovinSdk instance, which
        // the assertions read back.
        utils.EnableFBTest();
        utils.EnableFBDebug();
        utils.EnableAppLovinTest();
        assertTrue(AdSettings.isTestMode());
        assertTrue(AdSettings.isDebugBuild());
        // A count above zero shows the test-device list was cleared at least once.
        assertTrue(AdSettings.getTestDevicesCleared() > 0);
        assertEquals(List.of("<TEST_DEVICE_ADVERTISING_ID>"), AppLovinSdk.getInstance(game).getSettings().getTestDeviceAdvertisingIds());
        // HasClass gives false for a class name that is not on the classpath.
        assertFalse(utils.HasClass("com.example.Missing"));
    }
}
