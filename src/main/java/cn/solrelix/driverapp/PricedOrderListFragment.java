/*
 * Quoted-order tab of the order list. It works on the shared GlobalSettings.mPricedOrderList and
 * the host activity's adapter, refreshes from the quoted-orders URL and opens PricedOrderActivity
 * on a tap.
 */
package cn.solrelix.driverapp;

import android.content.Intent;

public class PricedOrderListFragment extends OrderListFragment {
    @Override
    protected void initData() {
        // This holds the global list by reference, so removals PushHelper makes on bidding or
        // cancel pushes show up here.
        mItemList = GlobalSettings.getInstance().mPricedOrderList;
    }

    @Override
    protected void initAdapter() {
        mOrderAdapter = mActivity.mPricedOrderAdapter;
    }

    @Override
    protected String getRefreshApiUrl() {
        return ApiManager.getQuotedOrdersUrl();
    }

    @Override
    protected void onClickOrder(Order o) {
        GlobalSettings.getInstance().mCurrentOrder = o;
        Intent intent = new Intent();
        intent.setClass(getContext(), PricedOrderActivity.class);
        startActivity(intent);
    }
}
