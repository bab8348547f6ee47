/*
 * Base for SDK tests: it starts a MockWebServer whose dispatcher looks up a handler by URL path,
 * and points the SDK at it through the jx_setting preferences. It also starts an in-process XMPP
 * server that answers every IQ with an empty result, and registers a queue listener that writes
 * callbacks into events. Subclasses add or replace entries in routes before calling the SDK, and
 * read events through last(). Helpers push invitation and presence stanzas and read the posted
 * notifications. stopServers removes the listener and logs out while both servers are still
 * running, then stops them.
 */
package com.quavenia.im.chat.manager;

import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.quavenia.im.callback.JXUserSelfQueueListener;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.exception.JXException;
import com.quavenia.jivesoftware.smack.InProcessXmppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** REST (routes by path) and XMPP (im.example; any IQ: empty result) servers via jx_setting; queue events. */
@RunWith(RobolectricTestRunner.class)
public abstract class McsTestBase {
    /**
     * ROOMS is the conference-domain suffix appended to room names, and ME is the nick, slash
     * included, under which the visitor appears in rooms.
     */
    static final String REST = "/rest/elnora/agents", WG_NS = "http://jabber.org/protocol/workgroup";
    static final String ROOMS = "@conference.im.example", ME = "/elnora#agents_v1";
    /**
     * Four workgroups over two service types: k1 under a, k2 under b, and the exclusive workgroup
     * and k3 with no service id.
     */
    static final String WORKGROUPS = "{\"serviceTypes\":[{\"id\":\"a\",\"desc\":\"Sales\"},{\"id\":\"b\",\"desc\":\"Help\"}],"
            + "\"workgroups\":[" + group("k1", "One", ",\"serviceId\":\"a\"") + "," + group("exclusive-workgroup", "Mine", "")
            + "," + group("k2", "Two", ",\"serviceId\":\"b\"") + "," + group("k3", "Three", "") + "]}";

    /**
     * Not final, so a subclass can change the visitor config; the visitor route reads this field
     * on each request, so a change made after setup still applies.
     */
    String config = "\"xmppDomain\":\"im.example\",\"xmppPort\":5222,\"channelNo\":\"c1\"";
    final MockWebServer web = new MockWebServer();
    /**
     * A concurrent map, since the mock server dispatches on its own threads while tests may edit
     * the routes.
     */
    final Map<String, Function<RecordedRequest, MockResponse>> routes = new ConcurrentHashMap<>();
    /**
     * A copy-on-write list, so tests can read it while callbacks append to it.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    InProcessXmppServer xmpp;
    /**
     * Counts token requests, so successive tokens are t1, t2 and so on.
     */
    private int tokens;
    /**
     * Records status and end callbacks as strings; queue-position updates are not recorded.
     */
    private final JXUserSelfQueueListener listener = new JXUserSelfQueueListener() {
        @Override
        public void onUserSelfStatus(String skillsId, int status, String extra) {
            events.add(status + " " + skillsId + " " + extra);
        }

        @Override
        public void onEnded(String skillsId, int code) {
            events.add("end " + skillsId + " " + code);
        }

        @Override
        public void onUserSelfQueueUpdate(String skillsId, int position, String queueUpdate) { }
    };

    /**
     * Builds one workgroup JSON object; more is spliced in raw, so a non-empty value must start
     * with a comma.
     */
    private static String group(String name, String display, String more) {
        return "{\"workgroupName\":\"" + name + "\",\"displayName\":\"" + display + "\",\"workgroupJID\":\"" + wg(name) + "\"" + more + "}";
    }

    /**
     * The skill id is placed between a fixed prefix and the workgroup subdomain, so each skill
     * maps to one workgroup JID.
     */
    static String wg(String skillsId) {
        return "elnora#agents_" + skillsId + "@workgroup.im.example";
    }

    /**
     * Drops the opening brace of members and puts the code 200 field in front, so callers pass a
     * whole JSON object: {"a":1} becomes {"code":200,"a":1}.
     */
    static MockResponse json(String members) {
        return new MockResponse().setBody("{\"code\":200," + members.substring(1));
    }

    /**
     * Reads from a clone because readUtf8 consumes the buffer; the visitor route reads the body
     * twice.
     */
    static String body(RecordedRequest request) {
        return request.getBody().clone().readUtf8();
    }

