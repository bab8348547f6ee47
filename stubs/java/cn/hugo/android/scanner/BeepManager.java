// Stand-in for the scanner library's BeepManager (that library is not served by any registry):
// a short beep with ToneGenerator and a short vibration, no sound resource needed.
package cn.hugo.android.scanner;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;

public class BeepManager {

    private static final int BEEP_MS = 150;
    private static final long VIBRATE_MS = 200L;

    private final Activity activity;

    public BeepManager(Activity activity) {
        this.activity = activity;
    }

    public void playBeepSoundAndVibrate() {
        final ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 80);
        tone.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MS);
        new Handler(Looper.getMainLooper()).postDelayed(tone::release, BEEP_MS + 50);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(VIBRATE_MS);
        }
    }
}
