package cn.solrelix.driverapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.solrelix.driverapp.data.PreferenceStore;
import cn.solrelix.driverapp.order.Order;
import cn.solrelix.driverapp.order.OrderListActivity;
import cn.solrelix.driverapp.order.ServicingOrderListFragment;
import cn.solrelix.driverapp.tts.TTSRestApi;
import cn.solrelix.driverapp.utils.GlobalSettings;

import driverapi.DriverApiServer;
import driverapi.SpeechServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app in Robolectric against fresh stand-in servers (driver API and speech) on free local
 * ports. The app's singletons are dropped and the application started again, so each test begins
 * as a new process that reads the servers' addresses from the settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected DriverApiServer api;
    protected SpeechServer speech;
    private long mFixTime;

    @Before
    public void startServers() throws Exception {
        api = DriverApiServer.start(0);
        speech = SpeechServer.start(0);
        System.setProperty("driverapp.api.url", api.baseUrl());
        System.setProperty("driverapp.tts.token.url", speech.tokenUrl());
        System.setProperty("driverapp.tts.audio.url", speech.audioUrl());
        resetSingletons();
        RuntimeEnvironment.getApplication().onCreate();
    }

    @After
    public void stopServers() throws Exception {
        api.stop();
        speech.stop();
        resetSingletons();
    }

    protected static void resetSingletons() throws Exception {
        for (Class<?> c : new Class<?>[] {GlobalSettings.class, TTSRestApi.class}) {
            Field f = c.getDeclaredField("INSTANCE");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Stores a valid token as a login would, so screens start logged in. */
    protected void loggedIn() {
        String token = api.newToken();
        new PreferenceStore(RuntimeEnvironment.getApplication()).setToken(token);
        GlobalSettings.getInstance().mToken = token;
    }

    /** Runs the main looper until done holds; background requests finish on their own threads. */
    protected static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The message of the dialog shown last, or null when none is showing. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Taps the order's row on the servicing tab of the order list; returns the intent the tap started. */
    protected static Intent fromServicingTab(String orderId) {
        ActivityController<OrderListActivity> controller = Robolectric.buildActivity(OrderListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderListActivity.class)
                        .putExtra(OrderListActivity.EXTRA_CHECK_STARTED_ORDER, false)).setup();
        OrderListActivity list = controller.get();
        list.findViewById(R.id.id_indicator_three).performClick();
        List<Order> orders = GlobalSettings.getInstance().mServicingOrderList;
        waitFor("the servicing orders", () -> position(orders, orderId) >= 0);
        RecyclerView recycler = null;
        for (Fragment fragment : list.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ServicingOrderListFragment) {
                recycler = (RecyclerView) fragment.getView().findViewById(R.id.recyclerview_order);
            }
        }
        int position = position(orders, orderId);
        recycler.scrollToPosition(position);
        RecyclerView shown = recycler;
        waitFor("the order's row", () -> shown.findViewHolderForAdapterPosition(position) != null);
        shown.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        controller.pause();
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return intent;
    }

    /** The index of the order with this id in the list, or -1. */
    protected static int position(List<Order> orders, String orderId) {
        for (int i = 0; i < orders.size(); i++) {
            if (orderId.equals(orders.get(i).OrderID)) {
                return i;
            }
        }
        return -1;
    }

    /** Drags the block from its rest place at the left to the far right end and lets go. */
    protected static void slide(SlideButton slider) {
        float y = slider.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, y, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, slider.getWidth(), y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));
    }

    /** One GPS fix, a minute after the last so no location request interval holds it back. */
    protected void fix(double latitude, double longitude) {
        mFixTime += 61000L;
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(mFixTime);
        location.setElapsedRealtimeNanos(mFixTime * 1000000L);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The activity's options menu item with this title; fails when there is none. */
    protected static MenuItem menuItem(Activity activity, int titleRes) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(titleRes).equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + activity.getString(titleRes));
    }

    /** Lays the list out on a phone-sized screen and returns the text of view textId in each shown row. */
    protected static List<String> rowTexts(RecyclerView rows, int textId) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Types text into the activity's text view with this id. */
    protected static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The text shown by the activity's text view with this id. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
