/*
 * Shows one new order and lets the driver quote a price for it and accept it. getCurrentOrder
 * takes the order from GlobalSettings, the pushed one or the current one depending on an intent
 * extra; bindOrder fills the card and quote area, and the plus and minus 1, 5 and 10 buttons
 * adjust mPrice through changePrice. Confirming sends mPrice with an ApiTask named
 * "setorderprice", whose answer arrives in checkApiResult and, on success, updates the order and
 * closes the screen. A Handler runnable checks the offer deadline every second and closes the
 * screen through a dialog once the order has expired.
 */
package cn.solrelix.driverapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import cn.solrelix.driverapp.order.OrderMapActivity;

public class NewOrderActivity extends OrderActivity  implements  View.OnClickListener
{
    private Button btn_add1yuan;  
    private Button btn_add5yuan; 
    private Button btn_add10yuan;
    
    private Button btn_sub1yuan;  
    private Button btn_sub5yuan; 
    private Button btn_sub10yuan;
    
    private Button btn_ok;
    private Button btn_cancel;
    
    private View card_order_info;
    
    /**
     * Price currently offered; onCreate replaces the 58 with the order's quote, its guide price or
     * 50 before anything displays it.
     */
    private double mPrice = 58;
    private TextView tv_price;
    private TextView tv_offerdeadline;
   
    Handler mHandler = new Handler();
    Runnable mTimerRunnable;
    /**
     * Cleared in onPause and set in onResume, so the deadline check only runs while the screen is
     * in front.
     */
    private boolean mTimerEnable = true;
    
