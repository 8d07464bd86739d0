/*
 * Lists past orders with item_history_order, reusing OrderAdapter's binding but putting the
 * order's status text into the tv_price view.
 */
package cn.solrelix.driverapp;

import android.content.Context;

import java.util.List;

public class HistoryOrderAdapter extends OrderAdapter {

	public HistoryOrderAdapter(Context context, List<Order> items) {
		super(context, items);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.item_history_order;
	}

	@Override
	protected void bindView(OrderViewHolder holder, Order item) {
		super.bindView(holder, item);
		
		// 状态
		holder.tv_price.setText(item.getStatusRes());
	}
}
