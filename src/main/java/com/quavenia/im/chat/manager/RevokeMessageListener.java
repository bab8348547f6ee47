/*
 * Handles a revoke notification arriving as an XMPP Message stanza. It reads the revoke and
 * sub-organisation extensions and looks up the customer-service conversation for that
 * sub-organisation id. It then searches that conversation's messages from newest to oldest for the
 * revoked id. The first match is marked revoked, the conversation preview changes if that message
 * is the newest, the change is stored when local storage is enabled, and a revoke event is sent.
 * Any exception is logged and not rethrown.
 */
package com.quavenia.im.chat.manager;

import android.text.TextUtils;

import com.quavenia.im.chat.common.db.MessageStore;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.RevokeExtension;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.StanzaListener;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smackx.workgroup.packet.SuborgIdExtension;

import java.util.List;

/**
 * 撤回消息监听器
 */
final class RevokeMessageListener implements StanzaListener {

    @Override
    public final void processPacket(Stanza packet) throws SmackException.NotConnectedException {
        // Stanzas that are not Message are ignored.
        if (packet instanceof Message) {
            Message message = (Message) packet;
            JXLog.d(JXLog.Module.mcs, "JXMcsUserManager", "revokeMessageListener.processPacket",
                    "received revoke message =" + message);
            try {
                RevokeExtension revokeExtension = (RevokeExtension) message.getExtension("sp", "urn:xmpp:revoke");
                SuborgIdExtension subOrgExtension = (SuborgIdExtension) message.getExtension("sp", "urn:xmpp:suborg");
                // A missing sub-organisation extension makes this throw NullPointerException,
                // which the catch below logs.
                String tenantId = subOrgExtension.getSuborgId();
                // Without a revoke extension or with an empty message id, nothing changes.
                if (revokeExtension != null && !TextUtils.isEmpty(revokeExtension.getMessageId())) {
                    JXConversation conversation = ChatSessionHelper.getConversation(tenantId, JXMessage.ChatType.CUSTOMER_SERVICE);
                    List<JXMessage> currentMessageList = conversation.getMessageList();
                    //消息列表倒序查询
                    for (int i = currentMessageList.size() - 1; i >= 0; i--) {
                        JXMessage currentMessage = currentMessageList.get(i);
                        if (!currentMessage.getMessageId().equals(revokeExtension.getMessageId())) {
                            continue;
                        }
                        currentMessage.setStatus(JXMessage.Status.REVOKE);
                        // The preview text changes only when the revoked message is the newest one
                        // in the list.
                        if (i == currentMessageList.size() - 1) {
                            conversation.setBody("你撤回了一条消息");
                        }
                        // The in-memory status is set whatever this flag is; only the database
                        // update depends on it.
                        if (JXConfigManager.getInstance().isLocalStorageEnabled()) {
                            MessageStore.updateMessage(currentMessage);
                        }
                        JXEventNotifierManager.getInstance().sendMessageRevokeEvent(currentMessage);
                        // Stops at the newest matching message, so only one message is marked per
                        // notification.
                        break;
                    }
                }
            }catch (Exception e){
                // Steps done before the failure, such as the status change, are not undone.
                JXLog.e(JXLog.Module.mcs, "JXMcsUserManager", "revokeMessageListener.processPacket",
                        "process revoke message exception =" + e.getMessage(), e);
            }

        }
    }
}
