/*
 * Turns push-message text into speech: it plays a bundled alert clip for the message type, then an
 * MP3 synthesized by a remote text-to-speech endpoint. One shared instance holds an OAuth access
 * token; init stores the context, picks a data directory and requests the first token, and
 * Text2Audio requests a new one when the token is empty or more than a day old. Each HTTP POST
 * goes through ApiTask; synthesis responses typed audio/mp3 are written to a uniquely named file,
 * and on completion the task routes the result to handleTokenResult or handleText2AudioResult.
 * SoundManager sequences the clip and the downloaded file on two MediaPlayers and deletes the file
 * after playback.
 */
package cn.solrelix.driverapp;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.baidu.android.common.logging.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.UUID;

import org.json.JSONObject;

public class TTSRestApi {
	/**
	 * Stamped when a token request is sent, not when the token arrives, so the one-day refresh
	 * window counts from the request.
	 */
	private long mLastGetToken = 0;
	private String mToken;
	private Context mContext;
	/**
	 * Random per instance and sent as the cuid parameter of every synthesis request.
	 */
	private String mCuid;

	private File mDataDir;

	private static String ApiKey = "YOUR_API_KEY";
	private static String SecretKey = "YOUR_SECRET_KEY";
	private static String CommandToken = "token";
	private static String CommandText2Audio = "text2audio";

	TTSRestApi() {
		this.mCuid = UUID.randomUUID().toString();
	}

	private static TTSRestApi INSTANCE = null;

