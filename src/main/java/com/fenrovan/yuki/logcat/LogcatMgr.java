/*
 * Keeps the app's log files in one directory and owns the LogDumper that writes them. A lazily
 * created single instance picks the directory in init and prunes it to the five newest .log files.
 * It also records the package name and process id that start passes to a new LogDumper. getAllLogs
 * lists file names without the suffix, joined by "|", and getFile returns the contents of the file
 * for one of those names.
 */
package com.fenrovan.yuki.logcat;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.fenrovan.yuki.gamedebugconfig.GameDebugConfig;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

public class LogcatMgr {


    
    private static LogcatMgr _instance;


    private String PATH_LOGCAT;

    /**
     * Returns null if the directory is missing or cannot be listed, and an empty list if no file
     * matches; order is whatever listFiles gives.
     */
    public static ArrayList<File> getAllFiles(String dirPath, final String suffix) {
        File dir = new File(dirPath);
        if (!dir.exists()) {// 判断文件目录是否存在
            return null;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        }
        ArrayList<File> list = new ArrayList<File>();
        for (File f : files) {
            if (f.isFile() && f.getName().endsWith(suffix)) {
                try {
                    list.add(f);
                } catch (Exception e) {

                }
            }
        }
        return list;
    }

    /**
     * Sorts newest first by modification time, e.g. times 200 and 100 put the 200 file first; on
     * equal times the smaller file comes first.
     */
    class fileSort implements Comparator<File> {

        @Override
        public int compare(File fil1, File fil2) {
            long time1 = fil1.lastModified();
            long time2 = fil2.lastModified();
            if (time1 == time2) {
                return Long.compare(fil1.length(), fil2.length());
            }
            return time1 < time2 ? 1 : -1;
        }
    }

    private void RemoveOldLogs(){
        ArrayList<File> files = getAllFiles(PATH_LOGCAT, ".log");
        if (files == null) {
            return;
        }
        // With five or fewer files there is no sort, and the loop below deletes nothing.
        if (files.size() > 5) {
            // 排序
            files.sort(new fileSort());
        }

        // Walks from the end down to index 5, keeping indices 0 to 4; with 8 files it deletes
        // indices 7, 6 and 5.
        for (int i = files.size() - 1; i >= 5; i--) {
            File f = files.remove(i);
            Log.d("test", "RemoveOldLogs: 删除:" + f.getName());
            f.delete();
        }
    }

    private LogDumper mLogDumper = null;

    private LogcatMgr(String APP_GROUP,Context mContext) {


        init(APP_GROUP,mContext);
        mPId = android.os.Process.myPid();
    }

    /**
     * Only the first call builds the instance, using UnityPlayer.currentActivity as the context;
     * later calls ignore APP_GROUP.
     */
    public static LogcatMgr getInstance(String APP_GROUP) {
        if (_instance == null) {

            _instance = new LogcatMgr(APP_GROUP,UnityPlayer.currentActivity);
        }
        return _instance;

    }
    public static LogcatMgr getInstance(String APP_GROUP,Context mContext) {
        if (_instance == null) {

            _instance = new LogcatMgr(APP_GROUP,mContext);
        }
        return _instance;

    }

    int mPId;
    public String getAllLogs() {

        ArrayList<File> files = getAllFiles(PATH_LOGCAT, ".log");
        if (files == null || files.size() == 0) {
            return "";
        }
        String[] names = new String[files.size()];
        int i = 0;
        for (File f : files) {
            String fullName = f.getName();
            // replace removes every ".log" in the name, not only the suffix.
            String name = fullName.replace(".log", "");
            names[i++] = name;
        }
        String timeList;
        if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.O){
            timeList = String.join("|", names);
        }
        else{
            timeList = TextUtils.join("|", names);
        }

        return timeList;
    }
    public String getFile(String fileTime) {
        ArrayList<File> files = getAllFiles(PATH_LOGCAT, ".log");
        if (files == null || files.size() == 0) {
            return "";
        }
        for (File f : files) {
            String fullName = f.getName();

            // Prefix match in listing order, so the first matching file wins; a read failure moves
            // on to the next match.
            if(fullName.startsWith(fileTime)) {
                //读取
                try {
                    return GameDebugConfig.readFile(f);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return "";
    }

    String pkName;

    public void init(String APP_GROUP,Context mContext) {
        String state = Environment.getExternalStorageState();
        if (state.equals(android.os.Environment.MEDIA_MOUNTED)) {
            // Uses <storage>/APP_GROUP/logcat on mounted external storage, otherwise the same
            // subpath under the app's files dir.
            PATH_LOGCAT = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + java.io.File.separator + APP_GROUP + java.io.File.separator + "logcat";
        } else {// 如果SD卡不存在或无法使用，则使用内部存储路径
            PATH_LOGCAT = mContext.getFilesDir().getAbsolutePath() + File.separator + APP_GROUP + File.separator + "logcat";
        }
        File file = new File(PATH_LOGCAT);
        if (!file.exists()) {
            file.mkdirs();
        }
        pkName = mContext.getPackageName();
        // Pruning happens here, before start creates a new file, so after a start up to six files
        // can exist.
        RemoveOldLogs();
    }


    public void start() {
        if(mLogDumper==null){
            // A dumper that has not been stopped is reused rather than replaced.
            mLogDumper = new LogDumper(String.valueOf(mPId), PATH_LOGCAT,pkName);
        }
        mLogDumper.start();

    }

    public void stop() {
        if (mLogDumper != null) {
            mLogDumper.stopLogs();
            // Dropping the reference lets the next start build a fresh dumper; the old thread runs
            // until its loop sees the cleared flag.
            mLogDumper = null;
        }
    }
}
