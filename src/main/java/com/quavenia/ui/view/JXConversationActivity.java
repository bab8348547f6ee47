/*
 * Shows the customer-service conversations held by the IM manager as a list, opens a chat when one
 * is tapped, and keeps the list current. onCreate styles the title bar and registers for message
 * events, then opens the local store for a user worked out from saved preferences and binds the
 * adapter. After that it registers for conversation changes. New messages, conversation changes
 * and returning from the chat screen all end in refreshConversationList. That method clears and
 * refills the same conversations list given to the adapter, never replacing it, and then notifies
 * the adapter on the UI thread. onResume and onStop mark whether this page is showing, and
 * onDestroy drops both listeners.
 */
package com.quavenia.ui.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.chat.common.entity.JXTraderConfig;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageAttribute;
import com.quavenia.im.chat.manager.JXEventNotifier;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.jivesoftware.smack.util.MD5;
import com.quavenia.jivesoftware.smack.util.stringencoder.Base64;
import com.quavenia.ui.JXAccountHelper;
import com.quavenia.ui.JXUiHelper;
import com.quavenia.ui.R;
import com.quavenia.ui.utils.JXCommonUtils;
import com.quavenia.ui.utils.JxSpUtils;
import com.quavenia.ui.view.adapter.JXConversationAdatpter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class JXConversationActivity extends JXBaseActivity implements View.OnClickListener,JXEventListner,JXUiHelper.OnConversationListener {
    private static final String TAG = "JXConversationActivity";
    private ProgressBar mLoadingPb;
    private ImageView mbackImg;
    private ListView mConversationLv;
    private JXConversationAdatpter mConversationAdatpter;
    private List<JXConversation> conversations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        JXCommonUtils.setStatusBarcolor(this);
        super.onCreate(savedInstanceState);
        initView();
        // loadingConversations reads whatever initConversation loaded into the conversation
        // manager, so these two calls must stay in this order.
        initConversation();
        loadingConversations();
        // This listener leads to refreshConversationList, which uses mConversationAdatpter;
        // registering it only after loadingConversations keeps a callback from arriving while the
        // adapter is still null.
        JXUiHelper.getInstance().setConversationListListener(this);
    }


    public void initView() {
        setContentView(R.layout.jx_activity_conversation);
        mbackImg = (ImageView) findViewById(R.id.iv_left);
        mConversationLv = (ListView) findViewById(R.id.lv_conversations);
        mLoadingPb = (ProgressBar) findViewById(R.id.pb_loading);
        mbackImg.setOnClickListener(this);
        JXImManager.Message.getInstance().registerEventListener(JXConversationActivity.this);
        // A value of -1 means no custom style was set, so the layout's own colour or image is
        // kept; the two checks below follow the same rule.
        if(JXUiHelper.getInstance().getmTitleBgColorId()!= -1){
            findViewById(R.id.rl_root).setBackgroundColor(JXUiHelper.getInstance().getmTitleBgColorId());
        }
        if(JXUiHelper.getInstance().getmTitleTextColorResId() != -1){
            ((TextView)findViewById(R.id.tv_actionTitle)).setTextColor(JXUiHelper.getInstance().getmTitleTextColorResId());
        }
        if(JXUiHelper.getInstance().getmTitleLeftImgResId()!= -1){
            ((ImageView)findViewById(R.id.iv_left)).setImageResource(JXUiHelper.getInstance().getmTitleLeftImgResId());
        }
    }

    /**
     * Picks the username whose local database is opened. If a cid is configured, a stored
     * short-token flag plus a stored cid equal to the current one reuses the decoded stored short
     * token; any other case with a cid uses the MD5 hex of the cid. Without a cid, the decoded
     * stored username is used only when the hasAccount flag is set; otherwise username stays null.
     */
    public void initConversation() {
        String username = null;
        if (JXAccountHelper.getCustomerConfigCid() != null) {
            JXLog.d(JXLog.Module.mcs,TAG,"initConversation","cid not null , init by cid");
            boolean hasShortToken = JxSpUtils.getInstance().getBoolean(JXCommonUtils.getSpKey("hasShortToken"), false);
            // A fallback default is used when no cid was stored, so the equals call below never
            // runs on null.
            String localCid = JxSpUtils.getInstance().getString(JXCommonUtils.getSpKey("mcs_cid"), "jxtest123");
            String currentCid = JXAccountHelper.getCustomerConfigCid();
            if (hasShortToken && localCid.equals(currentCid)) {
                username = JIDUtil.getUsernameFromPrefixName(Base64.decodeToString(JxSpUtils.getInstance().getString(JXCommonUtils.getSpKey("mcs_short_token"), "")));
            }else {
                // The same cid always hashes to the same username, so the same local database is
                // reopened across sessions.
                username = MD5.hex(JXAccountHelper.getCustomerConfigCid());
            }
        }else {
            JXLog.d(JXLog.Module.mcs,TAG,"initConversation","cid is null , init normal");
            boolean hasAccount = JxSpUtils.getInstance().getBoolean(JXCommonUtils.getSpKey("hasAccount"), false);
            if (hasAccount) {
                username = JIDUtil.getUsernameFromPrefixName(Base64.decodeToString(JxSpUtils.getInstance().getString(JXCommonUtils.getSpKey("mcs_username"), "")));

            }
        }

        // When no username was found, no database is opened and nothing is loaded, and the list
        // shows whatever the manager already holds.
        if(!TextUtils.isEmpty(username)){
            JXImManager.McsUser.getInstance().initDbWithUsername(username);
            JXImManager.Conversation.getInstance().loadAllConversations();
        }
    }

    /**
     * Builds the displayed list: keeps only CUSTOMER_SERVICE conversations, removes duplicates,
     * fills conversations, creates the adapter and installs the tap handler.
     */
    public void loadingConversations(){
        Collection<JXConversation> all =
                JXImManager.Conversation.getInstance().getAllConversations();
        JXLog.d(JXLog.Module.mcs,TAG,"loadingConversations","conversation = "+all);
        conversations = new ArrayList<JXConversation>();
        // The loop runs over an array snapshot of the collection, not over the collection itself.
        Object[] conversationArray = all.toArray();
        List<JXConversation> conversationList = new ArrayList<JXConversation>();
        for (Object object:conversationArray
                ) {
            JXConversation conversation = (JXConversation)object;
            if(conversation.getChatType() == JXMessage.ChatType.CUSTOMER_SERVICE){
                conversationList.add(conversation);
            }

        }

        // A LinkedHashSet drops entries that are equal by equals and hashCode while keeping the
        // first occurrence's order, for example [A, B, A] becomes [A, B].
        Set set = new LinkedHashSet(conversationList.size());
        set.addAll(conversationList);
        conversationList.clear();
        conversationList.addAll(set);

        conversations.addAll(conversationList);
        mConversationAdatpter = new JXConversationAdatpter(JXConversationActivity.this,conversations);
        mConversationLv.setAdapter(mConversationAdatpter);
        mConversationLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The position is used directly as an index into conversations, the same list
                // handed to the adapter.
                JXConversation conversation = conversations.get(position);

                // The tapped conversation's name, pid, logo and sub-organisation are stored in the
                // shared config before the chat screen is started.
                JXTraderConfig traderConfig = new JXTraderConfig();
                traderConfig.setName(conversation.getSubject());
                traderConfig.setPid(conversation.getPid());
                traderConfig.setLogoUrl(conversation.getLogoUrl());
                traderConfig.setSuborgId(conversation.getSuborgId());
                JXImManager.Config.getInstance().setTraderConfig(traderConfig);

                //启动会话
                Intent intent = new Intent(JXConversationActivity.this,JXInitActivity.class);
                intent.putExtra("EXTRA_SUBORG_ID_KEY",conversation.getSuborgId());
                startActivityForResult(intent,101);

            }
        });
    }

    /**
     * The list is refreshed for every request code and result, including a cancelled chat screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        refreshConversationList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
         JXImManager.Message.getInstance().removeEventListener(JXConversationActivity.this);
        JXUiHelper.getInstance().setConversationListListener(null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Together with onResume, this keeps the conversation-page flag true only while the screen
        // is between onResume and onStop.
        JXUiHelper.getInstance().setConversationPage(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        JXUiHelper.getInstance().setConversationPage(true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_left) {
            finish();
        }
    }

    @Override
    public void onEvent(JXEventNotifier eventNotifier) {
        // Only MESSAGE_NEW is handled, and every other event is ignored.
        switch (eventNotifier.getEvent()) {
            case MESSAGE_NEW: {
                JXMessage message = (JXMessage) eventNotifier.getData();
                // A missing type attribute gives null, which TextUtils.isEmpty treats as empty, so
                // untyped messages refresh at once.
                String inviteType = (String) message.getAttributes().get(JXMessageAttribute.TYPE.value());
                //只有K、E、ACFA、ACFV类型消息及满意度评价消息延迟刷新列表，其他带类型的消息不刷新。
                if(JXUiHelper.getInstance().isNotifyEndMsg() || TextUtils.isEmpty(inviteType)){
                    refreshConversationList();
                }else if(inviteType.equals("K") || inviteType.equals("E") || inviteType.equals("ACFA") || inviteType.equals("ACFV") || message.getType() == JXMessage.Type.EVALUATION){
                    // postDelayed runs the refresh on the main thread after 100 ms; there,
                    // runOnUiThread runs its task at once.
                    mConversationLv.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshConversationList();
                        }
                    },100);
                }


            }
        }
    }

    @Override
    public void onConversationChanged() {
        refreshConversationList();
    }

    /**
     * runOnUiThread runs the task at once on the UI thread and otherwise posts it, so event
     * callbacks from any thread can call this safely before the adapter is notified.
     */
    public void refreshConversationList(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Object[] conversationArray = JXImManager.Conversation.getInstance().getAllConversations().toArray();
                List<JXConversation> conversationList = new ArrayList<JXConversation>();
                for (Object object:conversationArray) {
                    JXConversation conversation = (JXConversation)object;
                    if(conversation.getChatType() == JXMessage.ChatType.CUSTOMER_SERVICE){
                        conversationList.add(conversation);
                    }
                }

                Set set = new LinkedHashSet(conversationList.size());
                set.addAll(conversationList);
                conversationList.clear();
                conversationList.addAll(set);

                // The list instance is cleared and refilled rather than replaced, because the
                // adapter was built with this exact instance.
                conversations.clear();
                conversations.addAll(conversationList);
                mConversationAdatpter.notifyDataSetChanged();
            }
        });
    }
}
