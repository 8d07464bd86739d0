package cn.solrelix.driverapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The README's start command: the app starts against the stand-ins and shows its first screen. */
public class AppStartTest extends AppTestBase {

    @Test
    public void startsAndRoutesToLoginWithoutToken() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("Opened: " + next.getComponent().getClassName() + " (API at " + api.baseUrl() + ")");
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
