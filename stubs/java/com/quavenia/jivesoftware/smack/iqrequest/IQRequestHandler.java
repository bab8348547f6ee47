// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack.iqrequest;

import com.quavenia.jivesoftware.smack.packet.IQ;

public interface IQRequestHandler {

    /** sync: on the delivering thread; async: on the connection's executor. */
    enum Mode {
        sync, async
    }

    /** The reply, sent back with the request's id; null sends nothing. */
    IQ handleIQRequest(IQ iqRequest);

    Mode getMode();

    IQ.Type getType();

    String getElement();

    String getNamespace();
}
