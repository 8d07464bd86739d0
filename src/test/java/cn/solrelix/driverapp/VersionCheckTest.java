/*
 * Tests both paths by which the app compares its versionCode with the AppVersion served by the
 * fake API. With the default seed, opening the login screen without a recorded daily check brings
 * up the update dialog, and its positive button opens the download link in a view intent.
 * serveVersionCode rewrites the seed's versionCode and restarts the server, so a manual check from
 * the help screen's menu reports the latest version.
 */
package cn.solrelix.driverapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import cn.solrelix.driverapp.utils.GlobalSettings;

import driverapi.DriverApiServer;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/** The app's version check against the server's AppVersion (the app's manifest has versionCode 1). */
public class VersionCheckTest extends AppTestBase {

    /**
     * Holds the rewritten seed file. JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void firstScreenOffersNewerVersionForDownload() {
        // mLastCheckUpdate is left unset here, so the automatic check runs when the login screen
        // opens.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        waitFor("the update dialog", () -> login.getString(R.string.checkupdate_msg).equals(dialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the button click posted to the main looper before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent download = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The default seed's newer version leads to the driverapp-2.apk download under the
        // server's base URL.
        assertEquals(api.baseUrl() + "Download/driverapp-2.apk", download.getDataString());
    }

    @Test
    public void manualCheckFromMenuSaysLatestVersion() throws Exception {
        // Version 1 equals the app's own versionCode, so the manual check finds nothing newer.
        serveVersionCode("1");
        loggedIn();
        // The day's silent check has run, so only the manual check asks the server.
        GlobalSettings.getInstance().mLastCheckUpdate = System.currentTimeMillis();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();

        RoboMenu menu = new RoboMenu(help);
        help.onCreateOptionsMenu(menu);
        help.onOptionsItemSelected(menu.findMenuItem(help.getString(R.string.checkupdate)));

        waitFor("the latest-version dialog",
                () -> help.getString(R.string.is_latest_version).equals(dialogMessage()));
    }

    /** Restarts the API server on its port with the seed's app version replaced. */
    private void serveVersionCode(String versionCode) throws Exception {
        JSONObject seed = new JSONObject(new String(
                Files.readAllBytes(Paths.get(DriverApiServer.DEFAULT_SEED)), StandardCharsets.UTF_8));
        seed.getJSONObject("appVersion").put("versionCode", versionCode);
        File file = tmp.newFile("seed.json");
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        // The new server reuses the old port so the app's base URL still reaches it. Stopping the
        // old server first frees that port.
        int port = URI.create(api.baseUrl()).getPort();
        api.stop();
        api = DriverApiServer.start(port, file.getPath());
    }
}
