/*
 * Robolectric tests of the visitor manager's REST calls and chat states, each run against routes
 * on the mock web server and the in-process XMPP server after a login. They check that history
 * comes oldest first with its send or receive direction, merges into the conversation without
 * repeats, and downloads its images. They check that a local message is stored and that its revoke
 * goes to the room and is marked when it comes back. They check the exact requests and parsed
 * answers of the robot, common-question, satisfy-count and order-URL calls, and how config flags
 * change them, then which chat states go out and how incoming ones reach the listener. The
 * requests helper drains recorded requests between steps, so each check sees only the calls just
 * made.
 */
package com.quavenia.im.chat.manager;

import static com.quavenia.jivesoftware.smack.InProcessXmppServer.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quavenia.im.callback.JXChatStateListener;
import com.quavenia.im.callback.JXEventListner;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.util.FileStorageUtil;
import com.quavenia.jivesoftware.smack.InProcessXmppServer.Sent;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/** History, revoke, robot and other REST calls, chat states (issue 8). */
public class JXMcsUserManagerCallsTest extends McsTestBase {

    /**
     * Namespace of the element that holds the chat state name, both in sent messages and in pushed
     * ones.
     */
    private static final String PREPARE = "urn:xmpp:prepare";

    /**
     * Builds one chat-log entry in the shape the history route returns; its body is itself a JSON
     * message, embedded as a string field.
     */
    private static String log(String id, String from, long timestamp, String body) throws Exception {
        return new JSONObject().put("id", id).put("type", "groupchat").put("from", from).put("to", "x")
                .put("timestamp", timestamp).put("body", body).toString();
    }

    /**
     * Builds a text message body; more is spliced in raw after the content, so when it is not
     * empty it starts with a comma.
     */
    private static String text(String content, String more) {
        return "{\"type\":\"text\",\"content\":\"" + content + "\"" + more + "}";
    }

    /**
     * Renders messages as "id direction" pairs in list order, so that order and direction are
     * compared in one string.
     */
    private static String ids(List<JXMessage> messages) {
        return messages.stream().map(m -> m.getMessageId() + " " + m.getDirect()).collect(Collectors.joining(", "));
    }

    /** "METHOD path body" of every request so far whose path starts with the prefix. */
    private List<String> requests(String prefix) throws InterruptedException {
        List<String> got = new ArrayList<>();
        // Polls with a 10 ms timeout until no request is queued; every queued request is consumed,
        // and those outside the prefix are dropped, not kept for later calls.
        for (RecordedRequest r; (r = web.takeRequest(10, TimeUnit.MILLISECONDS)) != null; ) {
            if (r.getPath().startsWith(prefix)) {
                got.add(r.getMethod() + " " + r.getPath() + " " + body(r));
            }
        }
        return got;
    }

    /**
     * Fields appended to config by earlier steps stay in place; the new ones only take effect
     * through the fresh login.
     */
    private void relogin(String more) throws Exception {
        JXImManager.Login.getInstance().logout();
        config += more;
        loginAndList();
    }

