/*
 * Robolectric tests of the visitor login flow, run against the mock web server and the in-process
 * XMPP server. The first test logs in without a cid and then with a stored cid. It checks the
 * request bodies, saved preferences, configuration, session, connection user, database name and
 * image path, then checks that logout closes the connection and the REST calls. The second test
 * drives the init screen from the conversation list and checks its OK result, which adds a
 * conversation, and its cancel with a toast when the workgroups call fails.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.quavenia.im.chat.common.db.MessageStore;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.util.FileStorageUtil;
import com.quavenia.jivesoftware.smack.InProcessXmppServer;
import com.quavenia.jivesoftware.smack.util.MD5;
import com.quavenia.jivesoftware.smack.util.stringencoder.Base64;
import com.quavenia.ui.R;
import com.quavenia.ui.utils.JXCommonUtils;
import com.quavenia.ui.utils.JxSpUtils;
import com.quavenia.ui.view.JXConversationActivity;
import com.quavenia.ui.view.JXInitActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.MockResponse;

public class JXLoginTest extends McsTestBase {

    /**
     * Reads a saved preference by its plain name: names starting with "has" are booleans read with
     * default false, the rest are Base64-encoded strings that are decoded here.
     */
    private static String sp(String name) {
        JxSpUtils sp = JxSpUtils.getInstance();
        String key = JXCommonUtils.getSpKey(name);
        return name.startsWith("has") ? String.valueOf(sp.getBoolean(key, false)) : Base64.decodeToString(sp.getString(key, ""));
    }

    /**
     * Without a cid the visitor logs in under the fixed username v1; with cid c1 every per-user
     * name is derived from the MD5 hex of the cid.
     */
    @Test
    public void loginWithoutAndWithCidOpensTheUsersStorageAndConnectionAndLogoutClosesThem() throws Exception {
        // Adds fields to the configuration text used by the fixtures, so that the conference
        // domain, WebRTC flag and TURN entry can be read back from the config manager.
        config += ",\"conferenceDomain\":\"rooms.im.example\",\"IMUseWebRtcCall\":true,\"ice\":{\"turn\":\"turn:t\"}";
        JXImManager.Login login = JXImManager.Login.getInstance();
        login.login();
        // The first login sends an empty body and then a request carrying the password, and it
        // saves the account flag but no short token.
        assertEquals("{}", body(web.takeRequest()));
        assertTrue(body(web.takeRequest()).contains("\"password\":\"pw\""));
        assertEquals("true false elnora#agents_v1", sp("hasAccount") + " " + sp("hasShortToken") + " " + sp("mcs_username"));
        JXConfigManager manager = JXConfigManager.getInstance();
        assertEquals("rooms.im.example c1 true turn:t", JXConfigManager.conferenceDomain + " " + manager.getChannelNo() + " "
                + manager.getConfigInfo().isIMUseWebRtcCall() + " " + manager.getMcsICE().turn);
        login.logout();
        login.login();
        // After a logout, the next login sends the known username v1 instead of the empty body.
        assertEquals("{\"username\":\"v1\"}", body(web.takeRequest()));
        login.logout();

        settings().putString("cid", "c1").commit();
        login.login();
        // Every per-user name is built from this hex: the JID node, the short token, the database
        // file jx_<hex>.db and the image folder under the org's folder.
        String name = MD5.hex("c1");
        // Skips the first request of this login so that only the second body is checked.
        web.takeRequest();
        assertEquals("{\"username\":\"" + name + "\"}", body(web.takeRequest()));
        JXEntityFactory.Session session = JXEntityFactory.getInstance().getSession();
        assertEquals(name + " t3", session.getCurrentUsername() + " " + session.getToken());
        assertEquals("elnora#agents_" + name + "@im.example/mobile", xmpp.lastConnection().getUser());
        assertEquals("true elnora#agents_" + name, sp("hasShortToken") + " " + sp("mcs_short_token"));
        assertEquals("c1", JxSpUtils.getInstance().getString(JXCommonUtils.getSpKey("mcs_cid"), null));
        assertEquals("jx_" + name + ".db", MessageStore.getInstance().getDatabaseName());
        assertTrue(FileStorageUtil.getInstance().getImageFilePath().getPath().endsWith("elnora#agents/" + name + "/image"));

        // After logout the visitor is not logged in, there is no connection, and a REST call fails
        // with 1009.
        login.logout();
        assertFalse(login.isLoggedIn());
        assertNull(xmpp.lastConnection());
        assertEquals(1009, thrown(() -> mcs().getCustomerServices("s1")).getErrorCode());
    }

    /**
     * Starts the init activity and then, up to 400 times with a 25 ms sleep each (about 10 s),
     * idles the main looper until the activity finishes, so that asynchronous work and posted
     * results get to run.
     */
    private static Activity openInit(Intent intent) throws InterruptedException {
        Activity init = Robolectric.buildActivity(JXInitActivity.class, intent).setup().get();
        for (int i = 0; i < 400 && !init.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(init.isFinishing());
        return init;
    }

    /**
     * The list starts the init screen for suborg s1; Robolectric does not launch it, so the
     * captured intent is built by hand through openInit.
     */
    @Test
    public void initScreenFromTheListLogsInRequestsTheFirstWorkgroupOrShowsTheError() throws Exception {
        settings().putString("cid", "c1").commit();
        // The join answer carries a robot element, so the request ends in robot service and the
        // last event is [3 k1 Bot].
        xmpp.onIq("join-queue", WG_NS, iq -> InProcessXmppServer.result(iq,
                "<robot xmlns=\"jx:mcs:robot\" robotId=\"rb\" sessionId=\"rs\" robotNickname=\"Bot\"/>"));
        Activity list = Robolectric.buildActivity(JXConversationActivity.class).setup().get();
        ListView conversations = (ListView) list.findViewById(R.id.lv_conversations);
        assertEquals(0, conversations.getAdapter().getCount());
        list.startActivityForResult(new Intent(list, JXInitActivity.class).putExtra("EXTRA_SUBORG_ID_KEY", "s1"), 101);
        Intent intent = shadowOf(list).peekNextStartedActivityForResult().intent;

        Activity init = openInit(intent);
        assertEquals(Activity.RESULT_OK, shadowOf(init).getResultCode());
        // The join goes to workgroup k1 with requestType 2.
        assertTrue(xmpp.next("join-queue", WG_NS, 0).xml.matches(".*to=\"" + wg("k1") + "\".*<requestType>2<.*"));
        assertEquals("[3 k1 Bot]", last(1));
        // Delivering RESULT_OK back to the list makes it show a conversation for s1.
        shadowOf(list).receiveResult(intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("s1", ((JXConversation) conversations.getAdapter().getItem(0)).getSuborgId());

        // A 500 from the workgroups endpoint makes the init screen finish with RESULT_CANCELED and
        // a failure toast.
        routes.put(REST + "/workgroups", r -> new MockResponse().setResponseCode(500));
        init = openInit(intent);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(init).getResultCode());
        assertEquals("request failed.", ShadowToast.getTextOfLatestToast());
    }
}
