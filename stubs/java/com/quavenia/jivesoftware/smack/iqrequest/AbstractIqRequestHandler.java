// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack.iqrequest;

import com.quavenia.jivesoftware.smack.packet.IQ;

public abstract class AbstractIqRequestHandler implements IQRequestHandler {
    private final String element;
    private final String namespace;
    private final IQ.Type type;
    private final Mode mode;

    /**
     * Any type is accepted here; the library allows only get and set.
     */
    protected AbstractIqRequestHandler(String element, String namespace, IQ.Type type, Mode mode) {
        this.element = element;
        this.namespace = namespace;
        this.type = type;
        this.mode = mode;
    }

    @Override
    public Mode getMode() { return mode; }
    @Override
    public IQ.Type getType() { return type; }
    @Override
    public String getElement() { return element; }
    @Override
    public String getNamespace() { return namespace; }
}
