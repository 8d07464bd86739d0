/*
 * Shows one past order's details: it picks the order by the intent's push flag, lets OrderActivity
 * bind the shared fields, then fills guide price, car type, quote and status.
 */
package cn.solrelix.driverapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

// 历史订单详情
public class HistoryOrderActivity extends OrderActivity {
	private TextView tv_status;
	private TextView tv_price;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_historyorder);

		// Runs after setContentView because bindOrder looks up views in activity_historyorder.
		bindOrder();
	}

	@Override
	protected Order getCurrentOrder() {
		Intent intent = getIntent();
		// 是不是推送过来的
		boolean isPush = intent.getBooleanExtra(GlobalSettings.EXTRA_PUSH_ORDER, false);
		// Pushed intents show the pushed canceled order; otherwise the order a list stored in
		// mCurrentOrder.
		return isPush ? GlobalSettings.getInstance().mPushCancelOrder : GlobalSettings.getInstance().mCurrentOrder;
	}

	@Override
	protected void bindOrder() {
		super.bindOrder();
		Order item = mOrder;
		// 指导价
		TextView tv_guide_price = (TextView) findViewById(R.id.tv_guide_price);
		if (item.ShowPrice) {
			tv_guide_price.setText(getString(R.string.guide_price) + item.getOrderPrice() + getString(R.string.dollar));
		} else {
			tv_guide_price.setText("");
		}

		// 车型
		TextView tv_cartype = (TextView) findViewById(R.id.tv_cartype);
		tv_cartype.setText(item.CarTypeName);

		// 我的报价
		tv_price = (TextView) findViewById(R.id.tv_price);
		// Orders that need no quote hide the price and show the do_not_need_quote view instead.
		if (item.NeedQuote) {
			tv_price.setText(item.getDriverPrice());
		} else {
			tv_price.setVisibility(View.GONE);
			findViewById(R.id.do_not_need_quote).setVisibility(View.VISIBLE);
		}

		// 订单状态
		tv_status = (TextView) findViewById(R.id.tv_status);
		tv_status.setText(item.getStatusRes());
	}
}
