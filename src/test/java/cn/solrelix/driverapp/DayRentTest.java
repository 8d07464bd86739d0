/*
 * Drives a day-rent order through the waiting, start, servicing and finish screens, checking the
 * forms' input checks and what reaches the fake server. The helpers chain as the app does: a slide
 * on the waiting screen opens the start form, a slide on the servicing screen opens the finish
 * form, and confirm accepts the fee dialog. As asserted here, an order waits between days with
 * status 10, runs a day with status 6, and ends with status 7 when its last day is finished.
 */
package cn.solrelix.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import cn.solrelix.driverapp.order.Order;
import cn.solrelix.driverapp.order.OrderLocationService;
import cn.solrelix.driverapp.order.ServicingOrderActivity;
import cn.solrelix.driverapp.utils.GlobalSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** A day-rent day: started with the odometer reading, finished with the fee form. */
public class DayRentTest extends AppTestBase {

    @Test
    public void slideOnSuspendedDayRentStartsTheNextDayWithTheTypedKm() throws Exception {
        loggedIn();
        StartDayRentActivity start = openStartForm("10001");
        setText(start, R.id.car_km, "30500");
        start.findViewById(R.id.ok).performClick();
        // The form closes asynchronously, so the server state is read only once it has finished.
        waitFor("the day started", start::isFinishing);

        JSONObject order = api.getOrder("10001");
        assertEquals(6, order.getInt("OrderStatus"));
        assertEquals(30500, day(order, "10001-3").getDouble("CarKMStart"), 0);
        assertEquals(ServicingOrderActivity.class.getName(),
                shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startFormRefusesEmptyOrNonNumberKm() throws Exception {
        loggedIn();
        StartDayRentActivity start = openStartForm("10001");
        // Both an empty field and a reading with a space fail the number check. Each error dialog
        // is dismissed so that the next round's dialogMessage reads a fresh one.
        for (String km : new String[] {"", "30 500"}) {
            setText(start, R.id.car_km, km);
            start.findViewById(R.id.ok).performClick();
            assertEquals(start.getString(R.string.input_km_error), dialogMessage());
            ShadowDialog.getLatestDialog().dismiss();
        }
        // The ok button is still visible, and the order is still at status 10 with start km 0, so
        // neither bad input reached the server.
        assertEquals(View.VISIBLE, start.findViewById(R.id.ok).getVisibility());
        assertEquals(10, api.getOrder("10001").getInt("OrderStatus"));
        assertEquals(0, day(api.getOrder("10001"), "10001-3").getDouble("CarKMStart"), 0);
    }

    @Test
    public void finishFormFollowsEditsAndEndsTheDay() throws Exception {
        loggedIn();
        FinishDayRentActivity form = openFinishForm(servicingScreenFromTab("6002"));
        // Only the leading 03:0 is fixed; the last minute digit and the seconds depend on when the
        // test runs.
        assertTrue(text(form, R.id.txt_used_time).matches("行程用时：03:0\\d:\\d\\d"));
        assertEquals("0.00", text(form, R.id.chaochu_time));
        assertEquals("0.00", text(form, R.id.chaochu_km));

        // Typing the end reading recomputes the form. 52130 gives 30.00 over km and 120.00, so
        // 4.00 per over km. Then 1.5 over hours give 90.00, or 60.00 per hour, and with 20 parking
        // the total is 120 + 90 + 20 = 230.0.
        setText(form, R.id.car_km, "52130");
        assertEquals("30.00", text(form, R.id.chaochu_km));
        assertEquals("120.00", text(form, R.id.chaochu_km_money));
        setText(form, R.id.chaochu_time, "1.5");
        assertEquals("90.00", text(form, R.id.chaochu_time_money));
        setText(form, R.id.parking_fee, "20");
        assertEquals("收费合计：230.0元", text(form, R.id.txt_total_money));

        confirm(form, "230.0");
        waitFor("the day finished", form::isFinishing);
        JSONObject order = api.getOrder("6002");
        JSONObject day = day(order, "6002-1");
        assertEquals(10, order.getInt("OrderStatus"));
        assertTrue(day.getBoolean("IsFinished"));
        assertEquals(52130, day.getDouble("CarKMEnd"), 0);
        // Stored in other units: 130000 driven with 30000 over, and the 1.5 typed hours as 5400
        // seconds (1.5 × 3600).
        assertEquals(130000, day.getInt("DistanceLength"));
        assertEquals(30000, day.getInt("OverDistanceLength"));
        assertEquals(5400, day.getInt("OverTimeLength"));
        assertEquals(120, day.getDouble("OverDistanceFee"), 0);
        assertEquals(90, day.getDouble("OverTimeFee"), 0);
        assertEquals(20, day.getDouble("ParkingFee"), 0);
        // Ending a day that is not the last clears the servicing order and the working order id
        // and stops location tracking, while the order itself returns to status 10.
        assertNull(GlobalSettings.getInstance().mServicingOrder);
        assertNull(GlobalSettings.getInstance().mOrderId);
        assertEquals(OrderLocationService.class.getName(),
                shadowOf(form).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void finishingTheLastDayEndsTheOrder() throws Exception {
        loggedIn();
        StartDayRentActivity start = openStartForm("10001");
        // Captured before the start so that the last assert can check that the app sets this same
        // Order object to 7, not only the server copy.
        Order order = GlobalSettings.getInstance().mCurrentOrder;
        setText(start, R.id.car_km, "30500");
        start.findViewById(R.id.ok).performClick();
        waitFor("the day started", start::isFinishing);
        FinishDayRentActivity form = openFinishForm(shadowOf(start).getNextStartedActivity());
        // 30620 is 120 above the typed start reading, and the confirm dialog must still show a
        // total of 0.0.
        setText(form, R.id.car_km, "30620");

        confirm(form, "0.0");
        waitFor("the order finished", form::isFinishing);
        assertEquals(7, api.getOrder("10001").getInt("OrderStatus"));
        assertTrue(day(api.getOrder("10001"), "10001-3").getBoolean("IsFinished"));
        assertEquals(7, order.OrderStatus);
    }

    @Test
    public void finishFormRefusesEmptyKmOrFee() throws Exception {
        loggedIn();
        FinishDayRentActivity form = openFinishForm(servicingScreenFromTab("6002"));
        form.findViewById(R.id.ok).performClick();
        assertEquals(form.getString(R.string.input_carkm_error), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        setText(form, R.id.car_km, "52130");
        // With a valid reading in place, a cleared night fee trips the other-fee check instead of
        // the km check.
        setText(form, R.id.night_fee, "");
        form.findViewById(R.id.ok).performClick();
        assertEquals(form.getString(R.string.input_other_fee_error), dialogMessage());
        assertFalse(form.isFinishing());
        assertEquals(6, api.getOrder("6002").getInt("OrderStatus"));
        assertFalse(day(api.getOrder("6002"), "6002-1").getBoolean("IsFinished"));
    }

    /**
     * Opens the start form as a driver would. Sliding the waiting screen's button must start
     * StartDayRentActivity and finish the waiting screen, and that same intent then builds the
     * form.
     */
    private StartDayRentActivity openStartForm(String orderId) {
        WaittingStartActivity waiting = Robolectric.buildActivity(WaittingStartActivity.class,
                fromServicingTab(orderId)).setup().get();
        slide((SlideButton) waiting.findViewById(R.id.btn_ok));
        Intent intent = shadowOf(waiting).getNextStartedActivity();
        assertEquals(StartDayRentActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(waiting.isFinishing());
        return Robolectric.buildActivity(StartDayRentActivity.class, intent).setup().get();
    }

    /** The waiting screen of an order already in service hands on to the servicing screen at once. */
    private Intent servicingScreenFromTab(String orderId) {
        WaittingStartActivity waiting = Robolectric.buildActivity(WaittingStartActivity.class,
                fromServicingTab(orderId)).setup().get();
        return shadowOf(waiting).getNextStartedActivity();
    }

    /**
     * For a day-rent order, the servicing screen's slide opens the finish form instead of
     * finishing the order, so the intent's target is checked before the form is built from it.
     */
    private FinishDayRentActivity openFinishForm(Intent servicingIntent) {
        ServicingOrderActivity servicing = Robolectric.buildActivity(ServicingOrderActivity.class, servicingIntent)
                .setup().get();
        slide((SlideButton) servicing.findViewById(R.id.btn_confirm));
        Intent intent = shadowOf(servicing).getNextStartedActivity();
        assertEquals(FinishDayRentActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FinishDayRentActivity.class, intent).setup().get();
    }

    /**
     * Clicks ok, checks that the confirm dialog's message starts with the expected total, then
     * presses the positive button to submit.
     */
    private static void confirm(FinishDayRentActivity form, String total) {
        form.findViewById(R.id.ok).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogMessage().startsWith("一共要收取客人：" + total + "元"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Searches DayDetails in order by DayDetailID and returns null if no day matches, so a wrong
     * id fails at the caller's first getter.
     */
    private static JSONObject day(JSONObject order, String dayDetailId) throws Exception {
        for (int i = 0; i < order.getJSONArray("DayDetails").length(); i++) {
            JSONObject day = order.getJSONArray("DayDetails").getJSONObject(i);
            if (dayDetailId.equals(day.getString("DayDetailID"))) {
                return day;
            }
        }
        return null;
    }
}
