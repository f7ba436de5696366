/*
 * Tests two device-id helpers, DeviceIdUtils and DeviceIdUtil. The device id is the Android id
 * when that id is usable, and a random UUID otherwise. DeviceIdUtils still returns the same id
 * after the preferences are cleared and the Android id changes. setUp empties both classes' static
 * Android-id caches by reflection so each test reads Settings afresh. Further tests cover the MD5
 * forms and their prefixes, MD5 of edge inputs, the locale identifier, the user agent and the
 * model.
 */
package com.quanefen.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.provider.Settings;

import com.fenrovan.stubs.MediaStoreProvider;
import com.quanefen.analytics.DeviceIdUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {
    /**
     * An Android id both classes reject: their Android-id getters return null for it.
     */
    private static final String UNUSABLE = "9774d56d682e549c";
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // each test is a new install: the process-wide Android id caches start empty
        for (Field cache : new Field[]{DeviceIdUtil.class.getDeclaredField("_ANID"), DeviceIdUtils.class.getDeclaredField("_androidId")}) {
            cache.setAccessible(true);
            // The fields are static, so set takes null as the target object.
            cache.set(null, null);
        }
    }

    private void androidId(String id) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    private void clearPrefs() {
        // Empties both preference files, so any id that survives must come from somewhere else.
        app.getSharedPreferences("__DEVICE_UUID_INTERNAL_KEY", 0).edit().clear().commit();
        app.getSharedPreferences("_KEY_DEVICE_INTERNAL_UUID", 0).edit().clear().commit();
    }

    @Test
    public void deviceIdIsTheAndroidIdAndOutlivesClearedPreferencesInTheMediaFile() {
        androidId("a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", DeviceIdUtils.getDeviceID(app));
        assertEquals("a1b2c3d4e5f60718", DeviceIdUtil.getDeviceId(app));
        assertEquals(DeviceIdUtils.md5("a1b2c3d4e5f60718").toUpperCase(), DeviceIdUtils.getDeviceID_MD5(app));

        clearPrefs();
        // The Android id changes after the clear, yet every getter still returns the first id.
        androidId("0000000000000001");
        assertEquals("a1b2c3d4e5f60718", DeviceIdUtils.getExternalUUID(app));
        assertEquals("a1b2c3d4e5f60718", DeviceIdUtils.getDeviceID(app));
        assertEquals("a1b2c3d4e5f60718", DeviceIdUtil.getDeviceId(app));
        assertEquals("a1b2c3d4e5f60718", DeviceIdUtils.getInternalUUID(app));
    }

    @Test
    public void withoutAUsableAndroidIdTheDeviceIdIsRandomAndKept() {
        androidId(UNUSABLE);
        assertNull(DeviceIdUtils.getAndroidID(app));
        assertNull(DeviceIdUtils.getAndroidID_MD5(app));
        assertNull(DeviceIdUtil.getAndroidId(app));
        assertNull(DeviceIdUtil.getAndroidId(app));
        assertNull(DeviceIdUtil.getAndroidId_MD5(app));

        String id = DeviceIdUtils.getDeviceID(app);
        // The fallback is a lowercase random UUID string.
        assertTrue(id, id.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals(id, DeviceIdUtils.getDeviceID(app));
        clearPrefs();
        // The id is still the same after preferences are cleared, while DeviceIdUtil produces a
        // different id of its own.
        assertEquals(id, DeviceIdUtils.getDeviceID(app));
        assertNotEquals(id, DeviceIdUtil.getDeviceId(app));
    }

    @Test
    public void androidIdForms() {
        androidId("a1b2c3d4e5f60718");
        assertEquals("a1b2c3d4e5f60718", DeviceIdUtil.getAndroidId(app));
        // DeviceIdUtil prefixes its MD5 forms, with v2_ for the Android id and u_ for a random
        // UUID; DeviceIdUtils gives bare uppercase hex.
        assertEquals("v2_" + DeviceIdUtil.md5("a1b2c3d4e5f60718").toUpperCase(), DeviceIdUtil.getAndroidId_MD5(app));
        assertEquals(DeviceIdUtils.md5("a1b2c3d4e5f60718").toUpperCase(), DeviceIdUtils.getAndroidID_MD5(app));
        assertTrue(DeviceIdUtils.getRandomUUID_MD5().matches("[0-9A-F]{32}"));
        assertTrue(DeviceIdUtil.getRandomUUID_MD5().matches("u_[0-9A-F]{32}"));
    }

    @Test
    public void md5LocaleAndAgent() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DeviceIdUtils.md5("abc"));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", DeviceIdUtil.md5("a"));
        // Empty input, and null for DeviceIdUtil, give an empty string rather than a digest.
        assertEquals("", DeviceIdUtils.md5(""));
        assertEquals("", DeviceIdUtil.md5(null));

        // The default locale is process-wide. The identifier is language_COUNTRY, so zh-Hans-CN
        // drops its script and gives zh_CN.
        Locale.setDefault(Locale.forLanguageTag("zh-Hans-CN"));
        assertEquals("zh_CN", DeviceIdUtils.getLocaleIdentifier());
        assertEquals("zh_CN", DeviceIdUtil.getLocaleIdentifier());
        // Setting US here also keeps later tests in this process from running under the Chinese
        // locale.
        Locale.setDefault(Locale.US);
        assertEquals("en_US", DeviceIdUtils.getLocaleIdentifier());

        assertFalse(DeviceIdUtils.getWebUA(app).isEmpty());
        assertEquals(android.os.Build.MODEL, DeviceIdUtils.getModel());
    }
}
