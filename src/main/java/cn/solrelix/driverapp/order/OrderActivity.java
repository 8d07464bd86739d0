/*
 * Base screen for a single order, taken from the global current order; when none is set it
 * finishes immediately. bindOrder fills whichever order views the subclass layout contains.
 * startOrderService marks the order started, syncs its status into the global order lists, records
 * the first track point, starts OrderLocationService and switches to ServicingOrderActivity.
 */
package cn.solrelix.driverapp.order;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.solrelix.driverapp.R;
import cn.solrelix.driverapp.SubActivity;
import cn.solrelix.driverapp.utils.GlobalSettings;

import java.util.Iterator;

public class OrderActivity extends SubActivity {
	protected Order mOrder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mOrder = getCurrentOrder();
		if (mOrder == null) {
			this.finish();
			return;
		}
	}

	protected Order getCurrentOrder() {
		return GlobalSettings.getInstance().mCurrentOrder;
	}

	/**
	 * Each view lookup is null-checked, so layouts that omit any of these views still bind.
	 */
	protected void bindOrder() {
		Order order = mOrder;

		TextView timeTextView = (TextView) findViewById(R.id.tv_order_type_and_time);
		if (timeTextView != null) {
			timeTextView.setText(order.getUseTime(this) + " (" + order.getProductType(this) + ")");
		}

		TextView startAddTextView = (TextView) findViewById(R.id.tv_start_address);
		if (startAddTextView != null) {
			startAddTextView.setText(order.StartAddr);
		}

		TextView endTextView = (TextView) findViewById(R.id.tv_end_address);
		if (endTextView != null) {
			if (order.isDayRent()) {
				endTextView.setText(order.getUseDaysDes() + "（点击查看详细行程）");
			} else {
				endTextView.setText(order.EndAddr);
			}
		}

		if (order.isDayRent()) {
			TextView title = (TextView) findViewById(R.id.my_price);
			if (title != null) {
				int dayMode = order.isDayRentXingChengMouShi() ? R.string.xingchengmoshi : R.string.taocanmoshi;
				title.setText(getString(R.string.my_price) + "(" + getString(dayMode) + ")");
			}

			// Only package-mode day-rent orders show the driver's time and distance rates and the
			// package detail.
			if (!order.isDayRentXingChengMouShi()) {
				/** 行程模式下隐藏此项 **/
				View timeDistancePrice = findViewById(R.id.time_distance_price);
				if (timeDistancePrice != null) {
					timeDistancePrice.setVisibility(View.VISIBLE);

					TextView timeDistancePriceText = (TextView) findViewById(R.id.time_distance_price_text);
					if (timeDistancePriceText != null) {
						timeDistancePriceText.setText(getString(R.string.drivertimedistanceprice) + order.getDriverTimeDistancePrice());
					}

					TextView taocanDay = (TextView) findViewById(R.id.taocan_day_text);
					if (taocanDay != null) {
						taocanDay.setText(order.getTaoCanDayDetail());
					}
				}
			}
		}

		setTitle(mOrder.OrderNO);
	}

	protected void startOrderService() {
		GlobalSettings.getInstance().mServicingOrder = mOrder;
		// The status is set before checkOrderListStatus so the copies in the global lists receive
		// STATUS_SERVICE_STARTED.
		mOrder.OrderStatus = Order.STATUS_SERVICE_STARTED;
		mOrder.StatusChanged = true;

		mOrder.ServiceStartTime = System.currentTimeMillis();

		checkOrderListStatus();

		// record the current location as the first track point
		if (GlobalSettings.getInstance().mLocation.mHasData) {
			mOrder.mLatestLocation = GlobalSettings.getInstance().mLocation.clone();
			mOrder.mLocations.add(mOrder.mLatestLocation);
		}

		Intent startIntent = new Intent(this, OrderLocationService.class);
		startService(startIntent);

		startServiceActivity();
	}

	protected void startServiceActivity() {
		Intent intent = new Intent();
		intent.setClass(this, ServicingOrderActivity.class);
		startActivity(intent);

		this.finish();
	}

	/**
	 * A match in the priced list gets the new status and is removed from that list; a match in the
	 * servicing list is updated in place. If neither list holds the order ID, a global refresh is
	 * flagged instead.
	 */
	protected void checkOrderListStatus() {
		for (Iterator<Order> it = GlobalSettings.getInstance().mPricedOrderList.iterator(); it.hasNext();) {
			Order loadedOrder = it.next();
			if (mOrder.OrderID.equals(loadedOrder.OrderID)) {
				loadedOrder.OrderStatus = mOrder.OrderStatus;
				loadedOrder.StatusChanged = true;
				it.remove();
				return;
			}
		}

		for (Order loadedOrder : GlobalSettings.getInstance().mServicingOrderList) {
			if (mOrder.OrderID.equals(loadedOrder.OrderID)) {
				loadedOrder.OrderStatus = mOrder.OrderStatus;
				loadedOrder.StatusChanged = true;
				return;
			}
		}

		GlobalSettings.getInstance().mNeedRefresh = true;
	}
}
