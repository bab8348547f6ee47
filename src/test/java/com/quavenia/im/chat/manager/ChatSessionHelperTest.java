package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavenia.im.chat.common.entity.JXTraderConfig;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXConversation.SessionStatus;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.jivesoftware.smack.packet.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ChatSessionHelperTest {

    @Test
    public void savedConversationsAndMessagesComeBackAfterARestart() {
        // Opening the database again below stands for a restart.
        JXImManager.McsUser.getInstance().initDbWithUsername("u1");
        JXTraderConfig trader = new JXTraderConfig();
        trader.setSuborgId("s1");
        trader.setName("Shop");
        trader.setPid("p1");
        // The trader's name and pid come back as the conversation's subject and pid.
        JXImManager.Config.getInstance().setTraderConfig(trader);
        JXConversation conversation = ChatSessionHelper.getConversation("s1", JXMessage.ChatType.CUSTOMER_SERVICE);
        conversation.setSkillsId("k1");
        conversation.setSessionId("r1");
        conversation.setSessionStatus(SessionStatus.Waiting);
        JXEntityFactory.getInstance().getConversationManager().updateConversation(conversation);
        JXMessage text = MessageJsonUtil.getMessageFromRest("m1",
                "{\"type\":\"text\",\"content\":\"hi\",\"attributes\":{\"type\":\"K\"}}");
        text.setSuborgId("s1");
        text.setDate(1000);
        JXMessageUtil.saveMessage(text);
        // Ties session r1 to suborg s1; r1 is also the room the robot's end message comes from.
        ChatSessionHelper.getInstance().bindSessionId("r1", "s1");
        Message xmpp = new Message();
        xmpp.setFrom("r1@conference.example/robot");
        xmpp.setBody("{\"type\":\"text\",\"content\":\"bye\",\"robot\":true,\"attributes\":{\"type\":\"ACFV\"}}");
        JXMessage end = JXMessageUtil.isRobotChatEndMessage(xmpp);
        assertTrue(ChatSessionHelper.handleRobotChatEnd(end, xmpp));
        // The same end message is handled only once.
        assertFalse(ChatSessionHelper.handleRobotChatEnd(end, xmpp));
        assertEquals(SessionStatus.Deactived, conversation.getSessionStatus());
        JXMessage image = JXMessageUtil.createMessage(JXMessage.Type.IMAGE, "m2");
        image.setSuborgId("s1");
        // Dated after the end message so that it stays last in the list.
        image.setDate(end.getDate() + 1);
        ChatSessionHelper.getInstance().saveMessage(image);
        image.setStatus(JXMessage.Status.REVOKE);
        ChatSessionHelper.getInstance().onMessageRevoked(image);
        // One row is changed: the stored status goes back to Actived, while the one in memory
        // stays Deactived.
        assertEquals(1, JXEntityFactory.getInstance().getConversationDao()
                .updateMcsSession("s1", "r1", SessionStatus.Actived));

        JXImManager.McsUser.getInstance().initDbWithUsername("u1");
        // After reopening, nothing is in memory until the conversations are loaded.
        assertNull(ChatSessionHelper.getInstance().getConversationBySuborg("s1"));
        assertTrue(ChatSessionHelper.getInstance().isMessageSaved("m1"));
        assertEquals("s1", ChatSessionHelper.getSuborgIdBySession("r1"));
        assertEquals("k1", JXEntityFactory.getInstance().getConversationDao().getSkillsIdBySession("r1"));
        JXImManager.Conversation.getInstance().loadAllConversations();
        JXConversation back = ChatSessionHelper.getInstance().getConversationBySuborg("s1");
        assertEquals("Shop/p1/r1/Actived", back.getSubject() + "/" + back.getPid() + "/"
                + back.getSessionId() + "/" + back.getSessionStatus());
        // The body is the revoke text, and the image left one unread message.
        assertEquals("你撤回了一条消息/IMAGE/1", back.getBody() + "/" + back.getMessageType() + "/" + back.getUnreadCount());
        assertEquals(Arrays.asList(text, end, image), back.getMessageList());
        TextMessage textBack = (TextMessage) back.getMessageList().get(0);
        assertEquals("hi/K", textBack.getContent() + "/" + textBack.getAttributes().get("type"));
        assertEquals(JXMessage.Status.REVOKE, back.getMessageList().get(2).getStatus());

        // Another user's database holds none of u1's conversations.
        JXImManager.McsUser.getInstance().initDbWithUsername("u2");
        JXImManager.Conversation.getInstance().loadAllConversations();
        assertTrue(JXImManager.Conversation.getInstance().getAllConversations().isEmpty());
    }
}
