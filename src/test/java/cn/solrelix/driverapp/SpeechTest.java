/*
 * Checks how a new-order push is voiced. pushNewOrder1001 encrypts a JSON push and hands it to
 * MessageDelivery. The app then plays a chime from a raw resource, followed by a spoken clip of
 * the message saved as an mp3. ShadowMediaPlayer hooks record every player created and give each
 * one a 500 ms duration, so the main looper can be advanced past the chime. The second test shows
 * the chime still plays when the speech token reply has no token.
 */
package cn.solrelix.driverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import cn.solrelix.driverapp.utils.EncryptHelper;
import cn.solrelix.driverapp.utils.GlobalSettings;

import com.alibaba.sdk.android.push.MessageDelivery;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class SpeechTest extends AppTestBase {

    @Test
    public void orderPushPlaysChimeThenSpokenText() throws Exception {
        loggedIn();
        Application app = RuntimeEnvironment.getApplication();
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        List<ShadowMediaPlayer.State> earlierStates = new ArrayList<ShadowMediaPlayer.State>();
        // Whenever a player is created, the previous player's state is recorded. This lets the
        // test see that the chime's player had ended before the speech player came into being.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            if (!players.isEmpty()) {
                earlierStates.add(players.get(players.size() - 1).getState());
            }
            players.add(shadow);
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Raw resource descriptors become data sources keyed by their start offset. The chime
        // descriptor is opened only to learn that offset and is closed straight away.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        AssetFileDescriptor chime = app.getResources().openRawResourceFd(R.raw.bus_order_new);
        chime.close();

        pushNewOrder1001();

        waitFor("chime", () -> players.size() == 1 && players.get(0).isReallyPlaying());
        assertEquals(DataSource.toDataSource("raw@" + chime.getStartOffset()), players.get(0).getDataSource());
        // 600 ms passes the chime's 500 ms duration, letting it complete and hand over to the
        // spoken text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        waitFor("spoken text", () -> players.size() == 2 && players.get(1).isReallyPlaying());
        assertEquals(ShadowMediaPlayer.State.END, earlierStates.get(0));

        File[] audio = app.getFilesDir().listFiles((dir, name) -> name.endsWith(".mp3"));
        assertEquals(1, audio.length);
        assertEquals(DataSource.toDataSource(audio[0].getAbsolutePath()), players.get(1).getDataSource());
        // ISO-8859-1 maps each byte to exactly one char, so a UTF-8 phrase converted the same way
        // can be searched for byte by byte.
        String bytes = new String(Files.readAllBytes(audio[0].toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(bytes.startsWith("ID3"));
        // The audio holds the part of the message after the comma but not the message's opening
        // characters.
        assertTrue(bytes.contains(new String("起点上海虹桥站".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)));
        assertFalse(bytes.contains(new String("巴士".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1)));

        // After a further second, well past the clip's 500 ms, the mp3 is expected to be gone from
        // the files directory.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(audio[0].exists());
    }

    @Test
    public void tokenReplyWithoutTokenStillPlaysTheChime() throws Exception {
        // The token URL is pointed at the speech server's audio URL, whose reply carries no token.
        // Singletons are reset and the application's onCreate is rerun before logging in, so
        // startup runs with that property set.
        System.setProperty("driverapp.tts.token.url", speech.audioUrl());
        resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        app.onCreate();
        loggedIn();
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));

        pushNewOrder1001();

        // Only the first player is awaited, because the chime alone must play when the token reply
        // holds no token.
        waitFor("chime", () -> players.size() == 1 && players.get(0).isReallyPlaying());
    }

    /** A new-order push for order 1001 whose text names its start. */
    private void pushNewOrder1001() throws Exception {
        JSONObject push = new JSONObject();
        push.put("command", "neworder");
        push.put("msg", "巴士专车新订单,起点上海虹桥站");
        push.put("content", api.getOrder("1001"));
        MessageDelivery.deliver(RuntimeEnvironment.getApplication(), GlobalSettings.getInstance().mClientID,
                EncryptHelper.getInstance().easyEncrypt(push.toString()));
    }
}
