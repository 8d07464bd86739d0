/*
 * Keeps the Context given at construction and a flag that its private init method sets to true.
 */
package cn.solrelix.driverapp.tts;

import android.content.Context;

/**
 * 语音助手
 */
public class TTSHelper {

    private boolean mHasInit = false;
    private Context mContext;

    public TTSHelper(Context context){
        mContext = context;
    }

    private void init(){
        mHasInit = true;
    }

    public void speak(String msg){
    }
}
