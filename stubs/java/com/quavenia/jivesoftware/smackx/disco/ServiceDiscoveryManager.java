// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smackx.disco;

import com.quavenia.jivesoftware.smack.XMPPConnection;

import java.util.*;

/** The features a connection announces, one manager per connection. */
public class ServiceDiscoveryManager {
    private static final Map<XMPPConnection, ServiceDiscoveryManager> INSTANCES = new WeakHashMap<>();

    /**
     * Starts empty; Smack's manager starts with the disco#info and disco#items features already
     * added.
     */
    private final Set<String> features = Collections.synchronizedSet(new HashSet<String>());

    public static synchronized ServiceDiscoveryManager getInstanceFor(XMPPConnection connection) {
        ServiceDiscoveryManager manager = INSTANCES.get(connection);
        if (manager == null) INSTANCES.put(connection, manager = new ServiceDiscoveryManager());
        return manager;
    }

    public boolean includesFeature(String feature) { return features.contains(feature); }
    public void addFeature(String feature) { features.add(feature); }
    public void removeFeature(String feature) { features.remove(feature); }
}
