/*
 * Lets the driver edit four hour-and-minute times, an order window and a service window, and save
 * them to the server. initActivity wires eight NumberPickers and fills them from the
 * GlobalSettings user info when it has data. The save menu item formats the pickers into time
 * strings kept in fields and sends them with an ApiTask named "updatesettings". Only when
 * checkApiResult sees that task succeed are the strings copied into the shared user info, so a
 * failed save leaves the cached times as they were.
 */
package cn.solrelix.driverapp;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.NumberPicker;

import cn.solrelix.driverapp.utils.GlobalSettings;

public class SettingsActivity extends NavActivity {
	/**
	 * Item ID of the only custom menu entry, matched in onOptionsItemSelected.
	 */
	private static final int MENU_ID_SAVE=1;
	NumberPicker orderStart_hourpicker;
	NumberPicker orderStart_minuteicker;
	NumberPicker orderEnd_hourpicker;
	NumberPicker orderEnd_minuteicker;
	NumberPicker serviceStart_hourpicker;
	NumberPicker serviceStart_minuteicker;
	NumberPicker serviceEnd_hourpicker;
	NumberPicker serviceEnd_minuteicker;
	
	/**
	 * Written by saveTimes before the request and read back in checkApiResult, so they must keep
	 * their values until the reply arrives.
	 */
	String orderStartTime;
	String orderEndTime;
	String serviceStartTime;
	String serviceEndTime;
	
	@Override
	public void initActivity(Bundle savedInstanceState) {
		setContentView(R.layout.activity_settings);
		
		orderStart_hourpicker=(NumberPicker) findViewById(R.id.orderStart_hourpicker);
		initHourPicker(orderStart_hourpicker);
		orderStart_minuteicker=(NumberPicker) findViewById(R.id.orderStart_minuteicker);
		initMinutePicker(orderStart_minuteicker);
		
		orderEnd_hourpicker=(NumberPicker) findViewById(R.id.orderEnd_hourpicker);
		initHourPicker(orderEnd_hourpicker);
		orderEnd_minuteicker=(NumberPicker) findViewById(R.id.orderEnd_minuteicker);
		initMinutePicker(orderEnd_minuteicker);
		
		serviceStart_hourpicker=(NumberPicker) findViewById(R.id.serviceStart_hourpicker);
		initHourPicker(serviceStart_hourpicker);
		serviceStart_minuteicker=(NumberPicker) findViewById(R.id.serviceStart_minuteicker);
		initMinutePicker(serviceStart_minuteicker);
		
		serviceEnd_hourpicker=(NumberPicker) findViewById(R.id.serviceEnd_hourpicker);
		initHourPicker(serviceEnd_hourpicker);
		serviceEnd_minuteicker=(NumberPicker) findViewById(R.id.serviceEnd_minuteicker);
		initMinutePicker(serviceEnd_minuteicker);
		
		initTimes();
	}
	
	void initHourPicker(NumberPicker picker){
		// Hours are bounded to 0 to 23 and minutes to 0 to 59, so a saved time never goes outside
		// those ranges.
		picker.setMaxValue(23);
		picker.setMinValue(0);
	}
	
	void initMinutePicker(NumberPicker picker){
		picker.setMaxValue(59);
		picker.setMinValue(0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ID_SAVE, Menu.NONE, R.string.settings_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ID_SAVE:
            	saveTimes();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    private void initTimes(){
    	// Without loaded user info the pickers keep their minimum of 0. GetInfo is only requested
    	// here, and nothing here refills the pickers when it completes.
    	if(GlobalSettings.getInstance().mUserInfo.mHasData){
    		setStringTime(orderStart_hourpicker,orderStart_minuteicker,
    				GlobalSettings.getInstance().mUserInfo.OrderStartTime);
    		setStringTime(orderEnd_hourpicker,orderEnd_minuteicker,
    				GlobalSettings.getInstance().mUserInfo.OrderEndTime);
    		setStringTime(serviceStart_hourpicker,serviceStart_minuteicker,
    				GlobalSettings.getInstance().mUserInfo.ServiceStartTime);
    		setStringTime(serviceEnd_hourpicker,serviceEnd_minuteicker,
    				GlobalSettings.getInstance().mUserInfo.ServiceEndTime);
    	}
    	else{
    		GlobalSettings.getInstance().mUserInfo.GetInfo();
    	}
    }
    
    /**
     * Parses "H:M" or "H:M:S" text. For example, "08:30:00" splits into "08", "30" and "00" and
     * sets hour 8 and minute 30, ignoring the seconds. v must not be null, because trim runs
     * outside the try. A non-number, or a string with no colon, throws inside the try and is
     * ignored, leaving the pickers unchanged or with only the hour set.
     */
    private void setStringTime(NumberPicker hourPicker,NumberPicker miniePicker,String v){
    	String[] parts=v.trim().split(":");
    	try{
    		hourPicker.setValue(Integer.parseInt(parts[0]));
    		miniePicker.setValue(Integer.parseInt(parts[1]));
    	}
    	catch(Exception e){}
    }
    
    private void saveTimes(){
    	// Values are not zero-padded: hour 8 and minute 5 become "8:5:00".
    	orderStartTime=String.valueOf(orderStart_hourpicker.getValue())
    			+":"+String.valueOf(orderStart_minuteicker.getValue())
    			+":00";
    	
    	orderEndTime=String.valueOf(orderEnd_hourpicker.getValue())
    			+":"+String.valueOf(orderEnd_minuteicker.getValue())
    			+":00";
    	
    	serviceStartTime=String.valueOf(serviceStart_hourpicker.getValue())
    			+":"+String.valueOf(serviceStart_minuteicker.getValue())
    			+":00";
    	
    	serviceEndTime=String.valueOf(serviceEnd_hourpicker.getValue())
    			+":"+String.valueOf(serviceEnd_minuteicker.getValue())
    			+":00";
    	
    	String url=ApiManager.getUpdateSettingsUrl(orderStartTime, orderEndTime, serviceStartTime, serviceEndTime);
		ApiTask api=new ApiTask("updatesettings", url);
		api.execute();
    }
    
    @Override
	protected boolean keepScreenOn() {
		return false;
	}
    
    @Override
	protected void checkApiResult(String taskName,String result){
		super.checkApiResult(taskName,result);
		if ("updatesettings".equals(taskName)) {
			ApiResult ret = new ApiResult(result);
			// An expired session goes to login without updating the cached times.
			if(ret.needLogin()
					){
				gotoLogin();
			}
			else if (ret.isApiSuccess()){
				// Commits the values this screen sent, not any values returned by the server.
				GlobalSettings.getInstance().mUserInfo.OrderStartTime=orderStartTime;
				GlobalSettings.getInstance().mUserInfo.OrderEndTime=orderEndTime;
				GlobalSettings.getInstance().mUserInfo.ServiceStartTime=serviceStartTime;
				GlobalSettings.getInstance().mUserInfo.ServiceEndTime=serviceEndTime;
				new AlertDialog.Builder(this)
	        	.setTitle(R.string.settings)
	        	.setMessage(R.string.settings_save_success)
	        	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	            @Override
		            public void onClick(DialogInterface dialog, int which) {
	            		dialog.cancel();
		            }
	        	}).create().show();
			}
			else{
				showApiErrorDialog();
			}
		}
	}
}
