/*
 * Holds one call's signalling state with a single remote party and turns it into Kurento IQ
 * packets: invite, accept, ICE candidates, and stop with a bye or rejected reason. Each packet is
 * addressed to remoteParty and carries mRoomId. Outgoing sessions come from makeOutgoingSession;
 * incoming ones come from takeIncomingSession, which takes the room and sender from a received IQ.
 * Sending goes through JXKurentoManager.sendPacket while holding the session's monitor.
 * requestSent lets at most one invite or accept out per session, while ICE, hangup and reject may
 * be sent any number of times.
 */
package com.quavenia.im.kurento;

import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.kurento.packet.KurentoIQ;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;

import java.util.List;

import org.webrtc.IceCandidate;

public class CallSession {
    /**
     * Defaults to true, but each constructor overwrites it, so the value reflects which factory
     * made the session.
     */
    private boolean isInitiator = true;

    /**
     * Set only after an invite or accept was sent without an exception.
     * JXKurentoManager.startPendingCall reads it to avoid starting the call engine twice.
     */
    public boolean requestSent = false;

    /**
     * Read from the current session when the object is created, so the session keeps the username
     * that was current at that moment.
     */
    public String localParty = JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();

    public String remoteParty;
    public String mRoomId;

    public String mediaName;

    private CallSession(KurentoIQ iq){
        this.mRoomId =iq.getRoom();
        // The sender's full JID is reduced to a bare JID, so stops go to the account rather than
        // to one resource. JXKurentoManager later compares incoming senders against this value.
        this.remoteParty = JIDUtil.getBareJidFromFullJid(iq.getFrom());
        this.isInitiator = false;
    }

    private CallSession(String roomId,String remoteParty){
        this.mRoomId = roomId;
        this.remoteParty = remoteParty;
        this.isInitiator = true;
    }

    public static CallSession makeOutgoingSession(String roomId,String remoteParty){
        return new CallSession(roomId,remoteParty);
    }

    public static CallSession takeIncomingSession(KurentoIQ iq){
        return new CallSession(iq);
    }


	public boolean isInitiator(){
		return isInitiator;
	}

	/**
	 * Sends the local SDP once. After a success, a second call returns at once. A failed send
	 * leaves requestSent false, so the accept can be retried. Exceptions are logged, not thrown.
	 */
	public void sendAccept(final String sdp){
		synchronized(this){
			if(requestSent){
				return;
			}
            try{
                final KurentoIQ iq = makeAccept(sdp);
                if(iq == null){
                    return ;
                }
                JXKurentoManager.getInstance().sendPacket(iq);
                // Reached only when sendPacket returned normally, meaning the server answered the
                // IQ with a result.
                requestSent = true;
                JXLog.d(iq.toString());
            }catch (Exception e){
                JXLog.e("[CallSession.sendAccept] exception ", e);
            }
		}
	}

	/**
	 * Follows the same one-shot rule as sendAccept, but sends a call event with the SDP offer.
	 * Because both share requestSent, a session that sent an invite will not send an accept, and
	 * the reverse also holds.
	 */
	public void sendInvite(final String sdp){
		synchronized(this){
			if(requestSent){
				return;
			}

            try{
                final KurentoIQ iq = makeInvite(sdp);
                if(iq == null){
                    return;
                }
                JXKurentoManager.getInstance().sendPacket(iq);
                requestSent = true;
                JXLog.d(iq.toString());
            }catch (Exception e){
                JXLog.e("[CallSession.sendInvite] exception", e);
            }

		}
	}

	public void sendIce(final List<IceCandidate> localCandidate){
		synchronized(this){

            try{
                // An exception on one candidate ends the loop, so candidates after it in the list
                // are not sent. An empty list sends nothing.
                for(IceCandidate ic:localCandidate){
                    final KurentoIQ iq = makeIce(ic);
                    if(iq == null){
                        continue;
                    }
                    JXKurentoManager.getInstance().sendPacket(iq);

                    JXLog.d(iq.toString());
                }
            }catch (Exception e){
                JXLog.e("[CallSession.sendIce] exception", e);
            }
		}
	}

	/**
	 * Sends a stop with the bye reason whatever requestSent is. A JXException is printed and the
	 * log line still runs.
	 */
	public void hangup(){
		JXLog.d("session hangup......");
		synchronized(this){
			final KurentoIQ iq = makeHangup();
            try {
                JXKurentoManager.getInstance().sendPacket(iq);
            } catch (JXException e) {
                e.printStackTrace();
            }
            JXLog.d(iq.toString());
		}
	}

    /**
     * Works like hangup but with the rejected reason. JXKurentoManager also uses it on a throwaway
     * session to turn away a second incoming call.
     */
    public void reject(){
        JXLog.d("[CallSession.reject]session reject......");
        synchronized(this){
            final KurentoIQ iq = makeReject();
            try {
                JXKurentoManager.getInstance().sendPacket(iq);
            } catch (JXException e) {
                e.printStackTrace();
            }
            JXLog.d(iq.toString());
        }
    }

    public String getRemoteOffer(){
        return null;
    }

    private KurentoIQ makeInvite(String sdpOffer){
        KurentoIQ iq = KurentoIQ.call(sdpOffer,mRoomId);
        iq.setTo(remoteParty);
        return iq;
    }

    private KurentoIQ makeAccept(String sdpOffer){
        KurentoIQ iq = KurentoIQ.accept(sdpOffer,mRoomId);
        iq.setTo(remoteParty);
        return iq;
    }

    private KurentoIQ makeIce(IceCandidate iceCandidate){
        // Passes the candidate string, m-line index and mid in that order. The receiving side in
        // JXKurentoManager builds its IceCandidate in the constructor's order: mid, index,
        // candidate.
        KurentoIQ iq = KurentoIQ.onIceCandidate(iceCandidate.sdp,iceCandidate.sdpMLineIndex,iceCandidate.sdpMid);
        iq.setTo(remoteParty);
        return iq;
    }

    private KurentoIQ makeHangup(){
        KurentoIQ iq = KurentoIQ.stop(KurentoIQ.REASON_BYE,mRoomId);
        iq.setTo(remoteParty);
        return iq;
    }

    private KurentoIQ makeReject(){
        KurentoIQ iq = KurentoIQ.stop(KurentoIQ.REASON_REJECTED,mRoomId);
        iq.setTo(remoteParty);
        return iq;
    }

}
