/*
 * Produces and persists a per-device identifier and exposes basic device facts such as locale,
 * brand, model and OS release. getDeviceId first reads the value kept in SharedPreferences, then a
 * small file in shared media storage, and only then falls back to the Android ID or a random UUID.
 * Whatever it settles on is written back so later calls find it earlier in that chain. The media
 * file is stored as an audio entry whose display name comes from m_saveFileName, and reading it
 * requires storage permission below Android Q.
 */
package com.quanefen.analytics;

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

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

public class DeviceIdUtil {

    private static final String TAG = "DeviceIdUtil";

    private static final String INTERNAL_KEY = "_KEY_DEVICE_INTERNAL_UUID";
    /**
     * Serves two purposes: it is the display name when the file is written, and, minus its last
     * three characters, the search prefix when reading it back. To affect both, it must be changed
     * before the first getDeviceId call.
     */
    private static String m_saveFileName = "sys_device_vid.au";


    public static void setSaveFileName(String saveFileName) {
        // Null or empty names are ignored and the current name is kept.
        if (TextUtils.isEmpty(saveFileName))
            return;
        m_saveFileName = saveFileName;
    }

    public static String getLocaleIdentifier() {
        // With a script, the default locale's toString looks like "zh_CN_#Hans". Splitting on "_#"
        // with a limit of 2 keeps "zh_CN". A locale without a script comes back whole.
        String locale = Locale.getDefault().toString();
        if (TextUtils.isEmpty(locale)) {
            locale = "";
        }

        String[] parts = locale.split("_#", 2);
        return parts[0];
    }

    private static String _ANID;

    /**
     * The first usable value read is cached for the life of the process, and later calls return the
     * cache without reading settings again.
     */
    public static String getAndroidId(Context context) {
        if (_ANID != null) return _ANID;
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // One specific constant is treated as unusable, just like null. Because the null result is
        // not cached, the next call reads the setting again.
        if (androidId != null && !androidId.equals("9774d56d682e549c")) {
            return _ANID = androidId;
        } else {
            return null;
        }
    }

    public static String getAndroidId_MD5(Context context) {
        String aid = getAndroidId(context);
        if (aid == null) {
            return null;
        }
       // Returns null when no usable Android ID exists. Otherwise it returns "v2_" followed by the
       // 32 uppercase hex characters of the MD5.
       return "v2_" + md5(aid).toUpperCase();
    }

    public static String getRandomUUID() {
        return UUID.randomUUID().toString();
    }

    public static String getRandomUUID_MD5() {
        return "u_" + md5(getRandomUUID()).toUpperCase();
    }


