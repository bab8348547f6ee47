/*
 * Runs the call screen, which either offers an incoming agent call, places an outgoing call, or
 * starts nothing, depending on intent extras read in onCreate. Call progress comes through a
 * listener registered with the visitor call manager. Its state codes either close the screen with
 * a toast or hide the spinner and start a once-a-second handler clock. The clock text is returned
 * as the "duration" result extra. A zoom button moves the task back and binds a video service for
 * a floating window, asking for overlay permission first when needed; onRestart and onDestroy
 * release that binding.
 */
package com.quavenia.ui.view;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavenia.im.kurento.JXCallException;
import com.quavenia.im.kurento.JXVisitorCallManager;
import com.quavenia.im.kurento.listener.JXCallListener;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.ui.R;
import com.quavenia.ui.service.JXVideoCallService;
import com.quavenia.ui.utils.JXCommonUtils;
import com.quavenia.ui.utils.floatwindow.SettingsCompat;
import com.quavenia.ui.widget.indicator.JxAvLoadingIndicatorView;

import org.webrtc.SurfaceViewRenderer;

public class JXCallActivity extends JXBaseActivity implements View.OnClickListener{

    /**
     * Intent extra keys read in onCreate; the incoming-agent name wins over acceptCall, and
     * sessionId is used only when placing a call.
     */
    public static final String EXTRA_SESSIONID = "sessionId";
    public static final String EXTRA_ACCEPTCALL = "acceptCall";
    public static final String EXTRA_INCOMMING_AGENT = "inCommingCallName";
    /**
     * Request code for the overlay-permission settings screen, matched in onActivityResult.
     */
    public static final int FLOAT_WINDOW_REQUEST_CODE = 10;
    /**
     * True while the microphone is muted; onClick passes the old value to enableAudio and then
     * flips it.
     */
    private boolean muteOn = false;
    /**
     * Set when the floating-window service is bound, so unbindService is called only for a binding
     * that was made.
     */
    private boolean serviceBinded = false;
    /**
     * While the clock view shows exactly this text, no duration is put in the result.
     */
    private static final String START_TIME_STR = "00:00:00";
    /**
     * Message codes for timeHandler: TIME_INCREASE advances the clock and TIME_TO_FINISH stops it.
     */
    private static final int TIME_INCREASE = 1;
    private static final int TIME_TO_FINISH = 3;

    private ImageView zoomBtn;
    private ImageView switchBtn;
    private ImageView muteBtn;
    private Button hangupBtn;
    private SeekBar voiceSeekbar;
    private TextView timeView;
    private JxAvLoadingIndicatorView loadingIndicatorView;
    private AudioManager mAudioManager;
    /**
     * Elapsed call time in milliseconds, raised by 1000 on each tick.
     */
    private int timeCount = 0;
    private Handler timeHandler;

