/*
 * Lets the driver review a new order, adjust a quote and accept it. onCreate seeds mPrice from the
 * order, binds the views and starts a one-second timer. The timer stops once checkOfferDeadLine
 * finds the order expired and shows a dialog that closes the screen. Accepting asks for
 * confirmation; priceOrder then sends the price under the setorderprice action. On success,
 * checkApiResult records the quote and the priced status, copies them into the shared new-order
 * list for pushed orders, and finishes.
 */
package cn.solrelix.driverapp.order;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.solrelix.driverapp.ApiManager;
import cn.solrelix.driverapp.ApiResult;
import cn.solrelix.driverapp.R;
import cn.solrelix.driverapp.utils.GlobalSettings;

public class NewOrderActivity extends OrderActivity implements View.OnClickListener {
	private Button btn_add1yuan;

	private Button btn_add5yuan;

	private Button btn_add10yuan;

	private Button btn_sub1yuan;

	private Button btn_sub5yuan;

	private Button btn_sub10yuan;

	private Button btn_ok;

	private Button btn_cancel;

	/**
	 * This starting value is always replaced in onCreate.
	 */
	private double mPrice = 58;

	private TextView tv_price;

	private TextView tv_offerdeadline;

	private View card_order_info;

	/**
	 * Created with the activity, so it posts the timer to the looper of the thread that builds the
	 * activity.
	 */
	Handler mHandler = new Handler();
	Runnable mTimerRunnable;
	/**
	 * Cleared in onPause and set in onResume, so no expiry check runs while the screen is in the
	 * background.
	 */
	private boolean mTimerEnable = true;
	/**
	 * Set by getCurrentOrder; checkApiResult reads it to decide whether the shared new-order list
	 * needs the new quote.
	 */
	private boolean mIsPushOrder = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_neworder);

		// mOrder must already be set once super.onCreate returns. An existing quote wins, then the
		// guide price when ShowPrice is set, else 50. For example, QuotedPrice 0 with ShowPrice
		// false gives 50.
		mPrice = mOrder.QuotedPrice;
		if (mPrice == 0) {
			if (mOrder.ShowPrice) {
				mPrice = mOrder.GuidePrice;
			} else {
				mPrice = 50;
			}
		}

		// bindOrder runs after mPrice is chosen, because it shows the price through
		// changePrice(0).
		bindOrder();

		btn_add1yuan = (Button) findViewById(R.id.btn_add1yuan);
		btn_add5yuan = (Button) findViewById(R.id.btn_add5yuan);
		btn_add10yuan = (Button) findViewById(R.id.btn_add10yuan);
		btn_sub1yuan = (Button) findViewById(R.id.btn_sub1yuan);
		btn_sub5yuan = (Button) findViewById(R.id.btn_sub5yuan);
		btn_sub10yuan = (Button) findViewById(R.id.btn_sub10yuan);

		btn_add1yuan.setOnClickListener(this);
		btn_add5yuan.setOnClickListener(this);
		btn_add10yuan.setOnClickListener(this);
		btn_sub1yuan.setOnClickListener(this);
		btn_sub5yuan.setOnClickListener(this);
		btn_sub10yuan.setOnClickListener(this);

		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);

		card_order_info = findViewById(R.id.card_order_info);
		card_order_info.setOnClickListener(this);

		// While paused, keep polling without checking the deadline
		mTimerRunnable = new Runnable() {

			@Override
			public void run() {
				// Once the check returns true, the runnable stops re-posting itself, so the expiry
				// dialog appears only once.
				if (mTimerEnable) {
					if (!checkOfferDeadLine()) {
						mHandler.postDelayed(this, 1000);
					}
				} else {
					mHandler.postDelayed(this, 1000);
				}
			}
		};

		// The first check runs at once, so an order that has already expired shows the dialog
		// without starting the timer.
		if (!checkOfferDeadLine()) {
			mHandler.postDelayed(mTimerRunnable, 1000);
		}
	}

	protected Order getCurrentOrder() {
		Intent intent = getIntent();
		mIsPushOrder = intent.getBooleanExtra(
				GlobalSettings.EXTRA_PUSH_ORDER, false);

		// A pushed order comes from mPushNewOrder; otherwise the order picked in the list is used.
		if (mIsPushOrder) {
			return GlobalSettings.getInstance().mPushNewOrder;
		} else {
			return GlobalSettings.getInstance().mCurrentOrder;
		}
	}

	private boolean checkOfferDeadLine() {
		if (mOrder.isExpired()) {
			// An expired order gets a dialog whose OK button finishes the activity; returning true
			// tells the caller to stop polling.
			AlertDialog.Builder diaBuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.new_order).setMessage(R.string.order_expired)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
							dialog.cancel();

						}
					});

			diaBuilder.create().show();
			return true;
		}

		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();

		mTimerEnable = false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		mTimerEnable = true;

	}

	@Override
	protected void onDestroy() {
		// Removing the pending runnable keeps the timer from firing after the activity is gone.
		mHandler.removeCallbacks(mTimerRunnable);
		super.onDestroy();
	}

	@Override
	protected void bindOrder() {
		super.bindOrder();

		Order order = mOrder;

		TextView guidePriceView = (TextView) findViewById(R.id.tv_guide_price);

		if (order.ShowPrice) {
			guidePriceView.setText(getString(R.string.guide_price)
					+ order.getOrderPrice() + getString(R.string.dollar));
		} else {
			guidePriceView.setText("");
		}

		tv_offerdeadline = (TextView) findViewById(R.id.tv_offerdeadline);
		tv_offerdeadline.setText(order.getOfferDeadLine(this));

		TextView carTypeView = (TextView) findViewById(R.id.tv_cartype);
		carTypeView.setText(order.CarTypeName);

		// When a quote is needed, changePrice(0) just shows the current mPrice; otherwise the
		// quote controls are hidden.
		if (order.NeedQuote) {
			tv_price = (TextView) findViewById(R.id.tv_price);
			changePrice(0);
		} else {
			findViewById(R.id.quote_views).setVisibility(View.GONE);
			findViewById(R.id.do_not_need_quote).setVisibility(View.VISIBLE);
		}

		// Route details appear only for a positive DrivingDistance. The distance is divided by
		// 1000 for formatKM and the duration by 60 for formatMinute. The duration part is added
		// only when it is positive.
		if (mOrder.DrivingDistance > 0) {
			double drivingDistance = mOrder.DrivingDistance / 1000;
			double drivingDuration = mOrder.DrivingDuration / 60;

			String drivingDistanceText = GlobalSettings.getInstance()
					.formatKM(drivingDistance)
					+ getString(R.string.service_km);

			if (mOrder.DrivingDuration > 0) {
				drivingDistanceText += getString(R.string.driving_duration)
						+ GlobalSettings.getInstance().formatMinute(
								drivingDuration) + getString(R.string.minute);
			}

			TextView drivingDistanceView = (TextView) findViewById(R.id.tv_driving_distance);
			drivingDistanceView.setText(drivingDistanceText);
		} else {
			findViewById(R.id.layout_amap_driving).setVisibility(View.GONE);
		}

		findViewById(R.id.flightnumber_layout).setVisibility(View.GONE);

	}

	@Override
	public void onClick(View v) {
		if (v.equals(btn_ok)) {

			// Accepting needs an explicit confirmation; only the positive button sends the price.
			AlertDialog.Builder diaBuilder = new AlertDialog.Builder(this)
					.setTitle(R.string.jiedan).setMessage(R.string.jiedan_confirm)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							priceOrder();
						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});

			diaBuilder.create().show();
		} else if (v.equals(btn_cancel)) {
			finish();
		} else if (v.equals(btn_add1yuan)) {
			changePrice(1);
		} else if (v.equals(btn_add5yuan)) {
			changePrice(5);
		} else if (v.equals(btn_add10yuan)) {
			changePrice(10);
		} else if (v.equals(btn_sub1yuan)) {
			changePrice(-1);
		} else if (v.equals(btn_sub5yuan)) {
			changePrice(-5);
		} else if (v.equals(btn_sub10yuan)) {
			changePrice(-10);
		} else if (v.equals(card_order_info)) {
			GlobalSettings.getInstance().mCurrentOrder = mOrder;

			Intent intent = new Intent();
			intent.setClass(NewOrderActivity.this, OrderMapActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Adds value to mPrice and rejects any result at or below zero by undoing the change and
	 * showing a dialog. For example, mPrice 3 with value -5 gives -2, which is rolled back to 3.
	 * The text is redrawn either way, so changePrice(0) also shows the dialog when mPrice is
	 * already zero or less.
	 */
	private void changePrice(int value) {
		mPrice += value;

		if (mPrice <= 0) {
			mPrice -= value;

			android.support.v7.app.AlertDialog.Builder diaBuilder = new AlertDialog.Builder(
					this).setTitle(R.string.jiedan)
					.setMessage(R.string.jiage_bixu_zhengshu)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			diaBuilder.create().show();
		}

		tv_price.setText(Order.formatPrice(String.valueOf(mPrice)));
	}

	private void priceOrder() {
		// An order that needs no quote is accepted with a price of 0.0.
		if (!mOrder.NeedQuote) {
			mPrice = 0.0;
		}

		String url = ApiManager.getSetOrderPriceUrl(mOrder.OrderID, mPrice);

		ApiTask task = new ApiTask("setorderprice", url);
		task.execute();
	}

	@Override
	protected void checkApiResult(String action, String result) {
		super.checkApiResult(action, result);

		if ("setorderprice".equals(action)) {
			ApiResult apiResult = new ApiResult(result);

			if (apiResult.needLogin()) {
				gotoLogin();
			} else if (apiResult.isApiSuccess()) {
				// The local order changes only after the server confirms the price.
				mOrder.QuotedPrice = mPrice;
				mOrder.OrderStatus = Order.STATUS_PRICED;

				// For a pushed order, the quote and status are copied onto the list entry with the
				// same OrderID so the list shows them.
				if (mIsPushOrder) {
					for (Order order : GlobalSettings.getInstance().mNewOrderList) {
						if (mOrder.OrderID.equals(order.OrderID)) {
							order.QuotedPrice = mOrder.QuotedPrice;
							order.OrderStatus = mOrder.OrderStatus;
							break;
						}
					}
				}

				finish();
			} else {
				// Any other failure shows the server message and keeps the screen open.
				showApiErrorDialog(apiResult.msg);
			}

		}
	}
}
