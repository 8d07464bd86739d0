/*
 * Servicing-order tab of the order list. It uses GlobalSettings' mServicingOrderList and the host
 * activity's mServicingOrderAdapter, refreshes from the servicing-orders API URL, and opens
 * WaittingStartActivity when an order is tapped.
 */
package cn.solrelix.driverapp.order;

import android.content.Intent;

import cn.solrelix.driverapp.ApiManager;
import cn.solrelix.driverapp.WaittingStartActivity;
import cn.solrelix.driverapp.utils.GlobalSettings;

public class ServicingOrderListFragment extends OrderListFragment {

	@Override
	protected void initData() {
		mItemList = GlobalSettings.getInstance().mServicingOrderList;
	}

	@Override
	protected void initAdapter() {
		mOrderAdapter = mActivity.mServicingOrderAdapter;
	}

	@Override
	protected String getRefreshApiUrl() {
		return ApiManager.getServicingOrdersUrl();
	}

	@Override
	protected void onClickOrder(Order order) {
		// The tapped order is handed over through GlobalSettings.mCurrentOrder rather than intent
		// extras, so it is set before the activity starts.
		GlobalSettings.getInstance().mCurrentOrder = order;
		Intent intent = new Intent();
		intent.setClass(getContext(), WaittingStartActivity.class);
		startActivity(intent);
	}

}
