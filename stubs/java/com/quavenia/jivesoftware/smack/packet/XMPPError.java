// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack.packet;

import com.quavenia.jivesoftware.smack.util.XmlStringBuilder;

import java.util.ArrayList;
import java.util.List;

/** Condition, descriptive text and extension children of an error element. */
public class XMPPError {
    public static final String NAMESPACE = "urn:ietf:params:xml:ns:xmpp-stanzas";

    public enum Condition {
        bad_request, conflict, feature_not_implemented, forbidden, gone, internal_server_error,
        item_not_found, jid_malformed, not_acceptable, not_allowed, not_authorized, policy_violation,
        recipient_unavailable, redirect, registration_required, remote_server_not_found,
        remote_server_timeout, resource_constraint, service_unavailable, subscription_required,
        undefined_condition, unexpected_request;

        /** The XML name, e.g. "service-unavailable". */
        @Override
        public String toString() { return name().replace('_', '-'); }
    }

    private final Condition condition;
    /**
     * One text here; the library keeps descriptive texts per language.
     */
    private final String descriptiveText;
    private final String type;
    private final List<ExtensionElement> extensions;

    public XMPPError(Condition condition) { this(condition, null, null, new ArrayList<ExtensionElement>()); }

    /** type: the XML error type, e.g. "cancel" (null: "cancel"). */
    public XMPPError(Condition condition, String descriptiveText, String type, List<ExtensionElement> extensions) {
        this.condition = condition;
        this.descriptiveText = descriptiveText;
        // A null type always becomes "cancel" here; the library instead picks a default type from
        // the condition, such as modify for bad-request.
        this.type = type == null ? "cancel" : type;
        this.extensions = extensions;
    }

    public static XMPPError from(Condition condition, String descriptiveText) {
        return new XMPPError(condition, descriptiveText, null, new ArrayList<ExtensionElement>());
    }

    public Condition getCondition() { return condition; }
    public String getDescriptiveText() { return descriptiveText; }

    public <PE extends ExtensionElement> PE getExtension(String elementName, String namespace) {
        return Stanza.find(extensions, elementName, namespace);
    }

    public String toXML() {
        XmlStringBuilder xml = new XmlStringBuilder().halfOpenElement("error").attribute("type", type).rightAngleBracket()
                .halfOpenElement(condition.toString()).xmlnsAttribute(NAMESPACE).closeEmptyElement();
        if (descriptiveText != null) {
            xml.halfOpenElement("text").xmlnsAttribute(NAMESPACE).rightAngleBracket().escape(descriptiveText).closeElement("text");
        }
        for (ExtensionElement e : extensions) xml.append(e.toXML());
        return xml.closeElement("error").toString();
    }

    @Override
    public String toString() { return condition + (descriptiveText == null ? "" : ": " + descriptiveText); }
}
