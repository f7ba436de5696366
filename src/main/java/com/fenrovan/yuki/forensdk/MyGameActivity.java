/*
 * Hosts a Unity game on Android and gives the game native services: Google sign-in (optionally
 * exchanged for a Firebase Auth session), Crashlytics memory logging, runtime permission requests,
 * native dialogs and encrypted save copies on external storage. At creation it compares the app's
 * SHA1 signing signature against a fixed list and kills the process if none match. Permission
 * requests wait in requestPermissionDict under their request id until onRequestPermissionsResult
 * removes and answers them. Sign-in results come back through onActivityResult under RC_SIGN_IN,
 * and other request codes go to registered IActivityData listeners. Saves live in the mergeelf
 * folder as AES/CBC-encrypted "dbe"+id files, with "dbd"+id as a temporary decrypted SQLite file.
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
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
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
import com.google.firebase.messaging.MessageForwardingService;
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

public class MyGameActivity extends UnityPlayerActivity implements IActivityHost {

    /**
     * Storage read/write permissions requested before a save restore or backup; it is filled in
     * onCreate, so it is null until then.
     */
    ArrayList<String> pmList;
    FirebaseAuth mAuth;
    /**
     * Stays false until the game calls firebaseInitComplete; Crashlytics logging, sign-out,
     * sign-in state and Firebase login all check it first.
     */
    boolean firebaseOk;
    /**
     * Set by PureGoogleLogin and cleared in onActivityResult; while true, the Google account is
     * handed back directly and no Firebase sign-in takes place.
     */
    boolean isPureLogin = false;
    /**
     * Pending permission requests keyed by request code; an entry lives from
     * checkAndRequestPermissions until its result arrives or a new request with the same id
     * replaces it.
     */
    HashMap<Integer, PMObject> requestPermissionDict = new HashMap<>();
    /**
     * Request code that lets onActivityResult tell sign-in results apart from codes forwarded to
     * the registered listeners in datas.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final String TAG = "ELF_TAGS";
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Callback of the most recently started login; starting a second login before the first
     * returns overwrites it, so only the newer caller hears the result.
     */
    IGoogleSignCallback googleSignCallback;
    /**
     * Activity-result listeners; onActivityResult unregisters each one after delivering its first
     * matching result.
     */
    protected ArrayList<IActivityData> datas=new ArrayList<>();
    /**
     * Accepted signing-certificate fingerprints; checkGameValid requires getSign's string to equal
     * one entry exactly, case included.
     */
    ArrayList<String> keystoreList = new ArrayList<String>(){
        {// 初始化设置初值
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
     * Cache for getSign; empty means the signature has not been computed yet.
     */
    String appSign = "";
    /**
     * Latest value seen for the 家园龙力 key in trackEvent, starting at "0".
     */
    public String lastDragon = "0";
    @Override
    public void onTrimMemory(int level) {
        // Logs the trim level and the private dirty memory to Crashlytics (once firebaseOk is
        // set); the three listed levels get an extra line, and any exception is logged locally
        // instead of propagating.
        try {
            logFirebase("收到内存事件:[" + level + "]" + GetMemory(this));
            if(level == TRIM_MEMORY_BACKGROUND || level == TRIM_MEMORY_MODERATE || level == TRIM_MEMORY_COMPLETE){
                logFirebase("内存严重不足");
            }
        }
        catch (Exception e) {
            Log.e(TAG, "onTrimMemory error maybe firebase error");
            e.printStackTrace();
        }
    }
    public void trackEvent(final String EventName, final String values){

        // Parsing runs later on the UI thread, so trackEvent returns before lastDragon changes.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    HashMap<String, String > map = new HashMap<>();
                    // values holds backtick-separated key/value pairs, e.g. "a`1`b`2" gives {a=1,
                    // b=2}, and a repeated key keeps its last value; with an odd count such as
                    // "a`1`b", reading keyValues[i + 1] throws, the catch below handles it, and
                    // lastDragon is left unchanged.
                    String[] keyValues = values.split("`");
                    for (int i = 0; i < keyValues.length; i += 2) {
                        map.put(keyValues[i], keyValues[i + 1]);
                    }
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        Log.d("Track", entry.getKey());
                        Log.d("Track", entry.getValue());
                    }
                    // Only lastDragon is kept; the rest of the map is used just for the debug log
                    // above.
                    if(map.containsKey("家园龙力") && map.get("家园龙力")!= lastDragon){

                        lastDragon = map.get("家园龙力");
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }
    @Override
    protected void onNewIntent(Intent intent) {
        // An intent carrying a data URI is re-sent to MessageForwardingService as a RECEIVE action
        // with its extras and data copied, so messaging handles it; any other intent goes to
        // Unity's own handling.
        if (intent != null && intent.getData() != null)
        {
            Log.d("gamestudio",intent.getData().toString());
            Intent intent2 = new Intent(this, MessageForwardingService.class);
            intent2.setAction("com.google.android.c2dm.intent.RECEIVE");
            intent2.putExtras(intent);
            intent2.setData(intent.getData());
            MessageForwardingService.enqueueWork(this,intent2);
        }
        else
        {
            super.onNewIntent(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Quits and drops a leftover Unity player so that super.onCreate starts from a null
        // player.
        if(mUnityPlayer != null)
        {
            Log.d("gamestudio","onCreate - quit UnityPlayer");
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        super.onCreate(savedInstanceState);

        // On API 28 and later the game draws fullscreen, extending into the display cutout along
        // the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
            WindowManager.LayoutParams l = getWindow().getAttributes();
            l.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(l);
        }
        // Runs the signature check first, so a rejected build exits before anything else is set
        // up.
        checkGameValid();
        pmList = new ArrayList<String>();
        pmList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pmList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        Log.d("gamestudio","new_activity");
    }
    public void initUmeng(String value){
        Log.d(TAG, "INIT UMENG " + value);
    }




    /**
     * Lazily fetches and caches the FirebaseAuth singleton.
     */
    private FirebaseAuth getFirebaseAuth(){
        if(mAuth == null) {
            mAuth = FirebaseAuth.getInstance();
        }
        return mAuth;
    }
    public void printMemoryUsage(){
        Log.d("gamestudio","private memory :" + GetMemory(this)+"\n"+
                "total memory" + GetTotalMemory(this)+"\n");
    }

    /**
     * Returns this process's private dirty memory in MB, e.g. 204800 KB gives 200.0; on failure it
     * returns -1 and reports the exception to Crashlytics if Firebase is ready.
     */
    public static float GetMemory(Activity context) {
        float memory;
        try {
            // 当前的进程号
            int pid = android.os.Process.myPid();
            // ActivityManager
            ActivityManager activityManager = (ActivityManager)context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // 获得进程的内存参数
            Debug.MemoryInfo[] memoryInfoArray = activityManager
                    .getProcessMemoryInfo(new int[]{pid});

            // getTotalPrivateDirty reports kilobytes, which is why the value is divided by 1024.
            memory = memoryInfoArray[0].getTotalPrivateDirty() / 1024.0f;
        } catch (Exception ex) {
            try {
                MyGameActivity a = MyGameActivity.class.cast(context);

                if(a != null && a.isFireabseOK()){
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }finally {
                memory = -1;
            }
        }
        return memory;
    }
    /**
     * Same as GetMemory, but reports PSS, which counts shared pages proportionally, in MB; the
     * failure value is -1 here as well.
     */
    public static float GetTotalMemory(Activity context) {
        float memory;
        try {
            // 当前的进程号
            int pid = android.os.Process.myPid();
            // ActivityManager
            ActivityManager activityManager = (ActivityManager)context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // 获得进程的内存参数
            Debug.MemoryInfo[] memoryInfoArray = activityManager
                    .getProcessMemoryInfo(new int[]{pid});

            memory = memoryInfoArray[0].getTotalPss() / 1024.0f;
        } catch (Exception ex) {
            try {
                MyGameActivity a = MyGameActivity.class.cast(context);

                if(a != null && a.isFireabseOK()){
                    FirebaseCrashlytics.getInstance().recordException(ex);
                }
            }finally {
                memory = -1;
            }
        }
        return memory;
    }
    /**
     * 纯粹的登录获取一个当前账户的ID以及token
     */
    public void PureGoogleLogin(IGoogleSignCallback callback){
        // With the flag set, onActivityResult returns the Google account id and ID token without
        // any Firebase step; unlike LoginWithGoogle, there is no firebaseOk check.
        isPureLogin= true;
        startLogin(callback);
    }

    /**
     * Behaves exactly like the one-argument form.
     */
    public void PureGoogleLogin(IGoogleSignCallback callback,boolean isRelogin){
        PureGoogleLogin(callback);
    }
    /**
     * Stores the callback, builds the sign-in client on the first call only (so its options are
     * fixed from then on), and launches the sign-in UI; the answer arrives in onActivityResult
     * under RC_SIGN_IN.
     */
    private void startLogin(IGoogleSignCallback impl) {
        this.googleSignCallback = impl;
        if(mGoogleSignInClient==null){
            // The ID token requested here is what firebaseAuthWithGoogle turns into a Firebase
            // credential.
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
     * Signs out of Firebase only; the Google sign-in client is not signed out, so
     * getLastSignedInAccount can still return the account.
     */
    public void logoutGoogle(){
        if(firebaseOk){
            getFirebaseAuth().signOut();
        }
    }
    public boolean isFireabseOK(){
        return firebaseOk;
    }
    /**
     * Called by the game once Firebase is ready; it sets the flag that unlocks the gated calls and
     * logs the current memory use.
     */
    public void firebaseInitComplete(){
        firebaseOk = true;
        float mem = GetMemory(this);
        Log.d(TAG, "当前使用内存大小:" + mem);
        FirebaseCrashlytics.getInstance().log("当前使用内存大小:" + mem);
    }
    /**
     * Messages sent before firebaseOk is set are dropped silently.
     */
    private void logFirebase(String s){
        if(firebaseOk){
            FirebaseCrashlytics.getInstance().log(s);
        }
    }
    public void toast(String content){
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
    }

    /**
     * Lists the mergeelf folder as "name-length;" entries, e.g. "dbe42-1024;dbd42-0;"; returns ""
     * when the folder is missing or cannot be listed.
     */
    public String getSDPath(){
        File sd= new File(Environment.getExternalStorageDirectory()+"/"+SDCardPath);
        if(!sd.exists()) {
            return "";
        }
        File[] fs = sd.listFiles();
        String ret = "";
        if (fs == null) {
            return ret;
        }
        for (File f:fs
        ) {
            ret += f.getName() + "-" + f.length() + ";";
        }
        return ret;
    }

    /**
     * Fails at once with code -2 before Firebase is ready; otherwise it runs the full flow, which
     * ends in firebaseAuthWithGoogle.
     */
    public void LoginWithGoogle(IGoogleSignCallback impl, boolean needClearDB) {
        if(!isFireabseOK()){
            impl.onFailed("firebase not inited",-2);
        }
        else {
            startLogin(impl);
        }
    }

    /**
     * Builds "versionName_versionCode", e.g. "1.2.3_45", using the long version code on API 28 and
     * later; on an exception it returns whatever versionName had been read so far, possibly "".
     */
    public String getAppVersion(){
        String versionNameStr = "";

        PackageManager manager = getPackageManager();

        try {
            PackageInfo packageInfo = manager.getPackageInfo(this.getPackageName(), 0);
            versionNameStr = packageInfo.versionName;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                return versionNameStr + "_" + packageInfo.getLongVersionCode();
            else
                return  versionNameStr + "_" + packageInfo.versionCode;

        } catch (Exception e) {

            e.printStackTrace();
        }

        return versionNameStr;
    }
    /**
     * Passes null when nobody is signed in or the refresh fails; getIdToken(true) forces a fresh
     * token from the server rather than a cached one.
     */
    public void getFirebaseToken(IToken impl){
        if(!isAlreadySignIn()){
            impl.onTokenSuccess(null);
            return;
        }
        FirebaseAuth.getInstance().getCurrentUser().getIdToken(true)
                .addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                    public void onComplete(Task<GetTokenResult> task) {
                        if (task.isSuccessful()) {
                            String idToken = task.getResult().getToken();
                            impl.onTokenSuccess(idToken);
                        } else {
                            impl.onTokenSuccess(null);
                        }
                    }
                });
    }
    /**
     * Returns false before firebaseOk is set, so FirebaseAuth is not touched before
     * initialization.
     */
    public boolean isAlreadySignIn(){
        if(!firebaseOk){
            return false;
        }
        return (getFirebaseAuth() != null) && (getFirebaseAuth().getCurrentUser() != null);
    }

    /**
     * Returns the Firebase uid of the current user, or "" when Firebase is not ready or nobody is
     * signed in.
     */
    public String getUserId_2(){
        if(!firebaseOk){
            return "";
        }
        if(isAlreadySignIn()){

            return getFirebaseAuth().getCurrentUser().getUid();
        }
        else{
            return "";
        }
    }

    /**
     * Returns the id of the last signed-in Google account on this device, or "" if there is none.
     */
    private String getGoogleID(){
        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(this);

        if (googleSignInAccount != null) {
            return googleSignInAccount.getId();
        }
        else{
            return "";
        }
    }

    /**
     * Returns true below API 23, where permissions are granted at install time, and for a null or
     * empty list; otherwise it returns false at the first permission not granted.
     */
    protected boolean hasNecessaryPMSGranted(ArrayList<String> pmsList){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (pmsList == null){
                return true;
            }
            for(String pms : pmsList) {
                if(this.checkSelfPermission(pms) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Like hasNecessaryPMSGranted, but splits denials: false when the system would still show a
     * rationale, and ExceptionReject when it would not (as after "don't ask again"), which the
     * result handler reports as "user reject".
     */
    protected boolean hasNecessaryPMSGrantedWithException(ArrayList<String> pmsList) throws ExceptionReject {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (pmsList == null){
                return true;
            }
            for(String pms : pmsList) {
                if(this.checkSelfPermission(pms) != PackageManager.PERMISSION_GRANTED) {
                    if(this.shouldShowRequestPermissionRationale(pms))
                        return false;
                    else{
                        throw new ExceptionReject("reject");
                    }
                }
            }
        }
        return true;
    }

    /**
     * Calls back at once if everything is granted or the API is below 23; otherwise it stores the
     * callback under requestId, asks the system, and answers later in onRequestPermissionsResult.
     */
    public void checkAndRequestPermissions(ArrayList<String> pmsList, int requestId, IPMCallBack onPMCallback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.hasNecessaryPMSGranted(pmsList)) {
                Log.d("baseplugin","拥有权限");
                onPMCallback.onPermissionGrant();
            } else {
                Log.d("baseplugin","准备请求");
                // A still-pending request with the same id is told PermissionDenied("new call
                // replace") so that its callback is not left waiting forever.
                if(requestPermissionDict.containsKey(requestId)){
                    Log.d("baseplugin","重复的权限请求id" + requestId);
                    PMObject pmObject = requestPermissionDict.remove(requestId);
                    pmObject.callBack.PermissionDenied("new call replace");
                }
                PMObject pmObject = new PMObject(onPMCallback,pmsList);
                requestPermissionDict.put(requestId,pmObject);
                // requestPermissions needs an array, so the list is copied into one of matching
                // size.
                String[] array = new String[pmsList.size()];
                pmsList.toArray(array);
                Log.d("baseplugin","请求权限");
                requestPermissions(array, requestId);
            }
        } else {
            Log.d("baseplugin","版本小于23");
            onPMCallback.onPermissionGrant();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Unknown codes are ignored; the entry is removed before the callback runs, so each stored
        // callback is answered at most once.
        if(requestPermissionDict.containsKey(requestCode)){
            Log.d("baseplugin","收到权限回调");
            PMObject object = requestPermissionDict.remove(requestCode);
            IPMCallBack callBack = object.callBack;
            try {
                Log.d("baseplugin","correct");
                // Re-checks the whole stored list instead of reading grantResults, so permissions
                // granted earlier count too.
                if(hasNecessaryPMSGrantedWithException(object.list)) {
                    callBack.onPermissionGrant();
                }
                else{
                    callBack.PermissionDenied("user denied");
                }
            }
            catch (ExceptionReject e){
                callBack.PermissionDenied("user reject");
            }
        }
    }

    /**
     * 把google id作为用户id来保存的老数据需要根据新的firebaseid重新备份一遍
     */
    private void upgradeGoogle2Firebase(String googleID,String firebaseID){
        // Moves a save stored under a Google id to the Firebase id: it decrypts with the
        // Google-derived key, rewrites the stored user id, re-encrypts with the Firebase-derived
        // key, then removes the old file; nothing happens if no save exists for the Google id.
        if(!hasDatabase(googleID))
        {
            return;
        }
        File storageRoot = Environment.getExternalStorageDirectory();
        final File encryptFileG = new File(storageRoot +"/"+ SDCardPath, encryptDBPrefix + googleID);
        try {
            byte[] buffer = toByteArray(new FileInputStream(encryptFileG));

            //copy file
            File f = new File(storageRoot +"/"+ SDCardPath, encryptDBPrefix + googleID +"_backG");            //如果已经存在了则删除再重新复制
            // Keeps a "_backG" copy of the original encrypted bytes, replacing an older copy; this
            // copy is never deleted below.
            if (f.exists()) {
                f.delete();
            }
            saveFileToSdcard(SDCardPath, encryptDBPrefix + googleID +"_backG", buffer);

            // The decrypted database is written directly under the new Firebase name so it can be
            // opened and edited in place.
            byte[] result = decrptData(buffer, getUserSecret(googleID));
            saveFileToSdcard(SDCardPath, decryptDBPrefix + firebaseID, result);

            // Rewrites the _userID row of the storage table so that doResotreDatabase's owner
            // check matches the new id.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(storageRoot + "/" + SDCardPath + "/" + decryptDBPrefix + firebaseID,
                    null, SQLiteDatabase.OPEN_READWRITE);

            final String USER_ID_FILE = "_userID";
            ContentValues updateValues = new ContentValues();
            updateValues.put("data", firebaseID);
            try {
                db.update("storage", updateValues,
                        "file=?", new String[]{USER_ID_FILE});
            } finally {
                db.close();
            }

            byte[] buffer2 = toByteArray(new FileInputStream(new File(storageRoot +"/"+ SDCardPath, decryptDBPrefix + firebaseID)));
            // Throwing on a failed save skips the deletions below, so the old Google save
            // survives.
            if (!saveFileToSdcard(SDCardPath, encryptDBPrefix + firebaseID, encryptData(buffer2, getUserSecret(firebaseID)))) {
                throw new IOException("saving " + encryptDBPrefix + firebaseID + " failed");
            }
            Log.d(TAG,"from " + googleID +" to " +firebaseID);
            //删除
            File e = new File(storageRoot +"/"+ SDCardPath, encryptDBPrefix + googleID);
            if (e.exists()) {
                e.delete();
            }
            e = new File(storageRoot +"/"+ SDCardPath, decryptDBPrefix + firebaseID);
            if (e.exists()) {
                e.delete();
            }
            Log.d(TAG,"delete ");

        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG,"backup db failed(upgrade2firebase) io exception");
        } catch (Exception e){
            e.printStackTrace();
            Log.d(TAG,"backup db failed(upgrade2firebase)");
        }

    }

    /**
     * Exchanges the Google ID token for a Firebase credential; on success the callback gets the
     * Firebase uid, the Google ID token and code 0, and on failure the error message and code 2.
     * The listener is bound to the activity, so it is dropped if the activity stops first.
     */
    private void firebaseAuthWithGoogle(final String adid, final String idToken) {
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        getFirebaseAuth().signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success
                            Log.d(TAG, "signInWithCredential:success");
                            FirebaseUser user = getFirebaseAuth().getCurrentUser();
                            if(MyGameActivity.this.googleSignCallback != null){
                                // The token passed here is the Google ID token, not a Firebase
                                // one; getFirebaseToken supplies the Firebase token.
                                MyGameActivity.this.googleSignCallback.onSuccess(user.getUid(),idToken,0);
                            }

                        } else {
                            // If sign in fails, report it to the callback.
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            if(MyGameActivity.this.googleSignCallback  != null)
                            {
                                MyGameActivity.this.googleSignCallback.onFailed(task.getException().getLocalizedMessage(),2);
                            }

                        }
                    }
                });
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == RC_SIGN_IN) {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in was cancelled or failed, which leads
                // to the catch below.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (isPureLogin){
                    // The flag is cleared before dispatching so that a later LoginWithGoogle goes
                    // through Firebase again.
                    isPureLogin = false;
                    onLoginComplete(account);
                }else
                {
                    firebaseAuthWithGoogle(account.getId(), account.getIdToken());
                }

            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                Log.w(TAG, "Google sign in failed", e);
                isPureLogin = false;
                if(googleSignCallback != null) {
                    // Failure code 0 marks a Google sign-in error, as opposed to 2 for Firebase
                    // and -2 when Firebase is not initialized.
                    googleSignCallback.onFailed("["+e.getStatusCode()+"]"+e.getMessage(), 0);
                }
            }
        }
        else {
            //分发消息
            ArrayList<IActivityData> arrayList = new ArrayList<IActivityData>();
            for(IActivityData data1:datas){
                if(data1.ID() == requestCode){
                    arrayList.add(data1);
                    data1.OnResult(resultCode,data);
                }
            }

            for (IActivityData data1 :arrayList
                 ) {
                datas.remove(data1);
            }
        }
    }
    /**
     * Reports the Google account id, not a Firebase uid, together with the Google ID token.
     */
    private void onLoginComplete(GoogleSignInAccount result){
        googleSignCallback.onSuccess(result.getId(),result.getIdToken(),0);
    }
    @Override
    public void Regist(IActivityData data) {
        datas.add(data);
    }

    @Override
    public void UnRegist(IActivityData data) {
        datas.remove(data);
    }

    /**
     * When the signature is not in keystoreList, the activity finishes and the process is killed
     * immediately, followed by System.exit.
     */
    private void checkGameValid(){
        String sign = getSign();
        if(keystoreList.indexOf(sign)<0){
            Log.d("signature","CheckError");

            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }
    }

    /**
     * Computed once through AppSigning with "SHA1" and cached in appSign.
     */
    private String getSign(){
        if(appSign.isEmpty()){
            appSign = AppSigning.getSignatureString(this,"SHA1");
        }
        return appSign;
    }

    public void missionBegin(String missionName){

    }

    public void missionComplete(String missionName){

    }

    public void missionFail(String missionName, String cause){

    }

    public void onChargeRequest(String orderId, String iapId, String currencyType, String currencyAmount, String virtualCurrencyName, String virtualCurrencyCount){

    }

    public void onChargeSuccess(String orderId){

    }

    //////////////writeoperation/////////////
    private final String encryptDBPrefix = "dbe", decryptDBPrefix = "dbd", SDCardPath = "mergeelf";


    /**
     * Pads or truncates the id to 16 characters to make the AES key, e.g. "abc" becomes
     * "abc0000000000000" (13 zeros from the format "%1$013d"), and a 20-character id keeps its
     * first 16 characters.
     */
    private String getUserSecret(String userID) {
        String secret = userID;
        int length = secret.length();
        if (length >= 16) {
            secret = secret.substring(0, 16);
        }
        else {
            secret = secret + String.format("%1$0" + (16-length) + "d", 0);
        }

        return secret;
    }

    /**
     * Asks for storage permissions under id 40002, then reports 0 when restored, 1 on failure or
     * an owner mismatch, and 2 when there is no save or permission is denied.
     */
    public void RestoreDatabase(final String userID, final String filePath, final IResult result) {
        checkAndRequestPermissions(pmList, 40002, new IPMCallBack() {
            @Override
            public void onPermissionGrant() {
                result.onResult(doResotreDatabase(userID,filePath));
            }

            @Override
            public void PermissionDenied(String reason) {
                result.onResult(2);
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so exactly one button answers it: positive gives 0 and
     * negative gives 1.
     */
    public void ShowNativeDialog(final IResult callback, final String title, final String message, final String positiveButton, final String negativeButton){
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setCancelable(false);
        builder.setMessage(message);

        builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            callback.onResult(1);
            }
        });

        builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.onResult(0);
            }
        });
        builder.create().show();
    }

    /**
     * The positive button deletes the encrypted save of uid and answers 0, and the negative button
     * answers 1; this dialog stays cancelable, so dismissing it with back answers neither.
     */
    public void DeleteDatabase(final String uid,final IResult callback, final String title, final String message, final String positiveButton, final String negativeButton){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setNegativeButton(negativeButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.onResult(1);
            }
        });

        builder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                TryToDeleteFile(Environment.getExternalStorageDirectory() + "/" + SDCardPath + "/" + encryptDBPrefix + uid);
                callback.onResult(0);
            }
        });
        builder.create().show();
    }

    /**
     * The result of delete is ignored; a missing file is not an error.
     */
    public void TryToDeleteFile(String realPath) {
        File file = new File(realPath);
        if(file.exists()) {
            file.delete();
        }
    }

    /**
     * Checks only for the encrypted copy; a leftover decrypted file does not count.
     */
    public boolean hasDatabase(String userID){
        File storageRoot = Environment.getExternalStorageDirectory();
        File encryptFile = new File(storageRoot + "/" + SDCardPath, encryptDBPrefix + userID);

        return encryptFile.exists();
    }

    /**
     * Decrypts the user's save into a temporary file, checks that its _userID row matches userID,
     * then moves it into the app's external files area at filePath; returns 0, 1 or 2 as
     * RestoreDatabase describes.
     */
    private int doResotreDatabase(final String userID, final String filePath){

        File storageRoot = Environment.getExternalStorageDirectory();

        final File encryptFile = new File(storageRoot + "/" + SDCardPath, encryptDBPrefix + userID);

        if(encryptFile.exists()) {
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                byte[] buffer = toByteArray(new FileInputStream(encryptFile));

                //decrypt file to dbd
                byte[] result = decrptData(buffer, getUserSecret(userID));
                saveFileToSdcard(SDCardPath, decryptDBPrefix + userID, result);

                db = SQLiteDatabase.openDatabase(storageRoot + "/" + SDCardPath + "/" + decryptDBPrefix + userID,
                        null, SQLiteDatabase.OPEN_READONLY);

                // Exactly one matching row proves the save belongs to this user; migrated saves
                // pass because upgradeGoogle2Firebase rewrote that row.
                cursor = db.rawQuery("select * from storage where file='_userID' and data=? ", new String[]{ userID});

                Log.d("cursor", " cnt = " + cursor.getCount());

                int returnCode = 0;
                if(cursor.getCount() == 1) {

                        File decryptedFile = new File(storageRoot + "/" + SDCardPath, decryptDBPrefix + userID);

                        // getExternalFilesDir treats filePath as a subdirectory and makes sure it
                        // exists, so the existing entry is deleted first to let the rename place
                        // the database file at that path.
                        File outputFile = getExternalFilesDir(filePath);

                        // if file already exist, then delete it
                        if(outputFile.exists()) {
                            outputFile.delete();
                        }

                        // renameTo reports failure by returning false rather than throwing, and
                        // that maps to code 1.
                        boolean ok = decryptedFile.renameTo(outputFile);

                        if(ok) {
                            Log.d("mergeelf","renameTo成功");
                            returnCode = 0;
                        }
                        else {
                            Log.d("mergeelf","renameTo失败");
                            returnCode = 1;
                        }

                }
                else
                {
                    Log.d("mergeelf","sqlite id 和 用户id 不匹配");
                    returnCode = 1;
                }

                // Removes the temporary decrypted file on every path; after a successful rename it
                // no longer exists, so this does nothing.
                TryToDeleteFile(storageRoot + "/" + SDCardPath + "/" + decryptDBPrefix + userID);

                return returnCode;

            } catch (IOException io) {
                io.printStackTrace();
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
        }
        else{
            Log.d("mergeelf","存档不存在");
            // Code 2 means there is no encrypted save for this user.
            return 2;
        }
    }

    /**
     * One fixed 16-byte IV is used by both encryptData and decrptData; changing it would make
     * existing saves impossible to decrypt.
     */
    private final byte[] IVParams = "0123456789BADCFE".getBytes();

    /**
     * Encrypts with AES/CBC/PKCS5Padding using the secret's bytes as the key; the output is padded
     * up to the next multiple of 16, e.g. 100 bytes become 112 and 32 become 48. Any listed crypto
     * exception, such as a key that is not 16, 24 or 32 bytes, gives null.
     */
    private byte[] encryptData(byte[] data, String secret) {
        SecretKeySpec spec = new SecretKeySpec(secret.getBytes(),"AES");
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(IVParams));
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
     * Inverse of encryptData with the same key and IV; a wrong key usually fails the padding
     * check, which also gives null.
     */
    private byte[] decrptData(byte[] data, String secret) {
        SecretKeySpec spec = new SecretKeySpec(secret.getBytes(),"AES");
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, spec, new IvParameterSpec(IVParams));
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
     * Writes only when external storage is mounted, creating the folder if needed and overwriting
     * the file; returns true only after a full write, and a null array fails inside the try and
     * returns false.
     */
    public boolean saveFileToSdcard(String folder, String fileName, byte[] result) {
        String status = android.os.Environment.getExternalStorageState();
        File base = Environment.getExternalStorageDirectory();
        boolean ret = false;

        if (status.equals(android.os.Environment.MEDIA_MOUNTED)) {
            File mFile = new File(base +"/"+ folder);
            if (!mFile.exists()) {
                mFile.mkdirs();
            }
            File myFile = new File(base + "/" + folder, fileName);

            FileOutputStream os = null;
            try {
                os = new FileOutputStream(myFile);
                os.write(result, 0, result.length);
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if(os != null) {
                    try {
                        os.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Asks for storage permissions under id 40001; a denial is only logged.
     */
    private void BackupDatabase(final String fileName, final String uid) {
        checkAndRequestPermissions(pmList, 40001, new IPMCallBack() {
            @Override
            public void onPermissionGrant() {
                doBackupDatabase(fileName,uid);
            }

            @Override
            public void PermissionDenied(String reason) {
                Log.d("merge","备份数据库失败,没有获取到权限");
            }
        });

    }

    /**
     * Reads the file at getExternalFilesDir(fileName), the same kind of location restore writes
     * to, then encrypts it with the uid-derived key as dbe+uid; the result of the save is not
     * checked.
     */
    private void doBackupDatabase(final String fileName, final String uid) {
        File file = getExternalFilesDir(fileName);
        if (file != null && file.exists()) {

            try {
                FileInputStream input = new FileInputStream(file);
                saveFileToSdcard(SDCardPath, encryptDBPrefix + uid, encryptData(toByteArray(input), getUserSecret(uid)));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else {
            Log.e("GAME", "找不到要备份的文件");
        }
    }


    /**
     * Reads the whole stream in 4 KB chunks and closes it even on error; an empty stream gives an
     * empty array.
     */
    private byte[] toByteArray(InputStream inStream) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n = 0;
        try {
            while ((n = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, n);
            }
        } finally {
            inStream.close();
        }
        return outStream.toByteArray();
    }

}
