/*
 * Robolectric tests of the visitor's customer-service flow over the mock web server and the
 * in-process XMPP workgroup server. They check the workgroup list and its grouping by service
 * type, the token refresh on 401 and the failure codes. They check the join-queue request each
 * request method sends, and the events and session states that follow invitations, presences and
 * robot answers. They check the codes mapped from join errors, the fallback through alternative
 * routes for exclusive agents, and how cancels, departures, room destruction, kicks, reconnects
 * and robot messages end, pause or restore a session. Outgoing stanzas are read in order through
 * xmpp.next, and events are compared through last.
 */
package com.quavenia.im.chat.manager;

import static com.quavenia.jivesoftware.smack.InProcessXmppServer.error;
import static com.quavenia.jivesoftware.smack.InProcessXmppServer.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.quavenia.im.callback.JXMcsStatusListener;
import com.quavenia.im.chat.common.http.JXHttpClientManager;
import com.quavenia.im.chat.common.message.JXConversation.SessionStatus;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.mcs.entity.JXCustomerServiceEntity;
import com.quavenia.im.chat.mcs.entity.JXWorkgroup;
import com.quavenia.im.exception.JXException;
import com.quavenia.jivesoftware.smack.AbstractXMPPConnection;
import com.quavenia.jivesoftware.smack.InProcessXmppServer.Sent;
import com.quavenia.jivesoftware.smack.util.MD5;

import org.junit.Test;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

public class JXMcsUserManagerTest extends McsTestBase {

    /**
     * Namespace of the x element that room join presences carry.
     */
    private static final String MUC = "http://jabber.org/protocol/muc";

    private static String names(List<JXWorkgroup> workgroups) {
        return workgroups.stream().map(JXWorkgroup::getMcsId).collect(Collectors.joining(" "));
    }

