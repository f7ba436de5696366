/*
 * Holds one process-wide debug Config and fills it either from the on-disk JSON through
 * GameDebugConfig or from a companion helper activity that returns JSON through
 * startActivityForResult. The singleton keeps the path given on its first getInstance call.
 * nowConfig starts null, so a load method must run before the getters report anything but false
 * and before setDebugMode or setStuck persist anything. Setters change nowConfig and then save the
 * whole object back to the file. The class also switches ad SDKs into test or debug modes by
 * reflection, only when their classes are present, and can kill the process.
 */
package com.fenrovan.yuki.gamedebugconfig;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class ConfigUtils {
    private static ConfigUtils _instance = null;
    GameDebugConfig gameDebugConfig;
    /**
     * Null until a load method runs; loadConfig, loadConfigWithActivity and the helper callback
     * each fall back to a default Config when nothing could be read.
     */
    Config nowConfig;
    public ConfigUtils(String targetPath, String targetFilename)
    {
        gameDebugConfig = new GameDebugConfig(targetPath, targetFilename);
    }

    /**
     * Shows a short toast at the bottom-right whose background and text colors are set to 0, which
     * is fully transparent ARGB, so nothing visible appears; any exception along the way is only
     * logged.
     */
    public static void FixForBlueStacks(Activity activity){
        try {
            Toast toast = Toast.makeText(activity,"0",Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.RIGHT|Gravity.BOTTOM,0,0);
            View view = toast.getView();
            view.setBackgroundColor(0);
            TextView text = view.findViewById(android.R.id.message);
            text.setTextColor(0);
            toast.show();
        }
        catch (Exception e)
        {
            Log.e("fenrovan",e.getMessage());
        }
    }

    /**
     * Only the first call's path and filename are used; every later call returns that same
     * instance whatever arguments it passes.
     */
    public static ConfigUtils getInstance(String targetPath, String targetFilename){
        if(_instance == null){
            _instance =  new ConfigUtils(targetPath,targetFilename);
        }
        return _instance;
    }


    public static ConfigUtils getMergeConfig()
    {
        return getInstance("mergeelf","config.json");
    }

    /**
     * Returns the mergeelf/config.json singleton with the helper request already started; its
     * nowConfig may still be null until the callback fires.
     */
    public static ConfigUtils getMergeConfigFromHelper(Activity activity, IActivityHost  host , ICallback callback)
    {
        ConfigUtils utils = getMergeConfig();
        utils.loadConfigFromHelper(activity,host,callback);
        return utils;
    }

    /**
     * Reads a Config boolean by its exact Java field name, case included, for example
     * "IsInReview"; an unknown name prints a stack trace and yields false.
     */
    public boolean GetConfigField(String key){
        try {
            Field field = nowConfig.getClass().getDeclaredField(key);
            return (boolean)field.get(nowConfig);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();

        }
        return false;
    }
    /**
     * Sets the named field and then saves the whole Config; on an unknown name nothing is changed
     * and nothing is saved.
     */
    public void SetConfigField(String key,boolean value)
    {
        try {
            Field field = nowConfig.getClass().getDeclaredField(key);
            field.setAccessible(true);
            field.set(nowConfig,value);
            Log.e("fenrovan","设置key:"+key+" value "+value);
            gameDebugConfig.saveCfg(nowConfig);
            return;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
    /**
     * readCfg returns null for a missing or empty file and throws on a read error; both cases end
     * with a default Config here.
     */
    public void loadConfig()
    {
        try {
            nowConfig = gameDebugConfig.readCfg();
            Log.e("fenrovan","加载配置文件成功");
        } catch (IOException e) {
            Log.e("fenrovan","读取配置文件错误");
            e.printStackTrace();
        }
        //直接没有文件咋办 那就自己新建一个默认的
        if(nowConfig == null){
            Log.e("fenrovan","使用默认配置文件");
            nowConfig =  new Config();
        }
    }
    /**
     * Registers a ConfigInfo with the host before starting the helper activity so the result for
     * request code 8011 can be routed back to it; the result arrives later, and when the helper is
     * absent the callback gets false at once and any existing config is kept.
     */
    public void loadConfigFromHelper(Activity activity,IActivityHost host,ICallback callback)
    {
        if(this.CheckHelperSupport(activity)){
            // Launches by implicit action and data URI, and the path extra names the same relative
            // file that loadConfig reads from external storage.
            Intent intent = new Intent("com.fenrovan.game.mergeelfactivity", Uri.parse("fenrovan://mergeelf"));
            intent.putExtra("path","mergeelf/config.json");
            ConfigInfo info = new ConfigInfo();
            info.SetCallback( new ICallback() {
                @Override
                public void OnResult(boolean success) {
                    if(success)
                    {
                        String jsonStr = info.GetJsonString();
                        // An empty string keeps the previous nowConfig, and the null check below
                        // then supplies a default if there is none.
                        if(!jsonStr.isEmpty())
                            nowConfig = gameDebugConfig.createJson(jsonStr);
                    }
                    if(nowConfig == null){
                        Log.e("fenrovan","使用默认配置文件");
                        nowConfig =  new Config();
                    }
                    // success only says whether the helper returned data, so true can still leave
                    // a default Config in place.
                    if(callback!=null)callback.OnResult(success);
                }
            });
            host.Regist(info);
            try{
                // If starting the activity throws, the error is only logged and the callback is
                // never invoked, because only the registered info would call it.
                activity.startActivityForResult(intent, info.ID());
            }
            catch (Exception e)
            {
                Log.e("fenrovan",e.getMessage());
            }

        }else{
            if(nowConfig == null){
                Log.e("fenrovan","使用默认配置文件");
                nowConfig =  new Config();
            }
            if(callback!=null)callback.OnResult(false);
        }
    }


    public boolean CheckHelperSupport(Context context)
    {
        ComponentName componentName = new ComponentName("com.fenrovan.GameHelper", "com.fenrovan.yuki.forgamedebug.MergeelfActivity");//包名,Activity的地址
        Intent intent = new Intent();
        intent.setComponent(componentName);
        // Null means the helper is not installed, and a non-exported activity cannot be started
        // from another app, so both count as unsupported.
        ActivityInfo info = intent.resolveActivityInfo(context.getPackageManager(), PackageManager.MATCH_DEFAULT_ONLY);
        if(info == null || !info.exported)
            return false;
        return true;
    }

    /**
     * Same flow as loadConfig but also toasts each outcome; after a read error both the failure
     * toast and the default-config toast are shown.
     */
    public void loadConfigWithActivity(Activity activity)
    {
        try {
            nowConfig = gameDebugConfig.readCfg();
            Log.e("fenrovan","加载配置文件成功");
            Toast.makeText(activity,"成功加载配置文件",Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            Log.e("fenrovan","读取配置文件错误");
            e.printStackTrace();
            Toast.makeText(activity,"读取配置未见失败"+e.getLocalizedMessage(),Toast.LENGTH_LONG).show();
        }
        //直接没有文件咋办 那就自己新建一个默认的
        if(nowConfig == null){
            Log.e("fenrovan","使用默认配置文件");

            nowConfig =  new Config();
            Toast.makeText(activity,"加载默认配置文件",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Returns false until a config has been loaded.
     */
    public boolean isDebugMode()
    {
        if(nowConfig == null)return false;
        return nowConfig.isDebug;
    }

    public boolean isTestStuck()
    {
        if(nowConfig == null)return false;
        return nowConfig.testStuck;
    }

    /**
     * Logs first, then does nothing when no config is loaded; if saving fails, the in-memory
     * change still stands.
     */
    public void setDebugMode(boolean isDebug)
    {
        Log.d("mergeelf","设置debug"+isDebug);
        if(nowConfig == null) return;
        nowConfig.isDebug = isDebug;
        try {
            gameDebugConfig.saveCfg(nowConfig);
        } catch (IOException e) {
            Log.e("fenrovan","存储失败:"+e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Same as setDebugMode for testStuck, but it logs an error when no config is loaded.
     */
    public void setStuck(boolean isTestStuck)
    {
        Log.d("mergeelf","设置stuck"+isTestStuck);
        if(nowConfig == null)
        {
            Log.e("fenrovan","配置文件初始化失败");
            return;
        }
        nowConfig.testStuck = isTestStuck;
        try {
            gameDebugConfig.saveCfg(nowConfig);
        } catch (IOException e) {
            Log.e("fenrovan","存储失败:"+e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Class.forName also runs the class's static initialization when the class is found.
     */
    public boolean HasClass(String className){
        try {
            Class.forName(className);
        } catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }
    /**
     * Calls the static AdSettings.setTestMode(true) by reflection, so this code needs the Facebook
     * ads library neither to compile nor to run; without it the method does nothing, and
     * reflection errors are only printed.
     */
    public void EnableFBTest(){
        //启用facebook的测试
        if(HasClass("com.facebook.ads.AdSettings"))
        {
            try {
                Class fbadSettingClazz = Class.forName("com.facebook.ads.AdSettings");
                Method setTestModeMethod = fbadSettingClazz.getMethod("setTestMode",boolean.class);
                setTestModeMethod.invoke(null,true);
                Log.d("ConfigUtils","EnableFBTest: 启用Facebook 测试模式");
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears registered test devices and then calls setDebugBuild(true); both are static methods
     * on AdSettings.
     */
    public void EnableFBDebug(){
        if(HasClass("com.facebook.ads.AdSettings"))
        {
            try {
                Class fbadSettingClazz = Class.forName("com.facebook.ads.AdSettings");
                Method clearTestDevicesMethod = fbadSettingClazz.getMethod("clearTestDevices");
                clearTestDevicesMethod.invoke(null);
                Method setDebugBuildMethod = fbadSettingClazz.getMethod("setDebugBuild",boolean.class);
                setDebugBuildMethod.invoke(null,true);
                Log.d("ConfigUtils","启用Facebook debug 模式");
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks AppLovinSdk.getInstance(currentActivity), then getSettings(), then
     * setTestDeviceAdvertisingIds with a one-element list, all by reflection.
     */
    public void EnableAppLovinTest(){
        Log.d("Unity","尝试启用 applovin test 测试效果");
        if(HasClass("com.applovin.sdk.AppLovinSdk"))
        {
            try {
                Class AppLovinSdkClazz = Class.forName("com.applovin.sdk.AppLovinSdk");
                Method getInstanceMethod = AppLovinSdkClazz.getMethod("getInstance", Context.class);
                Object AppLovinSdkInstance = getInstanceMethod.invoke(null, UnityPlayer.currentActivity);
                Method getSettingsMethod = AppLovinSdkClazz.getMethod("getSettings");
                Object AppLovinSdkSettingsInstance = getSettingsMethod.invoke(AppLovinSdkInstance);
                Class AppLovinSdkSettingsClazz = Class.forName("com.applovin.sdk.AppLovinSdkSettings");
                Method setTestDeviceAdvertisingIdsMethod = AppLovinSdkSettingsClazz.getMethod("setTestDeviceAdvertisingIds",List.class);
                setTestDeviceAdvertisingIdsMethod.invoke(AppLovinSdkSettingsInstance, Arrays.asList("<TEST_DEVICE_ADVERTISING_ID>"));
                android.util.Log.d("ConfigUtils","EnableAppLovinTest: 启用 AppLovinSdk 测试模式");
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Kills the process by its own pid; System.exit(0) is reached only if that kill has not
     * already ended the process.
     */
    public static void makeCrash(){
        Process.killProcess(Process.myPid());
        System.exit(0);

    }
}
