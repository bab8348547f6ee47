package com.quavenia.im.chat.common.config;

/**
 * A server address: protocol, host and port (0 when the protocol's default applies).
 */
public class Server {
    public String protocol;
    public String ip;
    public int port;

    public Server(String protocol, String ip, int port) {
        this.protocol = protocol;
        this.ip = ip;
        this.port = port;
    }

    /**
     * The TURN and STUN servers and credentials for calls.
     */
    public static class McsICE {
        public String turn;
        public String stun;
        public String username;
        public String password;
    }
}
