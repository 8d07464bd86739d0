/*
 * Gives order screens a shared base. It loads the order from GlobalSettings.mCurrentOrder, fills
 * whichever order views the subclass layout contains, and starts service for the order. Starting
 * service marks the order as started, syncs that status into the global priced and servicing
 * lists, records the first location, starts OrderLocationService and hands over to
 * ServicingOrderActivity.
 */
package cn.solrelix.driverapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Iterator;

public class OrderActivity extends SubActivity {
	protected Order mOrder;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the order is null, finish() is called, but onCreate still returns normally, so
        // subclass code after super.onCreate runs with mOrder null.
        mOrder = getCurrentOrder();
        if (mOrder == null) {
            finish();
        }
    }
    
    protected Order getCurrentOrder(){
		return GlobalSettings.getInstance().mCurrentOrder;    	
    }
    
    /**
     * Every view is looked up and null-checked, so subclass layouts may leave out any of these
     * ids.
     */
    protected void bindOrder(){
    	Order item = mOrder;
    	TextView tv;
        
    	tv = (TextView)findViewById(R.id.tv_order_type_and_time);
 		if(tv != null){
 			StringBuilder sb = new StringBuilder();
 			sb.append(item.getUseTime(this)).append(" (").append(item.getProductType(this)).append(")");
 			tv.setText(sb.toString());
 		}
 		
 		tv = (TextView)findViewById(R.id.tv_start_address);
 		if(tv != null){
 			tv.setText(item.StartAddr);
 		} 
 		
 		tv = (TextView)findViewById(R.id.tv_end_address);
 		if(tv != null){
 			if(item.isDayRent()){
 				tv.setText(item.getUseDaysDes() + "（点击查看详细行程）");
 			}
 			else{
 				tv.setText(item.EndAddr);
 			}
 						
 		} 
 		
 		// Day-rent screens label the price with the plan mode. The time and distance price row is
 		// shown only in the mode other than DayRentAssignType 2.
 		if(item.isDayRent()){
 			tv = (TextView)findViewById(R.id.my_price);
 			if(tv != null){
 				int moshi = R.string.taocanmoshi;
 				if(item.isDayRentXingChengMouShi()){
 					moshi = R.string.xingchengmoshi;
 				}
 				String priceTitle = getString(R.string.my_price) + "(" + getString(moshi) + ")";
 				tv.setText(priceTitle);
 			} 
 			
 			if(!item.isDayRentXingChengMouShi()){
 				View rootView = findViewById(R.id.time_distance_price);
 				if(rootView != null){
 	 				rootView.setVisibility(View.VISIBLE);
	 				tv = (TextView)findViewById(R.id.time_distance_price_text);
	 				if(tv != null){
	 					tv.setText(getString(R.string.drivertimedistanceprice)+mOrder.getDriverTimeDistancePrice());
	 				} 					
 				} 			
 			} 			
 		}    	
    	
    	
		setTitle(mOrder.OrderNO); 		
    	
    }
    
    /**
     * The status and timestamp are set before checkOrderListStatus so that the copies in the lists
     * receive STATUS_SERVICE_STARTED.
     */
    protected void startOrderService(){    	
    	GlobalSettings.getInstance().mServicingOrder = mOrder;
    	
    	mOrder.OrderStatus = Order.STATUS_SERVICE_STARTED;
    	mOrder.StatusChanged = true;
		mOrder.ServiceStartTime = System.currentTimeMillis();				
		checkOrderListStatus();

		
		// A location is recorded only when the global location has data. It is cloned so that
		// later updates to the global object do not change the stored point.
		if(GlobalSettings.getInstance().mLocation.mHasData){
			mOrder.mLatestLocation = GlobalSettings.getInstance().mLocation.clone();
			mOrder.mLocations.add(mOrder.mLatestLocation);
		}
		
		startService(new Intent(this,OrderLocationService.class));
		
		startServiceActivity();
   	
    }
    
    /**
     * finish() removes this screen, so going back from the servicing screen does not return to it.
     */
    protected void startServiceActivity(){   	
    	Intent intent = new Intent();
    	intent.setClass(this, ServicingOrderActivity.class);
    	startActivity(intent);
    	
    	finish();		
    }
    
    // The refresh flag is only set when the order is in neither list
    protected void checkOrderListStatus(){    
    	// Lists are matched by OrderID, not by reference. A match in the priced list is updated
    	// and then removed from that list.
    	Iterator<Order> it = GlobalSettings.getInstance().mPricedOrderList.iterator();
    	while(it.hasNext()){
    		Order order = it.next();
    		if(mOrder.OrderID.equals(order.OrderID)){
    			order.OrderStatus = mOrder.OrderStatus;
    			order.StatusChanged = true;
				
				it.remove();
				return;
			}
		}
    	
    	// A match in the servicing list is updated in place and kept.
    	for(Order order : GlobalSettings.getInstance().mServicingOrderList){
    		if(mOrder.OrderID.equals(order.OrderID)){
    			order.OrderStatus = mOrder.OrderStatus;
    			order.StatusChanged = true;
    			
    			return;
			}
		}
    	
    	GlobalSettings.getInstance().mNeedRefresh = true;
    }

}
