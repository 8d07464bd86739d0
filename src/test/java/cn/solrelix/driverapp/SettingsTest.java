/*
 * Drives the settings screen from start to finish. A logged-in user opens the order list and picks
 * its settings menu item. The intent that starts is used to build SettingsActivity. The test reads
 * the four hour pickers, changes two of the times, saves from the screen's menu, and then fetches
 * a fresh UserInfo to see what the server stored.
 */
package cn.solrelix.driverapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.NumberPicker;

import cn.solrelix.driverapp.order.OrderListActivity;
import cn.solrelix.driverapp.utils.GlobalSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

/** Working hours, edited on the settings screen reached from the order list's menu. */
public class SettingsTest extends AppTestBase {

    /**
     * Builds a fresh RoboMenu and lets the activity fill it through onCreateOptionsMenu. It then
     * finds the item whose title matches the given string resource and dispatches it the way a tap
     * on the menu would.
     */
    private static void selectMenuItem(Activity activity, int titleId) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findMenuItem(activity.getString(titleId)));
    }

    private static NumberPicker picker(Activity activity, int id) {
        return (NumberPicker) activity.findViewById(id);
    }

    @Test
    public void showsAndSavesWorkingHours() {
        loggedIn();
        // The day's silent version check has already run, so no update dialog comes up.
        GlobalSettings.getInstance().mLastCheckUpdate = System.currentTimeMillis();
        OrderListActivity list = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        // The settings item is chosen only after the user info has arrived, because the pickers
        // are expected to show its working hours.
        waitFor("the user info", () -> GlobalSettings.getInstance().mUserInfo.mHasData);
        selectMenuItem(list, R.string.settings);
        Intent intent = shadowOf(list).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        assertEquals(8, picker(settings, R.id.orderStart_hourpicker).getValue());
        assertEquals(20, picker(settings, R.id.orderEnd_hourpicker).getValue());
        assertEquals(7, picker(settings, R.id.serviceStart_hourpicker).getValue());
        assertEquals(22, picker(settings, R.id.serviceEnd_hourpicker).getValue());

        picker(settings, R.id.orderStart_hourpicker).setValue(9);
        picker(settings, R.id.orderStart_minuteicker).setValue(30);
        picker(settings, R.id.serviceEnd_hourpicker).setValue(23);
        picker(settings, R.id.serviceEnd_minuteicker).setValue(15);
        // Saving goes through the settings screen's own menu. The test then waits for the success
        // text to appear in a dialog.
        selectMenuItem(settings, R.string.settings_save);
        waitFor("the save reply",
                () -> settings.getString(R.string.settings_save_success).equals(dialogMessage()));

        // A new UserInfo loaded from the server shows what was stored, not what the screen still
        // holds.
        UserInfo fromServer = new UserInfo();
        fromServer.GetInfo();
        waitFor("the user info", () -> fromServer.mHasData);
        // Times come back as hour:minute:00 without zero-padding, so an untouched minute reads 0.
        // Order end stays 20:0:00, and only order start and service end carry the 30 and 15 set
        // above.
        assertEquals("9:30:00", fromServer.OrderStartTime);
        assertEquals("20:0:00", fromServer.OrderEndTime);
        assertEquals("7:0:00", fromServer.ServiceStartTime);
        assertEquals("23:15:00", fromServer.ServiceEndTime);
    }
}
