// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smack.tcp;

import com.quavenia.jivesoftware.smack.ConnectionConfiguration;

public final class XMPPTCPConnectionConfiguration extends ConnectionConfiguration {

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private final XMPPTCPConnectionConfiguration config = new XMPPTCPConnectionConfiguration();

        /** The XMPP domain. */
        public Builder setServiceName(String serviceName) {
            config.serviceName = serviceName;
            return this;
        }

        public Builder setHost(String host) {
            config.host = host;
            return this;
        }

        public Builder setPort(int port) {
            config.port = port;
            return this;
        }

        public Builder setUsernameAndPassword(CharSequence username, String password) {
            config.username = username.toString();
            config.password = password;
            return this;
        }

        public Builder setResource(String resource) {
            config.resource = resource;
            return this;
        }

        /**
         * Returns the same object on every call, so later setter calls change configurations
         * already built; Smack creates a new configuration on each build.
         */
        public XMPPTCPConnectionConfiguration build() { return config; }
    }
}
