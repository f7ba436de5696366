/*
 * Persists Config under external storage at targetPath/targetFile, wrapped in a ConfigVersion
 * envelope. saveCfg serializes the Config, wraps the string with the current version and writes
 * it. readCfg reads the file, and createJson unwraps it and parses the inner string with Gson
 * limited to the lower of the two versions. A missing or empty file makes readCfg return null.
 */
package com.fenrovan.yuki.gamedebugconfig;

import android.os.Environment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class GameDebugConfig {

    private String targetPath;

    private String targetFile;
    public GameDebugConfig(String targetPath, String targetFilename)
    {
        this.targetPath = targetPath;
        this.targetFile = targetFilename;
    }
    /**
     * Resolves name against the external storage root, for example "mergeelf/config.json" inside
     * that directory.
     */
    public static String readFile(String name) throws IOException {
        return readFile(new File(Environment.getExternalStorageDirectory()+"/" + name));
    }
    /**
     * Returns the whole file decoded with the platform default charset, or an empty string when
     * the file does not exist.
     */
    public static  String readFile(File file) throws IOException {
        //判断文件是否存在
        if (file.exists()) {
            ByteArrayOutputStream result=new ByteArrayOutputStream();
            FileInputStream inputStream = new FileInputStream(file);
            byte[] byteBuffer= new byte[1024];
            // Reads in 1024-byte chunks until read returns -1 at end of file.
            int byteCount = inputStream.read(byteBuffer);
            while(byteCount > 0){
                result.write(byteBuffer,0,byteCount);
                byteCount = inputStream.read(byteBuffer);
            }
            inputStream.close();
            return result.toString();
        }else{
            return "";
        }

    }
    private void writeConfigToFile(String config) throws IOException {
        // Throws unless external storage is mounted, so the caller's IOException handling also
        // covers a missing card.
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            throw new IOException("检测sd卡失败");
        }
        File sdDir = Environment.getExternalStorageDirectory();
        File targetPathDir = new File(sdDir + "/" + targetPath);
        // Creates the directory chain first so that the file has a parent to be created in.
        if(!targetPathDir.exists()){
            targetPathDir.mkdirs();
        }
        File targetConfigFile = new File(sdDir + "/" + targetPath + "/" + targetFile);
        if(!targetConfigFile.exists()){
            targetConfigFile.createNewFile();
        }
        // Opening the stream truncates any existing content, so the file holds only the new JSON.
        FileOutputStream fops = new FileOutputStream(targetConfigFile);
        fops.write(config.getBytes());
        fops.close();
    }

    public Config createJson(String configStr)
    {
        Gson jsonparser = new Gson();
        ConfigVersion version = jsonparser.fromJson(configStr,ConfigVersion.class);
        double selfversion = new ConfigVersion().version;
        double gameVersion = version.version;
        // parse with the lower of the two versions
        double relativeVersion = selfversion >= gameVersion?gameVersion:selfversion;
        Gson json = new GsonBuilder().setVersion(relativeVersion).create();
        return json.fromJson(version.configStr,Config.class);
    }
    public Config readCfg() throws IOException {
        String configStr = readFile(targetPath + "/" + targetFile);
        if(!configStr.isEmpty())
        {
            return createJson(configStr);
        }
        return null;
    }

    public void saveCfg(Config config) throws IOException {
        Gson jsonparser = new Gson();
        String configStr = jsonparser.toJson(config);
        ConfigVersion v = new ConfigVersion(configStr);
        // The outer JSON holds the inner JSON as an escaped string field, such as
        // {"configStr":"{\"isDebug\":false,...}","version":1.5}.
        writeConfigToFile(jsonparser.toJson(v));
    }
}
