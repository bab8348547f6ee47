// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack.packet;

import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

public final class Presence extends Stanza {

    public enum Type {
        available, unavailable, subscribe, subscribed, unsubscribe, unsubscribed, error, probe
    }

    private Type type;
    /**
     * Only status here; the library's presence also carries mode and priority.
     */
    private String status;

    public Presence(Type type) { this.type = type; }
    public Type getType() { return type; }
    public void setType(Type type) { this.type = type; }
    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    @Override
    public String toXML() {
        return toXML("presence", type == Type.available ? null : type.name(), new XmlStringBuilder().optElement("status", status).toString());
    }
}
