/*
 * Passes IM SDK events to the UI through one shared instance. Handlers are registered on the first
 * setApplicationContext call, and they use the stored context, so that call must come before
 * events are expected. Incoming messages are sorted by their type attribute and by which page
 * JXUiHelper reports. Some messages only vibrate or lower the unread count, while others raise a
 * notification. Queue updates go into JXUiHelper, send results go to every added
 * JXDemoMessageListener, and incoming calls open JXCallActivity. removeLintner undoes the
 * registration, so a later setApplicationContext registers again.
 */
package com.quavenia.ui.service;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.callback.JXMessageCallback;
import com.quavenia.im.callback.JXUserSelfQueueListener;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageAttribute;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.manager.JXEventNotifier;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.kurento.JXVisitorCallManager;
import com.quavenia.im.kurento.listener.JXCallListener;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.ui.JXUiHelper;
import com.quavenia.ui.R;
import com.quavenia.ui.listeners.JXDemoMessageListener;
import com.quavenia.ui.utils.JXContextWrapper;
import com.quavenia.ui.utils.JXNotificationUtils;
import com.quavenia.ui.view.JXCallActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class JXNotifyManager {
    /**
     * Stops setApplicationContext from registering the handlers twice when it is called more than
     * once; only removeLintner sets it back to false.
     */
    private boolean listnerAdded = false;
    private static JXNotifyManager jxNotifyManager;
    private Context applicationContext;
    private List<JXDemoMessageListener> sendMessageListeners = new ArrayList<JXDemoMessageListener>();

    /**
     * Id of the incoming call notification, cancelled in removeLintner and when the call state
     * becomes 2.
     */
    private int incommingCallNotifyId = 10801;

    /**
     * Creates the instance on first use, checking again inside the lock so that two threads racing
     * the first call create only one.
     */
    public static JXNotifyManager getInstance() {
        if (jxNotifyManager == null) {
            synchronized (JXUiHelper.class) {
                if (jxNotifyManager == null) {
                    jxNotifyManager = new JXNotifyManager();
                }
            }
        }
        return jxNotifyManager;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * The handlers below call getString on this context, so wrapping it with the helper's language
     * makes notification text follow that locale.
     */
    public void setApplicationContext(Context applicationContext) {
        this.applicationContext = applicationContext;
        Locale locale = JXUiHelper.getInstance().getLanguge();
        this.applicationContext = JXContextWrapper.wrap(this.applicationContext, locale);
        if (!listnerAdded) {
            addListner();
        }
    }

    private void addListner() {
        JXLog.d("[JXNotifyManager.addListner] add it.");
        JXImManager.Message.getInstance().registerEventListener(messageEventListner);
        JXImManager.McsUser.getInstance().addUserSelfQueueListeners(jxUserSelfQueueListener);
        // The send callback is cleared by passing null in removeLintner, rather than through a
        // remove call like the other three.
        JXImManager.Message.getInstance().setMessageCallback(messageCallback);
        JXVisitorCallManager.getInstance().addCallListener(callListener);
        listnerAdded = true;
    }

    /**
     * Cancels any incoming call notification and detaches all four handlers, leaving this instance
     * ready to be registered again.
     */
    public void removeLintner() {
        JXNotificationUtils.cancelNotify(incommingCallNotifyId);
        JXImManager.Message.getInstance().removeEventListener(messageEventListner);
        JXImManager.McsUser.getInstance().removeUserSelfQueueListeners(jxUserSelfQueueListener);
        JXImManager.Message.getInstance().setMessageCallback(null);
        JXVisitorCallManager.getInstance().removeCallListener(callListener);
        listnerAdded = false;
    }

    JXEventListner messageEventListner = new JXEventListner() {


        @Override
        public void onEvent(JXEventNotifier eventNotifier) {
            JXMessage message;
            JXLog.d("[JXNotifyManager.messageEventListner] , eventNotifier:" + eventNotifier.getEvent());
            message = (JXMessage) eventNotifier.getData();
            switch (eventNotifier.getEvent()) {
                case MESSAGE_OFFLINE:
                case MESSAGE_NEW:
                case MESSAGE_REVOKE:
                    JXLog.d("[JXNotifyManager.messageEventListner], has new message incoming.");
                    // The type attribute may be absent; the branches below guard against null
                    // before comparing it.
                    String type = (String) message.getAttributes().get(JXMessageAttribute.TYPE.value());
                    // By operator precedence this reads as: not notifying end messages AND (type
                    // is one of the four codes OR the message is an evaluation). Example: type "E"
                    // with isNotifyEndMsg false gives a possible vibrate and an unread decrement,
                    // then returns with no notification. With isNotifyEndMsg true, the same
                    // message falls through to the later branches.
                    if (!JXUiHelper.getInstance().isNotifyEndMsg() && (!TextUtils.isEmpty(type) && (type.equals("K") //坐席结束会话
                            || type.equals("E") //访客结束会话
                            || type.equals("ACFA")
                            || type.equals("ACFV"))
                            || message.getType() == JXMessage.Type.EVALUATION)) {
                        if (JXUiHelper.getInstance().isChatPage() && eventNotifier.getEvent() != JXEventNotifier.Event.MESSAGE_REVOKE) {
                            JXNotificationUtils.vibrate(getApplicationContext());
                        }

                        // Lowers the customer-service conversation's unread count for this suborg
                        // by one, for example from 3 to 2, and saves it.
                        JXConversation conversation = JXImManager.Conversation.getInstance().getConversation(message.getSuborgId(), JXMessage.ChatType.CUSTOMER_SERVICE);
                        if (conversation != null) {
                            conversation.setUnreadCount(conversation.getUnreadCount() - 1);
                            conversation.updateUnreadCount(conversation.getUnreadCount());
                        }
                        // Returning here also skips the shared vibrate at the end of the case, so
                        // each message vibrates at most once.
                        return;
                    } else if (type != null && type.equals(applicationContext.getString(R.string.jx_notifify_type_s))) {//排队消息文案显示在聊天界面。

                        if (JXUiHelper.getInstance().isChatPage()) {
                            JXNotificationUtils.vibrate(getApplicationContext());
                        }
                        return;

                    } else if (JXUiHelper.getInstance().isChatPage() && (TextUtils.isEmpty(message.getSuborgId()) || JXUiHelper.getInstance().getSuborgId().equals(message.getSuborgId()))) {
                        //当前服务组会话页面，无需处理


                    } else if (JXUiHelper.getInstance().isConversationPage()) {
                        //在multi会话列表页，无需显示通知
                    } else {
                        // An ACFV or ACFA text only reaches this branch when isNotifyEndMsg is
                        // true, because otherwise the first branch returns. For HKBN the message
                        // text is replaced before the notification is built.
                        if (message instanceof TextMessage && JXImManager.Config.getInstance().isHKBN()) {
                            Object attr = message.getAttributes().get(JXMessageAttribute.TYPE.value());
                            if (attr != null && "ACFV".equals(attr)) {
                                //系统自动结束
                                ((TextMessage) message).setContent(getApplicationContext().getString(R.string.jx_auto_end_message));
                            }
                            if (attr != null && "ACFA".equals(attr)) {
                                ((TextMessage) message).setContent(getApplicationContext().getString(R.string.jx_auto_end_message_by_agent));
                            }
                        }
                        JXNotificationUtils.showIncomingMessageNotify(getApplicationContext(), message);
                    }

                    // Reached after the quiet page branches and after a notification. For example,
                    // on a chat page for another suborg, a new message both notifies and vibrates,
                    // while a revoke only notifies.
                    if ((JXUiHelper.getInstance().isConversationPage() || JXUiHelper.getInstance().isChatPage()) && eventNotifier.getEvent() != JXEventNotifier.Event.MESSAGE_REVOKE) {
                        JXNotificationUtils.vibrate(getApplicationContext());
                    }

                    break;
                case MESSAGE_PUSH:
                    // The message box count goes up only when the box is enabled and in leave-list
                    // mode; the push notification is shown either way.
                    if (JXUiHelper.getInstance().msgBoxEnable() && JXUiHelper.getInstance().isLeaveListMode()) {
                        int unreadCount = JXUiHelper.getInstance().getMessageBoxUnreadCount();
                        JXUiHelper.getInstance().setMessageBoxUnreadCount(unreadCount + 1);
                    }
                    JXMessage pushMessage = (JXMessage) eventNotifier.getData();
                    JXNotificationUtils.showMessagePushNotify(getApplicationContext(), pushMessage);
                    break;
            }
        }
    };

    /**
     * Mirrors the user's queue state into JXUiHelper, where -1 is written when the queue ends.
     */
    JXUserSelfQueueListener jxUserSelfQueueListener = new JXUserSelfQueueListener() {
        @Override
        public void onEnded(String skillsId, int code) {
            JXUiHelper.getInstance().setCurrentPosition(-1);
        }

        @Override
        public void onUserSelfQueueUpdate(String skillsId, int position, String queueUpdate) {
            JXUiHelper.getInstance().setCurrentPosition(position);
            JXUiHelper.getInstance().setQuqueMsg(queueUpdate);
        }

        @Override
        public void onUserSelfStatus(String customServiceId, int code, String extra) {
            // Any status code other than 1 or 2 clears the position. Code 5 additionally raises a
            // recall notification unless the chat page is showing.
            if (code != 2 && code != 1) {
                JXUiHelper.getInstance().setCurrentPosition(-1);
            }
            if (code == 5 ) {
                //弹出通知栏
                if(!JXUiHelper.getInstance().isChatPage()){
                    JXNotificationUtils.notifyRecallIncoming(getApplicationContext(), customServiceId);
                }
            }
        }

    };

    /**
     * Passes each send result to every added listener in the order they were added.
     */
    JXMessageCallback messageCallback = new JXMessageCallback() {
        @Override
        public void onSuccess(JXMessage message) {
            for (JXDemoMessageListener listener : sendMessageListeners) {
                listener.onSuccess(message);
            }
        }

        @Override
        public void onError(JXMessage message, int code, String error) {
            for (JXDemoMessageListener listener : sendMessageListeners) {
                listener.onError(message, code, error);
            }
        }

        @Override
        public void onTransfered(JXMessage message, long current, long all) {
            for (JXDemoMessageListener listener : sendMessageListeners) {
                listener.onTransfered(message, current, all);
            }
        }
    };


    public void addMessagListener(JXDemoMessageListener listener) {
        // Null and repeated listeners are ignored, so each listener is called at most once per
        // result.
        if (listener != null && !sendMessageListeners.contains(listener)) {
            sendMessageListeners.add(listener);
        }
    }

    public void removeMessageListener(JXDemoMessageListener listener) {
        if (listener != null) {
            sendMessageListeners.remove(listener);
        }
    }
    JXCallListener callListener = new JXCallListener() {
        @Override
        public void onIncomingCall(String agentId) {
            // The activity is started from the application context, which is not an activity, so
            // FLAG_ACTIVITY_NEW_TASK is required. On the chat page no activity is started here.
            if(!JXUiHelper.getInstance().isChatPage()){
                applicationContext.startActivity(new Intent(applicationContext, JXCallActivity.class).putExtra(JXCallActivity.EXTRA_INCOMMING_AGENT,agentId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }

        @Override
        public void onError(int code) {

        }

        @Override
        public void onStateChanged(int state) {
            if(state == 2){
                JXNotificationUtils.cancelNotify(incommingCallNotifyId);
            }
        }
    };
}
