/*
 * Produces device identifiers and basic device facts for an Android app: locale, web user agent,
 * Android ID, brand, model, OS release, random UUIDs and MD5 hex digests of them. getDeviceID
 * finds a persistent identifier by checking the app's private preferences, then a small text file
 * in the shared audio media collection, then the Android ID, then a random UUID. Any value not
 * already in preferences is written back, so later calls stop at the first step. The file name and
 * cached Android ID are static state, so setSaveFileName should run before any lookup.
 */
package com.quanefen.device;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public class DeviceIdUtils {
    private static final String TAG = "DeviceUtils";

    /**
     * Display name of the media file holding the identifier; getExternalUUID drops its last three
     * characters to build a prefix match, so the name is expected to end in a dot and two
     * characters.
     */
    private static String m_saveFileName = "_sys_device_vid.au";

    /**
     * Cache filled by getAndroidID; it stays null while the value is unavailable, so each later
     * call retries the settings lookup.
     */
    private static String _androidId;

    /**
     * Serves both as the preferences file name and as the key inside that file.
     */
    private static final String INTERNAL_KEY = "__DEVICE_UUID_INTERNAL_KEY";

    //region public

    /**
     * 设置存储文件名，注意最后 .xx 文件后缀不用修改。
     * 该函数需要在所有方法调用前设置，否则采取的是默认值。
     */
    public static void setSaveFileName(String fileName) {
        // Null or empty names are ignored and the previous name is kept.
        if (TextUtils.isEmpty(fileName))
            return;
        m_saveFileName = fileName;
    }

    /**
     * 获取区域 Identifier
     */
    public static String getLocaleIdentifier() {
        String lang = Locale.getDefault().toString();
        if (TextUtils.isEmpty(lang)) {
            lang = "";
        }
        // Splitting at most once on "_#" drops a script suffix, e.g. "zh_CN_#Hans" becomes
        // "zh_CN"; a locale without that suffix comes back unchanged.
        String[] arrLan = lang.split("_#", 2);
        return arrLan[0];
    }

    /**
     * 获取用户代理
     */
    public static String getWebUA(Context context) {
        return WebSettings.getDefaultUserAgent(context.getApplicationContext());
    }

    /**
     * 获取安卓ID
     */
    public static String getAndroidID(Context context) {
        // A cached non-empty value is returned without querying the settings provider again.
        if (_androidId != null && !_androidId.isEmpty()) {
            return _androidId;
        }

        _androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // A missing ID or one fixed value is treated as unavailable: the cache is reset and null
        // returned.
        if (_androidId == null || _androidId.equals("9774d56d682e549c")) {
            _androidId = null;
            return null;
        }
        return _androidId;
    }

    /**
     * 获取安卓ID 32位
     */
    public static String getAndroidID_MD5(Context context) {
        String idStr = getAndroidID(context);
        if (idStr == null)
            return null;
        // md5 yields 32 lowercase hex characters, which are uppercased here.
        return md5(idStr).toUpperCase();
    }

    /**
     * 生成随机 UUID 字符串
     */
    public static String getRandomUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * 生成随机 UUID 32位MD5字符串
     */
    public static String getRandomUUID_MD5() {
        String idStr = getRandomUUID();
        if (idStr == null)
            return null;
        return md5(idStr).toUpperCase();
    }

    /**
     * 获取品牌
     */
    public static String getBrand() {
        return android.os.Build.BRAND;
    }

    /**
     * 获取型号
     */
    public static String getModel() {
        return android.os.Build.MODEL;
    }

    /**
     * 获取系统版本号
     */
    public static String getOSVer() {
        return android.os.Build.VERSION.RELEASE;
    }

    //endregion

    //region Device ID

    /**
     * 获取设备 id (自建)
     * 32位MD5字符串
     * 作用：
     * - 与 { @link #getRandomUUID_MD5()} 类似。
     * <p>
     * 当前流程：
     * 1.优先从私有位置获取UUID，如果没有，则往下进行
     * 2.从外部存储读取，通过 MediaStore.Audio.Media 方式获取到的 UUID，如果没有，则往下进行
     * 3.通过 AndroidId 获取，如果没有，则往下进行
     * 4.随机生成
     * 5.从外部存储读取的UUID推入私有存储，新获取或生成的UUID推入私有和外部存储。
     */

    public static String getDeviceID_MD5(Context context) {
        // Hashes whatever getDeviceID resolved, so one stored identifier gives the same
        // 32-character uppercase digest on every call.
        String idStr = getDeviceID(context);
        if (idStr == null)
            return null;
        return md5(idStr).toUpperCase();
    }

    public static String getDeviceID(Context context) {
        // Private preferences are read first; this step needs no storage permission or media
        // query.
        String UUID = getInternalUUID(context);

        if (!TextUtils.isEmpty(UUID)) {
            Log.d(TAG, "getDeviceId: internalUUID - " + UUID);
        } else {
            UUID = getExternalUUID(context);
            if (!TextUtils.isEmpty(UUID)) {
                Log.d(TAG, "getDeviceId: externalUUID - " + UUID);
                // Copies an identifier found in shared media into private preferences so the next
                // call returns at the first step.
                saveInternalUUID(context, UUID);
            } else {
                // 获取AndroidId
                UUID = getAndroidID(context);

                // 判断AndroidId获取到没
                if (TextUtils.isEmpty(UUID)) {
                    Log.d(TAG, "getDeviceId: AndroidId获取失败,创建UUID");
                    UUID = getRandomUUID();
                }

                // The new identifier goes to both stores; without storage permission the external
                // write returns false, which is ignored, leaving only the preference copy.
                saveExternalUUID(context, m_saveFileName, UUID);
                saveInternalUUID(context, UUID);
                Log.d(TAG, "getDeviceId: create - " + UUID);
            }
        }

        return UUID;
    }

    /**
     * 从外部存储中获取UUID，写在MediaStore.Audio中，通过文件名(display name)进行过滤。
     *
     * @return UUID，如果没有获取到，就返回null。
     */
    public static String getExternalUUID(Context context) {
        // 检查权限
        if (!checkPermission(context))
            return null;

        String UUID = null;
        try {
            Uri mediaFileUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String[] mediaFileColumns = {
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media._ID,
            };
            ContentResolver mediaFileResolver = context.getContentResolver();
            // The filter is a prefix match on the display name minus its last three characters,
            // e.g. "_sys_device_vid.au" gives like '_sys_device_vid%'. A name shorter than three
            // characters makes substring throw, which the outer catch turns into a null result.
            String where = MediaStore.Audio.Media.DISPLAY_NAME + " like '" + m_saveFileName.substring(0, m_saveFileName.length() - 3) + "%'";
            Cursor mediaFileCursor = mediaFileResolver.query(mediaFileUri, mediaFileColumns, where, null, null);

            // A null cursor from the query throws here and ends in the outer catch with a null
            // result.
            Log.d(TAG, "Number of files found: " + mediaFileCursor.getCount());
            while (mediaFileCursor.moveToNext()) {
                Log.d(TAG, "getExternalUUID: display_title -> " + mediaFileCursor.getString(mediaFileCursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME)));
                int columnIndex = mediaFileCursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
                String fileId = String.valueOf(mediaFileCursor.getInt(columnIndex));
                // Each row's content URI is the collection URI plus its _ID, so the file is read
                // through the resolver rather than by path.
                Uri mediaFileUriPath = mediaFileUri.buildUpon().appendPath(fileId).build();

                try {
                    ParcelFileDescriptor parcelFileDescriptor = mediaFileResolver.openFileDescriptor(mediaFileUriPath, "r", null);
                    FileInputStream fileInputStream = new ParcelFileDescriptor.AutoCloseInputStream(parcelFileDescriptor);
                    // Lines are joined without separators, so a trailing newline in the file does
                    // not change the identifier.
                    UUID = inputStreamToString(fileInputStream);

                    Log.d(TAG, "getExternalUUID: content -> " + UUID);
                } catch (FileNotFoundException | SecurityException e) {
                    e.printStackTrace();
                }

                // The first row with non-empty content wins; rows that fail to open or are empty
                // are skipped, and if every read row is empty the result is an empty string, which
                // getDeviceID treats as missing.
                if (UUID != null && !TextUtils.isEmpty(UUID)) {
                    Log.d(TAG, "读取UUID:" + UUID);
                    break;
                }
            }

            mediaFileCursor.close();

            return UUID;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return UUID;
    }

    public static String getInternalUUID(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(INTERNAL_KEY, Context.MODE_PRIVATE);
        // Returns null when nothing has been saved yet.
        return sharedPreferences.getString(INTERNAL_KEY, null);
    }

    //endregion

    //region private

    private static boolean checkPermission(Context context) {
        // 检查权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Below Android Q both read and write storage permissions are required; from Q on the
            // method returns true without checking.
            boolean canRead = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean canWrite = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (!canRead || !canWrite) {
                Log.w(TAG, "checkPermission: 缺少权限 READ_EXTERNAL_STORAGE WRITE_EXTERNAL_STORAGE");
                return false;
            }
        }

        return true;
    }

    private static void saveInternalUUID(Context context, String UUID) {
        SharedPreferences.Editor sharedPreferencesEdit = context.getSharedPreferences(INTERNAL_KEY, Context.MODE_PRIVATE).edit();
        sharedPreferencesEdit.putString(INTERNAL_KEY, UUID);
        // apply writes to disk asynchronously, but the in-memory preferences hold the value at
        // once, so an immediate getInternalUUID returns it.
        sharedPreferencesEdit.apply();
    }

    /**
     * md5
     */
    public static String md5(String string) {
        // Null or empty input gives an empty string rather than a digest of zero bytes.
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input is hashed in that
            // encoding.
            byte[] bytes = md5.digest(string.getBytes());
            StringBuilder result = new StringBuilder();
            for (byte b : bytes) {
                // Masking with 0xff maps a signed byte to 0..255 and single digits are
                // zero-padded, e.g. byte -1 becomes "ff" and byte 10 becomes "0a", giving 32
                // characters for the 16 digest bytes.
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result.append(temp);
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // If MD5 is unavailable the input is returned unhashed.
        return string;
    }


    private static String inputStreamToString(InputStream inputStream) {
        BufferedReader bufferedReader = null;
        String line;
        StringBuilder body = new StringBuilder();

        try {
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
            // readLine strips line terminators, so content "abc\n" yields "abc".
            while ((line = bufferedReader.readLine()) != null) {
                body.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed here even after a read error, and whatever was read so far
                // is still returned.
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return body.toString();
    }

    private static boolean createDir(String dirPath) {
        if (TextUtils.isEmpty(dirPath))
            return false;
        File dirFile = new File(dirPath);
        if (!dirFile.exists()) {
            Log.i(TAG, "createDir: " + dirPath);
            // True if the directory already exists or mkdirs created it, false if creation failed.
            return dirFile.mkdirs();
        } else {
            return true;
        }
    }

    /**
     * 将字符串输出到 audio spaces中
     */
    private static boolean saveExternalUUID(Context context, String saveFileName, String UUID) {
        // 检查权限
        if (!checkPermission(context))
            return false;

        try {
            ContentResolver contentResolver = context.getContentResolver();
            ContentValues contentValues = new ContentValues();

            // The display name must keep the prefix getExternalUUID searches for, or the stored
            // value cannot be found again.
            contentValues.put(MediaStore.Audio.Media.DISPLAY_NAME, saveFileName);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");

            // 路径配置
            // 在 Q 上，路径有所变更
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Q a relative path under Notifications/quanefen is used. Older versions need
                // an absolute DATA path.
                contentValues.put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_NOTIFICATIONS + File.separator + "quanefen");
            } else {
                String path = Environment.getExternalStorageDirectory().getPath() + File.separator + Environment.DIRECTORY_NOTIFICATIONS + File.separator + "quanefen";
                // If the directory cannot be created, no DATA path is set and the insert goes
                // ahead with only the name and MIME type.
                if (createDir(path)) {
                    // notifications/quanefen 目录已存在
                    path += File.separator + saveFileName;
                    contentValues.put(MediaStore.Audio.Media.DATA, path);
                }
            }

            // Each call inserts a new media row; getDeviceID only reaches this after the prefix
            // search found no row with content.
            Uri uri = contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, contentValues);

            if (uri != null) {
                try {
                    ParcelFileDescriptor parcelFileDescriptor = contentResolver.openFileDescriptor(uri, "w", null);
                    try (FileOutputStream fileOutputStream = new ParcelFileDescriptor.AutoCloseOutputStream(parcelFileDescriptor)) {
                        // The value is written as raw bytes with no newline, matching how
                        // inputStreamToString joins lines.
                        fileOutputStream.write(UUID.getBytes());
                    }
                    contentValues.clear();
                    Log.i(TAG, "写入UUID: " + UUID);
                    // True only after the bytes were written and the stream closed; any failure is
                    // logged and falls through to false.
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                Log.i(TAG, "saveUUID: uri == null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    //endregion
}
