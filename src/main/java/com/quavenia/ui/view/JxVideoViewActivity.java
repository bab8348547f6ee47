/*
 * Plays one local video full screen with a play/pause button, a seek bar and elapsed and total
 * time labels, and can return the file to the caller through an optional send button. The path
 * arrives as the "videoUrl" extra. onResume hands it to the surface view, wires the player's
 * prepare, completion and error callbacks, and starts a 100 ms timer that copies playback progress
 * into the labels and seek bar on the main thread. onPause stops playback and cancels that timer,
 * so each resume rebuilds both, and onDestroy releases the surface.
 */
package com.quavenia.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavenia.im.util.log.JXLog;
import com.quavenia.ui.R;
import com.quavenia.ui.utils.JXCommonUtils;
import com.quavenia.ui.widget.JxSurfaceView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Description: 视频播放/录制后播放以及预览界面
 **/

public class JxVideoViewActivity extends JXBaseActivity implements  View.OnClickListener{
    private JxSurfaceView jxSurface;
    private String localPath;
    private SeekBar seek;
    private ImageView ivPS,ivFinish;
    private TextView tvTime,tvDuration;
    /**
     * Time of the last tap that showed the play button, or -1 when no auto-hide is pending; the
     * progress timer resets it to -1 after hiding the button.
     */
    private long lastClickTime = -1;
    private boolean isSendBtn;
    private Handler handler = new Handler();
    private RelativeLayout rlRoot;
    private Timer  seekTimer;
    private Button btnSend;
    /**
     * Opens the player for a result with request code 25. When isSendBtn is true the send button
     * is shown, and tapping it gives the caller RESULT_OK with the path in the "localPath" extra.
     */
    public static void startVideoAct(Activity ctx,String localPath,boolean isSendBtn){
        Intent intent = new Intent(ctx,JxVideoViewActivity.class);
        intent.putExtra("videoUrl",localPath);
        intent.putExtra("isSend",isSendBtn);
        ctx.startActivityForResult(intent,25);
    }

    /**
     * Opens the player without expecting a result; no "isSend" extra is put, so onCreate reads
     * false and the send button stays hidden.
     */
    public static void startVideoAct(Activity ctx,String localPath){
        Intent intent = new Intent(ctx,JxVideoViewActivity.class);
        intent.putExtra("videoUrl",localPath);
        ctx.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        JXCommonUtils.setTranslucentStatus(JxVideoViewActivity.this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jx_activity_videoview);
        localPath = getIntent().getStringExtra("videoUrl");
        isSendBtn = getIntent().getBooleanExtra("isSend",false);
        // An empty path ends the screen, but finish only schedules the close, so initView below
        // still runs on the inflated layout.
        if(TextUtils.isEmpty(localPath)){
            JXLog.e("JxVideoViewActivity.onCreate localPath is null ");
            finish();
        }
        initView();
    }

