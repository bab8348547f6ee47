/*
 * Robolectric tests of the visitor's calls with agent1 in room r1, signalled through kurento IQs
 * over the in-process XMPP server. They cover outgoing and incoming calls, refusals, stops sent by
 * the agent, the mute, camera and volume controls, the floating window, and signalling errors.
 * Before each test the session logs in, joins r1 and sees agent1's presence. sent() takes the
 * client's kurento IQs one at a time and checks each one's event, while agent() pushes IQs as if
 * from the agent. Tests must therefore read the client's IQs in the order it sends them — call or
 * accept, then ICE candidates up to the loopback one — before pushing startCommunication.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavenia.im.kurento.JXCallException;
import com.quavenia.im.kurento.JXKurentoManager;
import com.quavenia.im.kurento.JXVisitorCallManager;
import com.quavenia.im.kurento.packet.KurentoIQ;
import com.quavenia.jivesoftware.smack.InProcessXmppServer;
import com.quavenia.jivesoftware.smack.InProcessXmppServer.Sent;
import com.quavenia.ui.R;
import com.quavenia.ui.service.JXVideoCallService;
import com.quavenia.ui.view.JXCallActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Calls with agent1 of room r1, signalled over the XMPP server. */
public class JXCallTest extends McsTestBase {
    /**
     * AGENT is the full JID of agent1; IQs from other JIDs are used to show that only this
     * sender's stop ends the call.
     */
    private static final String NS = "jx:call:kurento", AGENT = "agent1@im.example/pc";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counter giving each pushed IQ a distinct id k1, k2 and so on; answered() looks for the reply
     * to the latest one.
     */
    private int ids;

