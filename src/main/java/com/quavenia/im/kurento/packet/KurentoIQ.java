/*
 * Represents one signalling message of a Kurento call as an XMPP IQ of type set. The constructor
 * fixes the child element and namespace. Static factories build the call, accept, stop and
 * ICE-candidate messages by filling only the fields each one uses; any other event name is set
 * with setEvent on a plain instance. On serialization, getIQChildElementBuilder writes the event
 * as an attribute, then one child element per non-null field, so unset fields never appear in the
 * XML.
 */
package com.quavenia.im.kurento.packet;

import com.quavenia.jivesoftware.smack.packet.IQ;

public class KurentoIQ extends IQ {
    public static final String ELEMENT = "kurento";
    public static final String NAMESPACE = "jx:call:kurento";

    /**
     * Event names carried in the event attribute; the REASON_ values below go in the reason
     * element of a stop message.
     */
    public final static String EVENT_CALL = "call";
    public final static String EVENT_ACCEPT = "accept";
    public final static String EVENT_START_COMMUNICATION = "startCommunication";

    public final static String EVENT_STOP = "stop";

    public final static String EVENT_STOP_COMMNUNICATION = "stopCommunication";

    public final static String EVENT_ICE_CANDIDATE = "iceCandidate";

    public final static String EVENT_INCOMING_CALL = "incomingCall";

    public final static String EVENT_ON_ICE_CANDIDATE = "onIceCandidate";

    public final static String REASON_NOTFOUND = "notfound";
    public final static String REASON_REJECTED = "rejected";
    public final static String REASON_BYE = "bye";
    public final static String REASON_BUSY = "busy";
    public final static String REASON_DISCONNECTED = "disconnected";


    private String event;
    private String sdp;
    private String room;
    private String reason;
    private String candidate;
    private Integer sdpMLineIndex;
    private String sdpMid;

    /**
     * Carries the SDP and room name; reason and candidate stay null, so they are left out of the
     * XML.
     */
    public static KurentoIQ call(String sdp,String room){
        KurentoIQ kurentoIQ = new KurentoIQ();
        kurentoIQ.setEvent(EVENT_CALL);
        kurentoIQ.setSdp(sdp);
        kurentoIQ.setRoom(room);
        return kurentoIQ;
    }

    /**
     * Same fields as call but under the accept event.
     */
    public static KurentoIQ accept(String sdp,String room){
        KurentoIQ kurentoIQ = new KurentoIQ();
        kurentoIQ.setEvent(EVENT_ACCEPT);
        kurentoIQ.setSdp(sdp);
        kurentoIQ.setRoom(room);
        return kurentoIQ;
    }

    /**
     * The reason is written exactly as given, so any string passes, not only the REASON_
     * constants.
     */
    public static KurentoIQ stop(String reason,String room){
        KurentoIQ kurentoIQ = new KurentoIQ();
        kurentoIQ.setEvent(EVENT_STOP);
        kurentoIQ.setReason(reason);
        kurentoIQ.setRoom(room);
        return kurentoIQ;
    }

    /**
     * No room is set here, so the XML has candidate, sdpMLineIndex and sdpMid but no room element.
     */
    public static KurentoIQ onIceCandidate(String candidate, Integer sdpMLineIndex, String sdpMid){
        KurentoIQ kurentoIQ = new KurentoIQ();
        kurentoIQ.setEvent(EVENT_ON_ICE_CANDIDATE);
        kurentoIQ.setCandidate(candidate);
        kurentoIQ.setSdpMLineIndex(sdpMLineIndex);
        kurentoIQ.setSdpMid(sdpMid);
        return kurentoIQ;
    }

    public KurentoIQ() {
        super(ELEMENT,NAMESPACE);
        setType(Type.set);
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getSdp() {
        return sdp;
    }

    public void setSdp(String sdp) {
        this.sdp = sdp;
    }

    public String getRoom() {
        return room;
    }

    public void setRoom(String room) {
        this.room = room;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getCandidate() {
        return candidate;
    }

    public void setCandidate(String candidate) {
        this.candidate = candidate;
    }

    public Integer getSdpMLineIndex() {
        return sdpMLineIndex;
    }

    public void setSdpMLineIndex(Integer sdpMLineIndex) {
        this.sdpMLineIndex = sdpMLineIndex;
    }

    public String getSdpMid() {
        return sdpMid;
    }

    public void setSdpMid(String sdpMid) {
        this.sdpMid = sdpMid;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Attributes must be added before rightAngleBracket closes the opening tag, which is why
        // event is written first.
        xml.attribute("event",event);
        xml.rightAngleBracket();
        // Children follow this fixed order whichever factory built the message; e.g.
        // stop("busy","r1") yields event="stop" followed by <room>r1</room><reason>busy</reason>,
        // because room is checked before reason.
        if(sdp!=null){
            xml.optElement("sdp",sdp);
        }
        if(room!=null){
            xml.optElement("room",room);
        }
        if(reason!=null){
            xml.optElement("reason",reason);
        }
        if(candidate!=null){
            xml.optElement("candidate",candidate);
        }
        // String.valueOf turns the index into text, so 0 is written as
        // <sdpMLineIndex>0</sdpMLineIndex>; only null leaves it out.
        if(sdpMLineIndex!=null){
            xml.optElement("sdpMLineIndex",String.valueOf(sdpMLineIndex));
        }
        if(sdpMid!=null){
            xml.optElement("sdpMid",sdpMid);
        }
        return xml;
    }
}