	// 获取TTSRestApi单例
	public static TTSRestApi getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new TTSRestApi();
		}
		return INSTANCE;
	}

	/**
	 * 初始化
	 * 
	 * @param c
	 *            context
	 * @return void
	 */
	public void init(Context c) {
		// init must run before speekWhenPush, because each SoundManager is built from this
		// context.
		mContext = c;

		// 数据目录优先使用内存目录，为空时使用SD卡目录
		try {
			this.mDataDir = c.getFilesDir();

			// Falls back to external storage only when getFilesDir returns null; any exception is
			// swallowed and leaves the previous value.
			if (this.mDataDir == null) {
				this.mDataDir = Environment.getExternalStorageDirectory();
			}
		} catch (final Exception e) {
		}
		this.getToken();
	}

	/**
	 * 获取token
	 * 
	 * @return void
	 */
	private void getToken() {
		this.mLastGetToken = System.currentTimeMillis();
		final String url = "https://openapi.baidu.com/oauth/2.0/token";
		final String data = "grant_type=client_credentials&client_id="
				+ TTSRestApi.ApiKey + "&client_secret=" + TTSRestApi.SecretKey;

		// The empty file name and null SoundManager are used because token responses are parsed
		// from text and never written to a file.
		new ApiTask(TTSRestApi.CommandToken, url, data, "", null).execute();
	}

	/**
	 * Picks the alert clip for the push command and strips that command's known prefix, so only
	 * the rest of the message is synthesized; for any other command resid stays 0.
	 */
	public void speekWhenPush(String command, String msg) {
		int resid = 0;
		if (PushHelper.COMMAND_NEWORDER.equals(command)) {
			msg = msg.replace("巴士专车新订单,", "");
			resid = R.raw.bus_order_new;
		} else if (PushHelper.COMMAND_BIDDING.equals(command)) {
			if (msg.startsWith("您有订单被指派")) {
				resid = R.raw.bus_order_zhi_pai;
			} else {
				resid = R.raw.bus_order_jie_dan;
			}
			// Both prefixes are removed whichever one matched; a message with neither passes
			// through unchanged.
			msg = msg.replace("您有订单接单成功，", "").replace("您有订单被指派，", "");
		} else if (PushHelper.COMMAND_CANCEL.equals(command)) {
			msg = msg.replace("订单已取消，", "");
			resid = R.raw.bus_order_cancled;
		} else if (PushHelper.COMMAND_NOTIFICATION.equals(command)) {
			msg = msg.replace("用车服务提醒，", "");
			resid = R.raw.bus_notification;
		}

		SoundManager sm = new SoundManager(mContext, resid);
		this.Text2Audio(msg, sm);
	}

	/**
	 * 文本合成语音
	 * 
	 * @param text
	 * @return void
	 */
	private void Text2Audio(String text, SoundManager sm) {
		Log.d("Test", "Text2Audio:" + text);
		// token为空或获取已超过一天时重新获取
		if (TextUtils.isEmpty(this.mToken)
				|| this.mLastGetToken + DateUtils.DAY_IN_MILLIS < System.currentTimeMillis()) {
			this.getToken();
		}

		final String url = "https://tsn.baidu.com/text2audio";
		// Uses the token held at this moment, sending an empty tok when none has been stored yet.
		final String data = "tex=" + this.URLEncode(text) + "&lan=zh&cuid="
				+ this.URLEncode(this.mCuid) + "&ctp=1&tok="
				+ this.URLEncode(this.mToken == null ? "" : this.mToken);

		// A random name keeps concurrent syntheses from writing to the same file.
		final String temp = UUID.randomUUID().toString() + ".mp3";
		new ApiTask(TTSRestApi.CommandText2Audio, url, data, temp, sm)
				.execute();
		// The clip starts at once while the download runs; SoundManager plays the MP3 after
		// whichever of the two finishes last.
		sm.play();
	}

	private String URLEncode(String arg) {
		// Encodes twice, e.g. a space becomes "+" and then "%2B".
		return URLEncoder.encode(URLEncoder.encode(arg));
	}

	/**
	 * token结果
	 * 
	 * @param result
	 * @return void
	 */
	private void handleTokenResult(String result) {
		String token;
		try {
			if (!TextUtils.isEmpty(result)) {
				// getString throws when access_token or expires_in is missing, so the token is
				// stored only when both exist; empty or unparsable results keep the previous
				// token.
				final JSONObject json = new JSONObject(result);
				token = json.getString("access_token");
				json.getString("expires_in");
				if (!TextUtils.isEmpty(token)) {
					this.mToken = token;
				}
			}
		} catch (final Exception e) {

		}
	}

	/**
	 * 合成语音结果
	 * 
	 * @param audioFile
	 * @param data
	 * @return void
	 */
	private void handleText2AudioResult(File audioFile, byte[] data,
			SoundManager sm) {
		Log.d("Test", "handleText2AudioResult:" + audioFile);
		// The file is passed even when null so SoundManager can still reach its cleanup path.
		sm.text2Audio(audioFile);

		try {
			// A null file means synthesis produced no audio, which triggers a fresh token request.
			if (audioFile == null) {
				// 合成失败时重新获取token
				this.getToken();
			}
		} catch (final Exception e) {
			this.getToken();
		}
	}

	protected class ApiTask extends HttpPostTask {
		public String mCommand;
		private String mFileName;
		private byte[] mData;
		private File mResultFile = null;
		private SoundManager mSoundManager;

		public boolean mShowProgressDialog = true;

		public ApiTask(String command, String url, String json,
				String fileName, SoundManager sm) {
			super(url, json);
			this.mCommand = command;
			this.mFileName = fileName;
			this.mSoundManager = sm;
		}

		@Override
		protected void handleResult(InputStream is, String type)
				throws IOException {
			if (this.mCommand.equals(TTSRestApi.CommandText2Audio)) {
				// Only an exact audio/mp3 content type, compared in lower case, is saved as audio.
				if (type.toLowerCase().equals("audio/mp3")) {
					this.mResultFile = new File(TTSRestApi.this.mDataDir,
							this.mFileName);
					OutputStream os = null;
					final byte[] buff = new byte[1000];
					int rc = 0;
					try {
						os = new FileOutputStream(this.mResultFile);
						// Copies in 1000-byte chunks until read returns 0 or -1.
						while ((rc = is.read(buff, 0, 1000)) > 0) {
							os.write(buff, 0, rc);
						}
						os.flush();
					} catch (final Exception e) {
						e.printStackTrace();
						// A partial file is removed and the null result marks the synthesis as
						// failed.
						this.mResultFile.delete();
						this.mResultFile = null;
					} finally {
						try {
							// If opening the stream failed, os is still null and the resulting
							// exception is caught here.
							os.close();
						} catch (final Exception e) {
							e.printStackTrace();
						}
					}
					return;
				}
				// A non-audio synthesis response leaves no file and is handed to the base handler.
				this.mResultFile = null;
			}
			super.handleResult(is, type);
		}

		@Override
		protected void onPostExecute(Void unused) {
			if (this.mCommand.equals(TTSRestApi.CommandToken)) {
				TTSRestApi.this.handleTokenResult(this.mResult);
			} else if (this.mCommand.equals(TTSRestApi.CommandText2Audio)) {
				TTSRestApi.this.handleText2AudioResult(this.mResultFile,
						this.mData, this.mSoundManager);
			}
		}
	}

	public class SoundManager {
		/**
		 * mPlayer plays the alert clip; mPlayer2 plays the synthesized file.
		 */
		private MediaPlayer mPlayer = null;
		private MediaPlayer mPlayer2 = null;
		private File mTTSFile = null;
		private boolean isPlaying = false;
		/**
		 * Set when the synthesis result arrives, whether or not a file was produced.
		 */
		private boolean ttsFinish = false;
		/**
		 * Guards against playing the file twice when both the clip completion and text2Audio reach
		 * playFile.
		 */
		private boolean filePlayed = false;
		private int mResId;
		private Context mContext;

		/**
		 * Checking the volume here raises the music stream before the clip is prepared.
		 */
		public SoundManager(Context context, int resId) {
			this.mContext = context;
			this.mPlayer = new MediaPlayer();
			this.checkSpeekVolume();
			this.mResId = resId;
		}

		public void onDestroy() {
			try {
				if (this.mTTSFile != null) {
					this.mTTSFile.delete();
				}
			} catch (Exception e) {
			}
		}

		public void play() {
			this.isPlaying = true;
			try {
				AssetFileDescriptor fd;
				fd = this.mContext.getResources().openRawResourceFd(
						this.mResId);
				this.mPlayer.setDataSource(fd.getFileDescriptor(),
						fd.getStartOffset(), fd.getLength());
				// The descriptor can be closed once setDataSource has taken it.
				fd.close();
				this.mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				this.mPlayer.prepare();
				this.mPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								// When the clip ends, the player is released and the file plays
								// only if the synthesis result has already arrived.
								SoundManager.this.isPlaying = false;
								try {
									if (SoundManager.this.mPlayer != null) {
										SoundManager.this.mPlayer.stop();
										SoundManager.this.mPlayer.reset();
										SoundManager.this.mPlayer.release();
										SoundManager.this.mPlayer = null;
									}
								} catch (Exception e) {

								}
								if (SoundManager.this.ttsFinish) {
									SoundManager.this.playFile();
								}
							}
						});
				this.mPlayer.start();
			} catch (IllegalArgumentException | IllegalStateException
					| IOException e) {

			}
		}

		public void text2Audio(File file) {
			this.mTTSFile = file;
			this.ttsFinish = true;
			// While the clip is still playing, playback of the file is left to the clip's
			// completion listener.
			if (!this.isPlaying) {
				this.playFile();
			}
		}

		private void playFile() {
			if (this.mTTSFile != null) {
				if (!this.filePlayed) {
					this.filePlayed = true;
					this.mPlayer2 = new MediaPlayer();
					try {
						this.mPlayer2
								.setDataSource(this.mTTSFile.getAbsolutePath());
						this.mPlayer2.setAudioStreamType(AudioManager.STREAM_MUSIC);
						this.mPlayer2.prepare();
						this.mPlayer2
								.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
									@Override
									public void onCompletion(MediaPlayer mp) {
										try {
											if (SoundManager.this.mPlayer2 != null) {
												SoundManager.this.mPlayer2
														.stop();
												SoundManager.this.mPlayer2
														.reset();
												SoundManager.this.mPlayer2
														.release();
												SoundManager.this.mPlayer2 = null;
											}
										} catch (Exception e) {
										}
										SoundManager.this.checkDestroy();
									}
								});
						this.mPlayer2.start();
					} catch (Exception e) {
						// A file that cannot be prepared or started is released and still leads to
						// cleanup.
						this.mPlayer2.release();
						this.mPlayer2 = null;
						this.checkDestroy();
					}
				}
			} else {
				this.checkDestroy();
			}
		}

		private void checkDestroy() {
			// Deletes the file only after both the synthesis result and the clip are finished.
			if (this.ttsFinish && !this.isPlaying) {
				this.onDestroy();
			}
		}

		/**
		 * 检查语音播放音量
		 * 
		 */
		private void checkSpeekVolume() {
			AudioManager audioManager;
			audioManager = (AudioManager) this.mContext
					.getSystemService(Context.AUDIO_SERVICE);
			this.mPlayer.setVolume(1, 1);

			int maxVolume = audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			int current = audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC);

			// Example: with a maximum of 15, a current volume below 8 is raised to 15 * 3 / 4 =
			// 11.
			if (current < maxVolume / 2 + 1) {
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
						maxVolume * 3 / 4, 0);
			}
		}
	}
}