    static SharedPreferences.Editor settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("jx_setting", Context.MODE_PRIVATE).edit();
    }

    @Before
    public void startServers() throws Exception {
        // The visitor route echoes a username found in the request body, or falls back to v1, and
        // embeds the current config.
        routes.put(REST + "/visitor", r -> json("{\"username\":\"" + (body(r).contains("username")
                ? body(r).replaceAll(".*\"username\":\"([^\"]*)\".*", "$1") : "v1")
                + "\",\"password\":\"pw\",\"config\":{" + config + "}}"));
        routes.put(REST + "/token", r -> json("{\"token\":\"t" + (++tokens) + "\"}"));
        routes.put(REST + "/workgroups", r -> json(WORKGROUPS));
        web.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only the encoded path is matched, so query strings do not affect routing; a path
                // without a route gets 404.
                Function<RecordedRequest, MockResponse> route = routes.get(request.getRequestUrl().encodedPath());
                return route == null ? new MockResponse().setResponseCode(404) : route.apply(request);
            }
        });
        web.start();
        // commit writes synchronously, so the host and port are stored before the SDK reads them.
        settings().putString("protocol", "http").putString("host", "localhost")
                .putString("port", String.valueOf(web.getPort())).commit();
        // Port 5222 matches xmppPort in config.
        xmpp = InProcessXmppServer.start("localhost", 5222, "im.example");
        // Null type and namespace here match any IQ, each answered with an empty result.
        xmpp.onIq(null, null, iq -> InProcessXmppServer.result(iq, null));
        JXImManager.McsUser.getInstance().addUserSelfQueueListeners(listener);
    }

    @After
    public void stopServers() throws Exception {
        JXImManager.McsUser.getInstance().removeUserSelfQueueListeners(listener);
        JXImManager.Login.getInstance().logout();
        xmpp.stop();
        web.shutdown();
    }

    /** The texts of the notifications posted, sorted. */
    static String notifications() {
        // Sorted, so the order of posting does not matter; a notification without text shows up as
        // "null".
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().stream().map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))
                .sorted().collect(Collectors.toList()).toString();
    }

    static JXMcsUserManager mcs() {
        return JXMcsUserManager.getInstance();
    }

    static JXConversation conversation() {
        // The customer-service conversation of suborg s1, the suborg every stanza helper here
        // uses.
        return ChatSessionHelper.getConversation("s1", JXMessage.ChatType.CUSTOMER_SERVICE);
    }

    static void loginAndList() throws JXException {
        JXImManager.Login.getInstance().login();
        mcs().getCustomerServices("s1");
    }

    static JXException thrown(ThrowingRunnable call) {
        return assertThrows(JXException.class, call);
    }

    /**
     * The last count events, in order; subList throws if fewer than count were recorded.
     */
    String last(int count) {
        return events.subList(events.size() - count, events.size()).toString();
    }

    /** Workgroup k1's invitation (type "recall" or null) into the room, for suborg s1. */
    void invite(String room, String type) {
        // For a null type the attribute is left out entirely rather than sent empty.
        xmpp.push("<message from=\"" + room + ROOMS + "\"><x xmlns=\"http://jabber.org/protocol/muc#user\"><invite/></x>"
                + "<workgroup xmlns=\"" + WG_NS + "\" jid=\"" + wg("k1") + "\"" + (type == null ? "" : " type=\"" + type + "\"")
                + "/><sp xmlns=\"urn:xmpp:suborg\">s1</sp></message>");
    }

    /**
     * The skill request comes before the invitation, the same order the queue test follows.
     */
    void waitIn(String room) throws JXException {
        mcs().requestCustomerServiceWithSkills("k1");
        invite(room, null);
    }

    /** A presence of the room's occupant /nick; with neither type nor x, agent Alice's. */
    void presence(String room, String nick, String type, String x) {
        // A given x replaces all of the muc#user content, so a custom x without an item carries no
        // nick.
        xmpp.push("<presence from=\"" + room + ROOMS + nick + "\"" + (type == null ? "" : " type=\"" + type + "\"")
                + "><x xmlns=\"http://jabber.org/protocol/muc#user\">" + (x == null ? "<item nick=\"Alice\"/>" : x) + "</x></presence>");
    }
}
