/*
 * Shows a driver's orders and earnings for one week or one month at a time. Each refreshData call
 * turns mWeekDate or mMonthDate into start and end date strings, redraws the header and runs an
 * OrdersApiTask. checkRefreshResult parses the reply, refills mItemList for the adapter, and sets
 * the header to the finished orders' money sum or a canceled label. Arrows move the period, two
 * buttons toggle week/month and finished/canceled, and swipe-to-refresh reloads.
 */
package cn.solrelix.driverapp;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverBillActivity extends NavActivity implements OrderAdapter.OnRecyclerViewListener, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener{

	private TextView tv_money_sum;
	private TextView tv_date1;
	private TextView tv_date2;

	private Button btn_date_type;
	private Button btn_order_status;
	private ImageView img_left_button;
	private ImageView img_right_button;
	
	// 列表
	protected SwipeRefreshLayout mSwipeRefreshWidget;
	protected RecyclerView mRecyclerView;
	protected OrderAdapter mOrderAdapter;
	private List<Order> mItemList = new ArrayList<Order>();

	/**
	 * Chooses whether mMonthDate or mWeekDate drives the date range.
	 */
	private boolean mShowByMonth = false;	// 按周还 是按月显示
	/**
	 * When true the request asks for Order.STATUS_CANCELED and the header shows a fixed label
	 * instead of a sum.
	 */
	private boolean mShowCancled = false;	// 显示取消的订单
	private String mMainTitle = "";			// 显示总价
	/**
	 * Both are set by initOrderDate and read only by setViewTitle.
	 */
	private int mWeekOfYear = 1;			// 周时间
	private int mMonthOfYear = 1;			// 月时间
	/**
	 * yyyy-MM-dd strings from initOrderDate; refreshData appends " 00:00:00" to both for the
	 * request.
	 */
	private String mStartDate = "";			// 开始日期
	private String mEndDate = "";			// 结束日期


	private View no_order;
	
	/**
	 * Any day inside the shown week or month, from which the range is derived; both start at now,
	 * and clickRight never moves them past now.
	 */
	private Date mWeekDate;
	private Date mMonthDate;

	@Override
	public void initActivity(Bundle savedInstanceState) {
		setContentView(R.layout.activity_driverbill);

		img_left_button = (ImageView)findViewById(R.id.img_left_button);
		img_right_button = (ImageView)findViewById(R.id.img_right_button);
		
		img_left_button.getDrawable().setColorFilter(getResources().getColor(R.color.gray_text), PorterDuff.Mode.SRC_IN);
		img_right_button.getDrawable().setColorFilter(getResources().getColor(R.color.gray_text), PorterDuff.Mode.SRC_IN);
		
		img_left_button.setOnClickListener(this);
		img_right_button.setOnClickListener(this);

		tv_money_sum = (TextView)findViewById(R.id.tv_money_sum);
		tv_date1 = (TextView)findViewById(R.id.tv_date1);
		tv_date2 = (TextView)findViewById(R.id.tv_date2);
		btn_date_type = (Button)findViewById(R.id.btn_date_type);
		btn_order_status = (Button)findViewById(R.id.btn_order_status);
		
		btn_date_type.setOnClickListener(this);
		btn_order_status.setOnClickListener(this);
		
		no_order = findViewById(R.id.no_order);

		mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
		mSwipeRefreshWidget.setColorSchemeResources(R.color.theme_accent);

		mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview_order);
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		
		// 初始化Date
		initData();

		mOrderAdapter = new DriverBillAdapter(this, mItemList);
		mOrderAdapter.setOnRecyclerViewListener(this);
		mRecyclerView.setAdapter(mOrderAdapter);
		
		// 刷新数据
		mSwipeRefreshWidget.setOnRefreshListener(this);
		
		// The first load passes false, so it neither stops the spinner nor shows an error dialog;
		// initData must already have run, since initOrderDate hands these dates to
		// Calendar.setTime.
		refreshData(false);

		checkNoOrder();
	}

	@Override
	public void onClick(View v) {
		if (v.equals(img_left_button)) {
			clickLeft();
		}else if(v.equals(img_right_button)){
			clickRight();
		}else if(v.equals(btn_date_type)){
			clickDateType();
		}else if(v.equals(btn_order_status)){
			clickOrderStatus();
		}
	}

	/**
	 * Steps back one month or seven days with no lower limit; Calendar.add clamps the day, so a
	 * 31st stepped into a 30-day month becomes the 30th.
	 */
	private void clickLeft() {
		if (mShowByMonth) {
			Calendar c = Calendar.getInstance();
			c.setTime(mMonthDate);
			c.add(Calendar.MONTH, -1);
			mMonthDate = c.getTime();
		} else {
			Calendar c = Calendar.getInstance();
			c.setTime(mWeekDate);
			c.add(Calendar.DATE, -7);
			mWeekDate = c.getTime();
		}
		refreshData(true);
	}

	/**
	 * Steps forward but clamps to now: if today is Monday and mWeekDate is last Wednesday, +7 days
	 * lands on a future Wednesday, which becomes now, so the current week stays shown.
	 */
	private void clickRight() {
		Date newDate = null;
		if (mShowByMonth) {
			Calendar c = Calendar.getInstance();
			c.setTime(mMonthDate);
			c.add(Calendar.MONTH, 1);
			newDate = c.getTime();
		} else {
			Calendar c = Calendar.getInstance();
			c.setTime(mWeekDate);
			c.add(Calendar.DATE, 7);
			newDate = c.getTime();
		}

		if (newDate != null) {
			Date date = new Date();
			if (newDate.after(date)) {
				newDate = date;
			}

			if (mShowByMonth)
				mMonthDate = newDate;
			else
				mWeekDate = newDate;
		}
		refreshData(true);
	}

	/**
	 * Switching mode resets both dates to now, so the toggle lands on the current week or month.
	 */
	private void clickDateType() {
		mShowByMonth = !mShowByMonth;
		mMonthDate = new Date();
		mWeekDate = new Date();
		refreshData(true);
	}

	private void clickOrderStatus() {
		mShowCancled = !mShowCancled;
		refreshData(true);
	}
	
	/**
	 * Must run before setViewTitle and the request, which read the fields it sets. Calendar.MONTH
	 * is zero-based, hence the +1 (January gives 1).
	 */
	private void initOrderDate() {
		Calendar calendar = Calendar.getInstance();

		if (mShowByMonth) {
			calendar.setTime(mMonthDate);
			mMonthOfYear = calendar.get(Calendar.MONTH) + 1;
			mStartDate = getDateString(getFirstDayOfMonth(mMonthDate));
			mEndDate = getDateString(getLastDayOfMonth(mMonthDate));
		} else {
			calendar.setFirstDayOfWeek(Calendar.MONDAY);
			calendar.setTime(mWeekDate);
			mWeekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
			mStartDate = getDateString(getFirstDayOfWeek(mWeekDate));
			mEndDate = getDateString(getLastDayOfWeek(mWeekDate));
		}
	}

	private void setViewTitle() {

		if (mShowByMonth) {
			btn_date_type.setText(R.string.date_type_zhou);
		} else {
			btn_date_type.setText(R.string.date_type_yue);
		}

		if (mShowCancled) {
			btn_order_status.setText(R.string.order_status_hidecancel);
		} else {
			btn_order_status.setText(R.string.order_status_showcancel);
		}

		tv_money_sum.setText(mMainTitle);

		// Gives e.g. "第12周" in week mode or "3月份" in month mode.
		String title2 = "第" + mWeekOfYear + "周";
		if (mShowByMonth) {
			title2 = mMonthOfYear + "月份";
		}
		tv_date1.setText(title2);

		tv_date2.setText(mStartDate + " ~ " + mEndDate);
	}

	private void checkNoOrder() {
		if (mItemList.size() == 0) {
			no_order.setVisibility(View.VISIBLE);
		} else {
			no_order.setVisibility(View.GONE);
		}
	}

	private void initData() {
		mWeekDate = new Date();
		mMonthDate = new Date();
	}

	public String getDateString(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		return format.format(date.getTime());

	}

	private Date getFirstDayOfMonth(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.DAY_OF_MONTH, 1);
		return c.getTime();
	}

	private Date getLastDayOfMonth(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// getActualMaximum gives the real month length, e.g. 30 for April, 28 or 29 for February.
		c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		return c.getTime();
	}

	private Date getFirstDayOfWeek(Date date) {
		Calendar c = new GregorianCalendar();
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.setTime(date);
		// With Monday as first day, setting DAY_OF_WEEK stays in the Monday-started week, so a
		// Sunday goes back six days rather than forward one.
		c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek());
		return c.getTime();
	}

	private Date getLastDayOfWeek(Date date) {
		Calendar c = new GregorianCalendar();
		c.setFirstDayOfWeek(Calendar.MONDAY);
		c.setTime(date);
		// MONDAY + 6 is 8, outside the 1-7 range; the lenient default calendar resolves it as six
		// days after Monday, that week's Sunday.
		c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek() + 6);
		return c.getTime();
	}

	/**
	 * Only STATUS_SERVICE_FINISHED orders count, and the total is truncated: 99.9 + 20.5 = 120.4
	 * shows as "120元", and an empty list gives "0元".
	 */
	private void calMoneySum(List<Order> orders) {
		double m = 0;
		for (Order o : orders) {
			if (o.OrderStatus == Order.STATUS_SERVICE_FINISHED) {
				m += o.getDriverMoney();
			}
		}

		mMainTitle = (int) m + "元";
	}

	/**
	 * fromControl is true for user actions; it makes the task stop the swipe spinner and show a
	 * network error dialog on failure.
	 */
	public void refreshData(boolean fromControl) {
		mMainTitle = "加载中";
		
		initOrderDate();
		setViewTitle();

		OrdersApiTask task = new OrdersApiTask(ApiManager.getDriverBillUrl(
				mStartDate + " 00:00:00", 
				mEndDate + " 00:00:00", String.valueOf(mShowCancled ? Order.STATUS_CANCELED : Order.STATUS_SERVICE_FINISHED)));
		task.mFromControl = fromControl;
		task.execute();
	}

	class OrdersApiTask extends HttpGetTask{
		public boolean mFromControl;
		
		public OrdersApiTask(String url) {
			super(url);
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(Void param) {
			
			if (mFromControl) {
				mSwipeRefreshWidget.setRefreshing(false);
			}
			
			// On the first load a failure is silent and the header keeps its loading text.
			if (!mHasError && !TextUtils.isEmpty(mResult)) {
				checkRefreshResult(mResult);
			} else {
				if (mFromControl) {
					showNetErrorDialog();
				}
			}
		}
	};

	/**
	 * A login-required reply opens the login screen; any other non-success reply changes nothing,
	 * leaving the loading header.
	 */
	protected void checkRefreshResult(String jsonStr) {
		ApiResult result = new ApiResult(jsonStr);
		if (result.needLogin()) {
			gotoLogin();
		} else if (result.isApiSuccess()) {
			boolean hasError = false;
			List<Order> orders = new ArrayList<Order>();

			// Orders go into a separate list first, so a JSONException part-way leaves mItemList
			// and the rows unchanged, with only the header set to the error text.
			try {
				JSONArray jsonArray = result.getContentArray();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObject = (JSONObject) jsonArray.opt(i);
					Order order = new Order(jsonObject);

					orders.add(order);
				}
			} catch (JSONException e) {
				mMainTitle = "加载出错";
				hasError = true;
				setViewTitle();
			}

			if (!hasError) {
				
				if (mShowCancled) {
					mMainTitle = "已取消订单";
				} else {
					// 计算收入
					calMoneySum(orders);
				}
				
				setViewTitle();

				mItemList.clear();
				mItemList.addAll(orders);

				mOrderAdapter.notifyDataSetChanged();
				checkNoOrder();
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Ignores out-of-range positions; the tapped order is handed over through
		// GlobalSettings.mCurrentOrder, which HistoryOrderActivity reads when not opened from a
		// push.
		if (position >= 0 && position < mItemList.size()) {
			Order o = mItemList.get(position);
			GlobalSettings.getInstance().mCurrentOrder = o;

			Intent intent = new Intent();
			intent.setClass(this, HistoryOrderActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(int position) {
		return false;
	}

	@Override
	public void onRefresh() {
		refreshData(true);
	}
}
