/*
 * Detail screen for an order the driver has quoted on, built on OrderActivity. After the layout is
 * set, bindOrder adds the guide price, car type, offer deadline, and either the driver's quote or
 * a "no quote needed" indicator. Tapping the order-info card opens OrderMapActivity for this
 * order.
 */
package cn.solrelix.driverapp.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.solrelix.driverapp.R;
import cn.solrelix.driverapp.utils.GlobalSettings;

public class PricedOrderActivity extends OrderActivity implements View.OnClickListener {
    private View card_order_info;
    private TextView tv_price;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before bindOrder because bindOrder looks up its views.
        setContentView(R.layout.activity_pricedorder);

        card_order_info = findViewById(R.id.card_order_info);
        card_order_info.setOnClickListener(this);

        bindOrder();
    }

    @Override
    protected void bindOrder() {
        super.bindOrder();

        Order order = mOrder;

        TextView tv_guide_price = (TextView) findViewById(R.id.tv_guide_price);
        // With ShowPrice the text is the guide-price label, then getOrderPrice(), then the
        // currency string; otherwise it is cleared.
        if (order.ShowPrice)
            tv_guide_price.setText(getString(R.string.guide_price) + order.getOrderPrice() + getString(R.string.dollar));
        else
            tv_guide_price.setText("");

        TextView tv_cartype = (TextView) findViewById(R.id.tv_cartype);
        tv_cartype.setText(order.CarTypeName);

        TextView tv_offerdeadline = (TextView) findViewById(R.id.tv_offerdeadline);
        tv_offerdeadline.setText(order.getOfferDeadLine(this));

        tv_price = (TextView)findViewById(R.id.tv_price);
        // Orders that need a quote show the driver's price. Others hide it and reveal the
        // do_not_need_quote view.
        if (order.NeedQuote) {
            tv_price.setText(order.getDriverPrice());
        } else {
            // 不需要报价
            tv_price.setVisibility(View.GONE);
            findViewById(R.id.do_not_need_quote).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(card_order_info)) {
            // 行程详情页面
            GlobalSettings.getInstance().mCurrentOrder = mOrder;
            Intent intent = new Intent();
            intent.setClass(this, OrderMapActivity.class);
            startActivity(intent);
        }
    }
}
