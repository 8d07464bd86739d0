/*
 * Sets up the order list for new orders. Its items are the shared GlobalSettings.mNewOrderList,
 * its adapter is the one the host activity holds, and it refreshes from the new-orders URL.
 * Tapping an order stores it in GlobalSettings.mCurrentOrder before opening NewOrderActivity.
 */
package cn.solrelix.driverapp.order;

import android.content.Intent;

import cn.solrelix.driverapp.ApiManager;
import cn.solrelix.driverapp.utils.GlobalSettings;

/**
 * 新订单列表
 */
public class NewOrderListFragment extends OrderListFragment {

	@Override
	protected void initData() {
		// Takes the shared list object itself rather than a copy.
		mItemList = GlobalSettings.getInstance().mNewOrderList;
	}

	@Override
	protected void initAdapter() {
		mOrderAdapter = mActivity.mNewOrderAdapter;
	}


	@Override
	protected String getRefreshApiUrl() {
		return ApiManager.getNewOrdersUrl();
	}

	@Override
	protected void onClickOrder(Order order) {
		GlobalSettings.getInstance().mCurrentOrder = order;

		Intent intent = new Intent();
		intent.setClass(getContext(), NewOrderActivity.class);
		startActivity(intent);
	}
}
