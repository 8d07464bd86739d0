/*
 * Checks the driver bill screen, opened from the order list's menu, against the fake server's
 * orders. The screen shows a week or a month, moves with the left and right buttons, and switches
 * between status 7 and cancelled (99) orders. After each click the test waits for the total to
 * leave its loading text. assertBill then recomputes the expected range, row order numbers and
 * total from the orders in BILL_ORDERS. The test ends by tapping the row for T20007001 and
 * checking that the history screen opens for order 7001.
 */
package cn.solrelix.driverapp.bill;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.solrelix.driverapp.AppTestBase;
import cn.solrelix.driverapp.R;
import cn.solrelix.driverapp.order.HistoryOrderActivity;
import cn.solrelix.driverapp.order.OrderListActivity;
import cn.solrelix.driverapp.utils.GlobalSettings;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class DriverBillTest extends AppTestBase {
    /**
     * These are the only orders assertBill counts when building the expected rows and total.
     */
    private static final String[] BILL_ORDERS = {"7001", "7002", "99001"};

    private DriverBillActivity bill;

    @Test
    public void billFollowsWeekMonthMovesAndCancelledFilter() throws Exception {
        loggedIn();
        OrderListActivity front = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        front.onOptionsItemSelected(menuItem(front, R.string.nav_bill));
        Intent opened = shadowOf(front).getNextStartedActivity();
        assertEquals(DriverBillActivity.class.getName(), opened.getComponent().getClassName());
        bill = Robolectric.buildActivity(DriverBillActivity.class, opened).setup().get();
        waitFor("bill reply", () -> !"加载中".equals(text(R.id.tv_money_sum)));

        Calendar monday = Calendar.getInstance();
        // Steps back to this week's Monday. DAY_OF_WEEK is 1 on Sunday and 2 on Monday, so a
        // Monday goes back (2+5)%7 = 0 days and a Sunday goes back (1+5)%7 = 6 days.
        monday.add(Calendar.DATE, -((monday.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        assertBill(monday, 7, 7);
        Calendar lastWeek = (Calendar) monday.clone();
        lastWeek.add(Calendar.DATE, -7);
        click(R.id.img_left_button);
        assertBill(lastWeek, 7, 7);
        // From last week, two right presses still land on the current week, so the bill does not
        // move past it.
        click(R.id.img_right_button);
        click(R.id.img_right_button);
        assertBill(monday, 7, 7);

        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        // Month view shows the current calendar month, from day 1 to its last day.
        click(R.id.btn_date_type);
        assertBill(month, month.getActualMaximum(Calendar.DAY_OF_MONTH), 7);
        Calendar lastMonth = (Calendar) month.clone();
        lastMonth.add(Calendar.MONTH, -1);
        click(R.id.img_left_button);
        assertBill(lastMonth, lastMonth.getActualMaximum(Calendar.DAY_OF_MONTH), 7);
        // The status button switches to cancelled orders and keeps the month shown. Pressing it
        // again returns to status 7.
        click(R.id.btn_order_status);
        assertBill(lastMonth, lastMonth.getActualMaximum(Calendar.DAY_OF_MONTH), 99);
        click(R.id.img_right_button);
        assertBill(month, month.getActualMaximum(Calendar.DAY_OF_MONTH), 99);
        click(R.id.btn_order_status);
        List<String> shown = assertBill(month, month.getActualMaximum(Calendar.DAY_OF_MONTH), 7);
        // Order T20007001 may fall in this month or the previous one, depending on the current
        // date, so the test moves back a month when the row is absent.
        if (!shown.contains("T20007001")) {
            click(R.id.img_left_button);
            shown = assertBill(lastMonth, lastMonth.getActualMaximum(Calendar.DAY_OF_MONTH), 7);
        }

        RecyclerView list = (RecyclerView) bill.findViewById(R.id.recyclerview_order);
        list.getChildAt(shown.indexOf("T20007001")).findViewById(R.id.item_order).performClick();
        Intent detail = shadowOf(bill).getNextStartedActivity();
        assertEquals(HistoryOrderActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("7001", GlobalSettings.getInstance().mCurrentOrder.OrderID);
    }

    private void click(int id) {
        bill.findViewById(id).performClick();
        // Each click reloads the bill, and the total shows a loading text until the reply arrives.
        waitFor("bill reply", () -> !"加载中".equals(text(R.id.tv_money_sum)));
    }

    /** Checks the shown range, rows and total against the server's orders of that status in the range. */
    private List<String> assertBill(Calendar first, int days, int status) throws Exception {
        // yyyy-MM-dd strings sort in date order, so the first ten characters of UseTime can be
        // compared with start and end directly.
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        String start = day.format(first.getTime());
        Calendar last = (Calendar) first.clone();
        // The range is inclusive, so a 7-day week starting on Monday ends on first plus 6, the
        // Sunday.
        last.add(Calendar.DATE, days - 1);
        String end = day.format(last.getTime());
        assertEquals(start + " ~ " + end, text(R.id.tv_date2));

        List<String> expected = new ArrayList<String>();
        double sum = 0;
        for (String id : BILL_ORDERS) {
            JSONObject order = api.getOrder(id);
            String useDay = order.getString("UseTime").substring(0, 10);
            if (order.getInt("OrderStatus") == status && useDay.compareTo(start) >= 0 && useDay.compareTo(end) <= 0) {
                expected.add(order.getString("OrderNO"));
                sum += order.getDouble("QuotedPrice");
            }
        }
        // The cancelled view shows a fixed text instead of a sum. Otherwise QuotedPrice values are
        // summed and cut to an int, so a sum of 155.5 is expected as 155 followed by the unit
        // character.
        assertEquals(status == 99 ? "已取消订单" : (int) sum + "元", text(R.id.tv_money_sum));

        RecyclerView list = (RecyclerView) bill.findViewById(R.id.recyclerview_order);
        List<String> shown = rowTexts(list, R.id.tv_offerdeadline);
        assertEquals(expected, shown);
        // The no_order view shows only when the range has no matching orders.
        assertEquals(expected.isEmpty() ? View.VISIBLE : View.GONE, bill.findViewById(R.id.no_order).getVisibility());
        return shown;
    }

    private String text(int id) {
        return ((TextView) bill.findViewById(id)).getText().toString();
    }
}
