/*
 * Closes out the current day of a day-rental order. It shows the package allowance and the elapsed
 * time, and lets the driver enter the odometer reading and extra fees. Text watchers keep the
 * derived overage values and the running total in sync. Values flow from car_km and chaochu_time
 * through the refresh methods into the money fields and then into refreshTotal, which stores
 * mTotalFee for the confirmation dialog. After confirmation the data goes to the day-rent finish
 * API, and checkApiResult handles the reply: it marks the day finished, updates the order status
 * and stops the location service.
 */
package cn.solrelix.driverapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.solrelix.driverapp.order.Order;
import cn.solrelix.driverapp.order.OrderActivity;
import cn.solrelix.driverapp.order.OrderDayDetail;
import cn.solrelix.driverapp.order.OrderLocationService;
import cn.solrelix.driverapp.utils.GlobalSettings;

public class FinishDayRentActivity extends OrderActivity implements View.OnClickListener {
    TextView txt_taocan;
    TextView txt_chaoshichaogongli;
    TextView txt_start_time_km;
    TextView txt_used_km;
    TextView txt_used_time;
    TextView txt_total_money;
    EditText car_km;
    EditText chaochu_km;
    EditText chaochu_km_money;
    EditText chaochu_time;
    EditText chaochu_time_money;
    EditText accommodation_fee;
    EditText dining_fee;
    EditText kongshi_fee;
    EditText parking_fee;
    EditText highwaybridge_fee;
    EditText night_fee;
    EditText other_fee;
    Button btnok;
    Button btncancel;
    OrderDayDetail mOrderDayDetail;
    View more_fees;
    Button more_fees_button;
    /**
     * Latest sum from refreshTotal; the confirmation dialog shows this value rather than
     * re-reading the fields.
     */
    double mTotalFee;
    /**
     * Milliseconds since the day's service start, measured once in onCreate, so the elapsed time
     * and chaochu_time do not advance while the screen stays open.
     */
    long mTimeDiff;
    /**
     * Kilometres driven times 1000, rewritten by refreshKm on every car_km change and sent with
     * the finish request; e.g. 250 km gives 250000.
     */
    private int distancelength=0;
    /**
     * Whole seconds of mTimeDiff, set once in initDate and sent with the finish request.
     */
    private int timelength=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dayrent_finish);
		setTitle(mOrder.OrderNO);
		// mOrderDayDetail and mTimeDiff must be ready before initDate, which reads both.
		mOrderDayDetail = mOrder.getCurrentDayDetail();
        mTimeDiff = System.currentTimeMillis() - mOrderDayDetail.lServiceStartTime;
		car_km = (EditText) findViewById(R.id.car_km);
		chaochu_km = (EditText) findViewById(R.id.chaochu_km);
		chaochu_km_money = (EditText) findViewById(R.id.chaochu_km_money);
		chaochu_time = (EditText) findViewById(R.id.chaochu_time);
		chaochu_time_money = (EditText) findViewById(R.id.chaochu_time_money);
		accommodation_fee = (EditText) findViewById(R.id.accommodation_fee);
		dining_fee = (EditText) findViewById(R.id.dining_fee);
		kongshi_fee = (EditText) findViewById(R.id.kongshi_fee);
		parking_fee = (EditText) findViewById(R.id.parking_fee);
		highwaybridge_fee = (EditText) findViewById(R.id.highwaybridge_fee);
		night_fee = (EditText) findViewById(R.id.night_fee);
		other_fee = (EditText) findViewById(R.id.other_fee);
		txt_taocan = (TextView) findViewById(R.id.txt_taocan);
		txt_chaoshichaogongli = (TextView) findViewById(R.id.txt_chaoshichaogongli);
		txt_start_time_km = (TextView) findViewById(R.id.txt_start_time_km);
		txt_used_km = (TextView) findViewById(R.id.txt_used_km);
		txt_used_time = (TextView) findViewById(R.id.txt_used_time);
		txt_total_money = (TextView) findViewById(R.id.txt_total_money);
		more_fees = findViewById(R.id.more_fees);
		
		btnok = (Button) findViewById(R.id.ok);
		btnok.setOnClickListener(this);
		more_fees_button = (Button) findViewById(R.id.more_fees_button);
		more_fees_button.setOnClickListener(this);
		// Runs after every view is looked up, since it writes to them and attaches watchers on
		// them.
		initDate();
	}
	
	private void initDate()
	{
	  long timeLen = mTimeDiff;
	  timelength = (int) (mTimeDiff/1000);//单位为秒
      // Splits the elapsed time by removing each whole unit in turn; e.g. 3,725,000 ms gives 1
      // hour, the remaining 125,000 ms gives 2 minutes, then 5 seconds, shown as 01:02:05.
      long hours = timeLen/60/60/1000;
      timeLen = timeLen - hours*60*60*1000;
      
      long minutes = timeLen/60/1000;
      timeLen = timeLen - minutes*60*1000;
      long seconds = timeLen/1000;
      txt_taocan.setText("套餐包含："+mOrderDayDetail.SetHours+"小时，"+mOrderDayDetail.SetKMs+"公里");
      txt_chaoshichaogongli.setText("超时超公里："+mOrder.UserDistancePrice+"元/公里，"+mOrder.UserTimePrice+"元/小时");
      txt_used_time.setText("行程用时："+addZero(hours)+":"+addZero(minutes)+":"+addZero(seconds));
      txt_start_time_km.setText("起始里程："+mOrderDayDetail.CarKMStart);
      // Hours beyond the package's SetHours, clamped at zero; e.g. 10 hours elapsed against 8
      // included gives 2.00, while 1 hour against 8 gives 0.00.
      double shichachaoshi =(mTimeDiff/3600000f)-mOrderDayDetail.SetHours;
      
      
      if(shichachaoshi<0)
      {
    	  shichachaoshi=0;
      }
      chaochu_time.setText(String.format("%.2f",shichachaoshi));
      
      // Extra fee fields start at 0 so that refreshTotal and checkInput find numbers in them.
      accommodation_fee.setText("0");
      dining_fee.setText("0");
      kongshi_fee.setText("0");
      parking_fee.setText("0");
      highwaybridge_fee.setText("0");
      night_fee.setText("0");
      other_fee.setText("0");
      
      // These refreshes run before any watcher is attached, so the derived fields and the total
      // have to be computed explicitly here once.
      refreshTimeMoney();
      refreshKm();
      refreshKmMoney();
      
      // Editing car_km rewrites chaochu_km, whose own watcher reprices it, and the new
      // chaochu_km_money text then triggers refreshTotal through its watcher.
      car_km.addTextChangedListener(new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			refreshKm();
			refreshKmMoney();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	});
      
      chaochu_km.addTextChangedListener(new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			refreshKmMoney();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
		}
	});
      
      chaochu_km_money.addTextChangedListener(new TextWatcher() {
  		
  		@Override
  		public void onTextChanged(CharSequence s, int start, int before, int count) {
  			refreshTotal();
  		}
  		
  		@Override
  		public void beforeTextChanged(CharSequence s, int start, int count,
  				int after) {
  			
  		}
  		
  		@Override
  		public void afterTextChanged(Editable s) {
  			
  		}
  	});
      
      chaochu_time.addTextChangedListener(new TextWatcher() {
  		
  		@Override
  		public void onTextChanged(CharSequence s, int start, int before, int count) {
  			refreshTimeMoney();
  		}
  		
  		@Override
  		public void beforeTextChanged(CharSequence s, int start, int count,
  				int after) {
  			
  		}
  		
  		@Override
  		public void afterTextChanged(Editable s) {
  			
  		}
  	});
      
      chaochu_time_money.addTextChangedListener(new TextWatcher() {
  		
  		@Override
  		public void onTextChanged(CharSequence s, int start, int before, int count) {
  			refreshTotal();
  		}
  		
  		@Override
  		public void beforeTextChanged(CharSequence s, int start, int count,
  				int after) {
  			
  		}
  		
  		@Override
  		public void afterTextChanged(Editable s) {
  			
  		}
  	});
      
      // One shared watcher for the seven extra fee fields, each of which only feeds the total.
      TextWatcher totalTextWatcher = new TextWatcher() {
  		
  		@Override
  		public void onTextChanged(CharSequence s, int start, int before, int count) {
  			refreshTotal();
  		}
  		
  		@Override
  		public void beforeTextChanged(CharSequence s, int start, int count,
  				int after) {
  			
  		}
  		
  		@Override
  		public void afterTextChanged(Editable s) {
  			
  		}
  	};
    
      accommodation_fee.addTextChangedListener(totalTextWatcher);
      dining_fee.addTextChangedListener(totalTextWatcher);
      kongshi_fee.addTextChangedListener(totalTextWatcher);
      parking_fee.addTextChangedListener(totalTextWatcher);
      highwaybridge_fee.addTextChangedListener(totalTextWatcher);
      night_fee.addTextChangedListener(totalTextWatcher);
      other_fee.addTextChangedListener(totalTextWatcher);
	}

	
	/**
	 * Lenient parse for the running figures: empty or unparsable text counts as 0, e.g. "abc"
	 * gives 0, unlike checkInput, which rejects such text before submission.
	 */
	private double getTextValue(String value)
	{
	    if(TextUtils.isEmpty(value))
	    {
	    	return 0;
	    }
	    else
	    {
	    	
	    	try {
	    		return Double.parseDouble(value);
			} catch (Exception e) {
				return 0;
			}
	    	
	    }
	}
	
	/**
	 * chaochu_time hours times UserTimePrice, e.g. 2.00 × 30 gives 60.00; writing
	 * chaochu_time_money also fires its watcher before the explicit refreshTotal.
	 */
	private void refreshTimeMoney()
	{
		double money = getTextValue(chaochu_time.getText().toString())
				*mOrder.UserTimePrice;
		chaochu_time_money.setText(String.format("%.2f",money));
		refreshTotal();
	}
	
	private void refreshKm()
	{
		// Distance driven is the car_km reading minus the day's CarKMStart, clamped at zero; e.g.
		// 1250 - 1000 = 250, and 250 minus a SetKMs of 200 leaves 50.00 in chaochu_km.
		double udkm = getTextValue(car_km.getText().toString())-mOrderDayDetail.CarKMStart;
		if(udkm<0)
		{
			udkm = 0;
		}
		txt_used_km.setText("行驶里程："+udkm+"公里");
		distancelength=(int) (udkm*1000);
		double chaochu = udkm-mOrderDayDetail.SetKMs;
		if(chaochu<0)
		{
			chaochu=0;
		}
		chaochu_km.setText(String.format("%.2f",chaochu));
	}
	
	/**
	 * Same pattern as refreshTimeMoney, pricing chaochu_km at UserDistancePrice; e.g. 50.00 × 2
	 * gives 100.00.
	 */
	private void refreshKmMoney()
	{
		double money = getTextValue(chaochu_km.getText().toString())
				*mOrder.UserDistancePrice;
		chaochu_km_money.setText(String.format("%.2f",money));
		refreshTotal();
	}
	
	/**
	 * Sums the two priced overage fields and the seven extra fees, each read leniently through
	 * getTextValue, and shows the unformatted double.
	 */
	private void refreshTotal()
	{
		double total = getTextValue(chaochu_time_money.getText().toString())
				+getTextValue(chaochu_km_money.getText().toString())
				+getTextValue(accommodation_fee.getText().toString())
				+getTextValue(dining_fee.getText().toString())
				+getTextValue(kongshi_fee.getText().toString())
				+getTextValue(parking_fee.getText().toString())
				+getTextValue(highwaybridge_fee.getText().toString())
				+getTextValue(night_fee.getText().toString())
				+ getTextValue(other_fee.getText().toString());
		mTotalFee = total;
		
		txt_total_money.setText("收费合计："+mTotalFee+"元");
	}
	
	/**
	 * Pads single digits for the clock display: 5 gives 05, 12 stays 12, and values above 99 keep
	 * all their digits.
	 */
	private String addZero(long n)
	{
		if(n>9)
			return String.valueOf(n);
		else
			return "0"+String.valueOf(n);
	}
	
	/**
	 * The OK button starts validation and confirmation; the more-fees button hides itself and
	 * reveals the extra fee panel.
	 */
	@Override
	public void onClick(View v) {
		if(v.equals(btnok)){
			finishOrderService();
		}
		else if(v.equals(more_fees_button))
		{
			more_fees_button.setVisibility(View.GONE);
			more_fees.setVisibility(View.VISIBLE);
		}
	}
	protected Order getCurrentOrder()
	{
		return GlobalSettings.getInstance().mServicingOrder;
	}
	
	private void showErrorMsg(int resId)
    {
    	showErrorDialog(getString(resId));
    }
	
	/**
	 * Parses each field strictly in a fixed order and stops at the first failure with that field's
	 * message; empty text fails here even though the total treated it as 0. Only the seven extra
	 * fee fields also take focus, and they share one message.
	 */
	private boolean checkInput()
	{
		try
		{
			Double.parseDouble(car_km.getText().toString());
		}
		catch(Exception e)
		{
			showErrorMsg(R.string.input_carkm_error);
			return false;
		}
		
		try
		{
			Double.parseDouble(chaochu_km.getText().toString());
		}
		catch(Exception e)
		{
			showErrorMsg(R.string.input_chaochukm_error);
			return false;
		}
		
		try
		{
			Double.parseDouble(chaochu_km_money.getText().toString());
		}
		catch(Exception e)
		{
			showErrorMsg(R.string.input_chaochukm_money_error);
			return false;
		}
		
		try
		{
			Double.parseDouble(chaochu_time.getText().toString());
		}
		catch(Exception e)
		{
			showErrorMsg(R.string.input_chaochu_time_error);
			return false;
		}
		
		try
		{
			Double.parseDouble(chaochu_time_money.getText().toString());
		}
		catch(Exception e)
		{
			showErrorMsg(R.string.input_chaochu_time_money_error);
			return false;
		}
		
		try
		{
			Double.parseDouble(kongshi_fee.getText().toString());
		}
		catch(Exception e)
		{
			kongshi_fee.requestFocus();
			showErrorMsg(R.string.input_other_fee_error);
			return false;
		}
		
		try
		{
			Double.parseDouble(accommodation_fee.getText().toString());
		}
		catch(Exception e)
		{
			accommodation_fee.requestFocus();
			showErrorMsg(R.string.input_other_fee_error);
			return false;
		}
		
		try
		{
			Double.parseDouble(dining_fee.getText().toString());
		}
		catch(Exception e)
		{
			dining_fee.requestFocus();
			showErrorMsg(R.string.input_other_fee_error);
			return false;
		}
		
		try
		{
			Double.parseDouble(parking_fee.getText().toString());
		}
		catch(Exception e)
		{
			parking_fee.requestFocus();
			showErrorMsg(R.string.input_other_fee_error);
			return false;
		}
		
		try
		{
			Double.parseDouble(highwaybridge_fee.getText().toString());
		}
		catch(Exception e)
		{
			highwaybridge_fee.requestFocus();
			showErrorMsg(R.string.input_other_fee_error);
			return false;
		}
		
		try
		{
			Double.parseDouble(night_fee.getText().toString());
		}
		catch(Exception e)
		{
			night_fee.requestFocus();
			showErrorMsg(R.string.input_other_fee_error);
			return false;
		}
		
		try
		{
			Double.parseDouble(other_fee.getText().toString());
		}
		catch(Exception e)
		{
			other_fee.requestFocus();
			showErrorMsg(R.string.input_other_fee_error);
			return false;
		}
		
		return true;
	}
	
	/**
	 * Validation must pass before the dialog appears; only the positive button sends the request,
	 * and cancel leaves everything unchanged.
	 */
	private void finishOrderService()
	{
		if(!checkInput())
			return;
		
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  AlertDialog ad =builder.setTitle(mOrder.OrderNO)
		  .setMessage("一共要收取客人："+mTotalFee+"元\r\n"+
		    "确定要结束当天服务？")
		  .setPositiveButton(R.string.ok,new AlertDialog.OnClickListener() 
		  {
		       @Override
		       public void onClick(DialogInterface dialog, int which)
		       {
		    	   finishOrder();
					dialog.dismiss();
		       }
		   }).setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener(){ 
			     @Override 
			     public void onClick(DialogInterface dialog, int which)
			      { 
			       dialog.cancel();
			      }
			      }) 
		   .create(); 
		   ad.show();
	}
	
	private void finishOrder()
	{
		// Converts the overage to the request's units: kilometres times 1000 and hours times 3600,
		// truncated; e.g. 50.00 km gives 50000 and 1.5 hours gives 5400.
		int chaochu_km_translation = (int) (Double.parseDouble(chaochu_km.getText().toString())*1000);
		int chaochu_time_translation = (int) (Double.parseDouble(chaochu_time.getText().toString())*3600);
		// Field texts are sent as typed, so they must already have passed checkInput; the current
		// location and app distance come from GlobalSettings.
		String url = ApiManager.getDayRentFinishServiceUrl(mOrder.OrderID,
				GlobalSettings.getInstance().mLocation.mLatitude,
				GlobalSettings.getInstance().mLocation.mLongitude,
				GlobalSettings.getInstance().mCurrentAppKm,
				car_km.getText().toString(),
				String.valueOf(distancelength),
				String.valueOf(timelength),
				String.valueOf(chaochu_km_translation),
				String.valueOf(chaochu_time_translation),
				chaochu_km_money.getText().toString(),
				chaochu_time_money.getText().toString(),
				accommodation_fee.getText().toString(),
				dining_fee.getText().toString(),
				kongshi_fee.getText().toString(),
				parking_fee.getText().toString(),
				highwaybridge_fee.getText().toString(),
				night_fee.getText().toString(),
				other_fee.getText().toString(),
				mOrderDayDetail.DayDetailID);
		// checkApiResult matches this task name to handle the reply.
		new ApiTask("dayrent.finishservice", url).execute();
	}
	
	@Override
    protected void checkApiResult(String apiName, String content)
    {
    	// The superclass sees every reply first; only the finish reply is handled below.
    	super.checkApiResult(apiName, content);
    	if("dayrent.finishservice".equals(apiName))
        {
    		ApiResult result = new ApiResult(content);
    		if(result.needLogin())
    		{
    			gotoLogin();
    		}
    		else if(result.isApiSuccess())
            {
    			mOrderDayDetail.IsFinished = true;
            	// The day is marked finished first so this check counts it; if the order is not
            	// fully done, it moves to the suspended status instead.
            	if(mOrder.isDayRentFinished())
            	{
            		mOrder.OrderStatus = Order.STATUS_SERVICE_FINISHED;
            		mOrder.ServiceEndTime = System.currentTimeMillis();
            	}
            	else
            	{
            		mOrder.OrderStatus = Order.STATUS_SERVICE_SUSPEND;
            	}
            	mOrder.StatusChanged = true;
            	checkOrderListStatus();
            	// Clears the working order, stops location tracking and drops the servicing order
            	// before closing the screen.
            	GlobalSettings.getInstance().setWorkingOrderId(null);
                stopService(new Intent(this, OrderLocationService.class));
                GlobalSettings.getInstance().mServicingOrder = null;
                finish();
            }
            else
            {
            	showApiErrorDialog(result.msg);
            }
        }
    }
}
