/*
 * Binds bill rows with item_driver_bill on top of OrderAdapter's binding: finished orders show the
 * driver price plus currency suffix, others hide it, and the order number goes into
 * tv_offerdeadline.
 */
package cn.solrelix.driverapp;

import android.content.Context;
import android.view.View;

import java.util.List;

public class DriverBillAdapter extends OrderAdapter {

	public DriverBillAdapter(Context context, List<Order> items) {
		super(context, items);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.item_driver_bill;
	}

	@Override
	protected void bindView(OrderViewHolder holder, Order item) {
		super.bindView(holder, item);
		
		// 价格
		if (item.OrderStatus == Order.STATUS_SERVICE_FINISHED) {
			holder.tv_price.setText(item.getDriverPrice() + mContext.getString(R.string.dollar));
			holder.tv_price.setVisibility(View.VISIBLE);
		} else {
			// Cleared as well as hidden because row holders are reused.
			holder.tv_price.setText("");
			holder.tv_price.setVisibility(View.GONE);
		}

		// 状态
		holder.tv_status.setText(item.getStatusRes());
		
		holder.tv_offerdeadline.setText(item.OrderNO);
	}
}
