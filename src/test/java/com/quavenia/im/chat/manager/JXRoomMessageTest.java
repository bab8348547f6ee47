/*
 * Pushes groupchat messages into room r1 through the in-process XMPP server and checks the stored
 * messages, the conversation's body and unread count, the posted notifications and the
 * conversation list's row. Setup clears the conversation-page flag, logs in, waits in r1 and
 * announces an occupant, so every test starts with an agent present in the room. say() builds each
 * stanza from a nick, an id and extra child elements such as revoke markers.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im.chat.common.db.MessageStore;
import com.quavenia.ui.JXUiHelper;
import com.quavenia.ui.R;
import com.quavenia.ui.view.JXConversationActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.stream.Collectors;

/** Messages of session room r1 (suborg s1), where agent Alice has joined. */
public class JXRoomMessageTest extends McsTestBase {

    /** A groupchat message of that occupant with a text body, and more children. */
    private void say(String nick, String id, String more) {
        // The nick is appended directly after the room JID, so callers pass it with its leading
        // slash.
        xmpp.push("<message id=\"" + id + "\" type=\"groupchat\" from=\"r1" + ROOMS + nick + "\"><body>"
                + "{\"type\":\"text\",\"content\":\"您的订单已发货\"}</body>" + more + "</message>");
    }

    @Before
    public void agentJoins() throws Exception {
        // Cleared first so incoming messages are not suppressed as they are when the conversation
        // page is open.
        JXUiHelper.getInstance().setConversationPage(false);
        loginAndList();
        waitIn("r1");
        presence("r1", "/Alice", null, null);
    }

    @Test
    public void theAgentsMessageIsStoredCountedAndNotified() {
        say("/Alice", "m1", "");
        // The message is stored once in suborg s1, marked as received.
        assertEquals("[m1 RECEIVE]", MessageStore.getInstance().loadMessages("s1").stream()
                .map(m -> m.getMessageId() + " " + m.getDirect()).collect(Collectors.toList()).toString());
        assertEquals("您的订单已发货 1", conversation().getBody() + " " + conversation().getUnreadCount());
        // The main looper is idled so work posted to the main thread has run before the shade is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[您的订单已发货]", notifications());
        // m2 carries a revoke marker naming m1 plus the suborg; afterwards the shade holds only
        // the revoke notice in place of m1's text.
        say("/Alice", "m2", "<sp xmlns=\"urn:xmpp:revoke\">m1</sp><sp xmlns=\"urn:xmpp:suborg\">s1</sp>");
        assertEquals("[对方撤回了一条消息]", notifications());
    }

    @Test
    public void anOpenConversationListShowsTheMessage() {
        // The activity is set up before the message arrives, so the list must update while it is
        // shown rather than on first load.
        ListView list = Robolectric.buildActivity(JXConversationActivity.class).setup().get().findViewById(R.id.lv_conversations);
        say("/Alice", "m1", "");
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 is built directly by the adapter, with no recycled view.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("您的订单已发货 1", ((TextView) row.findViewById(R.id.tv_lastmessage)).getText() + " "
                + ((TextView) row.findViewById(R.id.tv_unreadcount)).getText());
    }

    @Test
    public void theVisitorsOwnEchoAndARevokeAddNoMessage() {
        // An echo under the visitor's own nick (ME) and a revoke for the unknown id m0 both leave
        // the unread count at 0 and the message list empty.
        say(ME, "m2", "");
        say("/Alice", "m3", "<sp xmlns=\"urn:xmpp:revoke\">m0</sp><sp xmlns=\"urn:xmpp:suborg\">s1</sp>");
        assertEquals("0 []", conversation().getUnreadCount() + " " + conversation().getMessageList());
    }
}
