/*
 * Lists finished orders with item_history_order, reusing each row's price text view to show the
 * order's status instead of a price.
 */
package cn.solrelix.driverapp.order;

import android.content.Context;

import cn.solrelix.driverapp.R;

import java.util.List;

public class HistoryOrderAdapter extends OrderAdapter {

	public HistoryOrderAdapter(Context context, List<Order> itemList) {
		super(context, itemList);
	}

	@Override
	protected void bindView(OrderViewHolder holder, Order item) {
		super.bindView(holder,item);

		holder.tv_price.setText(item.getStatusRes());
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.item_history_order;
	}

}
