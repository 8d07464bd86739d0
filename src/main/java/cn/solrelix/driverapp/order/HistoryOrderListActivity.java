/*
 * Shows the driver's order history in a pull-to-refresh list. initActivity wires the RecyclerView
 * to a HistoryOrderAdapter that holds this same mItemList and starts a silent load. OrdersApiTask
 * passes its response to checkRefreshResult, which replaces the list contents only when the whole
 * JSON array parses. Tapping a row stores that order in GlobalSettings.mCurrentOrder and opens
 * HistoryOrderActivity.
 */
package cn.solrelix.driverapp.order;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import cn.solrelix.driverapp.ApiManager;
import cn.solrelix.driverapp.ApiResult;
import cn.solrelix.driverapp.HttpGetTask;
import cn.solrelix.driverapp.NavActivity;
import cn.solrelix.driverapp.R;
import cn.solrelix.driverapp.utils.GlobalSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 历史订单
 * 
 */

public class HistoryOrderListActivity extends NavActivity implements
		OrderAdapter.OnRecyclerViewListener, SwipeRefreshLayout.OnRefreshListener {

	protected SwipeRefreshLayout mSwipeRefreshWidget;
	protected RecyclerView mRecyclerView;

	protected OrderAdapter mOrderAdapter;

	/**
	 * The adapter gets this same list object, so refreshes change it in place and must never
	 * reassign it.
	 */
	private List<Order> mItemList = new ArrayList<Order>();

	private View no_order;

	@Override
	public void initActivity(Bundle savedInstanceState) {
		setContentView(R.layout.activity_history);




		no_order = findViewById(R.id.no_order);
		mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
		mSwipeRefreshWidget
				.setColorSchemeResources(R.color.theme_accent);

		mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview_order);
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this,
				LinearLayoutManager.VERTICAL, false));

		initData();

		mOrderAdapter = new HistoryOrderAdapter(this, mItemList);
		mOrderAdapter.setOnRecyclerViewListener(this);

		mRecyclerView.setAdapter(mOrderAdapter);
		mSwipeRefreshWidget.setOnRefreshListener(this);

			// The first load passes false, so a failure shows no dialog and no spinner is stopped.
			refreshData(false);

		// The list is still empty here, so the no-order view stays visible until a successful
		// refresh.
		checkNoOrder();
	}

	public void refreshData(boolean fromControl) {
		String url = ApiManager.getHistoryOrdersUrl();

		OrdersApiTask task = new OrdersApiTask(url);

		task.mFromControl = fromControl;

		task.execute();
	}

	class OrdersApiTask extends HttpGetTask {

		/**
		 * True only for pull-to-refresh, where the spinner must be stopped and network errors
		 * reported.
		 */
		public boolean mFromControl;

		public OrdersApiTask(String url) {
			super(url);
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected void onPostExecute(Void result) {

			if (mFromControl) {
				mSwipeRefreshWidget.setRefreshing(false);
			}

			// An error or an empty body leaves the current list untouched.
			if (mHasError || TextUtils.isEmpty(mResult)) {

				if (mFromControl) {
					showNetErrorDialog();
				}
			} else {
				checkRefreshResult(mResult);
			}
		}
	}

	protected void checkRefreshResult(String result) {
		ApiResult apiResult = new ApiResult(result);

		// The login check comes first and redirects; any other unsuccessful result is dropped
		// without a message.
		if (apiResult.needLogin()) {
			gotoLogin();
		} else if (apiResult.isApiSuccess()) {

			// Parsing is all or nothing: orders go into a temporary list, and a JSONException
			// leaves mItemList as it was.
			boolean bError = true;
			List<Order> list = new ArrayList<Order>();

			try {
				JSONArray orderArray = apiResult.getContentArray();

				for (int i = 0; i < orderArray.length(); i++) {
					JSONObject order = (JSONObject) orderArray.opt(i);
					Order newOrderItem = new Order(order);
					list.add(newOrderItem);
				}
				bError = false;
			} catch (JSONException e) {
				bError = true;
			}

			if (!bError) {
				mItemList.clear();
				mItemList.addAll(list);

				// The adapter reads mItemList directly, so it only needs to be told that the
				// contents changed.
				mOrderAdapter.notifyDataSetChanged();

				checkNoOrder();
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Positions outside the list are ignored.
		if (position >= 0 && position < mItemList.size()) {
			Order order = mItemList.get(position);
			GlobalSettings.getInstance().mCurrentOrder = order;

			Intent intent = new Intent();

				intent.setClass(this, HistoryOrderActivity.class);

			startActivity(intent);

		}
	}

	private void initData() {

	}

	@Override
	public boolean onItemLongClick(int position) {

		// Returning false leaves the long click unhandled.
		return false;
	}

	@Override
	public void onRefresh() {
		refreshData(true);
	}

	private void checkNoOrder() {
		no_order.setVisibility(mItemList.size() == 0 ? View.VISIBLE : View.GONE);
	}
}
