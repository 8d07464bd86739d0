/*
 * Routes the app's entry point without showing a layout of its own. It loads the saved token and
 * client ID into GlobalSettings, then opens login, a started order or the order list, and finishes
 * itself in every case.
 */
package cn.solrelix.driverapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import cn.solrelix.driverapp.data.PreferenceStore;
import cn.solrelix.driverapp.order.Order;
import cn.solrelix.driverapp.order.OrderListActivity;
import cn.solrelix.driverapp.utils.GlobalSettings;

import java.util.UUID;

public class MainActivity extends AppCompatActivity {
	PreferenceStore mPref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mPref = new PreferenceStore(this);
		GlobalSettings.getInstance().mToken=mPref.getToken();
		GlobalSettings.getInstance().mClientID=mPref.getClientID();
		// A client ID is generated only when none is stored, then saved so later launches reuse
		// it.
		if (TextUtils.isEmpty(GlobalSettings.getInstance().mClientID)) {
			GlobalSettings.getInstance().mClientID = UUID.randomUUID().toString();
			mPref.setClientID(GlobalSettings.getInstance().mClientID);
		}
		
		if (TextUtils.isEmpty(GlobalSettings.getInstance().mToken)) {
			gotoLogin();
			return;
		}
		
		// An order whose service has already started takes priority over the list.
		if(checkStartedOrder())
			return;
		
		gotoList();
	}

	protected void gotoLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}
	
	protected void gotoList() {
		Intent intent = new Intent(this, OrderListActivity.class);
		startActivity(intent);
		finish();
	}
	 
	/**
	 * Makes the first started order, in list order, mCurrentOrder. Returns false, leaving
	 * navigation to the caller, when the list is empty or has no started order.
	 */
	private boolean checkStartedOrder() {
		for(Order order:GlobalSettings.getInstance().mServicingOrderList){
			if(order.isServiceStarted()){
				GlobalSettings.getInstance().mCurrentOrder=order;
				Intent intent=new Intent();
				intent.setClass(this, WaittingStartActivity.class);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return false;
	}	
}
