package com.fenrovan.yuki.gamedebugconfig;

import android.content.Intent;
import android.os.Bundle;

public class ConfigInfo implements IActivityData {
    ICallback callback;
    String jsonStr;
    public String GetJsonString(){
        return jsonStr;
    }
    @Override
    public int ID() {
        return 8011;
    }

    @Override
    public void OnResult(int resultCode, Intent data) {
        // the helper app reports success with result code 0 and the config in the data; a back
        // press also gives code 0, but with no data
        boolean success = resultCode == 0 && data != null;
        if (success) {
            Bundle bundleData = data.getExtras();
            jsonStr = bundleData.getString("result");
        }
        callback.OnResult(success);
    }

    public void SetCallback(ICallback callback){
        this.callback = callback;
    }
}
