// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack.packet;

import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

public abstract class IQ extends Stanza {

    public enum Type {
        get, set, result, error
    }

    private final String childElementName;
    private final String childElementNamespace;
    private Type type = Type.get;

    protected IQ(String childElementName, String childElementNamespace) {
        this.childElementName = childElementName;
        this.childElementNamespace = childElementNamespace;
    }

    public Type getType() { return type; }
    public void setType(Type type) { this.type = type; }
    public boolean isRequestIQ() { return type == Type.get || type == Type.set; }
    public String getChildElementName() { return childElementName; }
    public String getChildElementNamespace() { return childElementNamespace; }
    @Override
    public final String toXML() { return toXML("iq", type.name(), getChildElementXML()); }

    /** The child element: start tag with namespace, what the subclass writes, end tag. */
    public CharSequence getChildElementXML() {
        IQChildElementXmlStringBuilder xml = childElementName == null ? null
                : getIQChildElementBuilder(new IQChildElementXmlStringBuilder(this));
        if (xml == null) return "";
        return xml.isEmptyElement ? xml.closeEmptyElement().toString() : xml.closeElement(childElementName).toString();
    }

    /** Writes attributes, then rightAngleBracket() and the content, or setEmptyElement(). */
    protected abstract IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml);

    /** An empty result: same id, to the request's sender. */
    public static IQ createResultIQ(IQ request) { return createErrorResponse(request, null); }

    /** An error reply (a result when error is null): same id, to the request's sender. */
    public static IQ createErrorResponse(IQ request, XMPPError error) {
        // The request is not checked for get or set, unlike Smack, which throws
        // IllegalArgumentException for other types.
        IQ response = new UnparsedIQ(null);
        response.setType(error == null ? Type.result : Type.error);
        response.setError(error);
        response.setStanzaId(request.getStanzaId());
        response.setTo(request.getFrom());
        response.setFrom(request.getTo());
        return response;
    }

    public static class IQChildElementXmlStringBuilder extends XmlStringBuilder {
        private boolean isEmptyElement;

        private IQChildElementXmlStringBuilder(IQ iq) {
            halfOpenElement(iq.childElementName).xmlnsAttribute(iq.childElementNamespace);
        }

        public void setEmptyElement() { isEmptyElement = true; }
    }
}
