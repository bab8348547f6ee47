// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smackx.workgroup.user;

import com.quavenia.jivesoftware.smack.*;
import com.quavenia.jivesoftware.smack.packet.IQ;
import com.quavenia.jivesoftware.smackx.workgroup.packet.DepartQueuePacket;

import java.util.List;
import java.util.Map;

/**
 * A workgroup queue. The "depart from server" flag marks a departure as the server's:
 * setRquestAccepted() sets it, departQueue() clears it before it reports the visitor's own.
 */
public class Workgroup {
    private final String workgroupJID;
    private final XMPPConnection connection;
    private final List<WorkGroupQueueListener> listeners;
    private volatile boolean departFromServer;

    Workgroup(String workgroupJID, XMPPConnection connection, List<WorkGroupQueueListener> listeners) {
        this.workgroupJID = workgroupJID;
        this.connection = connection;
        this.listeners = listeners;
    }

    /**
     * Sends the join request (iq set) and returns the reply IQ as the providers parse it. requestType:
     * 1 a person (online agent first), 2 plain request, 3 the robot. Null arguments are left out:
     * &lt;join-queue xmlns="http://jabber.org/protocol/workgroup"&gt;&lt;queue-notifications/&gt;
     * &lt;metadata xmlns="http://jivesoftware.com/protocol/workgroup"&gt;&lt;value name="KEY"&gt;VALUE&lt;/value&gt;&lt;/metadata&gt;
     * &lt;userId/&gt;&lt;requestType/&gt;&lt;channelNo/&gt;&lt;extendData/&gt;&lt;agentJid/&gt;&lt;extraJson/&gt;&lt;tags/&gt;&lt;info/&gt;&lt;extras/&gt;
     */
    public IQ joinQueue(Map<String, Object> metadata, String userId, int requestType, String channelNo, String extendData,
                        String agentJid, String extraJson, String tags, String info, String extras)
            throws SmackException.NoResponseException, XMPPException.XMPPErrorException, SmackException.NotConnectedException {
        IQ join = new IQ("join-queue", "http://jabber.org/protocol/workgroup") {
            @Override
            protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
                xml.rightAngleBracket().append("<queue-notifications/>");
                if (metadata != null && !metadata.isEmpty()) {
                    xml.halfOpenElement("metadata").xmlnsAttribute("http://jivesoftware.com/protocol/workgroup").rightAngleBracket();
                    for (Map.Entry<String, Object> e : metadata.entrySet()) {
                        xml.halfOpenElement("value").attribute("name", e.getKey()).rightAngleBracket()
                                .escape(String.valueOf(e.getValue())).closeElement("value");
                    }
                    xml.closeElement("metadata");
                }
                xml.optElement("userId", userId).element("requestType", String.valueOf(requestType))
                        .optElement("channelNo", channelNo).optElement("extendData", extendData).optElement("agentJid", agentJid)
                        .optElement("extraJson", extraJson).optElement("tags", tags).optElement("info", info).optElement("extras", extras);
                return xml;
            }
        };
        join.setTo(workgroupJID);
        join.setType(IQ.Type.set);
        IQ reply = connection.createPacketCollectorAndSend(join).nextResultOrThrow();
        for (WorkGroupQueueListener l : listeners) l.joinedQueue(workgroupJID);
        return reply;
    }

    /** Sends a DepartQueuePacket, waits for its result, reports the departure. */
    public void departQueue() throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        departFromServer = false;
        connection.createPacketCollectorAndSend(new DepartQueuePacket(workgroupJID)).nextResultOrThrow();
        for (WorkGroupQueueListener l : listeners) l.departedQueue(workgroupJID);
    }

    public void setRquestAccepted() { departFromServer = true; }
    public boolean isIsdepartFromServer() { return departFromServer; }
    public void setIsdepartFromServer(boolean departFromServer) { this.departFromServer = departFromServer; }
}