    @Before
    public void session() throws Exception {
        // Grants the call permissions before each test; one test later denies CAMERA to show that
        // no call is sent.
        shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA, Manifest.permission.INTERNET);
        loginAndList();
        waitIn("r1");
        presence("r1", "/agent1", null, null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next kurento IQ sent (idling the main looper meanwhile), which must be that event's. */
    private Sent sent(String event) throws InterruptedException {
        // Up to 500 rounds, each idling the main looper and then asking the server for the next
        // kurento IQ. The first one found must carry the expected event, so an unexpected IQ fails
        // the test instead of being skipped.
        for (int i = 0; i < 500; i++) {
            idle();
            Sent sent = xmpp.next("kurento", NS, 20);
            if (sent != null) {
                assertEquals(event, sent.stanza.getFirstElement("kurento", NS).getAttributeValue("event"));
                return sent;
            }
        }
        throw new AssertionError("No " + event);
    }

    private static String child(Sent sent, String name) {
        return sent.stanza.getFirstElement("kurento", NS).getChildText(name);
    }

    /** The ICE candidates after the call or accept, up to the loopback one. */
    private void candidates() throws InterruptedException {
        // Consumes onIceCandidate IQs until one whose candidate contains 127.0.0.1. Any other
        // event arriving first fails inside sent().
        while (!child(sent("onIceCandidate"), "candidate").contains("127.0.0.1")) { }
    }

    /** An IQ of the agent (or another sender) with that event and children. */
    private void agent(String from, String event, String children) throws InterruptedException {
        // The id is "k" plus the incremented counter, so the third push carries id k3.
        xmpp.push("<iq type=\"set\" id=\"k" + (++ids) + "\" from=\"" + from + "\"><kurento xmlns=\"" + NS + "\" event=\""
                + event + "\">" + children + "</kurento></iq>");
        // Fails unless the server finishes handling the push within 2000 ms; the main looper is
        // then idled so the client's reaction runs.
        assertTrue(xmpp.awaitIdle(2000));
        idle();
    }

    /** Whether the client's reply to the last pushed IQ contains that text. */
    private boolean answered(String text) {
        // Searches every stanza the client sent for the latest id and the given text; after the
        // third push it looks for id="k3".
        return xmpp.sent().stream().anyMatch(s -> s.xml.contains("id=\"k" + ids + "\"") && s.xml.contains(text));
    }

    private ActivityController<JXCallActivity> call(String sessionId) {
        return Robolectric.buildActivity(JXCallActivity.class, new Intent(app, JXCallActivity.class)
                .putExtra(JXCallActivity.EXTRA_SESSIONID, sessionId)).setup();
    }

    /** The call screen that the agent's incoming call opened, its dialog answered with that button. */
    private JXCallActivity incoming(int button) throws InterruptedException {
        agent(AGENT, "incomingCall", "<room>r1</room>");
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The display name and the masked new-task flag are joined into one string, so a single
        // compare checks both the extra and the flag.
        assertEquals("Alice " + Intent.FLAG_ACTIVITY_NEW_TASK, intent.getStringExtra(JXCallActivity.EXTRA_INCOMMING_AGENT)
                + " " + (intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK));
        // The screen is built from the intent the SDK started, and the dialog it shows is answered
        // with the given button.
        JXCallActivity activity = Robolectric.buildActivity(JXCallActivity.class, intent).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        return activity;
    }

    /** An accepted incoming call, connected. */
    private JXCallActivity accepted() throws InterruptedException {
        JXCallActivity activity = incoming(AlertDialog.BUTTON_POSITIVE);
        Sent accept = sent("accept");
        // The accept goes to agent1's bare JID for room r1, and its SDP offers video.
        assertEquals("agent1@im.example r1", accept.stanza.getAttributeValue("to") + " " + child(accept, "room"));
        assertTrue(child(accept, "sdp").contains("m=video"));
        candidates();
        agent(AGENT, "startCommunication", "<sdp>v=0 answer</sdp><room>r1</room>");
        return activity;
    }

    private static JXCallException refused(String sessionId) {
        // makeCall must throw; the returned exception lets the caller check the error code.
        return assertThrows(JXCallException.class, () -> JXVisitorCallManager.makeCall(sessionId));
    }

    @Test
    public void outgoingCallConnectsCountsAndHangsUp() throws Exception {
        JXCallActivity activity = call("r1").get();
        Sent call = sent("call");
        assertEquals("agent1@im.example r1", call.stanza.getAttributeValue("to") + " " + child(call, "room"));
        assertTrue(child(call, "sdp").startsWith("v=0"));
        candidates();
        agent(AGENT, "startCommunication", "<sdp>v=0 answer</sdp><room>r1</room>");
        // The loading view is hidden once the agent's answer has arrived.
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        agent(AGENT, "iceCandidate", "<candidate>candidate:1 1 udp 9 10.0.0.2 5000 typ host</candidate>"
                + "<sdpMLineIndex>0</sdpMLineIndex><sdpMid>audio</sdpMid>");
        // The agent's remote candidate is acknowledged with a result IQ.
        assertTrue(answered("type=\"result\""));
        activity.findViewById(R.id.iv_switch).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second after the camera switch the timer reads 00:00:01.
        assertEquals("00:00:01", ((TextView) activity.findViewById(R.id.tv_time)).getText().toString());

        activity.findViewById(R.id.btn_hangup).performClick();
        // The stop carries reason bye, and its room is compared with the room of the original call
        // IQ.
        assertEquals("bye r1", child(sent("stop"), "reason") + " " + child(call, "room"));
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.jx_call_terminate), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The screen ends with RESULT_OK and passes the elapsed time back in the duration extra.
        assertEquals("00:00:01", shadowOf(activity).getResultIntent().getStringExtra("duration"));
    }

    @Test
    public void refusedCallsCloseTheScreenOrSendNothingAndLeaveTheSdkFree() throws Exception {
        // A null session id closes the screen with a toast.
        JXCallActivity empty = call(null).get();
        assertTrue(empty.isFinishing());
        assertEquals("sessionId is empty.", ShadowToast.getTextOfLatestToast());
        // For r7, a room other than the one joined, makeCall fails with code 0 and the message
        // "jidnode is empty.".
        assertEquals("0 jidnode is empty.", refused("r7").getErrorCode() + " " + refused("r7").getMessage());
        call("r1");
        sent("call");
        // While a call is running, a second makeCall fails with code 2. terminateCall then sends
        // stop, which frees the SDK for the calls below.
        assertEquals(2, refused("r1").getErrorCode());
        candidates();
        JXVisitorCallManager.getInstance().terminateCall();
        sent("stop");

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        call("r1");
        idle();
        // With CAMERA denied, no kurento IQ arrives in the wait given to next; after the grant the
        // same request sends a call.
        assertNull(xmpp.next("kurento", NS, 300));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        call("r1");
        sent("call");
    }

