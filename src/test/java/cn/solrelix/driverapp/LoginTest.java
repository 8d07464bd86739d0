/*
 * Covers password login from a cold start. It checks the empty-field prompts, a wrong password
 * refused by the fake server, and a good login. A good login stores the token, so a restarted
 * MainActivity goes straight to the order list. It also checks the join button's link.
 */
package cn.solrelix.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import cn.solrelix.driverapp.data.PreferenceStore;
import cn.solrelix.driverapp.order.OrderListActivity;
import cn.solrelix.driverapp.utils.GlobalSettings;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Password login, started as MainActivity starts it when no token is stored. */
public class LoginTest extends AppTestBase {

    /**
     * Builds MainActivity and takes the activity it starts, which is the login screen when no
     * token is stored.
     */
    private LoginActivity startLogin() {
        // The day's silent version check has already run, so no update dialog comes up.
        GlobalSettings.getInstance().mLastCheckUpdate = System.currentTimeMillis();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /**
     * Fills both fields and clicks login. The empty-field prompts are checked straight after the
     * click, while the server's answer needs waitFor.
     */
    private static void login(LoginActivity login, String username, String password) {
        ((TextView) login.findViewById(R.id.txt_username)).setText(username);
        ((TextView) login.findViewById(R.id.txt_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
    }

    @Test
    public void refusesEmptyFieldsAndWrongPassword() {
        LoginActivity login = startLogin();

        login(login, "", "123456");
        assertEquals(login.getString(R.string.input_username), dialogMessage());
        login(login, "driver01", "");
        assertEquals(login.getString(R.string.input_password), dialogMessage());
        login(login, "driver01", "654321");
        waitFor("the server's refusal", () -> "用户名或密码错误".equals(dialogMessage()));

        // A refused login starts nothing, keeps the screen open and leaves the stored token empty.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        assertEquals("", new PreferenceStore(login).getToken());
    }

    @Test
    public void loginStoresTokenAndOpensOrderList() {
        LoginActivity login = startLogin();

        login(login, "driver01", "123456");
        waitFor("the login reply", login::isFinishing);

        assertEquals(OrderListActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // mHasData shows that the reply's user info was loaded, and the restart below proves that
        // the token was stored.
        assertTrue(GlobalSettings.getInstance().mUserInfo.mHasData);
        MainActivity restart = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(OrderListActivity.class.getName(),
                shadowOf(restart).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void joinOpensTheRegisterPageOverHttps() {
        LoginActivity login = startLogin();

        login.findViewById(R.id.btn_join).performClick();

        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Only the scheme is asserted: the register page must open over https.
        assertEquals("https", page.getData().getScheme());
    }
}
