/*
 * Shows the details of one quoted order. onCreate inflates the layout, makes the order card
 * clickable and fills the views through bindOrder, which adds guide price, car type, offer
 * deadline and the driver's price on top of the base class binding. Tapping the card puts the
 * order into GlobalSettings and opens OrderMapActivity.
 */
package cn.solrelix.driverapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import cn.solrelix.driverapp.order.OrderMapActivity;

public class PricedOrderActivity extends OrderActivity implements View.OnClickListener {
    private View card_order_info;
    private TextView tv_price;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pricedorder);
        card_order_info = findViewById(R.id.card_order_info);
        card_order_info.setOnClickListener(this);
        // Called after setContentView, since every findViewById in bindOrder needs the inflated
        // layout.
        bindOrder();
    }

    @Override
    protected void bindOrder() {
        super.bindOrder();
        Order item = mOrder;
        TextView tv_guide_price = (TextView) findViewById(R.id.tv_guide_price);
        // ShowPrice only decides whether the guide price text is filled or blanked; the view stays
        // visible either way.
        if (item.ShowPrice) {
            tv_guide_price.setText(getString(R.string.guide_price) + item.getOrderPrice() + getString(R.string.dollar));
        } else {
            tv_guide_price.setText("");
        }


        TextView tv_cartype = (TextView) findViewById(R.id.tv_cartype);
        tv_cartype.setText(item.CarTypeName);
		
        TextView tv_offerdeadline = (TextView) findViewById(R.id.tv_offerdeadline);
        tv_offerdeadline.setText(item.getOfferDeadLine(this));

        tv_price = (TextView) findViewById(R.id.tv_price);
        // Orders that need no quote hide the price view and show the do_not_need_quote view in its
        // place.
        if (item.NeedQuote) {
            tv_price.setText(item.getDriverPrice());
        } else {
            tv_price.setVisibility(View.GONE);
            findViewById(R.id.do_not_need_quote).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(card_order_info)) {
            // The intent carries no extras, so the order reaches the next screen only through the
            // shared GlobalSettings.mCurrentOrder field.
            GlobalSettings.getInstance().mCurrentOrder = mOrder;
            Intent intent = new Intent();
            intent.setClass(this, OrderMapActivity.class);
            startActivity(intent);
        }
    }
}
