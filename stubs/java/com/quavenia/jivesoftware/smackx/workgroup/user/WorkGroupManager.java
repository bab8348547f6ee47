// Stand-in for the SDK's XMPP library (a Smack 4.1 fork).
package com.quavenia.jivesoftware.smackx.workgroup.user;

import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.filter.StanzaTypeFilter;
import com.quavenia.jivesoftware.smack.packet.*;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCUser;
import com.quavenia.jivesoftware.smackx.workgroup.*;
import com.quavenia.jivesoftware.smackx.workgroup.packet.*;
import com.quavenia.jxmpp.util.XmppStringUtils;

import java.util.*;
import java.util.concurrent.*;

/**
 * One per connection, one Workgroup per JID. Handles (synchronously) the messages workgroups send:
 * an invitation (from the room: muc#user invite, a WorkgroupInformation naming the workgroup and
 * type, a SuborgIdExtension), a queue status (from the workgroup: a QueueUpdate) and a departure
 * (from the workgroup: &lt;depart-queue xmlns="http://jabber.org/protocol/workgroup"/&gt;). The
 * workgroup, suborg and queue-status elements are read through the providers JXMcsUserManager registers.
 */
public class WorkGroupManager {
    private static final Map<XMPPConnection, WorkGroupManager> INSTANCES = new WeakHashMap<>();
    private static final String NAMESPACE = "http://jabber.org/protocol/workgroup";

    private final XMPPConnection connection;
    private final Map<String, Workgroup> workgroups = new ConcurrentHashMap<>();
    private final List<WorkgroupInvitationListener> invitationListeners = new CopyOnWriteArrayList<>();
    private final List<WorkGroupQueueListener> queueListeners = new CopyOnWriteArrayList<>();

    private WorkGroupManager(XMPPConnection connection) {
        this.connection = connection;
        connection.addSyncStanzaListener(this::processMessage, new StanzaTypeFilter(Message.class));
    }

    public static synchronized WorkGroupManager getInstanceFor(XMPPConnection connection) {
        WorkGroupManager manager = INSTANCES.get(connection);
        if (manager == null) INSTANCES.put(connection, manager = new WorkGroupManager(connection));
        return manager;
    }

    public Workgroup getWorkgroup(String workgroupJid) {
        return workgroups.computeIfAbsent(workgroupJid, jid -> new Workgroup(jid, connection, queueListeners));
    }

    public void addInvitationListener(WorkgroupInvitationListener listener) {
        if (!invitationListeners.contains(listener)) invitationListeners.add(listener);
    }

    public void removeInvitationListener(WorkgroupInvitationListener listener) { invitationListeners.remove(listener); }

    public void addWorkGroupQueueListener(WorkGroupQueueListener listener) {
        if (!queueListeners.contains(listener)) queueListeners.add(listener);
    }

    public void removeWorkGroupQueueListener(WorkGroupQueueListener listener) { queueListeners.remove(listener); }

    private void processMessage(Stanza message) {
        String from = XmppStringUtils.parseBareJid(message.getFrom());
        MUCUser mucUser = MUCUser.from(message);
        ExtensionElement info = message.getExtension("workgroup", NAMESPACE);
        if (mucUser != null && mucUser.getFirstElement("invite", null) != null && info instanceof WorkgroupInformation) {
            ExtensionElement suborg = message.getExtension("sp", "urn:xmpp:suborg");
            WorkgroupInvitation invitation = new WorkgroupInvitation(from, ((WorkgroupInformation) info).getWorkgroupJID(),
                    suborg instanceof SuborgIdExtension ? ((SuborgIdExtension) suborg).getSuborgId() : null,
                    ((WorkgroupInformation) info).getType());
            for (WorkgroupInvitationListener l : invitationListeners) l.invitationReceived(invitation);
        }
        ExtensionElement status = message.getExtension("queue-status", NAMESPACE);
        if (status instanceof QueueUpdate) {
            QueueUpdate update = (QueueUpdate) status;
            for (WorkGroupQueueListener l : queueListeners) {
                if (update.getPosition() >= 0) l.queuePositionUpdated(from, update.getPosition(), update.getQueueText());
                if (update.getRemaingTime() >= 0) l.queueWaitTimeUpdated(from, update.getRemaingTime());
            }
        }
        if (message.getExtension("depart-queue", NAMESPACE) != null) {
            for (WorkGroupQueueListener l : queueListeners) l.departedQueue(from);
        }
    }
}