    /**
     * Fires every 100 ms from the first tick on the Timer's own thread; views are touched only
     * inside the handler post, which runs on the main thread because the Handler was created with
     * the activity.
     */
    private void initTimer() {
        seekTimer = new Timer();
        seekTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(jxSurface != null && jxSurface.isPlaying()){
                    handler.post(() -> {
                        int progress = jxSurface.getProgress();
                        // Auto-hide example: with lastClickTime stamped at 10000 ms, the first
                        // tick after 11500 ms hides the play button and resets the stamp to -1, so
                        // it stays hidden until the next tap. Only the button is hidden; the seek
                        // bar and labels keep their visibility.
                        if (lastClickTime > 0 && System.currentTimeMillis() - lastClickTime > 1500) {
                            ivPS.setVisibility(View.GONE);
                            lastClickTime = -1;
                        }
                        tvTime.setText(jxSurface.getCurrentTime());
                        seek.setProgress(progress);
                        tvDuration.setText(jxSurface.getDuration());
                    });
                }
            }
        }, 0, 100);
    }

    private void initView() {
        jxSurface = findViewById(R.id.jx_surface);
        seek = findViewById(R.id.seek);
        ivPS = findViewById(R.id.iv_playOrStop);
        tvTime = findViewById(R.id.tv_time);
        tvDuration = findViewById(R.id.tv_duration);
        ivFinish = findViewById(R.id.iv_finish);
        rlRoot = findViewById(R.id.rl_root);
        btnSend = findViewById(R.id.btn_video_send);

        btnSend.setOnClickListener(this);
        rlRoot.setOnClickListener(this);
        ivPS.setOnClickListener(this);
        jxSurface.setOnClickListener(this);
        ivFinish.setOnClickListener(this);
        // Controls start visible; a later tap on the video or the root hides them together with
        // the play button.
        viewVisivility(View.VISIBLE);

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; the timer's own setProgress calls arrive here with
                // fromUser false and are ignored.
                if(fromUser) {
                    if (jxSurface != null){
                        jxSurface.seekTo(progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }


    private void mediaListener(MediaPlayer player) {
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Sizing and start run on the main thread 100 ms after preparation, and mp is
                // checked for null before use.
                handler.postDelayed(()-> {
                        if(mp == null){
                            JXLog.e("mediaListener onPrepared mp is null ");
                            return;
                        }
                        jxSurface.setPause(false);
                        int videoWidth = mp.getVideoWidth();
                        int videoHeigh = mp.getVideoHeight();
                        LinearLayout content = findViewById(R.id.layoutPlay);
                        // scale the video to fit inside the play area, keeping its aspect ratio
                        float max = Math.max((float) videoWidth / (float) content.getWidth(),
                                (float) videoHeigh / (float) content.getHeight());
                        // Example: a 1920x1080 video in a 1080x1920 area gives max(1.78, 0.56) =
                        // 1.78, so the view becomes 1080x608 and fills the width. The larger ratio
                        // always belongs to the side that would overflow first.
                        videoWidth = (int) Math.ceil((float) videoWidth / max);
                        videoHeigh = (int) Math.ceil((float) videoHeigh / max);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(videoWidth, videoHeigh);
                        params.gravity = Gravity.CENTER;
                        jxSurface.setLayoutParams(params);
                        // Playing is flagged before the player starts, so the progress timer
                        // begins updating on its next tick.
                        jxSurface.setPlaying(true);
                        player.start();
                },100);
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // After 200 ms the video is rewound to the start and marked stopped, and the play
                // button is shown with its play image so a tap restarts it.
                handler.postDelayed(()-> {
                        jxSurface.seekTo(0);
                        jxSurface.setPause(false);
                        jxSurface.setPlaying(false);
                        ivPS.setVisibility(View.VISIBLE);
                        changeIvBgRes();
                },200);
            }
        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                JXLog.e("JxVideoViewActivity setOnErrorListener what = "+what+" extra = "+extra);
                // Returning false tells MediaPlayer the error was not handled, so it goes on to
                // call the completion listener above, which resets the screen to its stopped
                // state.
                return false;
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        if(jxSurface != null){
            // The path is set again on every resume because onPause stops the surface; the
            // listeners are then attached to the player that the surface currently returns.
            jxSurface.setDataPath(localPath);
            mediaListener(jxSurface.getMediaPlayer());
        }
        if(btnSend != null){
            // Send button visibility follows the "isSend" extra read in onCreate.
            btnSend.setVisibility(isSendBtn? View.VISIBLE:View.GONE);
        }
        // A new Timer is made on each resume because onPause cancels and drops the previous one,
        // and a cancelled Timer cannot be scheduled again.
        initTimer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(jxSurface != null){
            jxSurface.setPlaying(false);
            jxSurface.stop();
        }
        if(seekTimer != null) {
            seekTimer.cancel();
            seekTimer = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_playOrStop) {
            lastClickTime = System.currentTimeMillis();
            jxSurface.play();
            changeIvBgRes();
            // After play(), the button hides at once only if the surface reports playing and not
            // paused; otherwise it stays visible with the image chosen just above.
            if(jxSurface.isPlaying() && !jxSurface.isPause()){
                ivPS.setVisibility(View.GONE);
            }
        }else if(v.getId() == R.id.jx_surface || v.getId() == R.id.rl_root){
            // Toggles the overlay: a hidden button means show it with the seek bar and labels and
            // start the 1.5 s auto-hide; a visible button means hide all of them.
            if(ivPS.getVisibility() != View.VISIBLE) {
                lastClickTime = System.currentTimeMillis();
                ivPS.setVisibility(View.VISIBLE);
                viewVisivility(View.VISIBLE);
            }else if(ivPS.getVisibility() != View.GONE){
                ivPS.setVisibility(View.GONE);
                viewVisivility(View.GONE);
            }
            changeIvBgRes();
        }else if(v.getId() == R.id.iv_finish){
            finish();
        }else if(v.getId() == R.id.btn_video_send){
            if(TextUtils.isEmpty(localPath)){
                JXLog.e("JxvideoViewActivity send LocalPath is null");
                return;
            }
            // The launching intent is returned with the path added, so the caller gets its own
            // extras back alongside "localPath".
            setResult(RESULT_OK, getIntent().putExtra("localPath",localPath));
            finish();
        }
    }

    private void changeIvBgRes() {
        // The pause image shows only while the video is playing and not paused; paused, stopped
        // and completed states all show the play image.
        if(jxSurface.isPlaying() && !jxSurface.isPause()){
            ivPS.setBackgroundResource(R.drawable.jx_ic_video_pause);
        }else{
            ivPS.setBackgroundResource(R.drawable.jx_ic_video_play_pressed);
        }
    }

    private void viewVisivility(int visibility){
        seek.setVisibility(visibility);
        tvDuration.setVisibility(visibility);
        tvTime.setVisibility(visibility);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(jxSurface != null){
            // Releases the surface's player; onPause has already stopped it.
            jxSurface.destroy();
        }

    }
}
