/*
 * Runs the app's start under Robolectric against a local REST server, which answers three paths
 * from a fixed map, and an in-process XMPP server, with the SDK pointed at them through the
 * jx_setting preferences. The order matters: the servers, the preferences, the queue listener and
 * the trader config are all set before JXInitActivity starts. The run then waits for that screen
 * to finish and pushes a room invitation and an agent's presence. Last, it opens the manifest's
 * launcher activity and prints each conversation row it lists, then logs out and stops both
 * servers.
 */
package com.elnora.ydh.agents;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quavenia.im.callback.JXUserSelfQueueListener;
import com.quavenia.im.chat.common.entity.JXTraderConfig;
import com.quavenia.im.chat.manager.JXImManager;
import com.quavenia.jivesoftware.smack.InProcessXmppServer;
import com.quavenia.ui.R;
import com.quavenia.ui.view.JXInitActivity;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The start, run as the app's users do in Robolectric (the host): the Application of the manifest,
 * then the screens. It does the host's part for the SDK and no more: its REST server
 * (MockWebServer) and XMPP server (the stand-in's server side), pointed at by jx_setting, and its
 * trader's name; the server side invites the visitor and an agent joins. It prints what the
 * screens and callbacks show. Not a test suite: README names the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /** The REST server's replies, by path. */
    private static final Map<String, String> REPLIES = Map.of(
            "/rest/elnora/agents/visitor", "{\"code\":200,\"username\":\"visitor1\",\"password\":\"pw\","
                    + "\"config\":{\"xmppDomain\":\"im.example\",\"xmppPort\":5222}}",
            "/rest/elnora/agents/token", "{\"code\":200,\"token\":\"t1\"}",
            "/rest/elnora/agents/workgroups", "{\"code\":200,\"workgroups\":[{\"workgroupName\":\"sales\","
                    + "\"displayName\":\"售前咨询\",\"workgroupJID\":\"elnora#agents_sales@workgroup.im.example\"}]}");

    @Test
    public void run() throws Exception {
        MockWebServer rest = new MockWebServer();
        rest.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Replies are chosen by encoded path only, so the query string and the HTTP method
                // play no part; any other path gets a 404 with an empty body.
                String reply = REPLIES.get(request.getRequestUrl().encodedPath());
                return reply == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(reply);
            }
        });
        rest.start();
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the host, the port and the protocol are stored before
        // the init screen is built; the port is stored as a string of the port MockWebServer
        // picked.
        app.getSharedPreferences("jx_setting", 0).edit().putString("protocol", "http").putString("host", "localhost")
                .putString("port", String.valueOf(rest.getPort())).commit();
        // The host, port 5222 and domain im.example match the xmppDomain and xmppPort that the
        // visitor reply hands the client.
        InProcessXmppServer xmpp = InProcessXmppServer.start("localhost", 5222, "im.example");
        // Registers a handler that answers IQs with a result built from the incoming IQ, so the
        // client's requests get a success reply rather than going unanswered.
        xmpp.onIq(null, null, iq -> InProcessXmppServer.result(iq, null));
        // The listener only prints. It is registered before the init screen starts, so queue
        // callbacks raised during the start are not missed.
        JXImManager.McsUser.getInstance().addUserSelfQueueListeners(new JXUserSelfQueueListener() {
            @Override
            public void onUserSelfStatus(String skillsId, int status, String extra) {
                System.out.println("queue status of " + skillsId + ": " + status + " " + extra);
            }

            @Override
            public void onEnded(String skillsId, int code) {
                System.out.println("session of " + skillsId + " ended: " + code);
            }

            @Override
            public void onUserSelfQueueUpdate(String skillsId, int position, String queueUpdate) {
                System.out.println("queue position " + position + ": " + queueUpdate);
            }
        });

        // The suborg id s1 matches both the intent extra below and the <sp> element of the
        // invitation pushed later.
        JXTraderConfig trader = new JXTraderConfig();
        trader.setName("Elnora 客服");
        trader.setSuborgId("s1");
        JXImManager.Config.getInstance().setTraderConfig(trader);
        Activity init = Robolectric.buildActivity(JXInitActivity.class,
                new Intent(app, JXInitActivity.class).putExtra("EXTRA_SUBORG_ID_KEY", "s1")).setup().get();
        // Polls for at most 400 × 25 ms = 10 s. Each round idles the main looper so that callbacks
        // posted by the init screen run, and the loop stops as soon as the screen is finishing.
        for (int i = 0; i < 400 && !init.isFinishing(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("JXInitActivity closed with result " + shadowOf(init).getResultCode() + " (-1 = OK)");
        String room = "session1@conference.im.example";
        // The invitation comes from the room, is tagged with the sales workgroup JID from the
        // workgroups reply, and names suborg s1. The presence then shows agent1 joining under a
        // nickname.
        xmpp.push("<message from=\"" + room + "\"><x xmlns=\"http://jabber.org/protocol/muc#user\"><invite/></x>"
                + "<workgroup xmlns=\"http://jabber.org/protocol/workgroup\" jid=\"elnora#agents_sales@workgroup.im.example\"/>"
                + "<sp xmlns=\"urn:xmpp:suborg\">s1</sp></message>");
        xmpp.push("<presence from=\"" + room + "/agent1\"><x xmlns=\"http://jabber.org/protocol/muc#user\">"
                + "<item nick=\"客服小王\"/></x></presence>");
        // Waits up to 2000 ms for the server to finish delivering the two pushed stanzas before
        // the conversation list is opened.
        xmpp.awaitIdle(2000);

        // The launcher activity is found by class name from the manifest, so the run uses the
        // app's own entry screen rather than a fixed class.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity list = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
                .asSubclass(Activity.class), launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView conversations = (ListView) list.findViewById(R.id.lv_conversations);
        System.out.println(launcher.getComponent().getShortClassName() + " lists "
                + conversations.getAdapter().getCount() + " conversation(s):");
        // Each row is built afresh through getView with no recycled view, and its title, last
        // message and timestamp are read.
        for (int i = 0; i < conversations.getAdapter().getCount(); i++) {
            View row = conversations.getAdapter().getView(i, null, conversations);
            System.out.println("  title \"" + text(row, R.id.tv_title) + "\", last message \""
                    + text(row, R.id.tv_lastmessage) + "\", " + text(row, R.id.tv_timestamp));
        }
        // Logs out before the servers stop, so the client leaves while its server is still there.
        JXImManager.Login.getInstance().logout();
        xmpp.stop();
        rest.shutdown();
    }

    private static String text(View row, int id) {
        // The id must exist in the row's layout; otherwise findViewById returns null and this
        // throws.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
