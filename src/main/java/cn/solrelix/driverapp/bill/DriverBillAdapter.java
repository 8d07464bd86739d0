/*
 * Fills the shared order rows for the bill layout, adding the driver's price on finished orders
 * and putting the status and the order number into each row.
 */
package cn.solrelix.driverapp.bill;

import android.content.Context;
import android.view.View;

import cn.solrelix.driverapp.R;
import cn.solrelix.driverapp.order.Order;
import cn.solrelix.driverapp.order.OrderAdapter;

import java.util.List;

public class DriverBillAdapter extends OrderAdapter {
    public DriverBillAdapter(Context context, List<Order> itemList) {
        super(context, itemList);
    }

    @Override
    protected void bindView(OrderViewHolder viewholder, Order order) {
        super.bindView(viewholder, order);

        // Unfinished rows clear and hide the price, so a reused row never keeps a price from an
        // earlier order.
        if (order.OrderStatus == Order.STATUS_SERVICE_FINISHED) {
            viewholder.tv_price.setText(order.getDriverPrice() + mContext.getString(R.string.dollar));
            viewholder.tv_price.setVisibility(View.VISIBLE);
        } else {
            viewholder.tv_price.setText("");
            viewholder.tv_price.setVisibility(View.GONE);
        }

        viewholder.tv_status.setText(order.getStatusRes());

        // 用来显示订单号
        viewholder.tv_offerdeadline.setText(order.OrderNO);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.item_driver_bill;
    }
}
