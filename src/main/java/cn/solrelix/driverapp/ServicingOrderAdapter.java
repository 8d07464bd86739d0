/*
 * Fills the servicing-order row layout; the price, followed by the currency string, is shown only
 * when ShowPrice is set, otherwise it is cleared and hidden, and the status text comes from the
 * order.
 */
package cn.solrelix.driverapp;

import android.content.Context;
import android.view.View;

import java.util.List;

public class ServicingOrderAdapter extends OrderAdapter{
	public ServicingOrderAdapter(Context ctx, List<Order> list) {
		super(ctx, list);
	}
	
	@Override
	protected int getLayoutResId() {
		return R.layout.item_servicing_order;
	}
	
	@Override
	protected void bindView(OrderViewHolder holder, Order item) {
		super.bindView(holder, item);
		if(item.ShowPrice){
			holder.tv_price.setText(new StringBuilder().append( item.getDriverPrice()).append(mContext.getString(R.string.dollar)).toString());
			holder.tv_price.setVisibility(View.VISIBLE);
		}else{
			holder.tv_price.setText("");
			holder.tv_price.setVisibility(View.GONE);
		}
		holder.tv_status.setText(item.getStatusRes());
	}

}
