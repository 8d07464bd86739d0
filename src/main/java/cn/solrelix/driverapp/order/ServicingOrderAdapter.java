/*
 * Binds rows of the servicing-order list with item_servicing_order. After the base binding, it
 * shows the driver price with the currency suffix when ShowPrice is set, otherwise blanks and
 * hides the price, and it sets the status text on each row.
 */
package cn.solrelix.driverapp.order;

import android.content.Context;
import android.view.View;

import cn.solrelix.driverapp.R;

import java.util.List;

public class ServicingOrderAdapter extends OrderAdapter {

	public ServicingOrderAdapter(Context context, List<Order> orderList) {
		super(context, orderList);
	}

	@Override
	protected void bindView(OrderViewHolder viewHolder, Order order) {
		super.bindView(viewHolder, order);
		
		if (order.ShowPrice) {
			viewHolder.tv_price.setText(order.getDriverPrice() + mContext.getString(R.string.dollar));
			viewHolder.tv_price.setVisibility(View.VISIBLE);
		} else {
			viewHolder.tv_price.setText("");
			viewHolder.tv_price.setVisibility(View.GONE);
		}
		viewHolder.tv_status.setText(order.getStatusRes());
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.item_servicing_order;
	}

}
