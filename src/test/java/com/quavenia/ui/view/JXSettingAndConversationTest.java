/*
 * Checks the settings screen, the conversation list adapter and the conversation list screen under
 * Robolectric. Settings are read and written in the SharedPreferences file named by
 * JXSettingActivity.CONFIG_NAME. The cid stored there, or an account or short token stored through
 * JxSpUtils, decides which user's message database the conversation screen lists. The helper
 * saved() opens a user database, sets the current trader config and stores one text message, which
 * makes a conversation appear for that suborg. The conversation tests set the keys they rely on
 * before they open a screen.
 */
package com.quavenia.ui.view;

import static com.quavenia.im.chat.common.message.JXMessage.ChatType.CUSTOMER_SERVICE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.quavenia.im.chat.common.entity.JXTraderConfig;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.im.chat.manager.JXEventNotifierManager;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.jivesoftware.smack.util.MD5;
import com.quavenia.jivesoftware.smack.util.stringencoder.Base64;
import com.quavenia.ui.JXAccountHelper;
import com.quavenia.ui.JXUiHelper;
import com.quavenia.ui.R;
import com.quavenia.ui.utils.JXCommonUtils;
import com.quavenia.ui.utils.JxSpUtils;
import com.quavenia.ui.view.adapter.JXConversationAdatpter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JXSettingAndConversationTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences settings() {
        return app().getSharedPreferences(JXSettingActivity.CONFIG_NAME, Context.MODE_PRIVATE);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsShowTheSdkAddressSaveEveryFieldAndPointTheSdkThere() {
        // A fresh screen shows the SDK's default address: protocol http, host localhost and port
        // 80.
        ActivityController<JXSettingActivity> controller = Robolectric.buildActivity(JXSettingActivity.class).setup();
        Activity screen = controller.get();
        View root = screen.getWindow().getDecorView();
        assertEquals("http localhost 80", text(root, R.id.edt_prot) + " " + text(root, R.id.edt_host)
                + " " + text(root, R.id.edt_port));
        // Five clicks leave the order field hidden and a sixth shows it, so each click flips the
        // field rather than setting it once.
        for (int i = 0; i < 5; i++) {
            root.findViewById(R.id.cb_transfer).performClick();
        }
        assertEquals(View.GONE, root.findViewById(R.id.edt_self_order).getVisibility());
        root.findViewById(R.id.cb_transfer).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.edt_self_order).getVisibility());
        int[] fields = {R.id.edt_prot, R.id.edt_host, R.id.edt_port, R.id.edt_cid, R.id.edt_self_order};
        String[] values = {"https", "chat.example", "8443", "c9", "/order"};
        // Fills protocol, host, port, cid and the order path, pairing each field with the value at
        // the same index.
        for (int i = 0; i < fields.length; i++) {
            ((TextView) root.findViewById(fields[i])).setText(values[i]);
        }
        // Turns suborg on, and the saved preferences read it back as true.
        root.findViewById(R.id.cb_suborg).performClick();
        screen.finish();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode()); // what finish hands the caller
        // The preferences are read only after both finish and pause have run.
        controller.pause();

        // The file holds 16 entries in all, so a key that the save adds or drops changes this
        // count.
        assertEquals(16, settings().getAll().size());
        assertEquals("/order true", settings().getString("selfOrderUri", null) + " " + settings().getBoolean("suborg", false));
        // The SDK builds request URLs from the saved values: https, ://, chat.example, :, 8443 and
        // then the path /rest/x.
        assertEquals("https://chat.example:8443/rest/x", JXConfigManager.getInstance().getRequestUrl("/rest/x"));
        assertEquals("c9", JXAccountHelper.getCustomerConfigCid());
        // Reopened with suborg false in its intent, the screen loads the saved host but hides the
        // suborg checkbox.
        Activity again = Robolectric.buildActivity(JXSettingActivity.class,
                screen.getIntent().putExtra("suborg", false)).setup().get();
        assertEquals("chat.example", text(again.getWindow().getDecorView(), R.id.edt_host));
        assertEquals(View.GONE, again.findViewById(R.id.cb_suborg).getVisibility());
    }

    @Test
    public void eachMessageTypeHasItsPreview() {
        // Ten cases, one of them a null type, matched by index with the expected previews, and
        // every conversation gets the same body.
        JXMessage.Type[] types = {JXMessage.Type.IMAGE, JXMessage.Type.VIDEO, JXMessage.Type.LOCATION,
                JXMessage.Type.VOICE, JXMessage.Type.FILE, JXMessage.Type.RICHTEXT, JXMessage.Type.TEXT,
                JXMessage.Type.NOTIFICATION, JXMessage.Type.EVALUATION, null};
        // With the body <b>a b</b>, text drops the tags and the space to give ab, a notification
        // shows the body unchanged, and evaluation and a missing type show nothing.
        String[] previews = {"[图片]", "[视频]", "[位置]", "[语音]", "[文件]", "[图文]", "ab", "<b>a b</b>", "", ""};
        List<JXConversation> list = new ArrayList<JXConversation>();
        for (JXMessage.Type type : types) {
            // The subjects s0 to s9 keep the conversations distinct.
            JXConversation conversation = new JXConversation("s" + list.size(), CUSTOMER_SERVICE, "t", null, null);
            conversation.setMessageType(type);
            conversation.setBody("<b>a b</b>");
            list.add(conversation);
        }
        JXConversationAdatpter adapter = new JXConversationAdatpter(app(), list);
        for (int i = 0; i < types.length; i++) {
            // String.valueOf names the failing type in the assert message, and gives "null" for
            // the missing one.
            assertEquals(String.valueOf(types[i]), previews[i],
                    text(adapter.getView(i, null, new ListView(app())), R.id.tv_lastmessage));
        }
        // Added after the adapter was made, so the test relies on the adapter reading this same
        // list.
        list.add(new JXConversation("logo", CUSTOMER_SERVICE, "t", null, "https://img.example/logo.png"));
        View row = adapter.getView(types.length, null, new ListView(app()));
        ImageView avatar = (ImageView) row.findViewById(R.id.iv_headimg);
        // Reuses the logo row for conversation 0, which has no avatar URL: the image request
        // started for the logo must be gone from the view and the default customer icon set.
        adapter.getView(0, row, new ListView(app()));
        assertNull(new DrawableImageViewTarget(avatar).getRequest());
        assertEquals(R.drawable.jx_ic_chat_customer, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }

    /** Saves a text message of that suborg in the user's database (the current one for null). */
    private static JXMessage saved(String user, String suborgId, String name, String body) {
        // With null the message goes into whatever database is current.
        if (user != null) {
            JXImManager.McsUser.getInstance().initDbWithUsername(user);
        }
        JXTraderConfig trader = new JXTraderConfig();
        trader.setSuborgId(suborgId);
        trader.setName(name);
        // The name in the trader config becomes the conversation title in the list.
        JXImManager.Config.getInstance().setTraderConfig(trader);
        TextMessage message = (TextMessage) JXMessageUtil.createMessage(JXMessage.Type.TEXT, suborgId + body);
        message.setSuborgId(suborgId);
        // setContent replaces the text createMessage was given, so the stored content is just
        // body.
        message.setContent(body);
        // A current date is what makes the list show 刚刚 as the timestamp.
        message.setDate(System.currentTimeMillis());
        JXMessageUtil.saveMessage(message);
        return message;
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.lv_conversations);
    }

    /**
     * Opens a new conversation screen on each call, so the stores as set at that moment decide
     * which database is listed.
     */
    private static String firstTitle() {
        ListView list = list(Robolectric.buildActivity(JXConversationActivity.class).setup().get());
        return ((JXConversation) list.getAdapter().getItem(0)).getSubject();
    }

    @Test
    public void conversationListShowsTheCidUsersConversationsRefreshesAndOpensOne() {
        // With cid c1 in settings, the screen lists the database named by the MD5 hex of c1.
        settings().edit().putString("cid", "c1").commit();
        saved(MD5.hex("c1"), "s1", "Shop", "<p>hello</p>");
        JXConversation shop = JXImManager.Conversation.getInstance().getConversation("s1", CUSTOMER_SERVICE);
        shop.setUnreadCount(2);
        JXEntityFactory.ConversationManager manager = JXEntityFactory.getInstance().getConversationManager();
        // Updating twice, the second time with a new session id, must still leave a single row.
        manager.updateConversation(shop);
        shop.setSessionId("r2");
        manager.updateConversation(shop);
        // Switches away from that database, so the screen has to open the cid's database itself.
        JXImManager.McsUser.getInstance().initDbWithUsername("someone-else");

        ActivityController<JXConversationActivity> controller = Robolectric.buildActivity(JXConversationActivity.class).setup();
        Activity activity = controller.get();
        assertTrue(JXUiHelper.getInstance().isConversationPage());
        ListView list = list(activity);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        // The title comes from the trader name, the HTML body shows as plain text, the timestamp
        // reads just now and the unread count shows 2.
        assertEquals("Shop hello 刚刚 2", text(row, R.id.tv_title) + " " + text(row, R.id.tv_lastmessage)
                + " " + text(row, R.id.tv_timestamp) + " " + text(row, R.id.tv_unreadcount));
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_unreadcount).getVisibility());
        ImageView avatar = (ImageView) row.findViewById(R.id.iv_headimg);
        assertEquals(R.drawable.jx_ic_chat_customer, shadowOf(avatar.getDrawable()).getCreatedFromResId());

        // Opening a row starts JXInitActivity for result 101 with the suborg id, and makes that
        // conversation's trader the current one.
        list.performItemClick(row, 0, 0);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(JXInitActivity.class.getName() + " 101 s1", started.intent.getComponent().getClassName()
                + " " + started.requestCode + " " + started.intent.getStringExtra("EXTRA_SUBORG_ID_KEY"));
        assertEquals("Shop", JXImManager.Config.getInstance().getTraderConfig().getName());

        // A message stored without an event leaves the list unchanged, and the new-message event
        // then makes it show up.
        JXMessage incoming = saved(null, "s2", "Two", "hi");
        assertEquals(1, list.getAdapter().getCount());
        JXEventNotifierManager.getInstance().sendNewMessageEvent(incoming);
        assertEquals(2, list.getAdapter().getCount());
        // A conversation update is another trigger that refreshes the list.
        manager.updateConversation(JXImManager.Conversation.getInstance().getConversation("s3", CUSTOMER_SERVICE));
        assertEquals(3, list.getAdapter().getCount());
        saved(null, "s4", "Four", "hey");
        // s4 was saved without an event, and the result coming back from the opened conversation
        // reloads the list.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(4, list.getAdapter().getCount());
        controller.pause().stop();
        // Once paused and stopped, the screen no longer counts as the conversation page.
        assertFalse(JXUiHelper.getInstance().isConversationPage());
    }

    @Test
    public void theStoredShortTokenServesOnlyItsCidAndAStoredAccountServesWithoutCid() {
        // Three databases, each with one conversation whose title tells which database the screen
        // opened.
        saved(MD5.hex("c1"), "sa", "ByCid", "a");
        saved("tok", "sb", "ByToken", "b");
        saved("acc", "sc", "ByAccount", "c");
        JxSpUtils sp = JxSpUtils.getInstance();
        // A short token is stored for cid c2 while the settings hold c1.
        sp.putBoolean(JXCommonUtils.getSpKey("hasShortToken"), true);
        sp.putString(JXCommonUtils.getSpKey("mcs_short_token"), Base64.encode("elnora#agents_tok"));
        sp.putString(JXCommonUtils.getSpKey("mcs_cid"), "c2");
        settings().edit().putString("cid", "c1").commit();
        // The token's cid does not match the settings, so the screen falls back to the cid's
        // database.
        assertEquals("ByCid", firstTitle());
        sp.putString(JXCommonUtils.getSpKey("mcs_cid"), "c1");
        // Now the cids match, and the token user's database, tok, is listed.
        assertEquals("ByToken", firstTitle());
        // An empty cid with a stored account lists the account's database, acc.
        settings().edit().putString("cid", "").commit();
        sp.putBoolean(JXCommonUtils.getSpKey("hasAccount"), true);
        sp.putString(JXCommonUtils.getSpKey("mcs_username"), Base64.encode("elnora#agents_acc"));
        assertEquals("ByAccount", firstTitle());
    }
}
