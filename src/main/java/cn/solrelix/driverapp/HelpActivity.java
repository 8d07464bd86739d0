/*
 * Help screen that only shows its fixed layout within the navigation activity.
 */
package cn.solrelix.driverapp;

import android.os.Bundle;

public class HelpActivity extends NavActivity {
	@Override
	public void initActivity(Bundle savedInstanceState) {
		setContentView(R.layout.activity_help);
	}
}
