// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smackx.muc;

import com.quavenia.im.callback.ParticipantStatusListener;
import com.quavenia.im.callback.ParticipantUserStatusListener;
import com.quavenia.jivesoftware.smack.*;
import com.quavenia.jivesoftware.smack.packet.*;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCItem;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCUser;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A room. Occupants are counted from its presences. On each room presence the status listeners
 * hear first: joined (a new occupant other than the visitor), or for unavailable with muc#user
 * status 307 kicked, 301 banned, 303 nicknameChanged, else left; the visitor's own 307/301 go to
 * the user status listeners with the room JID. Then the PresenceListeners get the presence.
 * Leaving sends an unavailable presence to room/nick: leave() without status, leaveOut() with
 * status "xOut" (the visitor leaves), endSession() with status "xEnd" (the visitor ends the session).
 */
public class MultiUserChat {
    private final XMPPConnection connection;
    private final String room;
    private final Map<String, Presence> occupants = new ConcurrentHashMap<>();
    private final List<PresenceListener> participantListeners = new CopyOnWriteArrayList<>();
    private final List<ParticipantStatusListener> statusListeners = new CopyOnWriteArrayList<>();
    private final List<ParticipantUserStatusListener> userStatusListeners = new CopyOnWriteArrayList<>();
    private volatile String nickname;
    private volatile boolean joined;

    MultiUserChat(XMPPConnection connection, String room) {
        this.connection = connection;
        this.room = room;
    }

    public String getRoom() { return room; }
    public boolean isJoined() { return joined; }
    public int getOccupantsCount() { return occupants.size(); }

    /** Sends the join presence and waits for the room's presence for that nick. */
    public void join(String nickname) throws SmackException.NoResponseException, XMPPException.XMPPErrorException,
            SmackException.NotConnectedException {
        // Joining while already joined sends no leave first; Smack leaves the room before it joins
        // again.
        String occupant = room + "/" + nickname;
        this.nickname = nickname;
        Presence presence = new Presence(Presence.Type.available);
        presence.setTo(occupant);
        presence.addExtension(StandardExtensionElement.from("<x xmlns=\"http://jabber.org/protocol/muc\"/>"));
        PacketCollector collector = connection.createPacketCollector(s -> s instanceof Presence && occupant.equals(s.getFrom()));
        try {
            connection.sendStanza(presence);
        } catch (SmackException.NotConnectedException e) {
            collector.cancel();
            throw e;
        }
        collector.nextResultOrThrow();
        joined = true;
    }

    public void leave() throws SmackException.NotConnectedException { sendUnavailable(null); }
    public void leaveOut() throws SmackException.NotConnectedException { sendUnavailable("xOut"); }
    public void endSession() throws SmackException.NotConnectedException { sendUnavailable("xEnd"); }

    private void sendUnavailable(String status) throws SmackException.NotConnectedException {
        // Only a null nickname stops the send, so leaving twice still sends twice; Smack returns
        // when not joined and clears the nickname after leaving.
        if (nickname == null) return;
        Presence presence = new Presence(Presence.Type.unavailable);
        presence.setTo(room + "/" + nickname);
        presence.setStatus(status);
        connection.sendStanza(presence);
        joined = false;
        occupants.clear();
    }

    /** Sends a groupchat message to the room. */
    public void sendMessage(Message message) throws SmackException.NotConnectedException {
        message.setTo(room);
        message.setType(Message.Type.groupchat);
        connection.sendStanza(message);
    }

    /**
     * Duplicates are kept, so a listener added twice gets each presence twice; Smack keeps these
     * listeners in a set.
     */
    public void addParticipantListener(PresenceListener listener) { participantListeners.add(listener); }
    public void removeParticipantListener(PresenceListener listener) { participantListeners.remove(listener); }

    public void addParticipantStatusListener(ParticipantStatusListener listener) {
        if (!statusListeners.contains(listener)) statusListeners.add(listener);
    }

    public void removeParticipantStatusListener(ParticipantStatusListener listener) {
        statusListeners.remove(listener);
    }

    public void addUserStatusListener(ParticipantUserStatusListener listener) {
        if (!userStatusListeners.contains(listener)) userStatusListeners.add(listener);
    }

    public void removeUserStatusListener(ParticipantUserStatusListener listener) {
        userStatusListeners.remove(listener);
    }

    /** Removes all listeners added to this room. */
    public void removeListeners() {
        participantListeners.clear();
        statusListeners.clear();
        userStatusListeners.clear();
    }

    void processPresence(Presence presence) {
        String from = presence.getFrom();
        boolean self = from.equals(room + "/" + nickname);
        if (presence.getType() == Presence.Type.available) {
            // A further presence from a known occupant only replaces the stored one; Smack also
            // reports role and affiliation changes from it.
            if (occupants.put(from, presence) == null && !self) {
                for (ParticipantStatusListener l : statusListeners) l.joined(from, presence);
            }
        } else if (presence.getType() == Presence.Type.unavailable) {
            occupants.remove(from);
            MUCUser mucUser = MUCUser.from(presence);
            Set<Integer> codes = mucUser == null ? Collections.<Integer>emptySet() : mucUser.getStatus();
            MUCItem item = mucUser == null ? null : mucUser.getItem();
            String actor = item == null ? null : item.getActor();
            String reason = item == null ? null : item.getReason();
            if (self) {
                joined = false;
                occupants.clear();
                for (ParticipantUserStatusListener l : userStatusListeners) {
                    if (codes.contains(307)) l.kicked(room, actor, reason);
                    else if (codes.contains(301)) l.banned(room, actor, reason);
                }
            } else {
                for (ParticipantStatusListener l : statusListeners) {
                    if (codes.contains(307)) l.kicked(from, actor, reason);
                    else if (codes.contains(301)) l.banned(from, actor, reason);
                    else if (codes.contains(303)) l.nicknameChanged(from, item == null ? null : item.getNick());
                    else l.left(from);
                }
            }
        }
        for (PresenceListener l : participantListeners) l.processPresence(presence);
    }
}
