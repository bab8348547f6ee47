// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smackx.workgroup.packet;

import com.quavenia.jivesoftware.smack.packet.IQ;

/** &lt;iq type="set" to="WORKGROUP_JID"&gt;&lt;depart-queue xmlns="http://jabber.org/protocol/workgroup"/&gt;&lt;/iq&gt; */
public class DepartQueuePacket extends IQ {

    public DepartQueuePacket(String workgroupJid) {
        super("depart-queue", "http://jabber.org/protocol/workgroup");
        setTo(workgroupJid);
        setType(Type.set);
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.setEmptyElement();
        return xml;
    }
}