    @Test
    public void incomingCallIsAcceptedWithVideoAndASecondOneRejected() throws Exception {
        JXCallActivity activity = accepted();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sv_remote).getVisibility());
        agent("agent2@im.example/pc", "incomingCall", "<room>r2</room>");
        Sent stop = sent("stop");
        // A second incoming call from agent2 is refused with a stop to agent2 for r2 with reason
        // rejected, while the current call's screen stays open.
        assertEquals("agent2@im.example rejected r2", stop.stanza.getAttributeValue("to") + " " + child(stop, "reason")
                + " " + child(stop, "room"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theAgentsStopClosesTheScreenOthersAreIgnoredAndUnknownEventsAnswered() throws Exception {
        // Each stop reason maps to the toast it must show; busy falls back to the generic
        // terminate text.
        Object[][] stops = {{"rejected", R.string.jx_call_reject}, {"bye", R.string.jx_call_bye},
                {"busy", R.string.jx_call_terminate}};
        for (Object[] reason : stops) {
            JXCallActivity activity = call("r1").get();
            sent("call");
            candidates();
            // A stop from a JID other than agent1 leaves the screen open; the same stop from
            // agent1 closes it.
            agent("intruder@im.example/x", "stopCommunication", "<room>r1</room><reason>" + reason[0] + "</reason>");
            assertFalse(activity.isFinishing());
            agent(AGENT, "stopCommunication", "<room>r1</room><reason>" + reason[0] + "</reason>");
            assertTrue(activity.isFinishing());
            assertEquals(activity.getString((Integer) reason[1]), ShadowToast.getTextOfLatestToast());
        }
        agent(AGENT, "dance", "");
        // An unknown event is answered with a bad-request error rather than ignored.
        assertTrue(answered("bad-request"));

        JXCallActivity rejected = incoming(AlertDialog.BUTTON_NEGATIVE);
        // The dialog's negative button sends stop with reason rejected and closes the screen.
        assertEquals("rejected", child(sent("stop"), "reason"));
        assertTrue(rejected.isFinishing());
    }

    @Test
    public void muteSwitchCameraAndVolumeBar() throws Exception {
        JXCallActivity activity = accepted();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        ImageView mute = activity.findViewById(R.id.iv_mute);
        mute.performClick();
        idle();
        // Each press toggles the AudioManager's microphone mute and swaps the button icon between
        // the two mute drawables.
        assertTrue(audio.isMicrophoneMute());
        assertEquals(R.drawable.jx_ic_microphone_mute_on, shadowOf(mute.getDrawable()).getCreatedFromResId());
        mute.performClick();
        idle();
        assertFalse(audio.isMicrophoneMute());
        assertEquals(R.drawable.jx_ic_microphone_mute, shadowOf(mute.getDrawable()).getCreatedFromResId());

        View local = activity.findViewById(R.id.sv_local);
        // The local preview starts mirrored and is no longer mirrored 500 ms after the camera
        // switch.
        assertTrue(ReflectionHelpers.<Boolean>getField(local, "mirror"));
        activity.findViewById(R.id.iv_switch).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(ReflectionHelpers.<Boolean>getField(local, "mirror"));

        AudioManager screenAudio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        SeekBar bar = activity.findViewById(R.id.sb_voice_control);
        // The bar's maximum equals the voice-call stream's maximum volume. After the stream is set
        // to 2 and a volume-up key is pressed, the bar shows 2.
        assertEquals(screenAudio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), bar.getMax());
        screenAudio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 2, 0);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(2, bar.getProgress());
    }

    @Test
    public void zoomShowsADraggableWindowThatBringsTheCallBackOrAsksForThePermission() throws Exception {
        ActivityController<JXCallActivity> controller = call("r1");
        JXCallActivity activity = controller.get();
        sent("call");
        candidates();
        // Without overlay permission, zoom shows a dialog; its positive button opens the overlay
        // settings for this app's package.
        ShadowSettings.setCanDrawOverlays(false);
        activity.findViewById(R.id.iv_zoom).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION + " package:" + app.getPackageName(),
                settings.getAction() + " " + settings.getData());

        // Registers the service's binder, so the bind that zoom makes receives it.
        ServiceController<JXVideoCallService> service = Robolectric.buildService(JXVideoCallService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JXVideoCallService.class),
                service.get().onBind(null));
        ShadowSettings.setCanDrawOverlays(true);
        activity.findViewById(R.id.iv_zoom).performClick();
        idle();
        // With the permission granted, zoom moves the task to the back and binds the service once.
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        // The floating window is the added view that contains iv_spread.
        View window = windows.getViews().stream().filter(v -> v.findViewById(R.id.iv_spread) != null).findFirst().get();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 11, 31, 0));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
        // A drag from (1, 1) to (11, 31) moves the window by 10 across and 30 down, leaving it at
        // x 25, y 115.
        assertEquals("25 115", params.x + " " + params.y);

        controller.pause().stop();
        window.findViewById(R.id.iv_spread).performClick();
        // The spread button starts JXCallActivity, which the manifest declares singleTask.
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(JXCallActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
        controller.restart();
        // Restarting the screen unbinds the service, while the call stays active, so makeCall
        // still fails with code 2.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(2, refused("r1").getErrorCode());
    }

    @Test
    public void aSignallingPacketTheServerRefusesOrCannotTakeThrows() throws Exception {
        // The server answers kurento IQs with service-unavailable, so sendPacket throws.
        xmpp.onIq("kurento", NS, iq -> InProcessXmppServer.error(iq, "service-unavailable", null));
        KurentoIQ stop = KurentoIQ.stop("bye", "r1");
        thrown(() -> JXKurentoManager.getInstance().sendPacket(stop));
        xmpp.drop(xmpp.lastConnection());
        // After the connection is dropped, sendPacket throws with code 1009.
        assertEquals(1009, thrown(() -> JXKurentoManager.getInstance().sendPacket(stop)).getErrorCode());
    }

    @Test
    public void anAnswerTheConnectionCannotTakeEndsTheCall() throws Exception {
        JXCallActivity activity = call("r1").get();
        sent("call");
        candidates();
        // A startCommunication without an SDP makes the client send stop with reason bye and close
        // the screen.
        agent(AGENT, "startCommunication", "<room>r1</room>");
        assertEquals("bye", child(sent("stop"), "reason"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchingTheCameraThenHangingUpAtOnceEndsTheCall() throws Exception {
        JXCallActivity activity = accepted();
        activity.findViewById(R.id.iv_switch).performClick();
        idle();
        activity.findViewById(R.id.btn_hangup).performClick();
        // Idling for one second lets the work posted by the camera switch and the hangup run
        // before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void turningTheScreenKeepsTheCallAndHangingUpARingingCallStopsIt() throws Exception {
        ActivityController<JXCallActivity> controller = call("r1");
        sent("call");
        candidates();
        Configuration turned = new Configuration(app.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Turning the screen to landscape keeps the call going, and hangup still sends a stop.
        controller.configurationChange(turned);
        assertFalse(controller.get().isFinishing());
        controller.get().findViewById(R.id.btn_hangup).performClick();
        sent("stop");

        agent(AGENT, "incomingCall", "<room>r1</room>");
        JXCallActivity ringing = Robolectric.buildActivity(JXCallActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The ringing dialog is cancelled rather than answered, and hangup on the ringing screen
        // then sends a stop to agent1 for r1.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        ringing.findViewById(R.id.btn_hangup).performClick();
        Sent stop = sent("stop");
        assertEquals("agent1@im.example r1", stop.stanza.getAttributeValue("to") + " " + child(stop, "room"));
    }
}
