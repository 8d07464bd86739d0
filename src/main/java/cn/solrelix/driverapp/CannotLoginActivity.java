/*
 * Sub-screen that only shows the activity_cannotlogin layout.
 */
package cn.solrelix.driverapp;

import android.os.Bundle;

public class CannotLoginActivity extends SubActivity  {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cannotlogin);
    }
}
