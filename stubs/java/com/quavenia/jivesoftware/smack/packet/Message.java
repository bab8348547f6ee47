// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack.packet;

import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

public final class Message extends Stanza {

    public enum Type {
        normal, chat, groupchat, headline, error
    }

    private Type type = Type.normal;
    /**
     * Only one body here; the library also keeps bodies per language.
     */
    private String body;

    public Type getType() { return type; }
    public void setType(Type type) { this.type = type; }
    public String getBody() { return body; }
    public void setBody(String body) { this.body = body; }

    @Override
    public String toXML() {
        return toXML("message", type == Type.normal ? null : type.name(), new XmlStringBuilder().optElement("body", body).toString());
    }
}
