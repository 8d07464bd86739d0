/*
 * Information screen that shows a fixed layout and does not keep the screen on.
 */
package cn.solrelix.driverapp;

import android.os.Bundle;

public class InfoActivity extends NavActivity {
	@Override
	public void initActivity(Bundle savedInstanceState) {
		setContentView(R.layout.activity_info);
	}
	
	@Override
	protected boolean keepScreenOn() {
		return false;
	}
}
