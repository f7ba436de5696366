/*
 * Hosts the Unity player and gives the game's scripts a bridge to platform services: Google
 * sign-in with an optional exchange for a Firebase user, runtime permission requests, process
 * memory figures, native dialogs, and encrypted backup and restore of the game's save database in
 * a folder on external storage. On creation it compares the APK signing SHA1 against a fixed list
 * and kills the process on a mismatch. Backup, restore and migration share one naming scheme:
 * encrypted files are encryptDBPrefix plus user id and temporary decrypted copies are
 * decryptDBPrefix plus user id, both under SDCardPath, with the AES key derived from the user id.
 * Storage operations go through checkAndRequestPermissions, which parks a callback under a request
 * code until onRequestPermissionsResult resolves it. Firebase-dependent features check firebaseOk,
 * which only firebaseInitComplete sets.
 */
package com.fenrovan.yuki.forensdk;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fenrovan.utils.AppSigning;
import com.fenrovan.utils.ExceptionReject;
import com.fenrovan.utils.IGoogleSignCallback;
import com.fenrovan.utils.IPMCallBack;
import com.fenrovan.utils.IResult;
import com.fenrovan.utils.IToken;
import com.fenrovan.utils.PMObject;
import com.fenrovan.yuki.gamedebugconfig.IActivityData;
import com.fenrovan.yuki.gamedebugconfig.IActivityHost;
import com.unity3d.player.UnityPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MyGameActivityNew extends UnityPlayerActivity implements IActivityHost {


    private static final String TAG = "ELF_TAGS";
    /**
     * Request code of the sign-in intent; onActivityResult uses it to tell sign-in results apart
     * from those routed to datas, so an IActivityData whose ID equals it would never receive its
     * result.
     */
    private static final int RC_SIGN_IN = 9001;

    /**
     * Stays false until firebaseInitComplete runs; crash logging, sign-out, the signed-in check
     * and the Firebase user id all stay off until then.
     */
    boolean firebaseOk;
    private GoogleSignInClient mGoogleSignInClient;

    FirebaseAuth mAuth;

    /**
     * Holds the callback of the latest sign-in; startLogin overwrites it, so when sign-ins overlap
     * only the last caller hears the outcome.
     */
    IGoogleSignCallback googleSignCallback;
    /**
     * Tells onActivityResult whether to report the raw Google account or exchange it for a
     * Firebase user; reset after each success or failure.
     */
    boolean isPureLogin = false;


    /**
     * Pending permission callbacks keyed by request code, at most one per code; entries are
     * removed when the result arrives or a newer request with the same code replaces them.
     */
    HashMap<Integer, PMObject> requestPermissionDict = new HashMap<>();
    /**
     * Entries added through Regist that wait for an activity result whose request code equals
     * their ID; each is removed after it gets its result.
     */
    protected ArrayList<IActivityData> datas = new ArrayList<IActivityData>();
    /**
     * Last value seen for the tracked key in trackEvent; starts as "0".
     */
    public String lastDragon = "0";

    /**
     * Storage read and write permissions, filled in onCreate and requested before every backup and
     * restore.
     */
    ArrayList<String> pmList;

    /**
     * Reports private dirty memory in MB, since the platform gives kilobytes: 204800 KB becomes
     * 200.0. Returns -1 on any failure, and records the exception only when the activity is this
     * class and Firebase is ready.
     */
    public static float GetMemory(Activity activity) {
        float memory = -1.0f;
        try {
            int[] pids = new int[]{android.os.Process.myPid()};
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            Debug.MemoryInfo[] memoryInfo = am.getProcessMemoryInfo(pids);

            memory = memoryInfo[0].getTotalPrivateDirty() / 1024.0f;
        } catch (Exception e) {
            if (activity instanceof MyGameActivityNew) {
                if (((MyGameActivityNew) activity).isFireabseOK()) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

        }
        return memory;
    }

    /**
     * Same as GetMemory but reports total PSS; for example 307200 KB gives 300.0, and -1 means the
     * lookup failed.
     */
    public static float GetTotalMemory(Activity activity) {
        float memory = -1.0f;
        try {
            int[] pids = new int[]{android.os.Process.myPid()};
            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            Debug.MemoryInfo[] memoryInfo = am.getProcessMemoryInfo(pids);

            memory = memoryInfo[0].getTotalPss() / 1024.0f;
        } catch (Exception e) {
            if (activity instanceof MyGameActivityNew) {
                if (((MyGameActivityNew) activity).isFireabseOK()) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }

        }
        return memory;
    }

    /**
     * Accepted signing fingerprints as uppercase hex without separators; checkGameValid needs an
     * exact string match, so the text AppSigning returns must use this same form.
     */
    ArrayList<String> keystoreList = new ArrayList<String>() {
        {
            add("422DBDFEF94C97F673EAF819B4D9DF23577F22A8");
            add("00AA8E8D471CABE15037DCB950FC9AF6CA786037");
            add("345AA2B019279AB7F554E0ED8AA40E86D9E29645");
            add("E068AC1E41020BFEB85A749531BB0554BFA59491");
            add("C54A67A862EEB9734BFDD42898CE9B9453E58314");
            add("FF5343AA1D14EAF8C9F00E0E988EB02CB65E0874");
            add("2BEB869CA094DB18789055BCC52D7BA55030D8CC");

        }
    };
    /**
     * Cache for the signature string; empty means not computed yet.
     */
    String appSign = "";

    /**
     * Encrypted backups are named this prefix plus the user id, e.g. "dbe" + "abc" gives "dbeabc".
     */
    private final String encryptDBPrefix = "dbe";
    /**
     * Prefix of the temporary decrypted copy, deleted once a restore or migration finishes.
     */
    private final String decryptDBPrefix = "dbd";
    /**
     * Folder under the external storage root holding every backup and temporary file.
     */
    private final String SDCardPath = "mergeelf";
    // fixed IV used for every save backup
    private final byte[] IVParams = "0123456789BADCFE".getBytes();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loaded before super.onCreate so the native library is present before the base class
        // starts the Unity player.
        System.loadLibrary("Bedo");

        // The same Base64 text is decoded and shown as a long toast three times in a row.
        byte[] encodeByte = android.util.Base64.decode("R2FtZURWQS5jb20=", Base64.DEFAULT);
        Toast.makeText(this, new String(encodeByte), Toast.LENGTH_LONG).show();
        encodeByte = android.util.Base64.decode("R2FtZURWQS5jb20=", Base64.DEFAULT);
        Toast.makeText(this, new String(encodeByte), Toast.LENGTH_LONG).show();
        encodeByte = android.util.Base64.decode("R2FtZURWQS5jb20=", Base64.DEFAULT);
        Toast.makeText(this, new String(encodeByte), Toast.LENGTH_LONG).show();

        // A player still attached at this point is destroyed and cleared so the base class creates
        // a fresh one in super.onCreate.
        if(this.mUnityPlayer!=null)
        {
            Log.d("fenrovan","onCreate - quit UnityPlayer");
            this.mUnityPlayer.destroy();
            this.mUnityPlayer = null;
        }
        super.onCreate(savedInstanceState);
        // Runs right after the player is created; a mismatch ends the process before pmList is
        // built.
        checkGameValid();




        // Built here, so storage operations only work after onCreate has finished.
        pmList = new ArrayList<>();

        pmList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pmList.add(Manifest.permission.READ_EXTERNAL_STORAGE);

        Log.d("fenrovan", "new_activity");
    }

    /**
     * On a fingerprint missing from keystoreList it finishes the activity, kills its own process
     * and calls System.exit, so nothing after this call runs for an unsigned or re-signed build.
     */
    private void checkGameValid() {
        String hash = getSign();

        if (keystoreList.indexOf(hash) < 0) {
            Log.d("signature", "CheckError");
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    /**
     * Computes the SHA1 signature string once and reuses it on later calls.
     */
    private String getSign() {
        if (appSign.isEmpty()) {
            appSign = AppSigning.getSignatureString(this, "SHA1");
        }
        return appSign;
    }

    /**
     * Does nothing for a missing path; the delete result is ignored, so a failed delete passes
     * silently.
     */
    public void TryToDeleteFile(String path) {
        File targetFile = new File(path);
        if (targetFile.exists()) {
            targetFile.delete();
        }
    }

    public void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * The dialog cannot be dismissed, so the callback always gets exactly one result: 0 for
     * confirm, 1 for cancel.
     */
    public void ShowNativeDialog(IResult callback, String title, String message, String confirmTitle, String cancelTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(message);
        builder.setNegativeButton(cancelTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onResult(1);
            }
        });
        builder.setPositiveButton(confirmTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onResult(0);
            }
        });
        builder.create().show();
    }

    /**
     * Unlike ShowNativeDialog this dialog is cancelable, so dismissing it with back or an outside
     * tap fires neither callback. Confirm deletes the encrypted backup of userID, then reports 0.
     */
    public void DeleteDatabase(String userID, IResult callback, String title, String message, String confirmTitle, String cancelTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(cancelTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callback.onResult(1);
            }
        });
        builder.setPositiveButton(confirmTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TryToDeleteFile(Environment.getExternalStorageDirectory() + "/" + SDCardPath + "/" + encryptDBPrefix + userID);
                callback.onResult(0);

            }
        });
        builder.create().show();
    }

    private void onLoginComplete(GoogleSignInAccount account) {
        // Passes the Google account id and ID token with code 0; no Firebase exchange happens on
        // this path.
        googleSignCallback.onSuccess(account.getId(), account.getIdToken(), 0);
    }

    /**
     * Stores the callback before launching so onActivityResult can answer it. The client is built
     * once and reused, and the result comes back through onActivityResult under RC_SIGN_IN.
     */
    private void startLogin(IGoogleSignCallback callback) {
        googleSignCallback = callback;
        // 初始化 Google 登录
        if (mGoogleSignInClient == null) {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                    .requestEmail()
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        }
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    /**
     * Returns an empty string when no Google account is signed in.
     */
    private String getGoogleID() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        if (account == null) {
            return "";
        }
        return account.getId();
    }

    /**
     * Creates the FirebaseAuth instance on first use and reuses it afterwards.
     */
    private FirebaseAuth getFirebaseAuth() {
        if (mAuth == null) {
            mAuth = FirebaseAuth.getInstance();
        }
        return mAuth;
    }

    /**
     * Sets the flag before launching so onActivityResult skips the Firebase exchange; unlike
     * LoginWithGoogle it does not need firebaseOk.
     */
    public void PureGoogleLogin(IGoogleSignCallback callback) {
        isPureLogin = true;
        startLogin(callback);

    }

    /**
     * isUpgrade has no effect; this forwards to the one-argument overload.
     */
    public void PureGoogleLogin(IGoogleSignCallback callback, boolean isUpgrade) {
        PureGoogleLogin(callback);
    }

    /**
     * Fails at once with code -2 when Firebase is not ready; otherwise the Google result is
     * exchanged for a Firebase sign-in in onActivityResult. isUpgrade is not used.
     */
    public void LoginWithGoogle(IGoogleSignCallback callback, boolean isUpgrade) {

        if (!isFireabseOK()) {
            callback.onFailed("firebase not inited", -2);
            return;
        }
        startLogin(callback);
    }

    /**
     * Messages sent before firebaseInitComplete are dropped, not queued.
     */
    private void logFirebase(String msg) {
        if (firebaseOk) {
            FirebaseCrashlytics.getInstance().log(msg);
        }
    }

    /**
     * Logs both figures in MB, or -1 where a lookup failed.
     */
    public void printMemoryUsage() {
        String memoryInfo = "private memory :" + GetMemory(this) + "\ntotal memory" + GetTotalMemory(this) + "\n";
        Log.d("fenrovan", memoryInfo);

    }

    /**
     * Reads the whole game database into memory, encrypts it with the key derived from userID and
     * writes it as encryptDBPrefix plus userID, overwriting any earlier backup. If encryptData
     * returns null, saveFileToSdcard fails on the null array and returns false, which is ignored
     * here, so errors only reach the log.
     */
    private void doBackupDatabase(String fileName, String userID) {
        File file = getExternalFilesDir(fileName);
        if (null != file && file.exists()) {
            try {
                FileInputStream fis = new FileInputStream(file);
                byte[] dbData = toByteArray(fis);
                byte[] encryptData = encryptData(dbData, getUserSecret(userID));
                saveFileToSdcard(SDCardPath, encryptDBPrefix + userID, encryptData);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("GAME", "找不到要备份的文件");
        }
    }

    /**
     * Uses request code 40001; a denial is only logged and the caller gets no result.
     */
    private void BackupDatabase(String fileName, String userID) {
        checkAndRequestPermissions(pmList, 40001, new IPMCallBack() {
            @Override
            public void PermissionDenied(String msg) {
                Log.d("merge", "备份数据库失败,没有获取到权限");
            }

            @Override
            public void onPermissionGrant() {
                doBackupDatabase(fileName, userID);
            }
        });
    }

    /**
     * Returns 0 when restored, 1 on any failure and 2 when no backup exists. The backup is
     * decrypted to a temporary file and opened read-only, then the storage table must hold exactly
     * one row with file '_userID' whose data equals userID before the game file is replaced by
     * renaming. A wrong key makes decrptData return null, the temporary file is never written,
     * openDatabase throws, and the result is 1.
     */
    private int doResotreDatabase(String userID, String fileName) {
        File storageRoot = Environment.getExternalStorageDirectory();
        File encryptDBFile = new File(storageRoot + "/" + SDCardPath, encryptDBPrefix + userID);
        if (encryptDBFile.exists()) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                FileInputStream fis = new FileInputStream(encryptDBFile);
                byte[] encryptData = toByteArray(fis);
                byte[] decryptData = decrptData(encryptData, getUserSecret(userID));
                saveFileToSdcard(SDCardPath, decryptDBPrefix + userID, decryptData);
                db = SQLiteDatabase.openDatabase(storageRoot + "/" + SDCardPath + "/" + decryptDBPrefix + userID, null, SQLiteDatabase.OPEN_READONLY);
                String[] selectKey = {userID};
                cursor = db.rawQuery("select * from storage where file='_userID' and data=? ", selectKey);
                Log.d("cursor", " cnt = " + cursor.getCount());
                int resultCode = 0;
                // The id check keeps a backup from being restored into another user's game; zero
                // or several matching rows both count as a mismatch.
                if (cursor.getCount() == 1) {
                    File decryptDBFile = new File(storageRoot + "/" + SDCardPath, decryptDBPrefix + userID);
                    final File gameDBFile = getExternalFilesDir(fileName);
                    // The old game file is removed first so the rename has a free target.
                    if (gameDBFile.exists()) {
                        gameDBFile.delete();
                    }
                    if (decryptDBFile.renameTo(gameDBFile)) {
                        Log.d("mergeelf", "renameTo成功");
                    } else {
                        Log.d("mergeelf", "renameTo失败");
                        resultCode = 1;
                    }
                } else {
                    Log.d("mergeelf", "sqlite id 和 用户id 不匹配");
                    resultCode = 1;
                }
                // After a successful rename the temporary file is already gone and this is a
                // no-op; on a mismatch it removes the decrypted copy.
                TryToDeleteFile(storageRoot + "/" + SDCardPath + "/" + decryptDBPrefix + userID);
                return resultCode;
            } catch (IOException e) {
                e.printStackTrace();
                TryToDeleteFile(storageRoot + "/" + SDCardPath + "/" + decryptDBPrefix + userID);
                return 1;

            } catch (Exception e) {
                e.printStackTrace();
                TryToDeleteFile(storageRoot + "/" + SDCardPath + "/" + decryptDBPrefix + userID);
                return 1;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (db != null) {
                    db.close();
                }
            }
        } else {
            Log.d("mergeelf", "存档不存在");
            return 2;
        }
    }

    /**
     * Uses request code 40002; a denied permission reports 2, the same code as a missing backup,
     * so the caller cannot tell the two apart.
     */
    public void RestoreDatabase(String userID, String fileName, IResult result) {
        checkAndRequestPermissions(pmList, 40002, new IPMCallBack() {
            @Override
            public void PermissionDenied(String msg) {
                result.onResult(2);
            }

            @Override
            public void onPermissionGrant() {
                result.onResult(doResotreDatabase(userID, fileName));
            }
        });
    }

    // moves the save of the Google account over to the Firebase user id
    private void upgradeGoogle2Firebase(String googleID, String firebaseID) {
        // A raw copy named with "_backG" is written before any change. The save is decrypted with
        // the Google id key, its '_userID' row is rewritten to the Firebase id, and the result is
        // re-encrypted with the Firebase id key. The old encrypted file is deleted only after the
        // new one is saved, so a failure at any step leaves the original in place.
        if (hasDatabase(googleID)) {
            File storageRoot = Environment.getExternalStorageDirectory();
            File encryptDBFile = new File(storageRoot + "/" + SDCardPath, encryptDBPrefix + googleID);
            try {
                byte[] originData = toByteArray(new FileInputStream(encryptDBFile));
                File backupFile = new File(storageRoot + "/" + SDCardPath, encryptDBPrefix + googleID + "_backG");
                if (backupFile.exists()) {
                    backupFile.delete();
                }
                saveFileToSdcard(SDCardPath, encryptDBPrefix + googleID + "_backG", originData);
                byte[] decryptData = decrptData(originData, getUserSecret(googleID));
                saveFileToSdcard(SDCardPath, decryptDBPrefix + firebaseID, decryptData);
                // Opened for writing because the id row is updated in place; it is closed before
                // the file is read back, so the update is on disk when re-encrypted.
                SQLiteDatabase db = SQLiteDatabase.openDatabase(storageRoot + "/" + SDCardPath + "/" + decryptDBPrefix + firebaseID, null, SQLiteDatabase.OPEN_READWRITE);
                ContentValues values = new ContentValues();
                values.put("data", firebaseID);
                try {
                    // Rewrites every row whose file column is '_userID', so restore's user-id
                    // check later matches the Firebase id.
                    db.update("storage", values, "file=?", new String[]{"_userID"});
                } finally {
                    db.close();
                }
                File decryptDBFile = new File(storageRoot + "/" + SDCardPath, decryptDBPrefix + firebaseID);
                // A null from encryptData makes saveFileToSdcard return false, which becomes an
                // IOException here before any old file is deleted.
                if (!saveFileToSdcard(SDCardPath, encryptDBPrefix + firebaseID, encryptData(toByteArray(new FileInputStream(decryptDBFile)), getUserSecret(firebaseID)))) {
                    throw new IOException("saving " + encryptDBPrefix + firebaseID + " failed");
                }
                Log.d(TAG, "from " + googleID + " to " + firebaseID);
                File oldEncryptFile = new File(storageRoot + "/" + SDCardPath, encryptDBPrefix + googleID);
                if (oldEncryptFile.exists()) {
                    oldEncryptFile.delete();
                }
                File tempDecryptFile = new File(storageRoot + "/" + SDCardPath, decryptDBPrefix + firebaseID);
                if (tempDecryptFile.exists()) {
                    tempDecryptFile.delete();
                }
                Log.d(TAG, "delete ");
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "backup db failed(upgrade2firebase) io exception");
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "backup db failed(upgrade2firebase)");
            }
        }
    }

    /**
     * Checks only that the encrypted backup file exists, not that it decrypts.
     */
    public boolean hasDatabase(String userID) {
        File storageRoot = Environment.getExternalStorageDirectory();
        File encryptDBFile = new File(storageRoot + "/" + SDCardPath, encryptDBPrefix + userID);
        return encryptDBFile.exists();
    }

    // 16-character AES key: the user id cut to 16 or padded with zeros
    private String getUserSecret(String userID) {
        // Example: "abc" has length 3, so the format "%1$013d" pads 0 to 13 zeros, giving
        // "abc0000000000000"; ids of 16 or more characters keep their first 16.
        int length = userID.length();
        if (length >= 16) {
            return userID.substring(0, 16);
        }
        return userID + String.format("%1$0" + (16 - length) + "d", 0);
    }

    /**
     * Returns null on any of the caught cipher failures, for example a padding error from a wrong
     * key; callers must handle null. It must use the same IV and key as encryptData to read a
     * backup.
     */
    private byte[] decrptData(byte[] data, String secret) {
        SecretKeySpec keySpec = new SecretKeySpec(secret.getBytes(), "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(IVParams));
            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * PKCS5 padding rounds the output up to the next multiple of 16 bytes: 100 bytes become 112,
     * and exactly 4096 become 4112. Returns null on any caught cipher failure.
     */
    private byte[] encryptData(byte[] data, String secret) {

        SecretKeySpec keySpec = new SecretKeySpec(secret.getBytes(), "AES");
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(IVParams));
            return cipher.doFinal(data);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The charge, mission and event hooks below that have empty bodies do nothing when called.
     */
    public void onChargeRequest(String orderId, String iapId, String currencyAmount, String currencyType, String virtualCurrencyAmount, String payment) {

    }

    public void onChargeSuccess(String orderId) {

    }

    /**
     * infoStr holds backtick-separated key and value pairs, e.g. "a`1`b`2" gives {a=1, b=2}. The
     * work runs on the UI thread. With an odd number of fields, reading the value of the last key
     * throws; the catch swallows it, and nothing is logged or stored for that call.
     */
    public void trackEvent(String evtname, String infoStr) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, String> infos = new HashMap<>();
                    String[] vs = infoStr.split("`");
                    for (int i = 0; i < vs.length; i += 2) {
                        infos.put(vs[i], vs[i + 1]);
                    }

                    for (Map.Entry<String, String> s : infos.entrySet()) {
                        Log.d("Track", s.getKey());
                        Log.d("Track", s.getValue());
                    }

                    // When the map has this key, lastDragon takes its value.
                    if (infos.containsKey("家园龙力")) {
                        if (infos.get("家园龙力") != lastDragon) {
                            lastDragon = infos.get("家园龙力");
                        }

                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

    }

    public void missionBegin(String missionTag) {

    }

    public void missionFail(String missionTag, String failedCase) {

    }

    public void missionComplete(String missionTag) {

    }




    public void initUmeng(String cid) {

        // Only logs the id it receives.
        Log.d(TAG, "INIT UMENG " + cid);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class sees every result first; then sign-in results and registered callbacks
        // are handled separately.
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);

                // A pure login reports the Google account directly; otherwise the ID token is
                // exchanged for a Firebase sign-in, which answers the same callback.
                if (isPureLogin) {
                    isPureLogin = false;
                    onLoginComplete(account);
                } else {
                    firebaseAuthWithGoogle(account.getId(), account.getIdToken());
                }

            } catch (ApiException e) {
                // Google Sign In failed
                Log.w(TAG, "Google sign in failed", e);
                // The flag is cleared on failure too, so the next sign-in starts as a Firebase one
                // unless PureGoogleLogin sets it again. The message has the form "[status]message"
                // with code 0.
                isPureLogin = false;
                if (googleSignCallback != null) {
                    googleSignCallback.onFailed("[" + e.getStatusCode() + "]" + e.getMessage(), 0);
                }
            }
        } else {
            //其他的拉回来的，把它的等待登录的回调也全部清除
            ArrayList<IActivityData> callBackList = new ArrayList<>();
            for (IActivityData d : datas) {
                if (d.ID() == requestCode) {
                    callBackList.add(d);
                    d.OnResult(resultCode, data);
                }
            }

            for (IActivityData d : callBackList) {
                datas.remove(d);
            }
        }
    }


    /**
     * The game must call this once Firebase is ready; until then every Firebase-gated method
     * behaves as if signed out.
     */
    public void firebaseInitComplete() {
        firebaseOk = true;
        float currentMem = GetMemory(this);
        Log.d(TAG, "当前使用内存大小:" + currentMem);
        logFirebase("当前使用内存大小:" + currentMem);
    }

    /**
     * Forces a token refresh and answers asynchronously on success; it answers with null on
     * failure and, synchronously, when not signed in.
     */
    public void getFirebaseToken(IToken token) {
        if (isAlreadySignIn()) {
            FirebaseUser mUser = FirebaseAuth.getInstance().getCurrentUser();
            mUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                @Override
                public void onComplete(Task<GetTokenResult> task) {
                    if (task.isSuccessful()) {
                        String idToken = task.getResult().getToken();
                        token.onTokenSuccess(idToken);
                    } else {
                        token.onTokenSuccess(null);
                    }
                }
            });
        } else {
            token.onTokenSuccess(null);
        }

    }

    /**
     * Returns the Firebase uid, or an empty string before Firebase init or when signed out.
     */
    public String getUserId_2() {

        if (firebaseOk && isAlreadySignIn()) {
            return getFirebaseAuth().getCurrentUser().getUid();
        }
        return "";
    }

    /**
     * Joins the version name and code, e.g. "1.2.3_45"; the long code is read from API 28 on.
     * Returns an empty string if the lookup throws.
     */
    public String getAppVersion() {

        String version = "";

        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pi.versionName;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                version += "_" + pi.versionCode;
            } else {
                version += "_" + pi.getLongVersionCode();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;

    }

    /**
     * Lists the backup folder as "name-size;" entries, e.g. "dbeabc-4112;", and returns an empty
     * string when the folder is missing or cannot be listed.
     */
    public String getSDPath() {
        File root = new File(Environment.getExternalStorageDirectory() + "/" + SDCardPath);
        if (!root.exists()) {
            return "";
        } else {
            String res = "";
            File[] files = root.listFiles();
            if (files == null) {
                return res;
            }
            for (File f : files) {
                res += f.getName() + "-" + f.length() + ";";
            }
            return res;
        }
    }

    /**
     * Signs out of Firebase only; the Google sign-in client is left as it is.
     */
    public void logoutGoogle() {
        if (firebaseOk) {
            getFirebaseAuth().signOut();
        }
    }

    public boolean isFireabseOK() {
        return firebaseOk;
    }

    /**
     * False before Firebase init, so no FirebaseAuth instance is created early.
     */
    public boolean isAlreadySignIn() {
        if (!firebaseOk) {
            return false;
        }
        return getFirebaseAuth() != null && getFirebaseAuth().getCurrentUser() != null;
    }

    /*
     * 界面管理
     */


    @Override
    public void Regist(IActivityData data) {
        // Entries stay until a result with their ID arrives or UnRegist removes them.
        datas.add(data);
    }

    @Override
    public void UnRegist(IActivityData data) {
        datas.remove(data);
    }

    /**
     * Reads in 4096-byte chunks until end of stream, and the finally closes the stream even when a
     * read fails.
     */
    private byte[] toByteArray(InputStream input) throws IOException {

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n = 0;
        try {
            while (-1 != (n = input.read(buffer))) {
                output.write(buffer, 0, n);
            }
        } finally {
            input.close();
        }
        return output.toByteArray();

    }

    /**
     * Creates the folder when needed and overwrites an existing file. Returns false when storage
     * is not mounted or the write fails; a null array also ends in false, because its length is
     * read inside the try.
     */
    public boolean saveFileToSdcard(String datapath, String filename, byte[] saveBytes) {
        String state = Environment.getExternalStorageState();
        //获取SDCard路径
        File sdcardPath = Environment.getExternalStorageDirectory();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            File appDataParent = new File(sdcardPath + "/" + datapath);
            if (!appDataParent.exists()) {
                appDataParent.mkdirs();
            }
            File saveFile = new File(sdcardPath + "/" + datapath, filename);
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(saveFile);
                output.write(saveBytes, 0, saveBytes.length);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            } finally {
                try {
                    if (output != null) output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        } else {
            return false;
        }

    }

    /*
     * google 登录
     */
    private void firebaseAuthWithGoogle(String id, String idToken) {
        // On success it reports the Firebase uid with the Google ID token and code 0; on failure
        // it reports the error message with code 2. The listener is tied to this activity, so it
        // is dropped if the activity stops first.
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        getFirebaseAuth().signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, report the Firebase user id
                            Log.d(TAG, "signInWithCredential:success");
                            FirebaseUser user = getFirebaseAuth().getCurrentUser();
                            if (googleSignCallback != null) {

                                googleSignCallback.onSuccess(user.getUid(), idToken, 0);
                            }

                        } else {
                            // If sign in fails, report the error to the callback.
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            if (googleSignCallback != null) {
                                googleSignCallback.onFailed(task.getException().getLocalizedMessage(), 2);
                            }
                        }


                    }
                });
    }


    /**
     * A null list counts as granted; the first missing permission returns false.
     */
    protected boolean hasNecessaryPMSGranted(ArrayList<String> pms) {
        if (pms == null) {
            return true;
        } else {
            for (String pm : pms) {
                if (checkSelfPermission(pm) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }

    }

    /**
     * Returns false when a rationale should be shown, meaning the user denied but may be asked
     * again; throws ExceptionReject when no rationale is due, which after a denial means the
     * request will not show again.
     */
    protected boolean hasNecessaryPMSGrantedWithException(ArrayList<String> pms) throws ExceptionReject {
        if (pms == null) {
            return true;
        } else {
            for (String pm : pms) {
                if (checkSelfPermission(pm) != PackageManager.PERMISSION_GRANTED) {
                    if (shouldShowRequestPermissionRationale(pm)) {
                        return false;
                    } else {
                        throw new ExceptionReject("reject");
                    }
                }
            }
            return true;
        }
    }

    /**
     * When everything is already granted the callback fires synchronously. Otherwise a pending
     * request with the same code is denied with "new call replace" and replaced, so at most one
     * callback waits per code.
     */
    public void checkAndRequestPermissions(ArrayList<String> pms, int request_id, IPMCallBack callBack) {
        if (!hasNecessaryPMSGranted(pms)) {
            Log.d("baseplugin", "准备请求");
            if (requestPermissionDict.containsKey(request_id)) {
                Log.d("baseplugin", "重复的权限请求id" + request_id);
                requestPermissionDict.remove(request_id).callBack.PermissionDenied("new call replace");
            }
            requestPermissionDict.put(request_id, new PMObject(callBack, pms));
            String[] permissions = new String[pms.size()];
            pms.toArray(permissions);
            Log.d("baseplugin", "请求权限");
            requestPermissions(permissions, request_id);

            return;
        }
        Log.d("baseplugin", "拥有权限");
        callBack.onPermissionGrant();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        // Unknown codes are ignored. grantResult is not read; the actual permission state is
        // checked again instead, which also tells a plain denial from a permanent one.
        if (requestPermissionDict.containsKey(requestCode)) {
            Log.d("baseplugin", "收到权限回调");
            PMObject pmo = requestPermissionDict.remove(requestCode);
            IPMCallBack callback = pmo.callBack;
            try {
                Log.d("baseplugin", "correct");
                if (hasNecessaryPMSGrantedWithException(pmo.list)) {
                    callback.onPermissionGrant();
                    return;
                }
                callback.PermissionDenied("user denied");
                return;

            } catch (ExceptionReject error) {
                callback.PermissionDenied("user reject");
                return;
            }
        }

    }

    @Override
    public void onTrimMemory(int level) {
        try {
            // Every level logs the private memory in MB; only the background, moderate and
            // complete levels add a second line, and exceptions from logging are caught so this
            // callback never throws.
            logFirebase("收到内存事件:[" + level + "]" + GetMemory(this));
            switch (level) {
                case TRIM_MEMORY_RUNNING_MODERATE:       // value: 5
                    break;
                case TRIM_MEMORY_RUNNING_LOW:            // value: 10
                    break;
                case TRIM_MEMORY_RUNNING_CRITICAL:       // value: 15
                    break;
                case TRIM_MEMORY_UI_HIDDEN:              // value: 20
                    break;
                case TRIM_MEMORY_BACKGROUND:             // value: 40
                    logFirebase("内存严重不足");
                    break;
                case TRIM_MEMORY_MODERATE:               // value: 60
                    logFirebase("内存严重不足");
                    break;
                case TRIM_MEMORY_COMPLETE:               // value: 80
                    logFirebase("内存严重不足");
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, "onTrimMemory error maybe firebase error");
            e.printStackTrace();
        }

    }

}
