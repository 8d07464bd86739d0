/*
 * Main order screen with three swipeable tabs: new, priced and servicing orders. The tabs show
 * lists held in the GlobalSettings singleton, each with a fragment and an adapter created here. A
 * self-reposting one-second Handler timer prunes expired or changed orders on every tick and
 * re-fetches all three lists every 60 ticks. Each fetch runs as an OrdersApiTask whose result
 * replaces the target list's contents under mLock. onResume reconciles the lists, moving status-2
 * orders from the new list into the priced list, and the tab indicators cross-fade while the pager
 * is being swiped.
 */
package cn.solrelix.driverapp.order;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;

import cn.solrelix.driverapp.ApiManager;
import cn.solrelix.driverapp.ApiResult;
import cn.solrelix.driverapp.BusService;
import cn.solrelix.driverapp.DriverLocationService;
import cn.solrelix.driverapp.HttpGetTask;
import cn.solrelix.driverapp.NavActivity;
import cn.solrelix.driverapp.R;
import cn.solrelix.driverapp.WaittingStartActivity;
import cn.solrelix.driverapp.data.PreferenceStore;
import cn.solrelix.driverapp.utils.GlobalSettings;
import cn.solrelix.driverapp.utils.PushHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListActivity extends NavActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	private ViewPager mViewPager;
	private List<Fragment> mTabs = new ArrayList<Fragment>();

	private FragmentPagerAdapter mAdapter;

	private List<View> mTabIndicator = new ArrayList<View>();
	private int mBGColor;

	protected OrderAdapter mNewOrderAdapter;
	protected OrderAdapter mPricedOrderAdapter;
	protected OrderAdapter mServicingOrderAdapter;

	/**
	 * Guards structural changes to the three shared lists: pruning, reconciling and replacing
	 * after a fetch. Adapters are notified after the lock is released.
	 */
	private Object mLock = new Object();

	Handler mHandler = new Handler();
	Runnable mTimerRunnable;
	/**
	 * Cleared in onPause and set in onResume. The timer keeps ticking either way and only skips
	 * its work while the flag is false.
	 */
	private boolean mTimerEnable = true;
	/**
	 * Counts every tick, paused or not, so full refreshes run on ticks 0, 60, 120 and so on when
	 * they land while enabled.
	 */
	private int timerN = 0;

	public static final String EXTRA_INIT_TAB = "INIT_TAB";
	public static final String EXTRA_CHECK_STARTED_ORDER = "CHECK_STARTED_ORDER";
	PreferenceStore mPref;

	private boolean mCheckStartedOrder = true;
	int mStartTab = 0;

	@Override
	public void initActivity(Bundle savedInstanceState) {
		setContentView(R.layout.activity_orders);
		if (GlobalSettings.getInstance().isDebug) {
			setTitle("测试版本，请勿发布！！！！！！");
		}

		mPref = new PreferenceStore(this);
		Intent intent = getIntent();
		// A missing extra and an explicit 0 look the same here. Either one switches to the
		// servicing tab (2) when servicing orders already exist, while any other requested tab is
		// kept.
		mStartTab = intent.getIntExtra(EXTRA_INIT_TAB, 0);
		if (mStartTab == 0 && GlobalSettings.getInstance().mServicingOrderList.size() > 0) {
			mStartTab = 2;
		}
		mCheckStartedOrder = intent.getBooleanExtra(EXTRA_CHECK_STARTED_ORDER, true);

		GlobalSettings.getInstance().mToken = mPref.getToken();
		GlobalSettings.getInstance().mClientID = mPref.getClientID();
		// A client ID is generated as a random UUID only when none is stored, and it is saved so
		// later launches reuse it.
		if (TextUtils.isEmpty(GlobalSettings.getInstance().mClientID)) {
			GlobalSettings.getInstance().mClientID = UUID.randomUUID().toString();
			mPref.setClientID(GlobalSettings.getInstance().mClientID);
		}
		if (!GlobalSettings.getInstance().mUserInfo.mHasData) {
			GlobalSettings.getInstance().mUserInfo.GetInfo();
		}
		PushHelper.bindAccount();

		mViewPager = (ViewPager) findViewById(R.id.id_viewpager);
		mBGColor = getResources().getColor(R.color.theme_primary_dark);
		// initDatas has to run before setAdapter, because it builds mAdapter, and before the
		// checkOfferDeadLine call below, which uses the order adapters it creates.
		initDatas();
		mViewPager.setAdapter(mAdapter);
		mViewPager.setOnPageChangeListener(this);

		startService(new Intent(this, BusService.class));
		startService(new Intent(this, DriverLocationService.class));

		// Each run reposts itself 1000 ms later. The first run happens one second after start with
		// timerN at 0, so it also triggers a full refresh.
		mTimerRunnable = new Runnable() {

			@Override
			public void run() {
				if (mTimerEnable) {
					checkOfferDeadLine();

					if (timerN % 60 == 0) {
						RefreshAll();
					}
				}
				timerN++;
				mHandler.postDelayed(mTimerRunnable, 1000);
			}
		};
		// Prunes once right away instead of waiting for the first tick.
		checkOfferDeadLine();
		mHandler.postDelayed(mTimerRunnable, 1000);
		setCurrentTab(mStartTab);
	}

	/**
	 * New orders are dropped when their status is no longer 1 or they have expired; priced orders
	 * are dropped only when expired. Removal goes through the iterator so the list can be changed
	 * while it is walked.
	 */
	private void checkOfferDeadLine() {
		boolean newChanged = false;
		boolean pricedChanged = false;
		synchronized (mLock) {
			Iterator<Order> iterator = GlobalSettings.getInstance().mNewOrderList.iterator();
			while (iterator.hasNext()) {
				Order order = iterator.next();
				if (order.OrderStatus != Order.STATUS_NEW || order.isExpired()) {
					iterator.remove();
					newChanged = true;
				}
			}
			Iterator<Order> priceIterator = GlobalSettings.getInstance().mPricedOrderList.iterator();
			while (priceIterator.hasNext()) {
				Order order = priceIterator.next();
				if (order.isExpired()) {
					priceIterator.remove();
					pricedChanged = true;
				}
			}

		}
		if (newChanged) {
			mNewOrderAdapter.notifyDataSetChanged();
		}
		if (pricedChanged) {
			mPricedOrderAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Each fragment gets a direct reference to this activity. The activity's adapters wrap the
	 * GlobalSettings list objects themselves, which later refreshes clear and refill in place, so
	 * notifyDataSetChanged is enough to redraw.
	 */
	private void initDatas() {
		mNewOrderAdapter = new NewOrderAdapter(this, GlobalSettings.getInstance().mNewOrderList);
		OrderListFragment newOrderFragment = new NewOrderListFragment();
		newOrderFragment.mActivity = this;
		mTabs.add(newOrderFragment);
		mPricedOrderAdapter = new PricedOrderAdapter(this, GlobalSettings.getInstance().mPricedOrderList);
		OrderListFragment pricedOrderFragment = new PricedOrderListFragment();
		pricedOrderFragment.mActivity = this;
		mTabs.add(pricedOrderFragment);
		mServicingOrderAdapter = new ServicingOrderAdapter(this, GlobalSettings.getInstance().mServicingOrderList);
		OrderListFragment servicingOrderFragment = new ServicingOrderListFragment();
		servicingOrderFragment.mActivity = this;
		mTabs.add(servicingOrderFragment);

		// Returns the fragment instances built above by position, so tab order is the order they
		// were added to mTabs: new, priced, servicing.
		mAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return mTabs.size();
			}

			@Override
			public Fragment getItem(int position) {
				return mTabs.get(position);
			}
		};

		initTabIndicator();

	}

	private void initTabIndicator() {
		View one = findViewById(R.id.id_indicator_one);
		View two = findViewById(R.id.id_indicator_two);
		View three = findViewById(R.id.id_indicator_three);

		mTabIndicator.add(one);
		mTabIndicator.add(two);
		mTabIndicator.add(three);

		one.setOnClickListener(this);
		two.setOnClickListener(this);
		three.setOnClickListener(this);
		// Highlights the first indicator at start; setCurrentTab in initActivity then moves the
		// highlight to the chosen start tab.
		changeBG(mTabIndicator.get(0), mBGColor);
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Between tab p and p+1, the left indicator gets alpha 1-offset and the right one gets
		// offset. At offset 0.25 the alphas are 191 and 63, from 0.75×255 and 0.25×255 truncated.
		// A positive offset only occurs when a page exists to the right, so position+1 is in
		// range.
		if (positionOffset > 0) {
			View leftView = mTabIndicator.get(position);
			View rightView = mTabIndicator.get(position + 1);

			changeBG(leftView, getBGColor(mBGColor, 1 - positionOffset));
			changeBG(rightView, getBGColor(mBGColor, positionOffset));
		} else {
			resetOtherTabs();
			changeBG(mTabIndicator.get(position), mBGColor);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.id_indicator_one:
			setCurrentTab(0);
			break;
		case R.id.id_indicator_two:
			setCurrentTab(1);
			break;
		case R.id.id_indicator_three:
			setCurrentTab(2);
			break;
		}
	}

	/**
	 * Switches without a smooth scroll and sets the highlight directly, clearing the other
	 * indicators first.
	 */
	private void setCurrentTab(int i) {
		resetOtherTabs();
		changeBG(mTabIndicator.get(i), mBGColor);
		mViewPager.setCurrentItem(i, false);
	}

	private void resetOtherTabs() {
		for (int i = 0; i < mTabIndicator.size(); i++) {
			changeBG(mTabIndicator.get(i), Color.TRANSPARENT);
		}
	}

	private void changeBG(View v, int color) {
		v.setBackgroundColor(color);
	}

	/**
	 * Keeps the RGB of color1 and replaces its alpha with alpha×255 truncated, so 1.0 gives 255
	 * and 0.5 gives 127.
	 */
	private int getBGColor(int color1, float alpha) {
		return Color.argb((int) (alpha * 255), Color.red(color1), Color.green(color1), Color.blue(color1));
	}

	@Override
	protected void onPause() {
		super.onPause();
		mTimerEnable = false;
	}

	@Override
	protected void onDestroy() {
		// The timer runnable is only removed here, so it keeps reposting through pauses until the
		// activity is destroyed.
		mHandler.removeCallbacks(mTimerRunnable);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mTimerEnable = true;
		// Reconciles the lists first, then optionally re-fetches when another screen has set
		// mNeedRefresh; the flag is cleared here so it triggers only one refresh.
		checkOrderData();
		if (GlobalSettings.getInstance().mNeedRefresh) {
			mNewOrderAdapter.notifyDataSetChanged();
			mPricedOrderAdapter.notifyDataSetChanged();
			mServicingOrderAdapter.notifyDataSetChanged();
			GlobalSettings.getInstance().mNeedRefresh = false;
			RefreshAll();
		}
		checkStartedOrder(GlobalSettings.getInstance().mServicingOrderList);
	}

	@Override
	protected void handlePushCommand(String cmd) {
		// A new-order push opens tab 0. Bidding, notification and cancel pushes open tab 2. Any
		// other command leaves the tab unchanged.
		int newTab = -1;
		if (PushHelper.COMMAND_NEWORDER.equals(cmd)) {
			newTab = 0;
		} else if (PushHelper.COMMAND_BIDDING.equals(cmd) || PushHelper.COMMAND_NOTIFICATION.equals(cmd)
				|| PushHelper.COMMAND_CANCEL.equals(cmd)) {
			newTab = 2;
		}
		if (newTab >= 0) {
			setCurrentTab(newTab);
		}
	}

	/**
	 * Goes further than checkOfferDeadLine. A new order with status 2 is copied to the front of
	 * the priced list before it leaves the new list. Priced orders with any status other than 2
	 * are dropped. Servicing orders drop out when they are no longer servicing, and a set
	 * StatusChanged flag is cleared and counted as a change so the servicing adapter redraws.
	 */
	private void checkOrderData() {
		boolean newChanged = false;
		boolean pricedChanged = false;
		boolean servicingChanged = false;
		synchronized (mLock) {
			Iterator<Order> iterator = GlobalSettings.getInstance().mNewOrderList.iterator();
			while (iterator.hasNext()) {
				Order order = iterator.next();
				if (order.OrderStatus == Order.STATUS_PRICED) {
					if (addPricedOrder(order)) {
						pricedChanged = true;
					}
				}
				if (order.OrderStatus != Order.STATUS_NEW || order.isExpired()) {
					iterator.remove();
					newChanged = true;
				}
			}

			Iterator<Order> priceIterator = GlobalSettings.getInstance().mPricedOrderList.iterator();
			while (priceIterator.hasNext()) {
				Order order = priceIterator.next();
				if (order.OrderStatus != Order.STATUS_PRICED) {
					priceIterator.remove();
					pricedChanged = true;
				}
			}

			Iterator<Order> servicingIterator = GlobalSettings.getInstance().mServicingOrderList.iterator();
			while (servicingIterator.hasNext()) {
				Order order = servicingIterator.next();
				if (order.StatusChanged) {
					order.StatusChanged = false;
					servicingChanged = true;
				}

				if (!order.isServicing()) {
					servicingIterator.remove();
					servicingChanged = true;
				}
			}
		}
		if (newChanged) {
			mNewOrderAdapter.notifyDataSetChanged();
		}
		if (pricedChanged) {
			mPricedOrderAdapter.notifyDataSetChanged();
		}
		if (servicingChanged) {
			mServicingOrderAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Linear scan by OrderID. It returns true only when the order was not already present and was
	 * inserted at index 0, so duplicates are never added.
	 */
	private boolean addPricedOrder(Order order) {
		boolean found = false;
		Iterator<Order> iterator = GlobalSettings.getInstance().mPricedOrderList.iterator();
		while (iterator.hasNext()) {
			Order o = iterator.next();
			if (o.OrderID.equals(order.OrderID)) {
				found = true;
				break;
			}
		}
		if (!found) {
			GlobalSettings.getInstance().mPricedOrderList.add(0, order);
		}
		return !found;
	}

	/**
	 * Opens the first started order once, as MainActivity does at launch; CHECK_STARTED_ORDER
	 * false turns it off.
	 */
	private void checkStartedOrder(List<Order> servicingOrder) {
		if (!mCheckStartedOrder) {
			return;
		}
		for (Order order : servicingOrder) {
			if (order.isServiceStarted()) {
				mCheckStartedOrder = false;
				GlobalSettings.getInstance().mCurrentOrder = order;
				startActivity(new Intent(this, WaittingStartActivity.class));
				return;
			}
		}
	}

	/**
	 * Three independent requests with no fragment and fromControl false, so they show no spinner
	 * and no network error dialog.
	 */
	public void RefreshAll() {
		refreshData(null, false, ApiManager.getNewOrdersUrl(), GlobalSettings.getInstance().mNewOrderList,
				mNewOrderAdapter);
		refreshData(null, false, ApiManager.getQuotedOrdersUrl(), GlobalSettings.getInstance().mPricedOrderList,
				mPricedOrderAdapter);
		refreshData(null, false, ApiManager.getServicingOrdersUrl(), GlobalSettings.getInstance().mServicingOrderList,
				mServicingOrderAdapter);
	}

	public void refreshData(OrderListFragment fragment, boolean fromControl, String api, List<Order> itemList,
			OrderAdapter adapter) {
		// The task carries its target list, adapter and fragment, so each result is applied to the
		// list that asked for it even when several fetches are in flight.
		OrdersApiTask task = new OrdersApiTask(api);
		task.mFromControl = fromControl;
		task.mOrderListFragment = fragment;
		task.mItemList = itemList;
		task.mOrderAdapter = adapter;
		task.execute();
	}

	/**
	 * A reply that needs login redirects. Other unsuccessful replies are ignored. On success,
	 * every item is parsed into a temporary list first, so a JSONException leaves the current list
	 * untouched; only a complete parse replaces the contents, with clear and addAll done under
	 * mLock.
	 */
	protected void checkRefreshResult(String result, OrderListFragment fragment, List<Order> itemList,
			OrderAdapter adapter) {
		ApiResult apiResult = new ApiResult(result);
		if (apiResult.needLogin()) {
			gotoLogin();
			return;
		}
		if (apiResult.isApiSuccess()) {
			List<Order> items = new ArrayList<Order>();
			boolean error = false;
			try {
				JSONArray contentArray = apiResult.getContentArray();
				for (int i = 0; i < contentArray.length(); i++) {
					JSONObject obj = (JSONObject) contentArray.opt(i);
					Order order = new Order(obj);
					items.add(order);
				}
			} catch (JSONException e) {
				error = true;
			}
			if (!error) {
				synchronized (mLock) {
					itemList.clear();
					itemList.addAll(items);
				}
				adapter.notifyDataSetChanged();
				if (fragment != null) {
					fragment.checkNoOrder();
				}
				checkStartedOrder(items);
			}
		}

	}

	class OrdersApiTask extends HttpGetTask {

		public OrderListFragment mOrderListFragment = null;
		public boolean mFromControl;
		public OrderAdapter mOrderAdapter;
		public List<Order> mItemList;

		public OrdersApiTask(String api) {
			super(api);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Void v) {
			// fromControl is true only for a swipe refresh, which passes its fragment, so the
			// spinner is stopped before the result is examined.
			if (mFromControl) {
				mOrderListFragment.hideRefreshWidget();
			}

			// Network failures show a dialog only when the user pulled to refresh; timer and
			// startup fetches fail silently.
			if (!mHasError && !TextUtils.isEmpty(mResult)) {
				checkRefreshResult(mResult, mOrderListFragment, mItemList, mOrderAdapter);
			} else {
				if (mFromControl) {
					showNetErrorDialog();
				}
			}
		}
	}

}