    @Test
    public void historyComesOldestFirstWithItsDirectionsMergesWithoutRepeatsAndDownloadsMedia() throws Exception {
        // The entries arrive out of order, and h4 has the largest timestamp, so it becomes the
        // preview. 3_000_000_000 is above the int range, so the asserted date shows that
        // timestamps stay long.
        String first = "{\"chatLogs\":[" + log("h4", "elnora#mcs_a1", 3_000_000_000L, text("bye", "")) + ","
                + log("h1", "elnora#agents_v1", 1000, text("hi", "")) + ","
                + log("h2", "robot", 2000, text("bot", ",\"robot\":true")) + ","
                + log("h3", "elnora#mcs_a1", 3000, "{\"type\":\"image\",\"url\":\"" + web.url("/media/p.png") + "\"}") + "]}";
        // The older page repeats h1, to show that a message already held is not added a second
        // time.
        String older = "{\"chatLogs\":[" + log("h0", "elnora#agents_v1", 500, text("end", ",\"attributes\":{\"type\":\"K\"}"))
                + "," + log("h1", "elnora#agents_v1", 1000, text("hi", "")) + "]}";
        routes.put("/media/p.png", r -> new MockResponse().setBody("PNG"));
        // A request with a before= parameter gets the older page; any other request gets the first
        // page.
        routes.put(REST + "/chatLogs/v1", r -> json(r.getPath().contains("before=") ? older : first));
        CountDownLatch saved = new CountDownLatch(1);
        // Any message event releases the latch; the wait stands for the image download, which is
        // then checked through the status and file.
        JXEventListner downloaded = e -> saved.countDown();
        JXImManager.Message.getInstance().registerEventListener(downloaded);
        loginAndList();
        // Entries from the visitor's own JID are SEND and all others are RECEIVE, and the result
        // is sorted by timestamp even though h4 was listed first.
        assertEquals("h1 SEND, h2 RECEIVE, h3 RECEIVE, h4 RECEIVE", ids(mcs().getMessageHistory("s1", null, null, 20, false)));
        assertEquals("bye TEXT 3000000000", conversation().getBody() + " " + conversation().getMessageType() + " " + conversation().getDate());
        assertTrue(ChatSessionHelper.getInstance().isMessageSaved("h4"));
        // Index 2 is h3, the image entry whose URL points at the mock server.
        JXMessage image = conversation().getMessageList().get(2);
        assertTrue(saved.await(5, TimeUnit.SECONDS));
        JXImManager.Message.getInstance().removeEventListener(downloaded);
        assertEquals(JXMessage.Status.DELIVERED, image.getStatus());
        // The download is saved in the image folder under the message id plus the URL's extension,
        // so h3 and .png give h3.png.
        assertEquals(new File(FileStorageUtil.getInstance().getImageFilePath(), "h3.png").getPath(), image.getLocalPath());
        assertEquals("PNG", new String(Files.readAllBytes(new File(image.getLocalPath()).toPath())));

        // Paging before h1 returns only h0, since h1 is already held, and h0 then goes to the
        // front of the conversation.
        assertEquals("h0 RECEIVE", ids(mcs().getMessageHistory("s1", null, "h1", 20, false)));
        assertEquals("h0 h1 h2 h3 h4", conversation().getMessageList().stream().map(JXMessage::getMessageId)
                .collect(Collectors.joining(" ")));
        // The before value is h1's timestamp minus one, 1000 - 1 = 999, not the message id.
        assertEquals(1, requests(REST + "/chatLogs/v1?suborgId=s1&limit=0,20&isVisitor=true&before=999").size());

        routes.put(REST + "/chatLogs/v1", r -> new MockResponse().setBody("{\"code\":500,\"message\":\"down\"}"));
        // A body whose code is not 200 makes the call throw with the server's message in the
        // exception.
        assertTrue(thrown(() -> mcs().getMessageHistory("s1", null, "h0", 20, true)).getMessage().contains("down"));
        // This call, made with the last argument true, sends no before parameter although h0 was
        // given.
        assertEquals("[GET " + REST + "/chatLogs/v1?suborgId=s1&limit=0,20&isVisitor=true ]", requests(REST + "/chatLogs").toString());

        String newer = "{\"chatLogs\":[" + log("h5", "elnora#mcs_a1", 3_000_000_001L, text("new", "")) + "]}";
        routes.put(REST + "/chatLogs/v1", r -> json(newer));
        // The newer entry fetched by a plain call becomes the sixth message and the preview.
        mcs().getMessageHistory("s1", null, null, 5, false);
        assertEquals("new h5", conversation().getBody() + " " + conversation().getMessageList().get(5).getMessageId());
    }

    @Test
    public void aLocalMessageIsStoredAndItsRevokeGoesToTheRoomAndComingBackMarksIt() throws Exception {
        List<String> events = new ArrayList<>();
        JXEventListner listener = e -> events.add(e.getEvent() + " " + ((JXMessage) e.getData()).getMessageId());
        JXImManager.Message.getInstance().registerEventListener(listener);
        loginAndList();
        waitIn("r1");
        // Saves a visitor-side text locally; it becomes the last message and the preview, from v1
        // to s1, and is marked as saved.
        JXMcsUserManager.saveLocalMessage(true, "s1", null, "oops");
        List<JXMessage> list = conversation().getMessageList();
        JXMessage mine = list.get(list.size() - 1);
        assertEquals("oops SEND v1 s1", conversation().getBody() + " " + mine.getDirect() + " " + mine.getFrom() + " " + mine.getTo());
        assertTrue(ChatSessionHelper.getInstance().isMessageSaved(mine.getMessageId()));

        // An empty suborg id is rejected with 9999.
        assertEquals(9999, thrown(() -> mcs().revokeMessage(mine, "")).getErrorCode());
        mcs().revokeMessage(mine, "s1");
        // The revoke goes to the room as a groupchat message whose text is the revoked id.
        Sent revoke = xmpp.next("sp", "urn:xmpp:revoke", 1000);
        assertEquals("r1" + ROOMS + " groupchat " + mine.getMessageId(), revoke.stanza.getAttributeValue("to") + " "
                + revoke.stanza.getAttributeValue("type") + " " + revoke.stanza.getFirstElement("sp", "urn:xmpp:revoke").getText());

        // The room echoes a revoke for that id: the message becomes REVOKE and the preview is
        // replaced by the revoke notice. A revoke event fires under the echo's id, then a status
        // change under the original id.
        xmpp.push("<message id=\"rv1\" type=\"groupchat\" from=\"r1" + ROOMS + "/agent1\"><sp xmlns=\"urn:xmpp:revoke\">"
                + mine.getMessageId() + "</sp><sp xmlns=\"urn:xmpp:suborg\">s1</sp></message>");
        JXImManager.Message.getInstance().removeEventListener(listener);
        assertEquals("REVOKE 你撤回了一条消息", mine.getStatus() + " " + conversation().getBody());
        assertEquals("[MESSAGE_REVOKE rv1, MESSAGE_STATUS_CHANGED " + mine.getMessageId() + "]", events.toString());
    }

