package com.quavenia.ui.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.manager.JXConfigManager;
import com.quavenia.ui.JXAccountHelper;
import com.quavenia.ui.R;
import com.quavenia.ui.view.adapter.JXConversationAdatpter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JXSettingAndConversationTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    @Test
    public void settingsShowTheSdkAddressSaveEveryFieldAndPointTheSdkThere() {
        Intent intent = new Intent(app(), JXSettingActivity.class);
        ActivityController<JXSettingActivity> controller = Robolectric.buildActivity(JXSettingActivity.class, intent).setup();
        JXSettingActivity settings = controller.get();
        View root = settings.getWindow().getDecorView();
        assertEquals("http://localhost:80", text(root, R.id.edt_prot) + "://" + text(root, R.id.edt_host)
                + ":" + text(root, R.id.edt_port));
        View transfer = settings.findViewById(R.id.cb_transfer);
        for (int i = 0; i < 5; i++) {
            transfer.performClick();
        }
        assertEquals(View.GONE, settings.findViewById(R.id.edt_self_order).getVisibility());
        transfer.performClick();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.edt_self_order).getVisibility());
        type(settings, R.id.edt_prot, "https");
        type(settings, R.id.edt_host, "chat.example");
        type(settings, R.id.edt_port, "8443");
        type(settings, R.id.edt_cid, "c9");
        type(settings, R.id.edt_self_order, "/order");
        settings.findViewById(R.id.cb_suborg).performClick();
        controller.pause();

        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
        SharedPreferences sp = app().getSharedPreferences(JXSettingActivity.CONFIG_NAME, Context.MODE_PRIVATE);
        assertEquals(16, sp.getAll().size());
        assertEquals("/order true", sp.getString("selfOrderUri", null) + " " + sp.getBoolean("suborg", false));
        assertEquals("https://chat.example:8443/rest/x", JXConfigManager.getInstance().getRequestUrl("/rest/x"));
        assertEquals("c9", JXAccountHelper.getCustomerConfigCid());

        JXSettingActivity again = Robolectric.buildActivity(JXSettingActivity.class,
                intent.putExtra("suborg", false)).setup().get();
        assertEquals("chat.example", text(again.getWindow().getDecorView(), R.id.edt_host));
        assertEquals(View.GONE, again.findViewById(R.id.cb_suborg).getVisibility());
    }

    @Test
    public void eachMessageTypeHasItsPreview() {
        Object[][] cases = {{JXMessage.Type.IMAGE, "[图片]"}, {JXMessage.Type.VIDEO, "[视频]"},
                {JXMessage.Type.LOCATION, "[位置]"}, {JXMessage.Type.VOICE, "[语音]"},
                {JXMessage.Type.FILE, "[文件]"}, {JXMessage.Type.RICHTEXT, "[图文]"},
                {JXMessage.Type.TEXT, "ab"}, {JXMessage.Type.NOTIFICATION, "<b>a b</b>"},
                {JXMessage.Type.EVALUATION, ""}, {null, ""}};
        List<JXConversation> list = new ArrayList<JXConversation>();
        for (Object[] c : cases) {
            JXConversation conversation = new JXConversation("s" + list.size(),
                    JXMessage.ChatType.CUSTOMER_SERVICE, "t", null, null);
            conversation.setMessageType((JXMessage.Type) c[0]);
            conversation.setBody("<b>a b</b>");
            list.add(conversation);
        }
        JXConversationAdatpter adapter = new JXConversationAdatpter(app(), list);
        ListView parent = new ListView(app());
        for (int i = 0; i < cases.length; i++) {
            assertEquals(String.valueOf(cases[i][0]), cases[i][1],
                    text(adapter.getView(i, null, parent), R.id.tv_lastmessage));
        }
    }
}
