/*
 * Shows one message's title and body, plus its source and time when a full message object is
 * available. The content comes from the shared current message in GlobalSettings when one is set,
 * otherwise from the intent extras. Opened with the push flag, it also plays a bundled sound once.
 * Pressing OK on an unread shared message reports it as read and closes only when the
 * "messagereaded" reply reaches checkApiResult; otherwise it closes at once.
 */
package cn.solrelix.driverapp;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.solrelix.driverapp.entity.MessageEntity;
import cn.solrelix.driverapp.utils.DLog;
import cn.solrelix.driverapp.utils.GlobalSettings;

import java.io.IOException;

public class ShowMessageActivity extends SubActivity implements View.OnClickListener
{
    /**
     * Boolean extra; true makes initPlayer create and start the alert sound.
     */
    public static final String EXTRA_IS_PUSH="IS_PUSH";
    /**
     * Title and body extras are read only when GlobalSettings holds no current message.
     */
    public static final String EXTRA_MESSAGE_TITLE="MESSAGE_TITLE";
    public static final String EXTRA_MESSAGE_BODY="MESSAGE_BODY";
    private String mTitle;
    private String mBody;
    private MediaPlayer mPlayer=null;
    /**
     * Set only from the shared message, so it gates the source and time lines and the read report;
     * marking IsRead changes that shared object.
     */
    private MessageEntity mMessageEntity=null;
    private boolean mIsPush=false;

    @Override
    protected boolean keepScreenOn()
    {
        return false;
    }

    @Override
    protected boolean needLogin()
    {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent=getIntent();
        mIsPush=intent.getBooleanExtra(EXTRA_IS_PUSH, false);
        // The shared message takes priority, so the extras are ignored whenever mCurrentMessage is
        // set.
        if(GlobalSettings.getInstance().mCurrentMessage!=null)
        {
            mMessageEntity=GlobalSettings.getInstance().mCurrentMessage;
            mTitle=GlobalSettings.getInstance().mCurrentMessage.Title;
            mBody=GlobalSettings.getInstance().mCurrentMessage.Message;
        }
        else
        {
            mTitle=intent.getStringExtra(EXTRA_MESSAGE_TITLE);
            mBody=intent.getStringExtra(EXTRA_MESSAGE_BODY);
        }
        // finish() only requests the close, so the layout below is still built for an empty or
        // null body.
        if(TextUtils.isEmpty(mBody))
        {
            finish();
        }
        setContentView(R.layout.activity_show_message);
        ((TextView)findViewById(R.id.tv_title)).setText("标题："+mTitle);
        if(mMessageEntity!=null)
        {
            ((TextView)findViewById(R.id.tv_createuser)).setText("来源："+mMessageEntity.CreateUserName);
            ((TextView)findViewById(R.id.tv_createtime)).setText("时间："+mMessageEntity.CreateTime);
        }
        ((TextView)findViewById(R.id.msg)).setText(mBody);
        btn_ok=(Button)findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        initPlayer();
    }

    private void initPlayer()
    {
        // Non-push openings create no player, so mPlayer stays null and onDestroy skips the
        // release.
        if(!mIsPush)
        {
            return;
        }
        mPlayer=new MediaPlayer();
        try
        {
            // The raw resource is addressed by offset and length inside the package file, and the
            // descriptor is closed once the data source is set.
            AssetFileDescriptor afd=getResources().openRawResourceFd(R.raw.bus_message);
            mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // prepare() is synchronous, so onCreate waits until the player is ready.
            mPlayer.prepare();
        }
        catch(IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch(IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
        mPlayer.start();
    }

    private Button btn_ok;

    @Override
    public void onClick(View v)
    {
        if(v.equals(btn_ok))
        {
            readMsg();
        }
    }

    private void readMsg()
    {
        DLog.d("readmsg called");
        // IsRead is set before the request is sent, so a second tap takes the else branch and
        // closes immediately.
        if(mMessageEntity!=null&&!mMessageEntity.IsRead)
        {
            mMessageEntity.IsRead=true;
            String url=ApiManager.getMessageReadedUrl(mMessageEntity.MessageID);
            new ApiTask("messagereaded", url).execute();
        }
        else
        {
            finish();
        }
    }

    @Override
    protected void checkApiResult(String cmd, String jsonStr)
    {
        DLog.d("checkApiResult called. cmd="+cmd+"   jsonstr="+jsonStr);
        super.checkApiResult(cmd, jsonStr);
        // Closes on any reply to this command; the result itself is not inspected here.
        if(cmd.equalsIgnoreCase("messagereaded"))
        {
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Player errors are swallowed so super.onDestroy always runs.
        try
        {
            if(mPlayer!=null)
            {
                mPlayer.stop();
                mPlayer.reset();
                mPlayer.release();
                mPlayer=null;
            }
        }
        catch(Exception e)
        {
        }
        super.onDestroy();
    }
}
