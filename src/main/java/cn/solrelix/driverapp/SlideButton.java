/*
 * Draws a slider block on a Button and lets the user drag it across the button's width to unlock.
 * A press on the block arms dragging; moves switch to STATE_MOVING and redraw the block at the
 * finger. On release, the block either settles in STATE_UNLOCK at the right end, or a Handler loop
 * slides it back in 10 ms steps until STATE_LOCK. onMeasure sets the track width and centres the
 * block, and the listener is told on each release whether it unlocked.
 */
package cn.solrelix.driverapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class SlideButton extends Button
{


    @SuppressLint("NewApi")
    public SlideButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public SlideButton(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SlideButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public SlideButton(Context context)
    {
        super(context);
        init();
    }

    private void init()
    {
        // Every constructor ends here, so the bitmap and the lock state exist before the first
        // measure or draw.
        currentState=STATE_LOCK;
        setSlideUnlockBlock(R.drawable.ic_arrow);
        postInvalidate();//调用onDraw（）
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
        super.onDraw(canvas);
        if(mPaint==null)
        {
            mPaint=new Paint();
        }
        switch(currentState)
        {
            case STATE_LOCK:
                canvas.drawBitmap(slideUnlockBlock, 0, blockYOff, mPaint);
                break;
            case STATE_UNLOCK:// 滑块停在终点
                // The block's left edge stops one block width before the right edge; for example,
                // a width of 600 and a block of 100 give 500.
                int goalX=blockBackgoundWidth-blockWidth;
                int goalY=blockYOff;
                canvas.drawBitmap(slideUnlockBlock, goalX, goalY, mPaint);
                break;
            case STATE_MOVING://移动滑块处理逻辑
                // The clamp writes back into x, so ACTION_UP sees the clamped value and a drag
                // past the end counts as reaching it.
                if(x<0)
                {
                    x=0;
                }
                else if(x>blockBackgoundWidth-blockWidth)
                {
                    x=blockBackgoundWidth-blockWidth;
                }
                canvas.drawBitmap(slideUnlockBlock, x, blockYOff, mPaint);
                break;
            default:
                break;
        }
    }

    public void setSlideUnlockBlock(int resId)
    {
        slideUnlockBlock=BitmapFactory.decodeResource(getResources(), resId);
        blockWidth=slideUnlockBlock.getWidth();
        blockHeight=slideUnlockBlock.getHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)//测量控件大小的回调方法
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        blockBackgoundWidth=getMeasuredWidth();
        // Runs only while the bitmap is shorter than the view; after rebuildBlock the heights
        // match and later passes skip it unless the view grows.
        if(blockHeight>0&&blockHeight<getMeasuredHeight())// 默认高度兼容处理
        {
            rebuildBlock();
        }
    }

    private void rebuildBlock()
    {
        // Uses the old blockHeight before it is overwritten; for example, a view of 120 and a
        // bitmap of 80 give an offset of 20.
        blockYOff=(getMeasuredHeight()-blockHeight)/2;//当按钮比block高的时候，block居中处理
        blockHeight=getMeasuredHeight();
        if(blockWidth<blockHeight)// 默认宽度兼容处理
        {
            // Widening to the height also enlarges the hit circle in isDownOnBlock, whose radius
            // is blockWidth/2.
            blockWidth=blockHeight;
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
            {
                // Presses are ignored during a drag and during the slide-back animation, which
                // also keeps STATE_MOVING.
                if(currentState!=STATE_MOVING)// 正在unlock中不允许接受按下/移动事件
                {
                    x=event.getX();
                    y=event.getY();
                    // The centre is taken at the locked position, half a block from the top-left
                    // corner, so only presses near the left end arm a drag.
                    float centerX=blockWidth*1.0f/2;//水平中心点
                    float centerY=blockHeight*1.0f/2;
                    downOnBlock=isDownOnBlock(centerX, x, centerY, y);
                    postInvalidate();
                }
            }
            break;
            case MotionEvent.ACTION_UP:
            {
                if(currentState==STATE_MOVING)
                {
                    // Short of the end, for example x 450 against a goal of 500, starts the
                    // slide-back and reports false.
                    if(x<blockBackgoundWidth-blockWidth)// 根据位置判断是否处于lock状态，即滑动距离未达解锁要求时
                    {
                        handler.sendEmptyMessageDelayed(0, 10);
                        if(onUnLockListener!=null)
                        {
                            onUnLockListener.setUnLocked(false);
                        }
                    }
                    else
                    {
                        currentState=STATE_UNLOCK;
                        if(onUnLockListener!=null)
                        {
                            onUnLockListener.setUnLocked(true);
                        }
                    }
                    downOnBlock=false;
                    postInvalidate();
                }
            }
            break;
            case MotionEvent.ACTION_MOVE:
            {
                if(downOnBlock)// 滑块响应了下，接下来再移动滑块跟随手指移动
                {
                    x=event.getX();
                    y=event.getY();
                    currentState=STATE_MOVING;
                    postInvalidate();
                }
            }
            break;
            default:
                break;
        }
        // Consumes every action so the rest of the gesture keeps arriving; the Button's own touch
        // handling is never called.
        return true;
    }

    /**
     * Hit test by distance to the centre against half the block width; for example, centre (50,50)
     * and press (80,90) give 50, a hit when blockWidth is at least 100.
     */
    public boolean isDownOnBlock(float blockCenterX, float downX, float blockCenterY, float downY)
    {
        float dxSquared=Math.abs(blockCenterX-downX)*Math.abs(blockCenterX-downX);
        double distance=Math.sqrt(dxSquared+Math.abs(blockCenterY-downY)*Math.abs(blockCenterY-downY));//点击的点到滑块中心的距离
        return distance<=blockWidth/2;
    }

    public void setOnUnLockListener(OnUnLockListener onUnLockListener)
    {
        this.onUnLockListener=onUnLockListener;
    }

    /**
     * Returns to the left end without notifying the listener.
     */
    public void reset()
    {
        this.currentState=SlideButton.STATE_LOCK;
        postInvalidate();
    }

    /**
     * Compares only against the upper bounds, the track width and the measured height.
     */
    public boolean isOnBackground(int x, int y)
    {
        return x<=blockBackgoundWidth&&y<=getMeasuredHeight();
    }

    public interface OnUnLockListener
    {
        /**
         * value for unlock status of Slider
         *
         * @param unlocked Is unlock or not
         */
        void setUnLocked(boolean unlocked);
    }

    private int blockWidth;// 滑块宽高
    private int blockHeight;
    private int blockYOff;// 滑块顶端偏移距离
    private Bitmap slideUnlockBlock;// 图片对象
    private float x;// 响应锁屏事件的点
    private float y;
    public static final int STATE_LOCK=1;
    public static final int STATE_UNLOCK=2;
    public static final int STATE_MOVING=3;
    /**
     * Written by touch handling, the slide-back Handler and reset(), and readable from outside.
     */
    public int currentState;
    private boolean downOnBlock;// 响应锁屏的位置在滑块里边
    private int blockBackgoundWidth;// 滑块有效活动范围，有效宽度
    private OnUnLockListener onUnLockListener;


    /**
     * Each message moves x left by 1% of the track and reschedules itself; from x 500 on a 600
     * track, 84 steps of 6 bring it below zero in about 0.84 s.
     */
    Handler handler=new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if(msg.what==0)
            {
                if(x>0)
                {
                    x=x-1.0f*blockBackgoundWidth/100;
                    postInvalidate();//每次调用postinvaliday()方法后，Android系统会再次执行绘制方法（onDraw()），使以上处理效果生效
                    handler.sendEmptyMessageDelayed(0, 10);
                }
                else
                {
                    // Drops any queued step before locking.
                    handler.removeCallbacksAndMessages(null);
                    // onDraw clamps the final negative x to 0, so the block rests exactly at the
                    // left edge.
                    currentState=STATE_LOCK;
                }
            }
        }
    };
    private Paint mPaint=null;


}
