/*
 * Shows a past order's details. getCurrentOrder picks the order from GlobalSettings: the pushed
 * cancelled order when the launching intent sets EXTRA_PUSH_ORDER, otherwise the currently
 * selected order. bindOrder fills the price, car type, status and day-rent views. Tapping the
 * order card stores the order in the shared mCurrentOrder slot and opens OrderMapActivity.
 */
package cn.solrelix.driverapp.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.solrelix.driverapp.R;
import cn.solrelix.driverapp.utils.GlobalSettings;

/**
 * 历史订单详情
 */
public class HistoryOrderActivity extends OrderActivity implements View.OnClickListener {

    private TextView tv_price;

    private View card_order_info;

    private TextView tv_status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);



        // The layout must be set before bindOrder, since every view lookup there goes through
        // findViewById.
        setContentView(R.layout.activity_historyorder);

        card_order_info = findViewById(R.id.card_order_info);
        card_order_info.setOnClickListener(this);

        bindOrder();
    }

    protected Order getCurrentOrder() {
        Intent intent = getIntent();
        boolean isPushOrder = intent.getBooleanExtra(GlobalSettings.EXTRA_PUSH_ORDER,
                false);

        if (isPushOrder) {
            return GlobalSettings.getInstance().mPushCancelOrder;
        } else {
            return GlobalSettings.getInstance().mCurrentOrder;
        }
    }

    @Override
    protected void bindOrder() {
        super.bindOrder();

        Order order = mOrder;
        TextView guidesPriceView = (TextView) findViewById(R.id.tv_guide_price);

        if (order.ShowPrice) {
            // The text is the guide-price label, then getOrderPrice(), then the currency string;
            // when ShowPrice is false the view is blanked.
            guidesPriceView.setText(getString(R.string.guide_price)
                    + order.getOrderPrice() + getString(R.string.dollar));
        } else {
            guidesPriceView.setText("");
        }

        TextView carTypeView = (TextView) findViewById(R.id.tv_cartype);
        carTypeView.setText(order.CarTypeName);

        tv_price = (TextView) findViewById(R.id.tv_price);

        // An order that needed no quote hides the driver price and shows the do_not_need_quote
        // notice instead.
        if (order.NeedQuote) {
            tv_price.setText(order.getDriverPrice());
        } else {
            tv_price.setVisibility(View.GONE);
            findViewById(R.id.do_not_need_quote).setVisibility(View.VISIBLE);
        }

        tv_status = (TextView) findViewById(R.id.tv_status);
        tv_status.setText(order.getStatusRes());

        if (order.isDayRent()) {
            View layoutDayRent = findViewById(R.id.dayrent_details);
            // The day-rent views are null-checked, so a layout without them still binds.
            if (layoutDayRent != null) {
                layoutDayRent.setVisibility(View.VISIBLE);
            }
            TextView dayRentDetail = (TextView) findViewById(R.id.dayrent_details_text);
            if (dayRentDetail != null) {
                dayRentDetail.setText(order.getDayrentDetail());
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.equals(card_order_info)) {
            // The order is handed over through the shared mCurrentOrder slot, replacing whatever
            // order was selected there before.
            GlobalSettings.getInstance().mCurrentOrder = mOrder;

            Intent intent = new Intent();
            intent.setClass(HistoryOrderActivity.this, OrderMapActivity.class);
            startActivity(intent);
        }
    }

}
