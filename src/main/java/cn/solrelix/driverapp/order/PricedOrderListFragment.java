/*
 * Order list for quoted orders. It binds to GlobalSettings.mPricedOrderList, reuses the activity's
 * priced-order adapter, refreshes from the quoted-orders URL and opens PricedOrderActivity on tap.
 */
package cn.solrelix.driverapp.order;

import android.content.Intent;

import cn.solrelix.driverapp.ApiManager;
import cn.solrelix.driverapp.utils.GlobalSettings;

public class PricedOrderListFragment extends OrderListFragment {
    @Override
    protected void initData() {
        mItemList = GlobalSettings.getInstance().mPricedOrderList;
    }

    @Override
    protected void initAdapter() {
        // Reuses the adapter instance held by the host activity rather than creating one.
        mOrderAdapter = mActivity.mPricedOrderAdapter;
    }

    @Override
    protected String getRefreshApiUrl() {
        return ApiManager.getQuotedOrdersUrl();
    }

    @Override
    protected void onClickOrder(Order order) {
        // 行程详情页面
        GlobalSettings.getInstance().mCurrentOrder = order;
        Intent intent = new Intent();
        intent.setClass(getContext(), PricedOrderActivity.class);
        startActivity(intent);
    }
}
