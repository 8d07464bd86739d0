/*
 * Keeps a context and a ready flag; speak returns at once unless init has set the flag.
 */
package cn.solrelix.driverapp;

import android.content.Context;

public class TTSHelper {

	private Context mContext;
	private boolean mHasInit = false;

	public TTSHelper(Context ctx) {
		mContext = ctx;
	}
	
	private void init(){
		mHasInit = true;
	}
	
	public void speak(String txt)
	{
		if(!mHasInit){
			return;
		}
	}
}
