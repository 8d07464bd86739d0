/*
 * List adapter for quoted orders. It fills the OrderAdapter row, then sets the price cell and
 * offer deadline, using the item_priced_order layout.
 */
package cn.solrelix.driverapp.order;

import android.content.Context;

import cn.solrelix.driverapp.R;

import java.util.List;

public class PricedOrderAdapter extends OrderAdapter {
    public PricedOrderAdapter(Context context, List<Order> items) {
        super(context, items);
    }

    @Override
    protected void bindView(OrderViewHolder h, Order order){
        super.bindView(h, order);

        // 司机报价
        if (order.NeedQuote) {
            // Shows the driver's price with the currency suffix, or the yiyingdan string when no
            // quote is needed.
            h.tv_price.setText(order.getDriverPrice() + mContext.getString(R.string.dollar));
        } else {
            h.tv_price.setText(R.string.yiyingdan);
        }
        h.tv_offerdeadline.setText(order.getOfferDeadLine(mContext));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.item_priced_order;
    }
}
