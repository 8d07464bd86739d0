/*
 * Lists orders in service from the shared global list through the activity's adapter and refreshes
 * from the servicing-orders URL. Tapping stores the order globally and opens the wait-to-start
 * screen.
 */
package cn.solrelix.driverapp;

import android.content.Intent;

public class ServicingOrderListFragment extends OrderListFragment{
	
	protected void initData() {
		mItemList = GlobalSettings.getInstance().mServicingOrderList;
	}
	
	protected void initAdapter() {
		mOrderAdapter = mActivity.mServicingOrderAdapter;
	}
	
	public ServicingOrderListFragment(){
		
	}
	
	protected String getRefreshApiUrl() {
		return ApiManager.getServicingOrdersUrl();
	}
	
	protected void onClickOrder(Order o)
	{
		GlobalSettings.getInstance().mCurrentOrder = o;
		
		Intent intent = new Intent();
		intent.setClass(getContext(), WaittingStartActivity.class);
		startActivity(intent);
	}
}
