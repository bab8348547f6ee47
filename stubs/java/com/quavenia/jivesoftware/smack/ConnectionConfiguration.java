// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack;

public abstract class ConnectionConfiguration {
    protected String serviceName;
    protected String host;
    protected int port = 5222;
    protected String username;
    protected String password;
    protected String resource = "Smack";
}