    @Test
    public void robotCallsSendTheirFieldsAndReadTheirAnswers() throws Exception {
        // With unsatisfied reasons enabled, the reasons call goes to the server; at the end the
        // flag is turned off and the call returns null.
        config += ",\"robotUnsatisfiedReasonEnabled\":true";
        routes.put(REST + "/robot/satisfy", r -> json("{\"message\":\"thanks\"}"));
        // Echoes the decoded question with a trailing "!", so the answer shows that the parameter
        // arrived intact.
        routes.put(REST + "/robot/follow", r -> json("{\"data\":\"" + r.getRequestUrl().queryParameter("question") + "!\"}"));
        // The body's code is 404, yet the answer field is still returned.
        routes.put("/mcs/getRobotFollow", r -> new MockResponse().setBody("{\"code\":404,\"answer\":\"A\"}"));
        routes.put(REST + "/robot/smartbox", r -> json("{\"data\":[\"q1\",\"q2\"]}"));
        routes.put("/rest/elnora/s1/robotNotSatisfyReason/getAllReason", r -> json("{\"data\":[{\"reason\":\"slow\"}]}"));
        routes.put(REST + "/satisfy/robot", r -> json("{}"));
        loginAndList();
        // The robot transfer yields session id rs1, which the later feedback requests carry.
        xmpp.onIq("join-queue", WG_NS, iq -> result(iq, "<robot xmlns=\"jx:mcs:robot\" sessionId=\"rs1\"/>"));
        mcs().transferToRobot("k3");
        // Drains the requests made so far.
        requests("");

        // Feedback with an empty answer id returns null, and the request list below shows that
        // nothing was sent for it.
        assertNull(mcs().sendRobotFeedBack("u1", "", false, "q", "slow"));
        assertEquals("thanks", mcs().sendRobotFeedBack("u1", "a1", true, "q", "slow"));
        mcs().sendRobotFeedBack("u1", "a1", false, "q", "slow");
        String robot = "{\"username\":\"elnora#agents_v1\",\"channelNo\":\"c1\"";
        String feedback = "POST " + REST + "/robot/satisfy " + robot + ",\"uid\":\"u1\",\"aid\":\"a1\",\"question\":\"q\",\"useful\":";
        // Both feedback calls send the user, channel, ids, question and robot session id; only the
        // not-useful one adds the reason.
        assertEquals("[" + feedback + "true,\"robotSessionId\":\"rs1\"}, " + feedback + "false,\"reason\":\"slow\",\"robotSessionId\":\"rs1\"}]",
                requests("").toString());

        // The question is percent-encoded in the query, with + for the space and %26 for &, and it
        // comes back decoded.
        assertEquals("几点 & 开门!", JXMcsUserManager.sendRobotFollow("f1", "几点 & 开门"));
        assertEquals("A", JXMcsUserManager.getRobotFollowAnswer("f1", "q&a"));
        assertEquals("[q1, q2]", JXMcsUserManager.getRobotSmartBox("q").toString());
        assertEquals("[slow]", mcs().getRobotUnsatisfiedReasons("s1").toString());
        // The second call makes no request, since only one reasons GET appears below, so the list
        // is reused after the first fetch.
        assertEquals("[slow]", mcs().getRobotUnsatisfiedReasons("s1").toString());
        mcs().submitRobotSatisfy("s1");
        assertEquals("[GET " + REST + "/robot/follow?username=elnora%23agents_v1&channelNo=c1&fid=f1&question=%E5%87%A0%E7%82%B9+%26+%E5%BC%80%E9%97%A8 , "
                + "GET /mcs/getRobotFollow?orgName=elnora&appName=agents&username=elnora%23agents_v1&channelNo=c1&fid=f1&question=q%26a , "
                + "POST " + REST + "/robot/smartbox " + robot + ",\"question\":\"q\"}, GET /rest/elnora/s1/robotNotSatisfyReason/getAllReason , "
                + "PUT " + REST + "/satisfy/robot?suborgId=s1 ]", requests("").toString());

        relogin(",\"robotUnsatisfiedReasonEnabled\":false");
        assertNull(mcs().getRobotUnsatisfiedReasons("s1"));
    }

