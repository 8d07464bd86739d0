/*
 * Draws new-order rows. After the base binding, a row shows the price with a currency suffix only
 * when ShowPrice is set, puts the car type in the status slot, and shows the offer deadline.
 */
package cn.solrelix.driverapp.order;

import android.content.Context;
import android.view.View;

import cn.solrelix.driverapp.R;

import java.util.List;

/**
 * 新的订单ListAdapter
 */
public class NewOrderAdapter extends OrderAdapter {

    public NewOrderAdapter(Context context, List<Order> itemList) {
        super(context, itemList);
    }

    @Override
    protected void bindView(OrderViewHolder holder, Order item) {
        super.bindView(holder, item);

        if (item.ShowPrice) {
            holder.tv_price.setText(item.getOrderPrice()
                    + mContext.getString(R.string.dollar));
            holder.tv_price.setVisibility(View.VISIBLE);
        } else {
            // Rows are recycled, so the text is cleared as well as hidden; otherwise a row without
            // a price could keep an earlier order's value.
            holder.tv_price.setText("");
            holder.tv_price.setVisibility(View.GONE);
        }

        holder.tv_status.setText(item.CarTypeName);

        holder.tv_offerdeadline.setText(item.getOfferDeadLine(mContext));
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.item_new_order;
    }

}
