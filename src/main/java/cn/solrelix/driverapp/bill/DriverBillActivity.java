/*
 * Lists the driver's orders for one week or one month, showing either finished orders with their
 * earnings total or cancelled orders. The arrow buttons move the selected period, the date-type
 * button switches between week and month, and the status button switches between finished and
 * cancelled; each change calls refreshData. refreshData derives the start and end dates from the
 * live date field, updates the header and starts an OrdersApiTask. Its result is parsed in
 * checkRefreshResult into mItemList, the list shared with DriverBillAdapter.
 */
package cn.solrelix.driverapp.bill;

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

import cn.solrelix.driverapp.ApiManager;
import cn.solrelix.driverapp.ApiResult;
import cn.solrelix.driverapp.HttpGetTask;
import cn.solrelix.driverapp.NavActivity;
import cn.solrelix.driverapp.R;
import cn.solrelix.driverapp.order.HistoryOrderActivity;
import cn.solrelix.driverapp.order.Order;
import cn.solrelix.driverapp.order.OrderAdapter;
import cn.solrelix.driverapp.utils.GlobalSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 司机账单
 */
public class DriverBillActivity extends NavActivity
        implements OrderAdapter.OnRecyclerViewListener,
        SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener {
    protected SwipeRefreshLayout mSwipeRefreshWidget;
    protected RecyclerView mRecyclerView;
    protected OrderAdapter mOrderAdapter;
    private List<Order> mItemList = new ArrayList<Order>();
    private View no_order;

    /**
     * mShowByMonth selects whether mMonthDate or mWeekDate is the live date. The other date keeps
     * its value until clickDateType resets both to today.
     */
    private boolean mShowByMonth = false;
    private boolean mShowCancled = false;  // 只看已取消订单
    private Date mMonthDate, mWeekDate;
    private String mMainTitle = "";
    /**
     * Derived by initOrderDate on each refresh and used only for display; mMonthOfYear counts from
     * 1.
     */
    private int mWeekOfYear = 1, mMonthOfYear = 1;
    /**
     * yyyy-MM-dd strings for the first and last day of the shown period, sent to the server and
     * shown in the header.
     */
    private String mStartDate = "";
    private String mEndDate = "";

    private ImageView img_left_button, img_right_button;
    private TextView tv_money_sum, tv_date1, tv_date2;
    private Button btn_date_type, btn_order_status;

    @Override
    public void initActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_driverbill);

        img_left_button = (ImageView) findViewById(R.id.img_left_button);
        img_right_button = (ImageView) findViewById(R.id.img_right_button);
        // Tints both arrow icons gray through a color filter on their drawables.
        img_left_button.getDrawable().setColorFilter(getResources().getColor(R.color.gray_text),
                android.graphics.PorterDuff.Mode.SRC_IN);
        img_right_button.getDrawable().setColorFilter(getResources().getColor(R.color.gray_text),
                android.graphics.PorterDuff.Mode.SRC_IN);
        img_left_button.setOnClickListener(this);
        img_right_button.setOnClickListener(this);
        tv_money_sum = (TextView) findViewById(R.id.tv_money_sum);
        tv_date1 = (TextView) findViewById(R.id.tv_date1);
        tv_date2 = (TextView) findViewById(R.id.tv_date2);
        btn_date_type = (Button) findViewById(R.id.btn_date_type);
        btn_order_status = (Button) findViewById(R.id.btn_order_status);
        btn_date_type.setOnClickListener(this);
        btn_order_status.setOnClickListener(this);

        no_order = findViewById(R.id.no_order);

        mSwipeRefreshWidget = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_widget);
        mSwipeRefreshWidget.setColorSchemeResources(R.color.theme_accent);

        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview_order);
        mRecyclerView.setHasFixedSize(true);

        // use a linear layout manager since the cards are vertically scrollable
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this,
                LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        // Must run before refreshData, because initOrderDate reads both dates and they start out
        // null.
        initData();

        // The adapter is given mItemList itself. The field is never reassigned, and results are
        // copied into it in place.
        mOrderAdapter = new DriverBillAdapter(this, mItemList);
        mOrderAdapter.setOnRecyclerViewListener(this);
        mRecyclerView.setAdapter(mOrderAdapter);
        mSwipeRefreshWidget.setOnRefreshListener(this);
        // false marks a startup load: there is no spinner to stop and no network-error dialog if
        // it fails.
        refreshData(false);

        // The list is still empty here because the request finishes later, so the no-order view
        // starts visible until a result arrives.
        checkNoOrder();
    }

    public void onClick(View v) {
        if (v.equals(img_left_button)) {
            clickLeft();
        } else if (v.equals(img_right_button)) {
            clickRight();
        } else if (v.equals(btn_date_type)) {
            clickDateType();
        } else if (v.equals(btn_order_status)) {
            clickOrderStatus();
        }
    }

    private void clickLeft() {
        // Steps back one month or seven days with no lower limit. Calendar carries across years,
        // so stepping back from January gives December of the year before.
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
            Date now = new Date();
            // Capped at now so the view never moves past the current period. For example, in month
            // view with today the 20th and the shown date the 25th of last month, stepping forward
            // gives the 25th of this month, which is clamped to today.
            if (newDate.after(now)) {
                newDate = now;
            }

            if (mShowByMonth) {
                mMonthDate = newDate;
            } else {
                mWeekDate = newDate;
            }
        }
        refreshData(true);
    }

    private void clickDateType() {
        // Both dates reset to today, so switching always lands on the current week or month.
        mShowByMonth = !mShowByMonth;
        mMonthDate = new Date();
        mWeekDate = new Date();
        refreshData(true);
    }

    private void clickOrderStatus() {
        // Toggles only the status filter; the period stays as it is.
        mShowCancled = !mShowCancled;
        refreshData(true);
    }

    // 根据当前日期算出起止日期
    private void initOrderDate() {
        Calendar calendar = Calendar.getInstance();
        if (mShowByMonth) {
            calendar.setTime(mMonthDate);
            // Calendar.MONTH counts from 0, hence the +1 for display.
            mMonthOfYear = calendar.get(Calendar.MONTH) + 1;

            mStartDate = getDateString(getFirstDayOfMonth(mMonthDate));
            mEndDate = getDateString(getLastDayOfMonth(mMonthDate));
        } else {
            // Monday is set as the week start before WEEK_OF_YEAR is read, the same rule the week
            // bounds below use.
            calendar.setFirstDayOfWeek(Calendar.MONDAY);
            calendar.setTime(mWeekDate);
            mWeekOfYear = calendar.get(calendar.WEEK_OF_YEAR);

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

        // Week view shows, for example, 第12周, and month view 3月份; both come from the values
        // initOrderDate just computed.
        String dateFree = "第" + mWeekOfYear + "周";
        if (mShowByMonth) {
            dateFree = mMonthOfYear + "月份";
        }

        tv_date1.setText(dateFree);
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

    /***
     * 将Date转换成日期格式字符串
     *
     * @param d  日期
     */
    public String getDateString(Date d) {
        // Creates a new formatter on each call, using the default locale and time zone; the time
        // of day is dropped.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(d.getTime());
    }

    /**
     * 获取当前月第一天
     **/
    private Date getFirstDayOfMonth(Date d) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);

        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    /**
     * 获取当前月最后一天
     **/
    private Date getLastDayOfMonth(Date d) {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(d);

        // getActualMaximum gives the real length of that month, for example 29 for a leap-year
        // February.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(calendar.DAY_OF_MONTH));
        return calendar.getTime();
    }

    /***
     * 根据日期 找到对应日期的 星期一
     */
    private Date getFirstDayOfWeek(Date date) {

        Calendar c = new GregorianCalendar();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setTime(date);
        // With Monday as the week start, setting DAY_OF_WEEK to Monday moves to the Monday of the
        // same week, so a Sunday goes back six days rather than forward one.
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek() );

        return c.getTime();
    }

    /***
     * 根据日期 找到对应日期的 星期日
     */
    private Date getLastDayOfWeek(Date date) {

        Calendar c = new GregorianCalendar();
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setTime(date);
        // MONDAY plus 6 is 8, which is past SATURDAY. The lenient Calendar counts it as six days
        // after that week's Monday, which is the Sunday that ends the week.
        c.set(Calendar.DAY_OF_WEEK, c.getFirstDayOfWeek() + 6);
        return c.getTime();
    }

    private void calMoneySum(List<Order> orderlist) {
        double sum = 0;
        for (Order order : orderlist) {
            // Only finished orders add to the total, and the int cast truncates: 123.9 shows as
            // 123元.
            if( order.OrderStatus == Order.STATUS_SERVICE_FINISHED ){
                sum += order.getDriverMoney();
            }
        }
        mMainTitle = (int) sum + "元";
    }

    public void refreshData(boolean fromControl) {
        // The header shows the loading text until checkRefreshResult replaces it.
        mMainTitle = "加载中";

        initOrderDate();
        setViewTitle();
        // Both bounds are sent with a 00:00:00 time. The status parameter is the cancelled or the
        // finished status code, depending on mShowCancled.
        OrdersApiTask task = new OrdersApiTask(
                ApiManager.getDriverBillUrl(mStartDate + " 00:00:00", mEndDate + " 00:00:00",
                        String.valueOf(mShowCancled ? Order.STATUS_CANCELED : Order.STATUS_SERVICE_FINISHED)
                )
        );
        // Marks loads the user started, which control the spinner and the error dialog in
        // onPostExecute.
        task.mFromControl = fromControl;
        task.execute();
    }

    class OrdersApiTask extends HttpGetTask {
        public boolean mFromControl;

        public OrdersApiTask(String url) {
            super(url);
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Only loads the user started stop the spinner or report a failure. A result counts
            // only when there was no error and the text is non-empty.
            if (mFromControl) {
                mSwipeRefreshWidget.setRefreshing(false);
            }
            if (!mHasError && !TextUtils.isEmpty(mResult)) {
                checkRefreshResult(mResult);
            } else {
                if (mFromControl) {
                    showNetErrorDialog();
                }
            }
        }
    }

    protected void checkRefreshResult(String response) {
        ApiResult result = new ApiResult(response);
        if (result.needLogin()) {
            gotoLogin();
        } else {
            if (result.isApiSuccess()) {
                List<Order> orderlist = new ArrayList<Order>();
                boolean error = false;
                try {
                    JSONArray array = result.getContentArray();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jo = (JSONObject) array.opt(i);
                        Order order = new Order(jo);
                        orderlist.add(order);
                    }
                } catch (JSONException ex) {
                    error = true;
                    mMainTitle = "加载出错";
                    setViewTitle();
                }

                // On a parse error the old list is kept and the title shows the error text.
                if (!error) {
                    // Cancelled orders get a fixed title instead of a money total.
                    if (mShowCancled) {
                        mMainTitle = "已取消订单";
                    } else {
                        calMoneySum(orderlist);
                    }
                    setViewTitle();
                    // The list is cleared and refilled in place, then the adapter is told the
                    // whole data set changed and the empty view is updated.
                    mItemList.clear();
                    mItemList.addAll(orderlist);
                    mOrderAdapter.notifyDataSetChanged();
                    checkNoOrder();
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Positions outside the list are ignored. The tapped order is published as the shared
        // current order before the history screen opens.
        if (position >= 0 && position < mItemList.size()) {
            Order order = mItemList.get(position);
            GlobalSettings.getInstance().mCurrentOrder = order;
            Intent intent = new Intent();
            intent.setClass(this, HistoryOrderActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(int position) {
        // Long presses are not handled for any position.
        return false;
    }

    @Override
    public void onRefresh() {
        // A swipe counts as started by the user, so the spinner is stopped when the load ends.
        refreshData(true);
    }
}
