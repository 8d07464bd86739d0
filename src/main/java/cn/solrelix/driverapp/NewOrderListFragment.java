/*
 * Shows new orders by reusing GlobalSettings.mNewOrderList and the activity's mNewOrderAdapter
 * instead of its own copies, so both stay shared with the rest of the app.
 */
package cn.solrelix.driverapp;

import android.content.Intent;

public class NewOrderListFragment extends OrderListFragment 
{
	@Override
	protected void initData()
	{
		 mItemList = GlobalSettings.getInstance().mNewOrderList;
	}

	@Override
	protected void initAdapter()
	{
		mOrderAdapter = mActivity.mNewOrderAdapter;
	}

	@Override
	protected String getRefreshApiUrl() 
	{
		return  ApiManager.getNewOrdersUrl(); 
	}

	@Override
	protected void onClickOrder(Order o)
	{
		 // No push extra is set, so NewOrderActivity reads this order from mCurrentOrder.
		 GlobalSettings.getInstance().mCurrentOrder = o;
		 
		 Intent intent = new Intent();            
		 intent.setClass(getContext(), NewOrderActivity.class);
		 
		 startActivity(intent);
	}


}
