/*
 * Turns push messages into spoken alerts. A chime picked by the push command plays first, while
 * the message text is posted to a remote text-to-audio service and the returned mp3 is saved to a
 * file. A shared instance holds an OAuth client-credentials token, fetched in init and fetched
 * again when it is empty or the last request is a day old. The path runs speekWhenPush →
 * Text2Audio → PlayAudio → ApiTask → handleText2AudioResult. A per-push SoundManager then plays
 * the file once both the chime and the download are done, and deletes it afterward. init must run
 * first, because the SoundManager needs mContext.
 */
package cn.solrelix.driverapp.tts;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.text.TextUtils;

import cn.solrelix.driverapp.HttpPostTask;
import cn.solrelix.driverapp.R;
import cn.solrelix.driverapp.utils.DLog;
import cn.solrelix.driverapp.utils.GlobalSettings;
import cn.solrelix.driverapp.utils.PushHelper;

import com.baidu.android.common.logging.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class TTSRestApi {

    /**
     * Created on the first getInstance call. There is no locking around the null check.
     */
    private static TTSRestApi INSTANCE;

    private static String CommandToken = "token";
    private static String CommandText2Audio = "text2audio";

    private static String ApiKey = "YOUR_API_KEY";
    private static String SecretKey = "YOUR_SECRET_KEY";

    private Context mContext;
    /**
     * Set only by handleTokenResult from a non-empty access_token. While it is null, PlayAudio
     * sends an empty tok value.
     */
    private String mToken;
    private File mDataDir;
    /**
     * Random id made once per instance and sent as cuid with every synthesis request.
     */
    private String mCuid;
    /**
     * Time in ms when the last token request was sent, not when it was answered, so a failed
     * request still restarts the 24-hour window in Text2Audio.
     */
    private long mLastGetToken = 0;

    private OkHttpClient client = new OkHttpClient();

    public static TTSRestApi getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TTSRestApi();
        }

        return INSTANCE;
    }

    TTSRestApi() {
        mCuid = UUID.randomUUID().toString();
    }

    public void init(Context context) {
        mContext = context;
        try {
            // Falls back to external storage if there is no files dir. Any exception is swallowed,
            // which can leave mDataDir null.
            mDataDir = context.getFilesDir();
            if (mDataDir == null) {
                mDataDir = Environment.getExternalStorageDirectory();
            }
        } catch (Exception ex) {
        }
        // Asynchronous, so the token may still be missing when the first push arrives. Text2Audio
        // covers that case.
        getToken();
    }

    private void getToken() {
        // Fire-and-forget refresh: failures are ignored, and a response only updates mToken
        // through handleTokenResult.
        getToken(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String res = response.body().string();
                handleTokenResult(res);
            }
        });
    }

    private void getToken(Callback callback) {
        // Stamped before sending, which the refresh check in Text2Audio relies on.
        mLastGetToken = System.currentTimeMillis();
        // The endpoint can be overridden with a system property. The default is the public OAuth
        // token URL.
        String url = System.getProperty("driverapp.tts.token.url", "https://openapi.baidu.com/oauth/2.0/token");
        String postData = "grant_type=client_credentials&client_id=" + ApiKey + "&client_secret=" + SecretKey;

        Request.Builder builder = new Request.Builder();
        builder = builder.url(url);
        builder.post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), postData));

        // enqueue returns at once. The callback runs later on an OkHttp worker thread, not the
        // caller's thread.
        client.newCall(builder.build()).enqueue(callback);
    }

    /**
     * One instance per push. isPlaying is true while the chime plays, ttsFinish turns true when
     * the download result arrives, and filePlayed makes the mp3 play at most once. Whichever of
     * the two ends last calls playFile.
     */
    public class SoundManager {

        private Context mContext;
        private MediaPlayer mPlayer = null;
        private MediaPlayer mPlayer2 = null;
        private File mTTSFile = null;
        private boolean isPlaying = false;
        private boolean ttsFinish = false;
        private boolean filePlayed = false;
        private int mResId;

        public SoundManager(Context context, int resId) {
            mContext = context;
            mPlayer = new MediaPlayer();
            // mPlayer must exist first, because checkSpeekVolume calls setVolume on it.
            checkSpeekVolume();
            mResId = resId;
        }

        public void onDestroy() {
            try {
                if (mTTSFile != null) {
                    mTTSFile.delete();
                }
            } catch (Exception ex) {

            }
        }

        /**
         * isPlaying is set before setup so that a text2Audio arriving meanwhile defers to the
         * completion listener. Setup exceptions are swallowed and leave isPlaying true.
         */
        public void play() {
            isPlaying = true;

            try {
                AssetFileDescriptor afd;
                // A resId of 0 comes from speekWhenPush when the command matched none of its
                // cases.
                afd = mContext.getResources().openRawResourceFd(mResId);
                mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mPlayer.prepare();
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        isPlaying = false;

                        // Releases the chime player right away, since each SoundManager plays its
                        // chime only once.
                        try {
                            if(mPlayer != null){
                                mPlayer.stop();
                                mPlayer.reset();
                                mPlayer.release();
                                mPlayer = null;
                            }
                        }catch (Exception e){

                        }

                        // If the download already came back, the file plays now; otherwise
                        // text2Audio will start it.
                        if (ttsFinish) {
                            playFile();
                        }
                    }
                });
                mPlayer.start();
            } catch (IllegalArgumentException e) {

            } catch (IllegalStateException e) {

            } catch (IOException e) {

            }
        }

        /**
         * Called with null when the download failed. ttsFinish is still set so cleanup can happen.
         */
        public void text2Audio(File file) {
            mTTSFile = file;
            ttsFinish = true;
            if (!isPlaying) {
                playFile();
            }
        }

        private void playFile() {
            if (mTTSFile != null) {
                // Guards against double playback, since both text2Audio and the chime's completion
                // listener can reach this point.
                if (!filePlayed) {
                    filePlayed = true;
                    mPlayer2 = new MediaPlayer();
                    try {
                        mPlayer2.setDataSource(mTTSFile.getAbsolutePath());
                        mPlayer2.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mPlayer2.prepare();
                        mPlayer2.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                try {
                                    if(mPlayer2 != null){
                                        mPlayer2.stop();
                                        mPlayer2.reset();
                                        mPlayer2.release();
                                        mPlayer2 = null;
                                    }
                                }catch (Exception e){

                                }

                                // Deletes the mp3 once its playback ends.
                                checkDestroy();
                            }
                        });
                        mPlayer2.start();
                    } catch (Exception e) {
                        // On a bad file or player error, the player is released and the file is
                        // cleaned up instead of played.
                        mPlayer2.release();
                        mPlayer2 = null;
                        checkDestroy();
                    }
                }
            } else {
                // With no file, checkDestroy only runs onDestroy, which has nothing to delete.
                checkDestroy();
            }
        }

        private void checkDestroy(){
            // The file is deleted only after the result has arrived and the chime is over.
            if (ttsFinish && !isPlaying) {
                onDestroy();
            }
        }

        private void checkSpeekVolume() {
            AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            // Affects only the chime player. mPlayer2 keeps MediaPlayer's default volume.
            mPlayer.setVolume(1.0f, 1.0f);
            // With maxVolume 15, debug mode sets the volume to 15/4 = 3. Otherwise a current
            // volume below 15/2+1 = 8 is raised to 45/4 = 11, and 8 or more is left alone.
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if(GlobalSettings.getInstance().isDebug){
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume / 4, 0);
            }else {
                if (currentVolume < (maxVolume / 2 + 1)) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (3 * maxVolume) / 4, 0);
                }
            }
        }
    }

    /**
     * Strips the push prefix so only the details are spoken, and picks the matching chime. An
     * unknown command keeps the whole msg and resId 0.
     */
    public void speekWhenPush(String command, String msg) {
        DLog.d("msg:" + msg);
        int speekRawId = 0;
        if (PushHelper.COMMAND_NEWORDER.equals(command)) {
            msg = msg.replace("巴士专车新订单,", "");
            speekRawId = R.raw.bus_order_new;

        } else if (PushHelper.COMMAND_BIDDING.equals(command)) {

            // Checked before stripping, because the prefix itself decides between the assigned and
            // accepted chimes.
            if(msg.startsWith("您有订单被指派")){
                speekRawId = R.raw.bus_order_zhi_pai;
            }else{
                speekRawId = R.raw.bus_order_jie_dan;
            }

            // Both prefixes are removed whichever one matched.
            msg = msg.replace("您有订单接单成功，", "").replace("您有订单被指派，", "");

        } else if (PushHelper.COMMAND_CANCEL.equals(command)) {
            msg = msg.replace("订单已取消，", "");
            speekRawId = R.raw.bus_order_cancled;
        } else if (PushHelper.COMMAND_NOTIFICATION.equals(command)) {
            msg = msg.replace("用车服务提醒，", "");
            speekRawId = R.raw.bus_notification;
        }

        SoundManager manager = new SoundManager(mContext, speekRawId);

        DLog.d("after msg:" + msg);

        Text2Audio(msg, manager);
    }

    private void Text2Audio(final String text, final SoundManager soundManager) {

        Log.d("Test", "Text2Audio:" + text);

        // 24*3600*1000 = 86,400,000 ms fits in an int. A token is requested if none is held or the
        // last request is older than that.
        if (TextUtils.isEmpty(mToken) || mLastGetToken + (24 * 3600 * 1000) < System.currentTimeMillis()) {
            getToken(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Synthesis is still attempted with whatever token is held, possibly none.
                    PlayAudio(text, soundManager);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String res = response.body().string();
                    handleTokenResult(res);
                    PlayAudio(text, soundManager);
                }
            });
        } else {
            PlayAudio(text, soundManager);
        }
    }

    private void PlayAudio(final String text, final SoundManager soundManager) {
        // Form fields for the synthesis call: tex and tok are URL-encoded twice (see URLEncode),
        // lan=zh, and ctp=1.
        String postData = "tex=" + URLEncode(text) + "&lan=zh&cuid=" + URLEncode(mCuid) + "&ctp=1&tok=" + URLEncode(mToken == null ? "" : mToken);
        // A random name keeps concurrent pushes from overwriting each other's mp3.
        String filePath = UUID.randomUUID().toString() + ".mp3";
        String url = System.getProperty("driverapp.tts.audio.url", "https://tsn.baidu.com/text2audio");
        ApiTask task = new ApiTask(CommandText2Audio, url, postData, filePath, soundManager);
        // The download and the chime run at the same time. The SoundManager flags order the two
        // playbacks.
        task.execute();
        soundManager.play();
    }

    private String URLEncode(String value) {
        // Encodes twice, so a space becomes "+" and then "%2B", and "%" becomes "%25". The
        // one-argument encode uses the platform default charset.
        return URLEncoder.encode(URLEncoder.encode(value));
    }

    private void handleTokenResult(String value) {
        try {
            if (!TextUtils.isEmpty(value)) {
                // getString throws if access_token or expires_in is missing. The exception is
                // swallowed and the previous token is kept.
                JSONObject token = new JSONObject(value);
                String t = token.getString("access_token");
                token.getString("expires_in");
                if (!TextUtils.isEmpty(t)) {
                    mToken = t;
                }
            }
        } catch (Exception ex) {

        }
    }

    private void handleText2AudioResult(File file, byte[] data, SoundManager soundManager) {
        Log.d("Test", "handleText2AudioResult:" + file);
        // Always notifies the SoundManager, even with null, so it can finish and clean up.
        soundManager.text2Audio(file);

        // A null file means the response was not an mp3, which is often a bad or expired token, so
        // a new one is requested.
        if (file == null) {
            try {
                getToken();
            }catch (Exception ex){
                getToken();
            }
        }
    }

    /**
     * Runs one POST through HttpPostTask. For synthesis it streams an mp3 body into mDataDir, and
     * any other content type is left to the superclass.
     */
    protected class ApiTask extends HttpPostTask {
        private byte[] mData;
        private File mResultFile = null;
        private String mFileName;
        public String mCommand;
        public boolean mShowProgressDialog = true;

        private SoundManager mSoundManager;

        public ApiTask(String command, String url, String postData, String fileName, SoundManager soundManager) {
            super(url, postData);
            mCommand = command;
            mFileName = fileName;
            mSoundManager = soundManager;
        }

        @Override
        protected void handleResult(InputStream is, String contentType) throws IOException {

            if (mCommand.equals(CommandText2Audio)) {
                // Exact match on "audio/mp3" after lowercasing. A null contentType would throw
                // here.
                if (contentType.toLowerCase().equals("audio/mp3")) { //输出mp3文件
                    mResultFile = new File(mDataDir, mFileName);
                    FileOutputStream fos = null;
                    // Copies in 1000-byte chunks until read returns -1 (or 0).
                    byte[] buffer = new byte[1000];

                    try {
                        fos = new FileOutputStream(mResultFile);

                        while (true) {
                            int cnt = is.read(buffer, 0, buffer.length);
                            if (cnt <= 0) {
                                break;
                            }
                            fos.write(buffer, 0, cnt);
                        }
                        fos.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A partial file is deleted, and a null mResultFile tells
                        // handleText2AudioResult the download failed.
                        mResultFile.delete();
                        mResultFile = null;
                    } finally {
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Returns without calling super, because the stream has already been consumed.
                    return;
                } else { //输出错误信息
                    // An error body is passed to the superclass handling below, and the null file
                    // marks the request as failed.
                    mResultFile = null;
                }
            }

            super.handleResult(is, contentType);
        }

        @Override
        protected void onPostExecute(Void result) {

            if (mCommand.equals(CommandToken)) {
                handleTokenResult(mResult);
            } else if (mCommand.equals(CommandText2Audio)) {
                handleText2AudioResult(mResultFile, mData, mSoundManager);
            }
        }
    }
}