    @Test
    public void commonQuestionsAskAllChannelsInMode0AndTheOpenSatisfyCountAndOrderUrlNameTheSession() throws Exception {
        // Common questions in the default mode send channelNo=-1; after a relogin with
        // commonQuestionMode 1 they send the app's channel c1.
        routes.put("/rest/elnora/commonQuestion", r -> json("{\"data\":{\"records\":[{\"id\":\"1\",\"question\":\"Q\",\"answer\":\"A\"}]}}"));
        routes.put(REST + "/satisfy/count/r1", r -> json("{}"));
        loginAndList();
        waitIn("r1");
        requests("");
        assertEquals("1 Q A", JXMcsUserManager.getCommonQuestions(1, 10).stream()
                .map(q -> q.getId() + " " + q.getQuestion() + " " + q.getAnswer()).collect(Collectors.joining()));
        // An empty suborg id fails with 9999, s9 sends no request, and s1 posts the count to r1's
        // path with the visitor and workgroup ids.
        assertEquals(9999, thrown(() -> mcs().countOpenSatisfy("")).getErrorCode());
        mcs().countOpenSatisfy("s9");
        mcs().countOpenSatisfy("s1");
        assertEquals("[GET /rest/elnora/commonQuestion?suborgId=s1&pageNo=1&pageSize=10&channelNo=-1 , POST " + REST
                + "/satisfy/count/r1 {\"suborgId\":\"s1\",\"ssVisitorId\":\"v1\",\"ssWorkGroupId\":\"k1\"}]",
                requests("").toString());
        // The order parameters hold the URL-encoded JID node, suborg, workgroup and token; the URL
        // puts them after the page address and appends the given session id.
        String params = "?jidNode=elnora%23agents_v1&app=true&suborgId=s1&workgroupId=k1&token=t1";
        assertEquals(params, mcs().getCreateOrderParams());
        assertEquals("http://localhost:" + web.getPort() + "/createOrder.html" + params + "&imSessionId=i1", mcs().getCreateOrderUrl("i1"));

        relogin(",\"commonQuestionMode\":1");
        JXMcsUserManager.getCommonQuestions(1, 10);
        assertTrue(requests("/rest/elnora/commonQuestion").get(0).contains("&channelNo=c1 "));
    }

    @Test
    public void chatStatesGoOutOnlyWithWebRtcCallsAndReceivedOnesReachTheListener() throws Exception {
        List<String> states = new ArrayList<>();
        mcs().setChatStateListener(new JXChatStateListener() {
            @Override
            public void onStop(String sessionId) {
                states.add("stop " + sessionId);
            }

            @Override
            public void onTextChange(String content, String sessionId) {
                states.add(content + " " + sessionId);
            }

            @Override
            public void onRecording(String sessionId) {
                states.add("recording " + sessionId);
            }
        });
        loginAndList();
        waitIn("r1");
        // Without IMUseWebRtcCall this state is not sent, so only messages sent to r2 after the
        // relogin appear below.
        JXMcsUserManager.sendChatStateMessage("s1", "composing", "he");
        relogin(",\"IMUseWebRtcCall\":true");
        waitIn("r2");
        // Of composing, typing and gone, only composing and gone go out, each to the room with the
        // content in a chatstate body.
        for (String state : new String[]{"composing", "typing", "gone"}) {
            JXMcsUserManager.sendChatStateMessage("s1", state, "he");
        }
        List<String> sent = xmpp.sent().stream().filter(s -> s.matches("sp", PREPARE)).map(s -> s.stanza.getAttributeValue("to")
                + " " + s.stanza.getChildText("body") + " " + s.stanza.getFirstElement("sp", PREPARE).getText()).collect(Collectors.toList());
        assertEquals("[r2" + ROOMS + " {\"type\":\"chatstate\",\"content\":\"he\"} composing, r2" + ROOMS
                + " {\"type\":\"chatstate\",\"content\":\"he\"} gone]", sent.toString());

        // Composing with text reaches onTextChange, composing with empty content and gone reach
        // onStop, and recording reaches onRecording. The ids c0 to c3 come from the growing list
        // size.
        for (String[] c : new String[][]{{"composing", "hel"}, {"composing", ""}, {"recording", ""}, {"gone", ""}}) {
            xmpp.push("<message id=\"c" + states.size() + "\" from=\"r2" + ROOMS + "/agent1\"><body>{\"type\":\"chatstate\",\"content\":\""
                    + c[1] + "\"}</body><sp xmlns=\"" + PREPARE + "\">" + c[0] + "</sp></message>");
            // Waits for the server to go idle before the next push, so the listener sees the
            // states in push order.
            assertTrue(xmpp.awaitIdle(2000));
        }
        mcs().setChatStateListener(null);
        assertEquals("[hel r2, stop r2, recording r2, stop r2]", states.toString());
    }
}