    public static String md5(String text) {
        // Empty or null input gives "" without hashing. If MD5 is unavailable, the input text
        // itself is returned.
        if (TextUtils.isEmpty(text)) return "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input hashes by that
            // encoding.
            byte[] hash = digest.digest(text.getBytes());
            StringBuilder builder = new StringBuilder();

            for (byte b : hash) {
                // Masking makes each signed byte 0 to 255, so byte -1 becomes 255, which is "ff".
                int value = b & 255;
                String hex = Integer.toHexString(value);
                if (hex.length() == 1) {
                    // Pads single digits so that every byte yields two characters: byte 10 gives
                    // "a", then "0a". This makes the result always 32 characters.
                    hex = '0' + hex;
                }

                builder.append(hex);
            }

            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return text;
        }
    }


    public static String getBrand() {
        return android.os.Build.BRAND;
    }

    public static String getModel() {
        return android.os.Build.MODEL;
    }

    public static String getOSVer() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getDeviceId(Context context) {
        String uuid;
        // 获取内部UUID
        uuid = getInternalUUID(context);
        if (!TextUtils.isEmpty(uuid)) {
            Log.d(TAG, "getDeviceId: internalUUID - "+uuid);
            return uuid;
        }
        uuid = getExternalUUID(context);
        if (!TextUtils.isEmpty(uuid)) {
            Log.d(TAG, "getDeviceId: externalUUID - "+uuid);
            // 写入UUID
            saveInternalUUID(context, uuid);
            return uuid;
        }

        String androidId = getAndroidId(context);
        if (TextUtils.isEmpty(androidId)) {
            Log.d(TAG, "getDeviceId: AndroidId获取失败,创建UUID");
            // A random UUID is used only when no usable Android ID exists, so the stored ID may be
            // either kind.
            androidId = getRandomUUID();
        }
        uuid = androidId;

        // 写入UUID
        saveExternalUUID(context, m_saveFileName, uuid);
        saveInternalUUID(context, uuid);
        Log.d(TAG, "getDeviceId: create - "+uuid);
        return uuid;
    }

    public static String getExternalUUID(Context context) {
        if (!checkPermission(context)) {
            return null;
        }
        String res = null;
        try {
            String[] projection = {MediaStore.Audio.AudioColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.DATA,
                    MediaStore.Audio.AudioColumns._ID};

            // The content:// style URI for the external storage.
            final Uri mediaStore = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

            final String selection = MediaStore.Audio.AudioColumns.DISPLAY_NAME + " like ?";
            // With the default name "sys_device_vid.au" (17 characters), this gives
            // "sys_device_vid%", which also matches renamed duplicates the provider may create. A
            // name shorter than three characters throws here and is caught below, so the method
            // returns null.
            final String[] selectionArgs = {m_saveFileName.substring(0, m_saveFileName.length() - 3) + "%"};

            final ContentResolver resolver = context.getContentResolver();

            final Cursor cursor = resolver.query(mediaStore, projection, selection, selectionArgs, null);
            // A null cursor throws here and is caught by the outer handler, which returns null.
            Log.d(TAG, "Number of files found: " + cursor.getCount());

            while (cursor.moveToNext()) {
                final String display_title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME));
                Log.d(TAG, "getExternalUUID: display_title -> " + display_title);

                // 获取id
                final int id_index = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);

                final long id = cursor.getInt(id_index);

                final Uri uri = mediaStore.buildUpon().appendPath(String.valueOf(id)).build();

                try {
                    ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "r", null);
                    String content = inputStreamToString(new ParcelFileDescriptor.AutoCloseInputStream(pfd));
                    Log.d(TAG, "getExternalUUID: content -> " + content);
                    res = content;
                } catch (FileNotFoundException | SecurityException e) {
                    e.printStackTrace();
                }
                // The loop stops at the first content starting with "v2_". If none does, res keeps
                // the content of the last file read, or null if no file opened.
                if (res != null && !TextUtils.isEmpty(res) && res.startsWith("v2_")) {
                    Log.d(TAG, "读取UUID:" + res);
                    break;
                }
            }
            // The outer catch logs any failure, and res may still hold content read before it.
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    private static String inputStreamToString(InputStream inputStream) {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String line;
        try {
            // readLine strips line breaks, so multi-line content is joined without separators.
            // After an IOException, the text read so far is returned.
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return stringBuilder.toString();
    }


    private static boolean checkPermission(Context context) {
        // From Android Q on, this returns true with no check. Below it, both read and write
        // storage permissions must be granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, "checkPermission: 缺少权限 READ_EXTERNAL_STORAGE WRITE_EXTERNAL_STORAGE");
                return false;
            }
        }
        return true;
    }

    private static boolean saveExternalUUID(Context context, String fileName, String uuid) {
        if (!checkPermission(context)) {
            return false;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.AudioColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.Audio.AudioColumns.MIME_TYPE, "audio/*");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Q and later, the provider places the file under Notifications in a fixed
                // subfolder via RELATIVE_PATH.
                values.put(MediaStore.Audio.AudioColumns.RELATIVE_PATH, Environment.DIRECTORY_NOTIFICATIONS + File.separator + "examplestudio");
            } else {
                String external_files_dir = Environment.getExternalStorageDirectory().getPath() + File.separator + Environment.DIRECTORY_NOTIFICATIONS + File.separator + "examplestudio";
                // Below Q, the absolute path is set only when the folder exists or was just
                // created. Otherwise the insert goes ahead without a DATA path.
                if (createDir(external_files_dir)) {
                	values.put(MediaStore.Audio.AudioColumns.DATA, external_files_dir + File.separator + fileName);
                }
            }

            ContentResolver resolver = context.getContentResolver();
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null) {
                ParcelFileDescriptor pfd;
                try {
                    pfd = resolver.openFileDescriptor(uri, "w", null);
                    try (FileOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pfd)) {
                        // try-with-resources closes the stream and its descriptor even if the
                        // write throws.
                        out.write(uuid.getBytes());
                    }
                    values.clear();
                    Log.i(TAG, "写入UUID: " + uuid);
                    // True is returned only after the bytes are written. A null uri or any
                    // exception yields false.
                    return true;
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
            } else {
                Log.i(TAG, "saveUUID: uri == null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static boolean createDir(String path) {
        if (TextUtils.isEmpty(path)) return false;
        File file = new File(path);
        // An existing path counts as success, even if it is a file rather than a folder.
        if (!file.exists()) {
            Log.i(TAG, "createDir: " + path);
            return file.mkdirs();
        }
        return true;
    }

    public static String getInternalUUID(Context context) {
        // The same constant is used as both the preferences file name and the key inside it.
        SharedPreferences sp = context.getSharedPreferences(INTERNAL_KEY, Context.MODE_PRIVATE);
        return sp.getString(INTERNAL_KEY, null);
    }

    private static void saveInternalUUID(Context context, String uuid) {
        SharedPreferences sp = context.getSharedPreferences(INTERNAL_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(INTERNAL_KEY, uuid);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an immediate getInternalUUID already sees the value.
        edit.apply();
    }
}
