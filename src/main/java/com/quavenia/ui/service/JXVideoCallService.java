/*
 * Keeps a small draggable overlay view on screen for as long as the service lives. onCreate builds
 * overlay window params, inflates the float layout and adds it to the window manager. It then
 * attaches a drag listener and a button that opens JXCallActivity. The drag listener and the
 * window share wmParams: each move changes its x/y offsets and pushes them with updateViewLayout.
 * onDestroy detaches the view if it is still attached.
 */
package com.quavenia.ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.quavenia.ui.R;
import com.quavenia.ui.view.JXCallActivity;

public class JXVideoCallService extends Service {

    //窗口对象
    private WindowManager mWindowManager;
    //布局view的参数对象
    private WindowManager.LayoutParams wmParams;
    //浮窗的布局
    private View mFloatingLayout;
    private LayoutInflater inflater;
    //按钮
    private ImageView spreadBtn;
    //初始开始触摸的位置
    private int mTouchStartX, mTouchStartY;
    //赋值开始触摸的位置
    private int mStartX, mStartY;
    //赋值结束触摸的位置
    private int mStopX, mStopY;
    //手指移动时的位置
    private int mTouchCurrentX, mTouchCurrentY;
    private boolean clickflag;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new MyBinder, whose getService gives callers this running instance.
        return new MyBinder();
    }

    public class MyBinder extends Binder {
        public JXVideoCallService getService() {
            return JXVideoCallService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // initWindow must run first, because initFloating reads the mFloatingLayout that it
        // inflates.
        initWindow();
        initFloating();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.  The
     * service should clean up any resources it holds (threads, registered
     * receivers, etc) at this point.  Upon return, there will be no more calls
     * in to this Service object and it is effectively dead.  Do not call this method directly.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The parent check avoids calling removeView on a view that is not attached to a window.
        if (mFloatingLayout != null && mFloatingLayout.getParent() != null) {
            mWindowManager.removeView(mFloatingLayout);
        }
    }

    private void initWindow() {
        mWindowManager = (WindowManager) getApplicationContext().getSystemService(WINDOW_SERVICE);
        wmParams = getParamss();
        // With TOP|RIGHT gravity, x counts in from the right edge and y down from the top, so the
        // window starts 35 px from the right and 85 px from the top.
        wmParams.gravity = Gravity.TOP | Gravity.RIGHT;
        wmParams.x = 35;
        wmParams.y = 85;
        inflater = LayoutInflater.from(getApplicationContext());
        // The view is inflated with no parent, so its size comes only from wmParams once it is
        // added.
        mFloatingLayout = inflater.inflate(R.layout.jx_video_call_float_window, null);
        mWindowManager.addView(mFloatingLayout, wmParams);
    }

    private WindowManager.LayoutParams getParamss() {
        wmParams = new WindowManager.LayoutParams();
        // From API 26 an app overlay has to use TYPE_APPLICATION_OVERLAY; both types need the
        // overlay permission, or addView fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            wmParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            wmParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // NOT_FOCUSABLE leaves key input with the window beneath. NOT_TOUCH_MODAL passes touches
        // outside the overlay through to the windows behind it.
        wmParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        wmParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wmParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        return wmParams;
    }

    private void initFloating() {
        mFloatingLayout.setOnTouchListener(new FloatingListener());
        spreadBtn = (ImageView) mFloatingLayout.findViewById(R.id.iv_spread);
        spreadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(JXVideoCallService.this,JXCallActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * 创建监听浮窗的触摸移动
     */
    private class FloatingListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    //获取手指按下的位置
                    mTouchStartX = (int) event.getRawX();
                    mTouchStartY = (int) event.getRawY();
                    //获取开始触摸控件的位置
                    mStartX = (int) event.getX();
                    mStartY = (int) event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    //获取手指移动的位置
                    mTouchCurrentX = (int) event.getRawX();
                    mTouchCurrentY = (int) event.getRawY();
                    // Because of RIGHT gravity, x grows leftward, so the x change is reversed.
                    // Example: rawX 500 to 520 lowers x by 20 and moves the window 20 px right,
                    // while rawY 300 to 310 raises y by 10 and moves it down.
                    wmParams.x += mTouchStartX - mTouchCurrentX;
                    wmParams.y += mTouchCurrentY - mTouchStartY;
                    //更新浮窗的位置
                    mWindowManager.updateViewLayout(mFloatingLayout, wmParams);
                    //初始化位置
                    mTouchStartX = mTouchCurrentX;
                    mTouchStartY = mTouchCurrentY;
                    break;
                case MotionEvent.ACTION_UP:
                    //获取触摸结束的位置
                    mStopX = (int) event.getX();
                    mStopY = (int) event.getY();
                    break;
            }
            // Returning true keeps this listener receiving the move and up events of the same
            // gesture.
            return true;
        }
    }
}
