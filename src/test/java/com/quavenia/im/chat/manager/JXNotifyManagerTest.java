/*
 * Drives JXNotifyManager through the SDK's event bus and the in-process servers of McsTestBase. It
 * checks what reaches the system notification shade, the vibrator, the UI helper's queue and
 * message-box state, and registered message listeners. Before each test the manager is given the
 * application context and the visitor is logged in with suborg s1 listed. The UI helper's four
 * flags are reset both before and after each test, so one test's page or box mode cannot reach the
 * next. One test follows a queue from a position update through room entry, a robot end message
 * and a recall invitation; the other fires messages directly and checks which of them notify.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Vibrator;

import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.ui.JXUiHelper;
import com.quavenia.ui.R;
import com.quavenia.ui.listeners.JXDemoMessageListener;
import com.quavenia.ui.service.JXNotifyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** JXNotifyManager's rules, on the SDK's events of a logged-in visitor in suborg s1. */
public class JXNotifyManagerTest extends McsTestBase {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JXUiHelper ui = JXUiHelper.getInstance();
    /**
     * Gets one entry per callback from the listeners built by listener(): the name plus the
     * message type on success, or the name plus the code on error. The assertion therefore sees
     * both the order of calls and any duplicates.
     */
    private final List<String> sendResults = new ArrayList<>();

    @Before
    public void register() throws Exception {
        JXNotifyManager.getInstance().removeLintner();
        // The context is set before loginAndList runs, so events raised while logging in and
        // listing already find it on the manager.
        JXNotifyManager.getInstance().setApplicationContext(app);
        loginAndList();
    }

    /**
     * Annotated for both phases because the helper comes from getInstance() and keeps its flags
     * between tests; resetting on each side keeps one test's settings out of the next.
     */
    @Before
    @After
    public void resetUi() {
        ui.setConversationPage(false);
        ui.setMsgBoxEnable(false);
        ui.setLeaveListMode(false);
        ui.setMessageBoxUnreadCount(0);
    }

    /**
     * Builds a text message in suborg s1 and fires it straight into the event bus, with no XMPP
     * stanza. The content is also set explicitly, so the notification text asserted later equals
     * the argument.
     */
    private static void fire(JXEventNotifier.Event event, String content) {
        TextMessage message = (TextMessage) JXMessageUtil.createMessage(JXMessage.Type.TEXT, content);
        message.setContent(content);
        message.setSuborgId("s1");
        JXEventNotifierManager.getInstance().fire(event, message);
    }

    /**
     * Each listener tags its results with its name, so the test can tell which registered listener
     * was called and how often; transfer progress is ignored.
     */
    private JXDemoMessageListener listener(String name) {
        return new JXDemoMessageListener() {
            @Override
            public void onSuccess(JXMessage message) {
                sendResults.add(name + " " + message.getType());
            }

            @Override
            public void onError(JXMessage message, int code, String error) {
                sendResults.add(name + " " + code);
            }

            @Override
            public void onTransfered(JXMessage message, long current, long all) { }
        };
    }

    @Test
    public void queueUpdatesSetThePositionEndMessagesLowerTheUnreadCountAndARecallNotifies() throws Exception {
        // Asks for workgroup k1, then pushes a queue-status stanza from k1's workgroup JID. The
        // helper must expose position 3 and the text as given, joined here as "3 3 ahead".
        mcs().requestCustomerServiceWithSkills("k1");
        xmpp.push("<message from=\"" + wg("k1") + "\"><queue-status xmlns=\"" + WG_NS + "\"><position>3</position>"
                + "<text>3 ahead</text></queue-status></message>");
        assertEquals("3 3 ahead", ui.getCurrentPosition() + " " + ui.getQuqueMsg());
        // Once the invitation to r1 arrives and an occupant appears, the position must drop to -1.
        invite("r1", null);
        presence("r1", "/agent1", null, null);
        assertEquals(-1, ui.getCurrentPosition());

        // A robot message whose attributes carry type K ends the k1 session. The queue listener in
        // McsTestBase records it as an end event with code 1834, and the conversation gains no
        // unread count and no notification.
        xmpp.push("<message id=\"m9\" type=\"chat\" from=\"r1" + ROOMS + "/robot\"><body>{\"type\":\"text\",\"content\":\"bye\","
                + "\"robot\":true,\"attributes\":{\"type\":\"K\"}}</body></message>");
        assertEquals("[end k1 1834]", last(1));
        assertEquals("0 []", conversation().getUnreadCount() + " " + notifications());

        // A second invitation, this time of type recall, leaves exactly one notification, and its
        // text is the jx_notify_recall string.
        invite("r2", "recall");
        assertEquals("[" + app.getString(R.string.jx_notify_recall) + "]", notifications());
    }

    @Test
    public void messagesNotifyOffTheListPagesPushesCountInTheBoxAndSendResultsReachEachListenerOnce() throws Exception {
        // Both a new and an offline message notify while no conversation page is open, yet only
        // one notification remains in the shade, holding the later text.
        fire(JXEventNotifier.Event.MESSAGE_NEW, "hello");
        fire(JXEventNotifier.Event.MESSAGE_OFFLINE, "again");
        assertEquals("[again]", notifications());
        // With the conversation page open, a new message adds nothing to the shade, while the
        // shadow vibrator reports vibrating.
        ui.setConversationPage(true);
        fire(JXEventNotifier.Event.MESSAGE_NEW, "quiet");
        assertEquals("[again]", notifications());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());

        // With the message box disabled, a push message posts its own notification next to the
        // earlier one and leaves the box count at 0.
        fire(JXEventNotifier.Event.MESSAGE_PUSH, "sale");
        assertEquals("0 [again, sale]", ui.getMessageBoxUnreadCount() + " " + notifications());
        // With the box enabled and leave-list mode on, a push raises the box count to 1 instead.
        ui.setMsgBoxEnable(true);
        ui.setLeaveListMode(true);
        fire(JXEventNotifier.Event.MESSAGE_PUSH, "more");
        assertEquals(1, ui.getMessageBoxUnreadCount());

        // Puts the visitor into room r1 first, so the revoke below is sent within a session.
        waitIn("r1");
        JXDemoMessageListener a = listener("a"), b = listener("b");
        JXNotifyManager notifyManager = JXNotifyManager.getInstance();
        // Listener a is added twice, yet the expected result lists it once, so a duplicate
        // registration must not double its callbacks; results follow registration order, a before
        // b.
        notifyManager.addMessagListener(a);
        notifyManager.addMessagListener(a);
        notifyManager.addMessagListener(b);
        // Removal sits in finally so a failing revoke cannot leave these listeners registered on
        // the manager for later tests.
        try {
            mcs().revokeMessage(JXMessageUtil.createMessage(JXMessage.Type.TEXT, "m1"), "s1");
        } finally {
            notifyManager.removeMessageListener(a);
            notifyManager.removeMessageListener(b);
        }
        assertEquals("[a REVOKE, b REVOKE]", sendResults.toString());
    }
}
