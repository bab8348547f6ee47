/*
 * Drives three screens under Robolectric and checks what they show, load and hand back. Each test
 * builds activities from explicit intents and runs their lifecycle with setup(). It then reads the
 * results through Robolectric shadows: the web view's last loaded URL, the intent started for a
 * result, the result code and extras, and the media player's state. The video test idles the main
 * looper to run posted work, and also sleeps in real time because a timer thread in the screen
 * does its own updates. It changes the default time zone and restores it in a finally block.
 */
package com.quavenia.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavenia.ui.R;
import com.quavenia.ui.widget.JxSurfaceView;
import com.quavenia.ui.widget.JxX5webview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class JXScreensTest {

    /**
     * The map page's URL, also used as the origin of the permission request handed to the chrome
     * client.
     */
    private static final String PAGE = "https://map.example/pick";

    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Builds and sets up the gif screen with the gifUrl extra, then returns the URL its webView
     * field was last asked to load.
     */
    private static String gifLoaded(String gifUrl) {
        JXGifWebViewActivity gif = Robolectric.buildActivity(JXGifWebViewActivity.class,
                intent(JXGifWebViewActivity.class).putExtra("gifUrl", gifUrl)).setup().get();
        return shadowOf(gif.webView).getLastLoadedUrl();
    }

    @Test
    public void gifScreenPutsTheMediaHostBeforeARelativePath() {
        // A path starting with a slash gets the media host put in front of it, while a full https
        // URL passes through unchanged.
        assertEquals("http://media.example/gif/a.gif", gifLoaded("/gif/a.gif"));
        assertEquals("https://cdn.example/b.gif", gifLoaded("https://cdn.example/b.gif"));
    }

    @Test
    public void videoPlaysPausesFollowsThePlayerSendsThePathAndShowsDurations() throws InterruptedException {
        String path = "/sdcard/clip.mp4";
        // Registers the file with the shadow player as 10000 ms long with no preparation delay, so
        // it prepares at once and reports a 00:10 duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 0));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        JxVideoViewActivity.startVideoAct(host, path, true);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // startVideoAct launches the screen for a result with request code 25, and the intent it
        // started is then used to build the screen itself.
        assertEquals(25, started.requestCode);
        ActivityController<JxVideoViewActivity> controller =
                Robolectric.buildActivity(JxVideoViewActivity.class, started.intent).setup();
        JxVideoViewActivity video = controller.get();
        // Advancing the looper clock by 2100 ms lets the player prepare and play for about two
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        MediaPlayer player = ((JxSurfaceView) video.findViewById(R.id.jx_surface)).getMediaPlayer();
        assertTrue(player.isPlaying());
        ((TextView) video.findViewById(R.id.tv_duration)).setText("00:00"); // a tick run inside idleFor is not the last
        // Waits up to 50 rounds of 100 ms, about 5 s, for the placeholder to be overwritten,
        // because the update comes from another thread and only reaches the view when the main
        // looper is idled.
        for (int i = 0; i < 50 && text(video, R.id.tv_duration).equals("00:00"); i++) {
            Thread.sleep(100); // the screen's timer thread posts the player's state every 100 ms
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Two seconds of ten: the position shows 00:02, the duration shows 00:10 and the seek bar
        // stands at 20.
        assertEquals("00:02/00:10", text(video, R.id.tv_time) + "/" + text(video, R.id.tv_duration));
        assertEquals(20, ((SeekBar) video.findViewById(R.id.seek)).getProgress());

        // The same button toggles: the first click pauses and the second resumes.
        video.findViewById(R.id.iv_playOrStop).performClick();
        assertFalse(player.isPlaying());
        video.findViewById(R.id.iv_playOrStop).performClick();
        assertTrue(player.isPlaying());

        // Send returns RESULT_OK with the file path under localPath and finishes the screen.
        video.findViewById(R.id.btn_video_send).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
        assertEquals(path, shadowOf(video).getResultIntent().getStringExtra("localPath"));
        assertTrue(video.isFinishing());
        controller.pause();

        // A zone with a half-hour offset makes the expected strings below fail if the view formats
        // durations as local clock times.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            // 3723400 ms is 1 h 2 min 3.4 s, which is expected as 1:02:03, with no leading zero on
            // the hour.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/long.mp4"), new ShadowMediaPlayer.MediaInfo(3723400, 0));
            // A zero-length source checks that progress stays 0 when there is no duration to
            // divide by.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/live"), new ShadowMediaPlayer.MediaInfo(0, 0));
            JxSurfaceView surface = new JxSurfaceView(video);
            surface.setDataPath("/sdcard/long.mp4");
            shadowOf(Looper.getMainLooper()).idle();
            // as on a device: a call in a wrong state is an error, not ignored
            shadowOf(surface.getMediaPlayer()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            // 61600 ms is 61.6 s and is expected as 01:02, so the current time is rounded to the
            // nearest second rather than cut off.
            surface.getMediaPlayer().seekTo(61600);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("01:02/1:02:03", surface.getCurrentTime() + "/" + surface.getDuration());
            // Android's MediaPlayer does not allow start() after stop() until it is prepared
            // again, and with EMULATE that would raise, so playing after stop checks that play()
            // copes with the stopped state.
            surface.play();
            surface.stop();
            surface.play();
            assertTrue(surface.getMediaPlayer().isPlaying());
            // Switching the data source on the same view must bring the progress back to 0.
            surface.setDataPath("/sdcard/live");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, surface.getProgress());
        } finally {
            TimeZone.setDefault(zone);
        }

        // An empty videoUrl makes the screen finish during onCreate.
        assertTrue(Robolectric.buildActivity(JxVideoViewActivity.class,
                intent(JxVideoViewActivity.class).putExtra("videoUrl", "")).create().get().isFinishing());
    }

    /**
     * The JxX5webview hands out a platform web view through getView, and that view's shadow
     * records loads, JavaScript interfaces and destroy calls.
     */
    private static ShadowWebView page(Activity activity) {
        return Shadow.extract(((JxX5webview) activity.findViewById(R.id.x5wv)).getView());
    }

    @Test
    public void mapPageReturnsTheSentLocationOrClosesAndDeniesTheCamera() throws InterruptedException {
        Intent intent = intent(JxX5WebViewActivity.class).putExtra("EXTRA_WEBVIEW_URL", PAGE);
        JxX5WebViewActivity send = Robolectric.buildActivity(JxX5WebViewActivity.class, intent).setup().get();
        // Two screens on the same URL, where only this one sets EXTRA_AMAP_URL, which changes its
        // title and makes it request a permission.
        JxX5WebViewActivity amap = Robolectric.buildActivity(JxX5WebViewActivity.class,
                new Intent(intent).putExtra("EXTRA_AMAP_URL", true)).setup().get();
        assertEquals(1, shadowOf(amap).getLastRequestedPermission().requestCode);
        assertEquals("位置导航", text(amap, R.id.tv_actionTitle));
        assertEquals(PAGE, page(amap).getLastLoadedUrl());
        ((JxX5WebViewActivity.Amap) page(amap).getJavascriptInterface("amap")).sendLoaction("31.2", "121.5", "家");
        assertEquals(Activity.RESULT_OK, shadowOf(amap).getResultCode());
        Intent result = shadowOf(amap).getResultIntent();
        assertEquals("31.2/121.5/家", String.join("/", result.getStringExtra("lat"),
                result.getStringExtra("log"), result.getStringExtra("label")));
        assertTrue(amap.isFinishing());

        assertEquals("发送位置", text(send, R.id.tv_actionTitle));
        List<String> answers = new ArrayList<>();
        // A page asking for camera and microphone must be refused: the handler is expected to call
        // deny once and grant never.
        page(send).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() {
                return Uri.parse(PAGE);
            }

            public String[] getResources() {
                return new String[]{RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
            }

            public void grant(String[] resources) {
                answers.add("grant");
            }

            public void deny() {
                answers.add("deny");
            }
        });
        assertEquals("[deny]", answers.toString());
        // close is invoked on a separate thread, like a JavaScript bridge call, and join makes
        // sure it has returned before the checks.
        Thread bridge = new Thread(((JxX5WebViewActivity.Finish) page(send).getJavascriptInterface("finish"))::close);
        bridge.start();
        bridge.join();
        // The view is not destroyed yet, so close only posts its work to the main looper, and
        // idling runs that work, which finishes the screen and destroys the view.
        assertFalse(page(send).wasDestroyCalled());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(send.isFinishing() && page(send).wasDestroyCalled());

        // Without EXTRA_WEBVIEW_URL the screen finishes during onCreate.
        assertTrue(Robolectric.buildActivity(JxX5WebViewActivity.class, intent(JxX5WebViewActivity.class))
                .create().get().isFinishing());
    }
}