    /** The next joins: "skills requestType agentJid extendData extraJson" each. */
    private String joins(int count) throws InterruptedException {
        List<String> joins = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Sent sent = xmpp.next("join-queue", WG_NS, 1000);
            // Cuts the target JID down to the workgroup node by removing the org and app prefix
            // and everything from @, so the join to k1 reads k1.
            String join = sent.stanza.getAttributeValue("to").replaceAll("elnora#agents_|@.*", "");
            for (String child : new String[]{"requestType", "agentJid", "extendData", "extraJson"}) {
                // An absent child concatenates as the word null, which is why missing fields show
                // as null in the expected strings.
                join += " " + sent.stanza.getFirstElement("join-queue", WG_NS).getChildText(child);
            }
            joins.add(join);
        }
        return joins.toString();
    }

    @Test
    public void workgroupsLeaveOutTheExclusiveOneGroupByTypeRefreshTheTokenOn401AndFailuresThrow() throws Exception {
        // The call with token t1 gets 401; the manager fetches /token and retries with t2, which
        // gets the list.
        routes.put(REST + "/workgroups", r -> "t1".equals(r.getHeader("X-Token"))
                ? new MockResponse().setResponseCode(401) : json(WORKGROUPS));
        JXImManager.Login.getInstance().login();
        assertEquals("k1 k2 k3", names(mcs().getCustomerServices("s1")));
        // Skips the two login requests to reach the denied call, which carries no jxtimeout
        // header.
        web.takeRequest();
        web.takeRequest();
        RecordedRequest denied = web.takeRequest();
        assertEquals(REST + "/workgroups?suborgId=s1&appChannel=c1 t1 null", denied.getPath() + " "
                + denied.getHeader("X-Token") + " " + denied.getHeader("jxtimeout"));
        assertEquals(REST + "/token", web.takeRequest().getPath());
        assertEquals("t2", web.takeRequest().getHeader("X-Token"));

        JXCustomerServiceEntity entity = mcs().getCustomerServicesWithServiceType("s1");
        assertEquals("k1 k2 k3", names(entity.getWorkgroupList()));
        // Service types group the workgroups by description, and k3 belongs to none of them.
        assertEquals("[Sales: k1, Help: k2]", entity.getServerTypes().stream()
                .map(t -> t.getDesc() + ": " + names(t.getWorkgroupList())).collect(Collectors.toList()).toString());

        // A 500, a body code of 403 and a lasting 401 each fail with 9999. Only the 401 costs 3
        // requests: the denied call, the token refresh and a single retry.
        MockResponse[] failures = {new MockResponse().setResponseCode(500), json("{\"code\":403}"),
                new MockResponse().setResponseCode(401)};
        for (MockResponse failure : failures) {
            routes.put(REST + "/workgroups", r -> failure);
            int requests = web.getRequestCount();
            assertEquals(9999, thrown(() -> mcs().getCustomerServices("s1")).getErrorCode());
            assertEquals(failure.getStatus().contains("401") ? 3 : 1, web.getRequestCount() - requests);
        }
        // The callers map SocketTimeoutException to 1002; their own jxtimeout is 30 s.
        routes.put("/slow", r -> new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
        // A 300 ms jxtimeout header makes a server that never answers fail with
        // SocketTimeoutException.
        assertThrows(SocketTimeoutException.class, () -> JXHttpClientManager.execute(web.url("/slow").toString(),
                Collections.singletonMap("jxtimeout", "300"), null, "GET"));
    }

    @Test
    public void requestsSendTheirTypeAndDataAndReportTheRoomTheAgentARecallOrTheRobot() throws Exception {
        loginAndList();
        assertTrue(mcs().requestCustomerServiceWithSkills("k1"));
        // A skills request joins k1 with requestType 2 and no other fields.
        assertEquals("[k1 2 null null null]", joins(1));
        // An invite makes the visitor join r1 and send a hidden groupchat element, and the session
        // waits in r1.
        invite("r1", null);
        assertEquals("r1" + ROOMS + ME, xmpp.next("x", MUC, 1000).stanza.getAttributeValue("to"));
        assertTrue(xmpp.next("hidden", "jx:mcs:hidden", 1000).xml.contains("to=\"r1" + ROOMS + "\" type=\"groupchat\""));
        assertEquals("Waiting r1", conversation().getSessionStatus() + " " + conversation().getSessionId());
        // The agent's presence activates the session and caches the agent's nickname for the room.
        presence("r1", "/agent1", null, null);
        assertEquals("[1 k1 null, 2 k1 One, 4 k1 Alice]", events.toString());
        assertEquals("Alice Actived", mcs().getCacheByRoomJID("r1" + ROOMS).agentNickName + " " + conversation().getSessionStatus());

        // An invite marked recall moves the session to r2, raises event 5 and keeps it active.
        invite("r2", "recall");
        assertEquals("[5 k1 One]", last(1));
        assertEquals("Actived r2", conversation().getSessionStatus() + " " + conversation().getSessionId());

        JXMessage question = JXMessageUtil.createMessage(JXMessage.Type.TEXT, "q1");
        question.getAttributes().put("jxuid", "u9");
        question.getAttributes().put("jxaid", "a9");
        mcs().requestCustomerService("k1");
        mcs().requestCustomerServiceWithData("k2", "order=7");
        mcs().requestCustomerServiceWithMessage("k1", "d", question);
        // requestCustomerService uses type 1 and WithData type 2 with extendData. WithMessage uses
        // type 1 with extendData and puts the message's jxaid and jxuid, sent as jxcluid, into
        // extraJson.
        assertEquals("[k1 1 null null null, k2 2 null order=7 null, k1 1 null d {\"jxaid\":\"a9\",\"jxcluid\":\"u9\"}]", joins(3));

        // A robot element in the join result makes the transfer to k3 use type 3 and switch the
        // session to robot service.
        xmpp.onIq("join-queue", WG_NS, iq -> result(iq, "<robot xmlns=\"jx:mcs:robot\" robotNickname=\"Bot\"/>"));
        mcs().transferToRobot("k3");
        assertEquals("[k3 3 null null null]", joins(1));
        assertEquals("[3 k3 Bot]", last(1));
        assertEquals("ROBOT_Service k3", conversation().getSessionStatus() + " " + conversation().getSkillsId());
    }

    @Test
    public void joinErrorsGiveTheirCodes() throws Exception {
        loginAndList();
        // Each case lists the error condition, an optional child and the expected result; offline
        // reception also passes its text as the exception message.
        String[][] cases = {
                {"service-unavailable", "<offlineReception xmlns=\"jx:mcs:offlineReception\">Leave a note</offlineReception>", "1832 Leave a note"},
                {"service-unavailable", "<robot xmlns=\"jx:mcs:robot\"/>", "1812"},
                {"service-unavailable", null, "1700"}, {"forbidden", null, "1840"}, {"internal-server-error", null, "1005"}};
        for (String[] c : cases) {
            xmpp.onIq("join-queue", WG_NS, iq -> error(iq, c[0], c[1]));
            JXException e = thrown(() -> mcs().requestCustomerServiceWithSkills("k1"));
            // Expected entries longer than four characters hold the code plus the message after a
            // space.
            assertEquals(c[2], e.getErrorCode() + (c[2].length() > 4 ? " " + e.getMessage() : ""));
        }
        // With no answer and a 200 ms reply timeout, the join fails with 1002.
        xmpp.onIq("join-queue", WG_NS, iq -> null);
        ((AbstractXMPPConnection) xmpp.lastConnection()).setPacketReplyTimeout(200);
        assertEquals(1002, thrown(() -> mcs().requestCustomerServiceWithSkills("k1")).getErrorCode());
    }

    /**
     * Builds one imroute from a main and an alternative workgroup JID; the arguments are spliced
     * in raw, so each one brings its closing quote and any agentJID field.
     */
    private static String route(String main, String alternative) {
        return "{\"main\":{\"workgroupJID\":\"elnora#agents_" + main + "},\"alternative\":{\"workgroupJID\":\"elnora#agents_" + alternative + "}}";
    }

    @Test
    public void exclusiveRequestsFollowTheAlternativeRoutesOn1700() throws Exception {
        routes.put(REST + "/exclusiveAgent/v1/k0", r -> json("{\"agentJIDNode\":\"ann\",\"workgroupJIDNode\":\"elnora#agents_k1\"}"));
        // After the exclusive agent's join in k1 fails with 1700, the alternatives lead to k2 with
        // bob and then to k3. The route from k3 back to k2 adds no repeat, so if every join fails
        // the call stops after three joins.
        routes.put(REST + "/imroutes", r -> json("{\"imroutes\":[" + route("exclusive-workgroup\"", "k2\",\"agentJID\":\"bob\"")
                + "," + route("k2\",\"agentJID\":\"bob\"", "k3\"") + "," + route("k3\"", "k2\",\"agentJID\":\"bob\"") + "]}"));
        loginAndList();
        // Only k3 accepts the join.
        xmpp.onIq("join-queue", WG_NS, iq -> iq.xml.contains(wg("k3")) ? result(iq, null) : error(iq, "service-unavailable", null));
        assertTrue(mcs().requestExclusiveAgent("k0", "d"));
        assertEquals("[k1 1 ann d null, k2 1 bob d null, k3 1 null d null]", joins(3));

        xmpp.onIq("join-queue", WG_NS, iq -> error(iq, "service-unavailable", null));
        // requestExclusiveCustomerService follows the same chain with requestType 2 and, when all
        // fail, throws 1700.
        assertEquals(1700, thrown(() -> mcs().requestExclusiveCustomerService("k0", null)).getErrorCode());
        assertEquals("[k1 2 ann null null, k2 2 bob null null, k3 2 null null null]", joins(3));
    }

    @Test
    public void anotherVisitorsExclusiveRequestLooksItsAgentUpAgain() throws Exception {
        routes.put(REST + "/exclusiveAgent/v1/k0", r -> json("{\"agentJIDNode\":\"ann\",\"workgroupJIDNode\":\"elnora#agents_k1\"}"));
        // The second visitor's lookup path uses the MD5 hex of cid c2 instead of v1 and gets
        // another agent in k2, so the first visitor's result is not reused.
        routes.put(REST + "/exclusiveAgent/" + MD5.hex("c2") + "/k0", r -> json("{\"agentJIDNode\":\"cy\",\"workgroupJIDNode\":\"elnora#agents_k2\"}"));
        loginAndList();
        assertTrue(mcs().requestExclusiveAgent("k0", null));
        JXImManager.Login.getInstance().logout();
        settings().putString("cid", "c2").commit();
        loginAndList();
        assertTrue(mcs().requestExclusiveAgent("k0", null));
        assertEquals("[k1 1 ann null null, k2 1 cy null null]", joins(2));
    }

    @Test
    public void anExclusiveAgentInTheExclusiveWorkgroupIsJoinedWithItsAgentJid() throws Exception {
        // When the agent's workgroup is exclusive-workgroup, the join goes there with the agent's
        // JID, and that agent's presence in the room activates the session under k1.
        routes.put(REST + "/exclusiveAgent/v1/k0", r -> json("{\"agentJIDNode\":\"agent_sun\",\"workgroupJIDNode\":\"elnora#agents_exclusive-workgroup\"}"));
        loginAndList();
        assertTrue(mcs().requestExclusiveAgent("k0", null));
        assertEquals("[exclusive-workgroup 1 agent_sun null null]", joins(1));
        invite("r1", null);
        presence("r1", "/agent_sun", null, null);
        assertEquals("Actived r1", conversation().getSessionStatus() + " " + conversation().getSessionId());
        assertEquals("[4 k1 Alice]", last(1));
    }

    @Test
    public void cancelWaitAndTheServersDepartureEndTheWait() throws Exception {
        loginAndList();
        // Cancelling with no wait in progress fails with 1811.
        assertEquals(1811, thrown(() -> mcs().cancelWait("k1", false, false)).getErrorCode());
        waitIn("r1");
        // Cancelling a wait sends depart-queue and leaves the room with an unavailable status,
        // ending with 1822.
        mcs().cancelWait("k1", false, false);
        assertNotNull(xmpp.next("depart-queue", WG_NS, 1000));
        assertTrue(xmpp.next("status", null, 1000).xml.contains("to=\"r1" + ROOMS + ME + "\" type=\"unavailable\"><status>xOut"));
        assertEquals("[6 k1 null, end k1 1822]", last(2));

        waitIn("r2");
        // A depart-queue pushed by the workgroup leaves r2 the same way, but it ends with 1823 and
        // deactivates the session.
        xmpp.push("<message from=\"" + wg("k1") + "\"><depart-queue xmlns=\"" + WG_NS + "\"/></message>");
        assertTrue(xmpp.next("status", null, 1000).xml.contains("to=\"r2" + ROOMS + ME));
        assertEquals("[6 k1 null, end k1 1823]", last(2));
        assertEquals(SessionStatus.Deactived, conversation().getSessionStatus());
    }

    @Test
    public void roomDestroyAgentLeavingAndKickEndOrPauseTheSession() throws Exception {
        List<String> offline = new ArrayList<>();
        JXMcsStatusListener statusListener = offline::add;
        mcs().addMcsStatusListener(statusListener);
        loginAndList();
        waitIn("r1");
        presence("r1", "/agent1", null, null);
        // The agent leaving with an empty status sets Agent_Offline and hands k1 to the status
        // listeners; the session ends only at the destroy below.
        presence("r1", "/agent1", "unavailable", "");
        mcs().removeMcsStatusListener(statusListener);
        assertEquals("Agent_Offline [k1]", conversation().getSessionStatus() + " " + offline);

        // A room destroyed with reason closed ends with 1821; the other destroy reason ends with
        // 1834 and no event 6 before it.
        presence("r1", ME, "unavailable", "<destroy><reason>closed</reason></destroy>");
        assertEquals("[6 k1 null, end k1 1821]", last(2));
        waitIn("r2");
        presence("r2", ME, "unavailable", "<destroy><reason>xTimeout20160815_v3dot2dot9</reason></destroy>");
        assertEquals("[end k1 1834]", last(1));

        waitIn("r3");
        // A kick with status 307 deactivates the session and removes the room from the cache.
        presence("r3", ME, "unavailable", "<status code=\"307\"/>");
        assertEquals(SessionStatus.Deactived, conversation().getSessionStatus());
        assertNull(mcs().getCacheByRoomJID("r3" + ROOMS));
    }

    @Test
    public void aReconnectRejoinsTheRoomAndRobotEndOrTransferEndTheSession() throws Exception {
        loginAndList();
        waitIn("r1");
        presence("r1", "/agent1", null, null);
        AbstractXMPPConnection connection = xmpp.lastConnection();
        // Dropping and restoring the connection raises event 8 and sends the join presence for r1
        // a second time.
        xmpp.drop(connection);
        xmpp.restore(connection);
        assertEquals("[8 null null]", last(1));
        assertEquals(2, xmpp.sent().stream().filter(s -> s.matches("x", MUC) && s.xml.contains("to=\"r1@")).count());

        // A robot message whose attributes type is K ends the session with 1834 and still becomes
        // the preview.
        xmpp.push("<message id=\"m9\" type=\"chat\" from=\"r1" + ROOMS + "/robot\"><body>{\"type\":\"text\",\"content\":\"bye\","
                + "\"robot\":true,\"attributes\":{\"type\":\"K\"}}</body></message>");
        assertEquals("[end k1 1834]", last(1));
        assertEquals("Deactived bye", conversation().getSessionStatus() + " " + conversation().getBody());

        // A workgroup presence carrying robot joinQueue ends the session with 1842.
        xmpp.push("<presence from=\"" + wg("k1") + "\"><robot xmlns=\"jx:mcs:robot\">joinQueue</robot>"
                + "<sp xmlns=\"urn:xmpp:suborg\">s1</sp></presence>");
        assertTrue(xmpp.awaitIdle(2000));
        assertEquals("[end k1 1842]", last(1));
    }
}
