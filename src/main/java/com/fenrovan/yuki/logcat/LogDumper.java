/*
 * Captures this process's logcat output into a log file on a background thread. The constructor
 * opens the file and builds the logcat commands. run first streams `logcat --pid`, appending each
 * matching line with a timestamp, while a helper thread drains the process's error stream. Any
 * line on that error stream sets the shared volatile flag useLogcatd, and run then switches to
 * polling: every five seconds it dumps the log buffer and rewrites the whole file. stopLogs ends
 * either loop by clearing mRunning.
 */
package com.fenrovan.yuki.logcat;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;

public class LogDumper extends Thread {

    static String TAG ="GameHelper";
    static String SKIP_TAG="GAMEHELPERSKIP";
    private String mPID;
    /**
     * Volatile because stopLogs runs on another thread; both loops in run test it.
     */
    private volatile boolean mRunning ;
    private BufferedReader mReader = null;
    private Process logcatProc;
    private File logFile;

    String cmds = null;
    String cmds2File = null;
    String cmdsD = null;
    private static final boolean TEST_GREP = false;

    private static final boolean USE_FILE        = false;
    private              FileOutputStream out    = null;
    /**
     * Set by the error-stream thread and read by run; nothing resets it, so once dump mode starts
     * it stays on.
     */
    volatile boolean useLogcatd = false;

    /**
     * Counts bytes written in streaming mode only; the header line and dump-mode rewrites are not
     * counted.
     */
    long         fileSize    = 0 ;
    /**
     * Limit in MiB: 30 * 1024 * 1024 = 31,457,280 bytes before streaming stops.
     */
    int          maxFileSize = 30;
    public LogDumper(String pid, String dir,String pkName) {
        mRunning = true;
        Log.d(TAG, "LogDumper: 启动dumper"+pid+" "+dir+" "+pkName);

        mPID = pid;
        // The name is the package name, a dash, a getDateEN stamp and ".log"; LogcatMgr finds
        // files by the ".log" suffix and picks one by name prefix.
        logFile = new File(dir, pkName + "-" + MyDate.getDateEN()+".log");
        try {
            // If the open fails, out stays null and streaming mode only logs "文件为空" instead of
            // writing.
            out = new FileOutputStream(logFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        Log.i("LogcatHelper","使用--pid");
        cmds = "logcat --pid=" + mPID ;
        cmdsD = "logcat -d --pid=" + mPID ;
        cmds2File = "logcat -f "+logFile.getAbsolutePath()+" --pid="+mPID;

        if(out!=null) {
            try {
                out.write(("使用命令:"+cmds+"\n").getBytes());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }
    /**
     * Reads stderr on its own thread because run blocks reading stdout; any stderr line at all
     * moves run into dump mode.
     */
    private void printMessage(final InputStream errorStream) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InputStreamReader insReader = new InputStreamReader(errorStream);
                    BufferedReader bReader = new BufferedReader(insReader);
                    String line = null;
                    while ((line = bReader.readLine()) != null) {   //循环从输入流读取 字节
                        Log.d(TAG, "错误流:"+line+"\n");     //直接输出本条信息
                        useLogcatd = true;
                    }
                } catch (InterruptedIOException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }
    @Override
    public void run() {

        try {
            logcatProc = Runtime.getRuntime().exec(cmds);
            printMessage(logcatProc.getErrorStream());
            mReader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()), 1024);
            String line = null;
            // 单纯的记录
            while (mRunning && !useLogcatd) {

                // readLine blocks, so the flags are seen only after a line arrives or the stream
                // ends.
                line = mReader.readLine();
                // Null means the output stream ended; the loop keeps calling readLine instead of
                // leaving, so it only exits once mRunning or useLogcatd changes.
                if(line==null) continue;
                if (mRunning) {
                    if (line.length() == 0) {
                        continue;
                    }
                    // A plain substring test, so any line whose text contains the PID digits
                    // passes the filter.
                    if (line.contains(mPID)) {
                        if (line.contains("D/Surface")) {
                            continue;
                        }

                        if (out != null) {
                            byte[] bytes = (MyDate.getDateEN()+"  "+line + "\n").getBytes();
                            fileSize += bytes.length;
                            out.write(bytes);
                            // The check runs after the write, so the line that crosses the limit
                            // is still saved; stopLogs clears mRunning and the loop ends on its
                            // next test.
                            if (fileSize >= maxFileSize * 1024 * 1024) {
                                out.write("run: 文件尺寸过大,停止记录".getBytes());
                                stopLogs();
                                Log.d(TAG, "停止记录");
                            }
                        }else{
                            Log.d(TAG, "文件为空");
                        }
                    }
                } else {
                    break;
                }

            }
                // Dump mode, reached when the error stream produced output while mRunning was
                // still set.
                if(useLogcatd) {
                    Log.d(TAG,"使用刷新log的方式记录:\n");

                    mReader.close();
                    mReader = null;

                    while (mRunning) {
                        if (out != null) {
                            // out is closed because every pass below rewrites the file through its
                            // own FileWriter.
                            out.close();
                        }
                        out = null;

                        if(logcatProc!=null)logcatProc.destroy();
                        // With -d, logcat prints the current buffer and exits, so the read loop
                        // below ends on null; each pass holds the whole buffer, not just new
                        // lines.
                        logcatProc = Runtime.getRuntime().exec(cmdsD);
                        try {
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append("使用log刷新的方式记录\n");
                            InputStreamReader insReader = new InputStreamReader(logcatProc.getInputStream());
                            BufferedReader bReader = new BufferedReader(insReader);
                            String line0 = null;
                            while ((line0 = bReader.readLine()) != null) {   //循环从输入流读取 字节
                                if (line0.length() == 0) {
                                    continue;
                                }
                                if (line0.contains(mPID)) {
                                    if (line0.contains("D/Surface")) {
                                        continue;
                                    }
                                    stringBuilder.append(MyDate.getDateEN()+"  "+line0 + "\n");
                                }
                            }
                            // Waits for the exit only after the output is read, so a dump larger
                            // than the pipe does not block logcat.
                            try {
                                logcatProc.waitFor();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Deleting and recreating the file before appending means each pass
                            // replaces the previous dump instead of adding to it.
                            if(logFile.exists()){
                                logFile.delete();
                            }
                            try {
                                logFile.createNewFile();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            BufferedWriter bufferedWriter = null;
                            try {
                                bufferedWriter = new BufferedWriter(new FileWriter(logFile,true));
                                bufferedWriter.append(stringBuilder.toString());
                                bufferedWriter.newLine();
                                bufferedWriter.close() ;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Polls every five seconds; an interrupt is caught below and the loop
                            // goes on, so only mRunning stops it.
                            Thread.sleep(5000);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            // Destroys each pass's logcat process whether or not the pass failed.
                            logcatProc.destroy();
                        }
                    }
                }
        } catch (IOException e)
        {
            Log.d(TAG, "发生错误");
            e.printStackTrace();
        }
            finally {
            // Runs on normal exit and after an IOException, releasing the process, reader and
            // file.
            Log.d(TAG, "线程结束");
            if (logcatProc != null) {
                logcatProc.destroy();
                logcatProc = null;
            }
            if (mReader != null) {
                try {
                    mReader.close();
                    mReader = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                out = null;
            }
        }

    }

    /**
     * Only clears the flag; the thread ends once its current read or sleep returns and the loop
     * test runs.
     */
    public void stopLogs() {
        mRunning = false;
    }

}
