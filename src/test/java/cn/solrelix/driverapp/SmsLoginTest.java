/*
 * Exercises SMS login from the login screen. startSmsLogin walks MainActivity to LoginActivity to
 * SmsLogin by following each started intent. login fills the phone and code fields and taps the
 * submit control. One test sends a code, steps the main looper second by second through the resend
 * countdown, and logs in with the code the fake API issued. The other checks the input prompts and
 * a login with a wrong code, judging success by the token kept in PreferenceStore.
 */
package cn.solrelix.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.solrelix.driverapp.data.PreferenceStore;
import cn.solrelix.driverapp.order.OrderListActivity;
import cn.solrelix.driverapp.utils.GlobalSettings;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** SMS login, opened from the login screen's SMS button. */
public class SmsLoginTest extends AppTestBase {

    private static final String PHONE = "13800138000";

    private SmsLogin startSmsLogin() {
        // The day's silent version check has already run, so no update dialog comes up.
        GlobalSettings.getInstance().mLastCheckUpdate = System.currentTimeMillis();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        login.findViewById(R.id.btn_sms_login_id).performClick();
        Intent intent = shadowOf(login).getNextStartedActivity();
        return Robolectric.buildActivity(SmsLogin.class, intent).setup().get();
    }

    private static void login(SmsLogin sms, String phone, String code) {
        ((TextView) sms.findViewById(R.id.txt_phone)).setText(phone);
        ((TextView) sms.findViewById(R.id.txt_code)).setText(code);
        // The submit control is reached as the last child of the phone field's grandparent, so a
        // layout change that moves it breaks this helper.
        ViewGroup form = (ViewGroup) sms.findViewById(R.id.txt_phone).getParent().getParent();
        form.getChildAt(form.getChildCount() - 1).performClick();
    }

    /**
     * Advances the main looper's clock by one second so the countdown's tick for that second runs.
     */
    private static void idleOneSecond() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void sentCodeCountsDownAndLogsIn() {
        SmsLogin sms = startSmsLogin();
        Button send = (Button) sms.findViewById(R.id.btn_sendsms);

        ((TextView) sms.findViewById(R.id.txt_phone)).setText(PHONE);
        // The button turns off and shows 60 at once, before the server has answered.
        send.performClick();
        assertFalse(send.isEnabled());
        assertEquals("60", send.getText().toString());
        waitFor("the SMS code", () -> api.getSmsCode(PHONE) != null);
        // Each idle second lowers the number by one, from 59 down to 1, with the button still off.
        // The sixtieth second brings back the resend label and enables the button.
        for (int left = 59; left > 0; left--) {
            idleOneSecond();
            assertEquals(String.valueOf(left), send.getText().toString());
            assertFalse(send.isEnabled());
        }
        idleOneSecond();
        assertEquals(sms.getString(R.string.resend_sms), send.getText().toString());
        assertTrue(send.isEnabled());

        login(sms, PHONE, api.getSmsCode(PHONE));
        waitFor("the login reply", sms::isFinishing);
        assertEquals(OrderListActivity.class.getName(),
                shadowOf(sms).getNextStartedActivity().getComponent().getClassName());
        // The token the server returned is held in GlobalSettings and also written to
        // PreferenceStore.
        assertEquals(GlobalSettings.getInstance().mToken, new PreferenceStore(sms).getToken());
    }

    @Test
    public void refusesEmptyInputAndWrongCode() {
        SmsLogin sms = startSmsLogin();

        // With the phone field empty, sending only shows a prompt and starts no countdown, so the
        // button stays enabled.
        sms.findViewById(R.id.btn_sendsms).performClick();
        assertEquals(sms.getString(R.string.input_phonenumber), dialogMessage());
        assertTrue(sms.findViewById(R.id.btn_sendsms).isEnabled());
        login(sms, PHONE, "");
        assertEquals(sms.getString(R.string.input_smscode), dialogMessage());

        ((TextView) sms.findViewById(R.id.txt_phone)).setText(PHONE);
        sms.findViewById(R.id.btn_sendsms).performClick();
        waitFor("the SMS code", () -> api.getSmsCode(PHONE) != null);
        // Picks whichever of two six-digit codes differs from the one issued, so the login is
        // certain to be wrong.
        String wrong = "000000".equals(api.getSmsCode(PHONE)) ? "111111" : "000000";
        login(sms, PHONE, wrong);
        waitFor("the server's refusal", () -> "验证码错误".equals(dialogMessage()));
        // After the refusal no screen is started and the stored token stays empty.
        assertNull(shadowOf(sms).getNextStartedActivity());
        assertEquals("", new PreferenceStore(sms).getToken());
    }
}