    /**
     * UI work in these callbacks is posted with runOnUiThread, so it runs on the main thread
     * whatever thread delivers the callback.
     */
    JXCallListener callListener = new JXCallListener() {
        @Override
        public void onError(int errorCode) {
            // 10: invite timed out
            if (10 == errorCode){
                // Any other error code is ignored here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JXCommonUtils.showToast(JXCallActivity.this, "invite time out");
                    }
                });
            }
        }

        @Override
        public void onStateChanged(int statusCode) {
            JXLog.d("[JXCallActivity.onStateChanged] status code = " + statusCode);
            // The clock is read before the state is handled, so a finishing state carries the
            // duration: after 65 ticks the view shows "00:01:05" and that string becomes the
            // RESULT_OK "duration" extra.
            String time = timeView.getText().toString();
            if (!START_TIME_STR.equals(time)) {
                setResult(RESULT_OK, getIntent().putExtra("duration", time));
            }
            // Codes 1, 2 and 4 each toast their own string resource and finish; 3 starts the
            // clock; any other code is ignored.
            switch (statusCode){
                case 1:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JXCommonUtils.showToast(JXCallActivity.this, getString(R.string.jx_call_reject));
                            finish();
                        }
                    });
                    break;
                case 2:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JXCommonUtils.showToast(JXCallActivity.this, getString(R.string.jx_call_bye));
                            finish();
                        }
                    });
                    break;
                case 3:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingIndicatorView.hide();
                            // The first tick comes after one second; handleMessage then
                            // reschedules itself until TIME_TO_FINISH removes the pending tick.
                            timeHandler.sendEmptyMessageDelayed(TIME_INCREASE, 1000);
                        }
                    });
                    break;
                case 4:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JXCommonUtils.showToast(JXCallActivity.this, getString(R.string.jx_call_terminate));
                            finish();
                        }
                    });
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onIncomingCall(String caller) {
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        JXLog.d("[JXCallActivity.onCreate] onCreate");
        // requestWindowFeature must run before content is added, so the window setup sits ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        JXCommonUtils.setTranslucentStatus(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.jx_activity_call);

        // Order matters: the views must exist before the volume bar is sized, and timeHandler must
        // exist before state 3 can post to it.
        initView();
        initVoiceBarPosition();
        initTimeHandler();
        JXVisitorCallManager.getInstance().addCallListener(callListener);
        // With an agent name the accept/reject dialog is shown; otherwise, unless acceptCall is
        // true, an outgoing call is placed; with acceptCall true nothing is started here.
        if (!TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_INCOMMING_AGENT))){
            showIncommingCallDialog(getIntent().getStringExtra(EXTRA_INCOMMING_AGENT));
        } else if (!getIntent().getBooleanExtra(EXTRA_ACCEPTCALL, false)) {
            makeVoiceCall(getIntent().getStringExtra(EXTRA_SESSIONID));
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        JXLog.d("[JXCallActivity.onRestart] onRestart");
        // Coming back to the foreground releases the binding made in openFloatWindow; if unbinding
        // fails, the error is only logged and serviceBinded stays true.
        if (serviceBinded) {
            try {
                unbindService(mVideoServiceConnection);
                serviceBinded = false;
            } catch (Exception e) {
                JXLog.e("[JXCallActivity.onRestart] unbind exception", e);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener stops the manager from calling into this destroyed activity.
        JXVisitorCallManager.getInstance().removeCallListener(callListener);
        // A floating window still bound (the call ended while away) is released here.
        if (serviceBinded) {
            unbindService(mVideoServiceConnection);
            serviceBinded = false;
        }
        // TIME_TO_FINISH arrives a second later and clears the pending tick, which ends the
        // self-rescheduling clock.
        timeHandler.sendEmptyMessageDelayed(TIME_TO_FINISH, 1000);
    }

    public void initView() {
        zoomBtn = (ImageView) findViewById(R.id.iv_zoom);
        switchBtn = (ImageView) findViewById(R.id.iv_switch);
        muteBtn = (ImageView) findViewById(R.id.iv_mute);
        hangupBtn = (Button) findViewById(R.id.btn_hangup);
        zoomBtn.setOnClickListener(this);
        switchBtn.setOnClickListener(this);
        muteBtn.setOnClickListener(this);
        hangupBtn.setOnClickListener(this);

        voiceSeekbar = (SeekBar) findViewById(R.id.sb_voice_control);
        voiceSeekbar.getThumb().setColorFilter(Color.parseColor("#ffffffff"), PorterDuff.Mode.SRC_ATOP);
        voiceSeekbar.setOnSeekBarChangeListener(seekBarChangeListener);
        timeView = (TextView) findViewById(R.id.tv_time);
        loadingIndicatorView = (JxAvLoadingIndicatorView) findViewById(R.id.loading);
    }

    /**
     * Sizes the bar to the voice-call stream: the max is the stream's highest index and the
     * progress is its current index, so one bar step is one volume step.
     */
    public void initVoiceBarPosition() {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        int currentVoiceVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
        voiceSeekbar.setMax(maxVolume);
        voiceSeekbar.setProgress(currentVoiceVolume);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_hangup) {
            JXLog.d("[JXCallActivity.onClick] click hangup");
            // Hangup does not finish the activity itself; closing happens in the state callbacks.
            JXVisitorCallManager.getInstance().terminateCall();
        } else if (id == R.id.iv_switch) {
            JXVisitorCallManager.getInstance().switchCarmer();
        } else if (id == R.id.iv_mute) {
            // enableAudio gets the old muteOn, and the icon and toast are picked from it: with
            // muteOn false, audio is disabled, the "muted" toast shows, and muteOn becomes true.
            JXVisitorCallManager.getInstance().enableAudio(muteOn);
            muteBtn.setImageResource((muteOn ? R.drawable.jx_ic_microphone_mute : R.drawable.jx_ic_microphone_mute_on));
            JXCommonUtils.showToast(this ,getString(muteOn ? R.string.jx_call_end_of_mute : R.string.jx_call_muted));
            muteOn = !muteOn;
        } else if (id == R.id.iv_zoom) {
            JXLog.d("[JXCallActivity.onClick] click zoom");
            // Without overlay permission the user is offered the settings screen, and
            // onActivityResult tries again.
            if (SettingsCompat.canDrawOverlays(this)) {
                openFloatWindow();
            } else {
                showFloatpermissionDialog();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        super.onKeyDown(keyCode, event);
        // Returning false leaves the key unconsumed, so the system still applies the volume
        // change; only the volume keys schedule the bar resync.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)

            //can not get correct value immediately, thus get it after 200 ms
            voiceSeekbar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int currentVoiceVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                    voiceSeekbar.setProgress(currentVoiceVolume);
                }
            }, 200);
        return false;

    }

    SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser){
                // Sets the stream from the dragged position, then snaps the bar to the volume the
                // stream actually reports.
                mAudioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, progress, AudioManager.FLAG_VIBRATE);
                seekBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    public void showFloatpermissionDialog(){
        new AlertDialog.Builder(this)
                .setMessage("没有悬浮窗权限，是否前往设置打开？")
                .setPositiveButton(getString(R.string.jx_continue), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system overlay-permission screen for this package; its result
                        // comes back to onActivityResult under FLOAT_WINDOW_REQUEST_CODE.
                        startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName())), FLOAT_WINDOW_REQUEST_CODE);
                    }
                })
                .setNegativeButton(getString(R.string.jx_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();
    }

    public void openFloatWindow(){
        // The task goes to the background before binding. The flag is set at once, not in
        // onServiceConnected, so onRestart and onDestroy unbind even while the connection is
        // pending.
        moveTaskToBack(true);
        bindService(new Intent(this, JXVideoCallService.class),
                mVideoServiceConnection, Context.BIND_AUTO_CREATE);
        serviceBinded = true;
    }

    ServiceConnection mVideoServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ((JXVideoCallService.MyBinder) service).getService();
            JXLog.d("[JXCallActivity.mVideoServiceConnection] on service connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            JXLog.d("[JXCallActivity.mVideoServiceConnection] on service disconnected");
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        JXLog.d("[JXCallActivity.onActivityResult]result ,req= " + requestCode +
                " , res = " + resultCode);
        if (FLOAT_WINDOW_REQUEST_CODE == requestCode){
            // The result code is ignored; after 500 ms the permission is checked again, and the
            // window opens only if it is granted and nothing is bound yet.
            zoomBtn.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!serviceBinded && SettingsCompat.canDrawOverlays(JXCallActivity.this)){
                        openFloatWindow();
                    }
                }
            }, 500);
        }
    }

    private void initTimeHandler(){
        // Built in onCreate on the main thread, so its messages run there and may update timeView.
        timeHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case TIME_INCREASE:
                        // The next tick is scheduled before the update; timeCount counts ticks,
                        // not measured wall time.
                        timeHandler.sendEmptyMessageDelayed(TIME_INCREASE, 1000);
                        timeCount += 1000;
                        timeView.setText(timechange(timeCount));
                        break;
                    case TIME_TO_FINISH:
                        timeHandler.removeMessages(TIME_INCREASE);
                        break;
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Formats milliseconds as zero-padded HH:MM:SS: 3725000 ms becomes 3725 s, minute 62, hour 1,
     * second 5, minute 62 % 60 = 2, giving "01:02:05"; hours of 100 or more print with three
     * digits.
     */
    public static String timechange(int time) {
        time /= 1000;
        int minute = time / 60;
        int hour = minute / 60;
        int second = time % 60;
        minute %= 60;

        return (hour < 10 ? "0" + hour : hour + "") + ":" + (minute < 10 ? "0" + minute : minute + "")
                + ":" + (second < 10 ? "0" + second : second + "");
    }

    public void showIncommingCallDialog(String name){
        String title = String.format(getString(R.string.jx_agent_call_invite),name);
        // The dialog is built once, so its message keeps the name from the first call; later calls
        // only show it again.
        if (inCommingCallDialog == null) {
            inCommingCallDialog = new AlertDialog.Builder(this)
                    .setMessage(title)
                    .setPositiveButton(getString(R.string.jx_accept), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Accepting hands the layout's local and remote renderers to the
                            // manager; the clock starts only when state 3 arrives.
                            JXVisitorCallManager.getInstance().accept((SurfaceViewRenderer) findViewById(R.id.sv_local),
                                    (SurfaceViewRenderer) findViewById(R.id.sv_remote));
                        }
                    })
                    .setNegativeButton(getString(R.string.jx_reject), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reject tells the call manager, then closes this screen.
                            JXVisitorCallManager.getInstance().reject();
                            JXCallActivity.this.finish();
                        }
                    })
                    .create();
        }
        inCommingCallDialog.show();
    }

    public void makeVoiceCall(String sessionId){
        try {
            // makeCall is static; a JXCallException shows its message as a toast and closes the
            // screen.
            JXVisitorCallManager.makeCall(sessionId);
        } catch (JXCallException e) {
            JXCommonUtils.showToast(this, e.getMessage());
            finish();
        }
    }

    /**
     * Created lazily by showIncommingCallDialog and null until then.
     */
    private AlertDialog inCommingCallDialog = null;
}
