/*
 * List adapter for quoted orders that reuses OrderAdapter's row binding on the item_priced_order
 * layout and adds the price and offer deadline.
 */
package cn.solrelix.driverapp;

import android.content.Context;

import java.util.List;

public class PricedOrderAdapter extends OrderAdapter {
    public PricedOrderAdapter(Context context, List<Order> dataSet) {
        super(context, dataSet);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.item_priced_order;
    }

    @Override
    protected void bindView(final OrderViewHolder holder, final Order item) {
        super.bindView(holder, item);
        // Quoted orders show the driver's price with the currency suffix; otherwise the fixed
        // yiyingdan string is shown.
        if (item.NeedQuote) {
            holder.tv_price.setText(item.getDriverPrice() + mContext.getString(R.string.dollar));
        } else {
            holder.tv_price.setText(R.string.yiyingdan);
        }

        holder.tv_offerdeadline.setText(item.getOfferDeadLine(mContext));
    }
}