    /**
     * Set by getCurrentOrder; tells checkApiResult whether the matching entry in the new order
     * list must also be updated.
     */
    private boolean mIsPushOrder = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_neworder);
    	
    	// An existing quote is kept and 0 means none yet, e.g. QuotedPrice 0 with ShowPrice true
    	// starts at GuidePrice, and with ShowPrice false at 50.
    	mPrice = mOrder.QuotedPrice;
		if (mPrice == 0) 
		{
			if(mOrder.ShowPrice)
			{
				//无报价，出发选定默认报价
				mPrice = mOrder.GuidePrice;
			}
			else
			{
				mPrice = 50;
			}
		}
		
		// Must follow the mPrice setup, since bindOrder calls changePrice(0) to print it.
		bindOrder();
	
		
		btn_add1yuan = (Button)findViewById(R.id.btn_add1yuan);	  
		btn_add5yuan = (Button)findViewById(R.id.btn_add5yuan);		
		btn_add10yuan = (Button)findViewById(R.id.btn_add10yuan);	
		
		btn_sub1yuan = (Button)findViewById(R.id.btn_sub1yuan);	  
		btn_sub5yuan = (Button)findViewById(R.id.btn_sub5yuan);		
		btn_sub10yuan = (Button)findViewById(R.id.btn_sub10yuan);	
		
		btn_add1yuan.setOnClickListener(this);	
		btn_add5yuan.setOnClickListener(this);	
		btn_add10yuan.setOnClickListener(this);	
		
		btn_sub1yuan.setOnClickListener(this);
		btn_sub5yuan.setOnClickListener(this);
		btn_sub10yuan.setOnClickListener(this);
		
		btn_ok = (Button)findViewById(R.id.btn_ok);
		
		btn_ok.setOnClickListener(this);
		
		card_order_info = findViewById(R.id.card_order_info);
		card_order_info.setOnClickListener(this);
		

        // Reschedules itself every second; while paused it only reschedules, and once
        // checkOfferDeadLine reports expiry it stops, so the expiry dialog appears once.
        mTimerRunnable = new Runnable() 
		{
		        public void run() 
		        {
		        	if(mTimerEnable)
		        	{
		        		if(!checkOfferDeadLine())
		        		{
		        		mHandler.postDelayed(this, 1000);
		        		}
		        	}
		        	else
		        	{
		        		 mHandler.postDelayed(this, 1000);
		        	}
		 
		        }
		};
		
			// Checked once right away, so an already expired order shows the dialog immediately
			// and the timer never starts.
			if(!checkOfferDeadLine())
				mHandler.postDelayed(mTimerRunnable, 1000);
    }

    
    @Override
	protected Order getCurrentOrder()
	{
    	Intent intent = this.getIntent();
	   
	   // Reading the extra here also records mIsPushOrder for later use in checkApiResult.
	   mIsPushOrder =intent.getBooleanExtra(GlobalSettings.EXTRA_PUSH_ORDER, false);
	   
	   if(mIsPushOrder)
	   {
		   return GlobalSettings.getInstance().mPushNewOrder;
	   }
	   else
	   {
		   return GlobalSettings.getInstance().mCurrentOrder;
	   }
	}
    
    /**
     * Returns true when the order has expired, after showing a dialog whose OK button finishes the
     * activity.
     */
    private boolean checkOfferDeadLine() 
    {
    	boolean bDeadLine = false;

    	if (mOrder.isExpired()) 
    	{
    		bDeadLine = true;
    		 new AlertDialog.Builder(NewOrderActivity.this)
 	        .setTitle(R.string.new_order) 
 	        .setMessage(R.string.order_expired)      
 	        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
 	        {
 	        	
 	        @Override
 	        public void onClick(DialogInterface dialog, int which)
 	        {
 	        	finish();
	            dialog.cancel();

 	        }
 	        }).create().show();
			
		}
    	return bDeadLine;
	}


	@Override
	protected void onPause() 
	{
		super.onPause();
		mTimerEnable = false;
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		mTimerEnable = true;
	}


	@Override
    protected void onDestroy()
    {
            // Removing pending callbacks stops the runnable from firing against a destroyed
            // activity.
            mHandler.removeCallbacks(mTimerRunnable);
    	    super.onDestroy();
    }
    
    protected void bindOrder()
    {
        super.bindOrder();
        
    	Order item = mOrder;
    
    	TextView tv_guide_price = (TextView)findViewById(R.id.tv_guide_price);
    	// When prices are not shown, the guide price line is blanked rather than hidden.
    	if(item.ShowPrice)
    	{
	    	tv_guide_price.setText(new StringBuilder()
	    		.append(getString(R.string.guide_price))
	            .append(item.getOrderPrice())
	            .append(getString(R.string.dollar))
	            .toString());
    	}
    	else
    	{
    		tv_guide_price.setText("");
    		
    	}
    	
    	tv_offerdeadline = (TextView)findViewById(R.id.tv_offerdeadline);
    	tv_offerdeadline.setText(item.getOfferDeadLine(NewOrderActivity.this));
    	
    	TextView tv_cartype = (TextView)findViewById(R.id.tv_cartype);  	
    	tv_cartype.setText(item.CarTypeName);

    	
    	//报价区域
    	if(item.NeedQuote == true)
    	{
    	 // tv_price is looked up only here, and changePrice(0) prints the starting price without
    	 // changing it.
    	 tv_price = (TextView)findViewById(R.id.tv_price);
    	 
    	 changePrice(0);
    	}
    	else
    	{
    		// Orders that need no quote swap the price controls for a notice.
    		findViewById(R.id.quote_views).setVisibility(View.GONE);
    		findViewById(R.id.do_not_need_quote).setVisibility(View.VISIBLE);
    	}
    	
    	
		if(item.DrivingDistance> 0)
		{
			
			// Distance and duration are divided by 1000 and 60 to match the km and minute labels;
			// the duration part is appended only when it is positive, and without a distance the
			// whole driving row is hidden.
			double km = item.DrivingDistance/1000;
			double minute = item.DrivingDuration/60;
			
			String msg = new StringBuilder()
			.append(GlobalSettings.getInstance().formatKM(km))
    		.append(getString(R.string.service_km))
            .toString();
			
		   if(item.DrivingDuration > 0)
		   {
			   msg += new StringBuilder()
	    		
	    		.append(getString(R.string.driving_duration))
	    		.append(GlobalSettings.getInstance().formatMinute(minute))
	    		.append(getString(R.string.minute))
	            .toString();
		   }
		   
			   
			   
		   
	        TextView tv_driving_distance = (TextView)findViewById(R.id.tv_driving_distance);
	        tv_driving_distance.setText(msg);
	        
			
			
		}
		else
		{
				findViewById(R.id.layout_amap_driving).setVisibility(View.GONE);
		 
		}
		
		//不显示航班号
    	
		findViewById(R.id.flightnumber_layout).setVisibility(View.GONE);
	
    }
    
	@Override
	public void onClick(View v)
	{
	 // Clicks are routed by comparing the view with each stored field; accepting goes through a
	 // confirm dialog before priceOrder runs.
	 if (v.equals(btn_ok)) 
	 {
			//确认接单
		 new AlertDialog.Builder(NewOrderActivity.this)
         .setTitle(R.string.jiedan) 
         .setMessage(R.string.jiedan_confirm)      
         .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
         {
         	
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
        	 priceOrder();
         }
         })
		 .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() 
		 {
	        	
	         @Override
	         public void onClick(DialogInterface dialog, int which)
	         {
	           dialog.cancel();
	         }
		     }).create().show();
	 }
	else if (v.equals(btn_cancel)) 
	{
		//取消
		finish();
	}
	else if (v.equals(btn_add1yuan)) 
	{
		changePrice(1);
	}
	else if (v.equals(btn_add5yuan)) 
	{
		changePrice(5);
	}
	else if (v.equals(btn_add10yuan)) 
	{
		changePrice(10);
	}
	else if (v.equals(btn_sub1yuan)) 
	{
		changePrice(-1);
	}
	else if (v.equals(btn_sub5yuan)) 
	{
		changePrice(-5);
	}
	else if (v.equals(btn_sub10yuan)) 
	{
		changePrice(-10);
	}
	else if (v.equals(card_order_info)) 
	{
		 // The order is handed over through GlobalSettings.mCurrentOrder before OrderMapActivity
		 // opens.
		 GlobalSettings.getInstance().mCurrentOrder = mOrder;
 
		 Intent intent = new Intent();            
		 intent.setClass(NewOrderActivity.this, OrderMapActivity.class);
		 
		 startActivity(intent);
	}
	}


	private void changePrice(int value) 
	{
		// The step is applied first and undone if the result is not positive, e.g. 3 minus 5 gives
		// -2, so mPrice returns to 3 and a warning dialog is shown.
		mPrice += value;
		
		if(mPrice <= 0)
		{
		  mPrice -= value;
		  new AlertDialog.Builder(NewOrderActivity.this)
	      .setTitle(R.string.jiedan) 
	      .setMessage(R.string.jiage_bixu_zhengshu)      
	      .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() 
	      {
	      	
	      @Override
	      public void onClick(DialogInterface dialog, int which)
	      {
	          dialog.dismiss();
	      }
	      }).create().show();
	   }
		
		// The text is refreshed even after an undo, keeping it equal to mPrice.
		tv_price.setText(Order.formatPrice(String.valueOf(mPrice)));
		
	
	}
	
	
	private void priceOrder()
	{
		// Orders that need no quote are accepted with a price of 0.
		if (mOrder.NeedQuote == false) 
		{
			mPrice = 0;
		}

		String url = ApiManager.getSetOrderPriceUrl(mOrder.OrderID, mPrice);
        
		ApiTask task = new ApiTask("setorderprice",url);
        task.execute();
	}


	@Override
	protected void checkApiResult(String command, String jsonStr) 
	{
		// The parent handles its own commands first; only "setorderprice" is processed here.
		super.checkApiResult( command,  jsonStr) ;
		
		if("setorderprice".equals(command))
		{
			 final ApiResult result = new ApiResult(jsonStr);

             if (result.needLogin()) 
             {
                gotoLogin();

              } 
             else if (result.isApiSuccess())
             {
            	 // The local order is marked priced with the price that was sent, before the
            	 // screen closes.
            	 mOrder.QuotedPrice = mPrice;
            	 mOrder.OrderStatus = Order.STATUS_PRICED;
            	 
            	 // For a pushed order, the entry in mNewOrderList with the same OrderID also
            	 // receives the new price and status; the loop stops at the first match.
            	 if(mIsPushOrder)
            	 {
	            	 for (Order o : GlobalSettings.getInstance().mNewOrderList)
					 {
							if (mOrder.OrderID.equals(o.OrderID)) 
							{
								o.QuotedPrice = mOrder.QuotedPrice;
								o.OrderStatus = mOrder.OrderStatus;
								break;
							}
					 }
            	 }
	              
	            finish();
             }
             else
             {
            	 // Any other failure shows the server message and leaves the screen open.
            	 showApiErrorDialog(result.msg);
             }
		}
		
		
	}

}
