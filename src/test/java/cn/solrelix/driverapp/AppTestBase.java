package cn.solrelix.driverapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import cn.solrelix.driverapp.data.PreferenceStore;
import cn.solrelix.driverapp.tts.TTSRestApi;
import cn.solrelix.driverapp.utils.GlobalSettings;

import driverapi.DriverApiServer;
import driverapi.SpeechServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

    private static void resetSingletons() throws Exception {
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
}
