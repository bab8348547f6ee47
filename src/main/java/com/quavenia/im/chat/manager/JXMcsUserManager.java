/*
 * Runs the visitor side of customer-service chats as a single shared instance. It asks an XMPP
 * workgroup for an agent or robot, joins the room the server invites it into, and tracks that
 * session in the suborg's conversation. It also makes REST calls for workgroup lists, message
 * history, robot feedback and common questions. initConnection must run first: it stores the
 * connection and managers and registers the listeners, and checkConnection rejects requests with
 * 1009 until then. A request goes through requestWorkgroup and joinRequestQueue, after which the
 * invitation, participant, destroy, kick and depart listeners move the conversation between
 * Waiting, Actived, Agent_Offline and Deactived, reporting each change to the
 * JXUserSelfQueueListener objects. onConnectionAuthed rejoins cached rooms after every
 * authentication except the first.
 */
package com.quavenia.im.chat.manager;

import android.text.TextUtils;

import com.quavenia.im.callback.JXChatStateListener;
import com.quavenia.im.callback.JXMcsStatusListener;
import com.quavenia.im.callback.JXUserSelfQueueListener;
import com.quavenia.im.callback.ParticipantStatusListener;
import com.quavenia.im.callback.ParticipantUserStatusListener;
import com.quavenia.im.chat.common.entity.ImSupplierType;
import com.quavenia.im.chat.common.entity.JXCommonQuestion;
import com.quavenia.im.chat.common.factory.JXEntityFactory;
import com.quavenia.im.chat.common.http.JXHttpClient;
import com.quavenia.im.chat.common.http.JXHttpClientManager;
import com.quavenia.im.chat.common.http.JXResponseEntity;
import com.quavenia.im.chat.common.message.JXChatStateExtension;
import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXConversation.SessionStatus;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessage.ChatType;
import com.quavenia.im.chat.common.message.JXMessage.Direction;
import com.quavenia.im.chat.common.message.JXMessage.Status;
import com.quavenia.im.chat.common.message.JXMessage.Type;
import com.quavenia.im.chat.common.message.JXMessageAttribute;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.MessageJsonUtil;
import com.quavenia.im.chat.common.message.OfflineReceptionExtension;
import com.quavenia.im.chat.common.message.RevokeExtension;
import com.quavenia.im.chat.common.message.RobotExtension;
import com.quavenia.im.chat.common.message.RichTextMessage;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.chat.common.message.VoiceMessage;
import com.quavenia.im.chat.mcs.SessionTimestampProvider;
import com.quavenia.im.chat.mcs.packet.HiddenMessageExtension;
import com.quavenia.im.chat.mcs.packet.LeaveWordExtension;
import com.quavenia.im.chat.mcs.packet.RobotIQ;
import com.quavenia.im.chat.mcs.entity.AlternativeRoute;
import com.quavenia.im.chat.mcs.entity.ExclusiveAgent;
import com.quavenia.im.chat.mcs.entity.JXCustomerServiceEntity;
import com.quavenia.im.chat.mcs.entity.JXServiceType;
import com.quavenia.im.chat.mcs.entity.JXWorkgroup;
import com.quavenia.im.chat.mcs.entity.McsCache;
import com.quavenia.im.exception.JXException;
import com.quavenia.im.util.HttpRequester;
import com.quavenia.im.util.IDGenerator;
import com.quavenia.im.util.JIDUtil;
import com.quavenia.im.util.log.JXLog;
import com.quavenia.im.util.log.JXLog.Module;
import com.quavenia.jivesoftware.smack.PresenceListener;
import com.quavenia.jivesoftware.smack.SmackException;
import com.quavenia.jivesoftware.smack.StanzaListener;
import com.quavenia.jivesoftware.smack.XMPPConnection;
import com.quavenia.jivesoftware.smack.XMPPException;
import com.quavenia.jivesoftware.smack.filter.AndFilter;
import com.quavenia.jivesoftware.smack.filter.MessageTypeFilter;
import com.quavenia.jivesoftware.smack.filter.StanzaExtensionFilter;
import com.quavenia.jivesoftware.smack.filter.StanzaFilter;
import com.quavenia.jivesoftware.smack.filter.StanzaTypeFilter;
import com.quavenia.jivesoftware.smack.packet.IQ;
import com.quavenia.jivesoftware.smack.packet.Message;
import com.quavenia.jivesoftware.smack.packet.Presence;
import com.quavenia.jivesoftware.smack.packet.Stanza;
import com.quavenia.jivesoftware.smack.packet.XMPPError;
import com.quavenia.jivesoftware.smack.provider.ProviderManager;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChat;
import com.quavenia.jivesoftware.smackx.muc.MultiUserChatManager;
import com.quavenia.jivesoftware.smackx.muc.packet.Destroy;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCItem;
import com.quavenia.jivesoftware.smackx.muc.packet.MUCUser;
import com.quavenia.jivesoftware.smackx.workgroup.WorkgroupInvitation;
import com.quavenia.jivesoftware.smackx.workgroup.WorkgroupInvitationListener;
import com.quavenia.jivesoftware.smackx.workgroup.packet.AgentStatusRequest;
import com.quavenia.jivesoftware.smackx.workgroup.packet.AgentWorkgroups;
import com.quavenia.jivesoftware.smackx.workgroup.packet.DepartQueuePacket;
import com.quavenia.jivesoftware.smackx.workgroup.packet.OfferRequestProvider;
import com.quavenia.jivesoftware.smackx.workgroup.packet.OfferRevokeProvider;
import com.quavenia.jivesoftware.smackx.workgroup.packet.QueueDetails;
import com.quavenia.jivesoftware.smackx.workgroup.packet.QueueOverview;
import com.quavenia.jivesoftware.smackx.workgroup.packet.QueueUpdate;
import com.quavenia.jivesoftware.smackx.workgroup.packet.SessionID;
import com.quavenia.jivesoftware.smackx.workgroup.packet.SuborgIdExtension;
import com.quavenia.jivesoftware.smackx.workgroup.packet.WorkgroupInformation;
import com.quavenia.jivesoftware.smackx.workgroup.user.WorkGroupManager;
import com.quavenia.jivesoftware.smackx.workgroup.user.WorkGroupQueueListener;
import com.quavenia.jivesoftware.smackx.workgroup.user.Workgroup;
import com.quavenia.jxmpp.util.XmppStringUtils;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JXMcsUserManager {

	/**
	 * Joined as appKey + "_" + this name to form the workgroup JID node that
	 * requestAlternativeWorkGroup looks up as its first main route. The two listing methods filter
	 * the literal "exclusive-workgroup" instead of reading this field, so reassigning it changes
	 * only the route lookup.
	 */
	public static String exclusiveWorkgroupName = "exclusive-workgroup";
	private static volatile JXMcsUserManager instance ;
	/**
	 * Set by initConnection and not cleared by release. checkConnection tests it, so every request
	 * method fails with 1009 until initConnection has run with a connected, authenticated
	 * connection.
	 */
	private XMPPConnection connection ;
	/**
	 * Both managers are obtained per connection in initConnection and stay null until then.
	 * getSessionChat, cancelWait and the listeners use them without a null check, so they assume
	 * that call has already happened.
	 */
	private MultiUserChatManager multiUserChatManager ;
	private WorkGroupManager workGroupManager ;
	/**
	 * Robot session id from the last RobotIQ reply to joinQueue. sendRobotFeedBack adds it to the
	 * feedback body when it is not empty. It is not cleared when a human agent answers instead.
	 */
	private String robotSessionId ;
	/**
	 * Copy-on-write lists, so the notification loops, which run on connection listener threads,
	 * iterate a snapshot and tolerate listeners being added or removed meanwhile.
	 */
	private List<JXMcsStatusListener> mcsStatusListeners = new CopyOnWriteArrayList<JXMcsStatusListener>();
	private List<JXUserSelfQueueListener> userSelfQueueListeners = new CopyOnWriteArrayList<JXUserSelfQueueListener>();
	/**
	 * Holds one entry per room the visitor has joined or rejoined. Entries are removed by building
	 * a fresh McsCache for the room and calling remove, so removal depends on McsCache's equality.
	 * release and onConnectionAuthed walk this list to detach or reattach room listeners.
	 */
	private List<McsCache> mcsCaches = new CopyOnWriteArrayList<McsCache>();
	/**
	 * Guards initConnection so that listeners are registered once. release sets it back to false,
	 * which lets a later initConnection register them again.
	 */
	private boolean initialized = false ;
	/**
	 * destroyLock serializes the handling of room-destroy presences. conversationLock is held
	 * around conversation status changes in cancelWait, invitation joins, participant joins, the
	 * rejoin after authentication and the departed-queue error path, so those updates do not
	 * interleave.
	 */
	private Object destroyLock = new Object();
	private Object conversationLock = new Object();
	/**
	 * Filled by the two listing methods, one entry per listed workgroup, mapped to the suborgId it
	 * was listed under. requestWorkgroup, joinRequestQueue, cancelWait and departedQueue read it,
	 * so a skillsId that was never listed resolves to a null suborgId.
	 */
	private ConcurrentMap<String,String> suborgIdBySkills = new ConcurrentHashMap<String,String>();
	/**
	 * Maps each main route to its alternative route, as returned by the IM routes endpoint. Null
	 * means the table is not loaded yet. Many failure and session-end paths set it back to null,
	 * so the next exclusive request fetches fresh routes.
	 */
	private Map<AlternativeRoute,AlternativeRoute> alternativeRoutes = null;
	/**
	 * Result of the exclusive-agent endpoint, reused for every skillsId until it is reset to null.
	 */
	private ExclusiveAgent exclusiveAgent = null ;
	/**
	 * Last skillsId passed to requestCustomerServiceWithSkills or requestCustomerServiceWithData.
	 * It is written before the request runs, even if the request then fails. The create-order URL
	 * and parameters append it as workgroupId.
	 */
	private String currentSkillsId = null ;
	/**
	 * Unsatisfied-reason lists keyed by suborgId. A list is stored only after a fetch fully
	 * succeeds, and release clears the whole map.
	 */
	private ConcurrentMap<String,List<String>> robotUnsatisfiedReasons = new ConcurrentHashMap<String,List<String>>();
	/**
	 * Last workgroup list fetched by either listing method, replaced as a whole with clear and
	 * addAll. The invitation handler searches it for the display name it reports with the waiting
	 * status.
	 */
	private List<JXWorkgroup> workgroups = new ArrayList<JXWorkgroup>();
	
	static {
		// Registers the parsers for workgroup, robot, leave-word, revoke, suborg, chat-state and
		// offline-reception payloads once per class load, before any connection exists. Smack
		// picks a provider by element name and namespace together, which lets three different
		// extensions share the element name "sp". The listeners below cast getExtension results to
		// these types, so each type they read must be registered here.
		ProviderManager.addExtensionProvider("queue-status", "http://jabber.org/protocol/workgroup", new QueueUpdate.Provider());
		ProviderManager.addExtensionProvider("session", "http://jivesoftware.com/protocol/workgroup", new SessionID.Provider());
		ProviderManager.addExtensionProvider(QueueOverview.ELEMENT_NAME, QueueOverview.NAMESPACE, new QueueOverview.Provider());
		ProviderManager.addExtensionProvider("notify-queue-details", "http://jabber.org/protocol/workgroup", new QueueDetails.Provider());
		ProviderManager.addIQProvider("offer", "http://jabber.org/protocol/workgroup", new OfferRequestProvider());
		ProviderManager.addIQProvider("offer-revoke", "http://jabber.org/protocol/workgroup", new OfferRevokeProvider());
		ProviderManager.addIQProvider("workgroups", "http://jabber.org/protocol/workgroup", new AgentWorkgroups.Provider());
		ProviderManager.addIQProvider("agent-status-request", "http://jabber.org/protocol/workgroup", new AgentStatusRequest.Provider());
		ProviderManager.addExtensionProvider("workgroup", "http://jabber.org/protocol/workgroup", new WorkgroupInformation.Provider());
		ProviderManager.addExtensionProvider("ts", "urn:xmpp:session", new SessionTimestampProvider());
		ProviderManager.addIQProvider("robot", "jx:mcs:robot", new RobotIQ.RobotIQProvider());
		ProviderManager.addExtensionProvider("leaveword", "jx:mcs:leaveword", new LeaveWordExtension.LeaveWordProvider());
		ProviderManager.addExtensionProvider("sp", "urn:xmpp:revoke", new RevokeExtension.RevokeExtensionProvider());
		ProviderManager.addExtensionProvider("sp", "urn:xmpp:suborg", new SuborgIdExtension.SuborgIdExtensionProvider());
		ProviderManager.addExtensionProvider("sp", "urn:xmpp:prepare", new JXChatStateExtension.Provider());
		ProviderManager.addExtensionProvider("robot", "jx:mcs:robot", new RobotExtension.Provider());
		ProviderManager.addExtensionProvider("offlineReception", "jx:mcs:offlineReception", new OfflineReceptionExtension.Provider());
		
	}
	
	/**
	 * Private so that getInstance is the only way to obtain the manager; all state lives on that
	 * one instance.
	 */
	private JXMcsUserManager(){
		
	}
	
	/**
	 * Lazily created singleton with double-checked locking on a volatile field.
	 */
	public static JXMcsUserManager getInstance(){
		if(instance == null){
			synchronized (JXMcsUserManager.class) {
				if(instance == null){
					instance = new JXMcsUserManager();
				}
			}
		}
		return instance ;
	}
	
	 private static String buildWorkgroupJid(String skillsId){
		 return JXConfigManager.getInstance().getAppKey() + "_" + skillsId + "@workgroup." + JXConfigManager.xmppDomain ;
	 }
	 
	 private static String getJidNode(String jid){
		 return jid.substring(0, jid.indexOf("@"));
	 }
	 
	 /**
	  * Makes a request of type 1, which requestWorkgroup logs as transferCs, with no extend data,
	  * agent or message.
	  */
	 public final void requestCustomerService(String skillsId) throws JXException{
		 requestWorkgroup(skillsId, 1, null, null,null);
	 }
	 
	 /**
	  * Makes a request of type 3. joinRequestQueue marks the conversation as robot service before
	  * joining, and a robot reply makes it leave any human room of that suborg.
	  */
	 public final void transferToRobot(String skillsId) throws JXException{
		 requestWorkgroup(skillsId, 3, null, null,null);
	 }
	 
	 /**
	  * Scans linearly for an exact match on the room JID string and returns the first match.
	  * Returns null when there is no match, including when the list is empty.
	  */
	 public McsCache getCacheByRoomJID(String roomJid){
		 if(mcsCaches == null) return null;
		 for(int i = 0 ; i < mcsCaches.size(); i ++){
			 if(mcsCaches.get(i).roomJID.equals(roomJid)){
				 return mcsCaches.get(i);
			 }
		 }
		 return null;
	 }
	 
	 /**
	  * Inverse of getJidNode for rooms: session "abc" becomes "abc@" plus the conference domain.
	  * The id is not checked, so a null id yields "null@..." here.
	  */
	 public String getJidFromSessionID(String sessionId){
		 return sessionId + "@" + JXConfigManager.conferenceDomain;
	 }
	 
	/**
	 * An empty suborgId falls back to the org name. The PUT carries no body. Failures, including a
	 * non-200 code in the response JSON, are logged and swallowed, so the caller gets no signal.
	 */
	public synchronized final void submitRobotSatisfy(String suborgId) {
		JXLog.d(Module.mcs, "JXMcsUserManager", "submitRobotSatisfy",
				"submitRobotSatisfy begin , suborgId = " + suborgId);
		if(TextUtils.isEmpty(suborgId)){
			suborgId = JXConfigManager.getInstance().getOrgName();
		}
		StringBuffer uri = new StringBuffer();
		try {
			uri.append("/rest/").append(JXConfigManager.getInstance().getOrgName())
					.append("/").append(JXConfigManager.getInstance().getAppName())
					.append("/satisfy/robot?suborgId=").append(suborgId);
			requestJson(uri.toString(), null, "PUT");
		} catch (Exception e) {
			JXLog.e(Module.mcs, "JXMcsUserManager", "submitRobotSatisfy",
					"submitRobotSatisfy exception", e);
		}
	}

	/**
	 * Reads agentJIDNode and workgroupJIDNode from the response, leaving either one null when its
	 * key is absent; requestWithExclusive treats a missing node as having no exclusive agent. A
	 * non-200 status or any exception leaves the cache as it was and returns it. That value is
	 * null unless an earlier call succeeded.
	 */
	private ExclusiveAgent getExclusiveAgent(String skillsId) {
		if (TextUtils.isEmpty(skillsId)) {
			return null;
		}
		String uri = JXEntityFactory.getInstance().getUri().getExclusiveAgentUri(skillsId);
		String url = JXConfigManager.getInstance().getRequestUrl(uri);
		try {
			// The exclusive agent is fetched over HTTP only while the cached value is null. The
			// cached value is returned for any skillsId until it is reset to null, which happens
			// on failures, session ends and release().
			if (exclusiveAgent == null) {
				JXResponseEntity responseEntity = HttpRequester.execute(
						url, null, "GET");
				int code = responseEntity.getCode();
				String resJson = responseEntity.getContent();
				if (HttpURLConnection.HTTP_OK == code) {
					JXLog.d(Module.mcs, "JXMcsUserManager",
							"getExclusiveAgent",
							"getExclusiveAgent success, ExclusiveAgent = "
									+ resJson);
					JSONObject resJsonObject = new JSONObject(resJson);
					String agentJid = null;
					String workgroupJid = null;
					if (resJsonObject.has("agentJIDNode")) {
						agentJid = resJsonObject.getString("agentJIDNode");
					}
					if (resJsonObject.has("workgroupJIDNode")) {
						workgroupJid = resJsonObject
								.getString("workgroupJIDNode");
					}
					exclusiveAgent = new ExclusiveAgent(
							agentJid, workgroupJid);
				} else {
					JXLog.w(Module.config, "JXMcsUserManager",
							"getExclusiveAgent",
							"getExclusiveAgent failed , code:" + code
									+ ", resjson:" + resJson);
				}
			}
		} catch (Exception e) {
			JXLog.e(Module.mcs, "JXMcsUserManager",
					"getExclusiveAgent",
					"getExclusiveAgent exception =" + e.getMessage(), e);
		}
		return exclusiveAgent;
	}
	
	 /**
	  * needOnlineAgentFirst set to true makes requestWithExclusive use request type 1.
	  */
	 public final synchronized boolean requestExclusiveAgent(String skillsId,String extendData) throws JXException{
		 return requestWithExclusive(skillsId, extendData,true);
	 }
	 
	 /**
	  * Same routing as requestExclusiveAgent, but with request type 2.
	  */
	 public final synchronized boolean requestExclusiveCustomerService(String skillsId,String extendData) throws JXException{
		 return requestWithExclusive(skillsId, extendData,false);
	 }
	 
	 /**
	  * On every call the conversation first drops its unevaluated message. Returns the workgroup
	  * only when all of these hold: the conversation is neither Deactived nor robot service, it
	  * has a skillsId and session id, the MUC manager is set, and the session's room reports
	  * joined. Otherwise returns null. requestWorkgroup uses a non-null result to detect a live
	  * session under a different skillsId.
	  */
	 public final JXWorkgroup getJoinedWorkgroup(String suborgId){
		 JXLog.d(Module.mcs, "JXMcsUserManager", "isNeedRequest", "suborgId: " + suborgId);
		 JXConversation conversation = ChatSessionHelper.getInstance().getConversation(suborgId, ChatType.CUSTOMER_SERVICE);
		 conversation.removeUnevaluatedMessage();
		 if(conversation.getSessionStatus() != SessionStatus.Deactived && conversation.getSessionStatus() != SessionStatus.ROBOT_Service
				 && !TextUtils.isEmpty(conversation.getSkillsId())){
			 String sessionId = conversation.getSessionId();
			 if(TextUtils.isEmpty(sessionId) || multiUserChatManager == null){
				 return null;
			 }
			 String roomJid = getJidFromSessionID(sessionId);
			 MultiUserChat muc = multiUserChatManager.getMultiUserChat(roomJid);
			 if(muc.isJoined()){
				 return new JXWorkgroup(conversation.getSkillsId(),conversation.getSubject());
			 }
		 }
		 return null;
	 }
	 
	 /**
	  * Makes a request of type 2, which requestWorkgroup logs as requestCs.
	  */
	 public synchronized final boolean requestCustomerServiceWithSkills(String skillsId )throws JXException{
		 currentSkillsId = skillsId ;
		 return requestWorkgroup(skillsId, 2,null,null,null);		 
	 }
	 
	 /**
	  * Maps a session id to its room through the MUC manager. initConnection must have run first,
	  * since multiUserChatManager is used without a null check.
	  */
	 final MultiUserChat getSessionChat(String sessionId){
		 String roomJid = getJidFromSessionID(sessionId);
		 return multiUserChatManager.getMultiUserChat(roomJid);
	 }
	 
	 /**
	  * 从客服组的名称的查suborgId
	  * @param skillsId
	  * @return
	  */
	 public final String getSuborgIdBySkills(String skillsId){
		 // ConcurrentHashMap rejects null keys, so a null skillsId throws NullPointerException
		 // here; an unknown skillsId returns null.
		 return suborgIdBySkills.get(skillsId);
	 }
	 
	 /**
	  * 缓存客服组的名称
	  * @param skillsId
	  * @param suborgId
	  * @return
	  */
	 public final String putSuborgIdBySkills(String skillsId, String suborgId){
		 // Nulls are skipped because ConcurrentHashMap cannot hold them. Returns the previous
		 // suborgId. When the same skillsId is listed under several suborgs, the latest listing
		 // wins.
		 if(skillsId == null || suborgId == null){
			 return null;
		 }
		 return suborgIdBySkills.put(skillsId, suborgId);
	 }
	 
	 /**
	  * Returns null without a request when the config disables the feature. An empty suborgId
	  * falls back to the org name, and a cached list for the suborg is returned as is. Otherwise
	  * it GETs the reasons and caches the list only if the whole fetch succeeds. On a failure it
	  * returns the reasons gathered so far, possibly none, without caching them, so the next call
	  * retries.
	  */
	 public synchronized final List<String> getRobotUnsatisfiedReasons(String suborgId){
		 if (!JXConfigManager.getInstance().isRobotUnsatisfiedReasonEnabled()) {
				return null;
			}
		 JXLog.d(Module.mcs, "JXMcsUserManager", "getRobotUnSatisfiedReasons",
					"getRobotUnSatisfiedReasons begin , suborgId = " + suborgId);
		 if(TextUtils.isEmpty(suborgId)){
				suborgId = JXConfigManager.getInstance().getOrgName();
			}
			if (robotUnsatisfiedReasons.get(suborgId) != null) {
				return robotUnsatisfiedReasons.get(suborgId);
			}

			List<String> results = new ArrayList<String>();
			StringBuffer uri = new StringBuffer();
			try {
				uri.append("/rest/").append(JXConfigManager.getInstance().getOrgName()).append("/").append(suborgId)
				.append("/robotNotSatisfyReason/getAllReason");
				JSONObject jsonObject = requestJson(uri.toString(), null, "GET");
				JSONArray resJson = jsonObject.getJSONArray("data");
				if (resJson != null && resJson.length() > 0) {
					for (int i = 0; i < resJson.length(); i++) {
						JSONObject object = resJson.getJSONObject(i);
						results.add(object.getString("reason"));
					}
				}
				robotUnsatisfiedReasons.put(suborgId, results);
			} catch (Exception e) {
				JXLog.e(Module.mcs, "JXMcsUserManager",
						"getRobotUnSatisfiedReasons",
						"getRobotUnSatisfiedReasons exception", e);
			}
			return results;
	 }
	 
	 /**
	  * Returns null for an empty question or on any failure, and an empty list when the response
	  * has no data array. Each data item is cast to String, so a non-string item raises
	  * ClassCastException. That exception is caught and the whole result becomes null.
	  */
	 public static List<String> getRobotSmartBox(String question){
		 if (TextUtils.isEmpty(question)) {
				JXLog.d(Module.mcs, "JXMcsUserManager", "getRobotSmartBox",
						"question is null,check it.");
				return null;
			}
			JXLog.d(Module.mcs, "JXMcsUserManager", "getRobotSmartBox",
					"getRobotSmartBox begin");
			StringBuffer uri = new StringBuffer();
			try {
				uri.append("/rest/").append(JXConfigManager.getInstance().getOrgName())
				.append("/").append(JXConfigManager.getInstance().getAppName()).append("/robot/smartbox");

				JSONObject body = new JSONObject();
				body.put("username", JXEntityFactory.getInstance().getSession().getCurrentXmppUsername());
				body.put("channelNo", JXConfigManager.getInstance().getChannelNo());
				body.put("question", question);

				// requestJson throws on a non-200 code in the response JSON, which lands in the
				// catch below.
				JSONObject resJson = requestJson(uri.toString(),
						body.toString(), "POST");
				List<String> results = new ArrayList<String>();
				if (resJson.has("data")) {
					JSONArray jsonArray = resJson.getJSONArray("data");
					if (jsonArray != null && jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							results.add((String) jsonArray.get(i));
						}
					}
				}
				return results;
			} catch (Exception e) {
				JXLog.e(Module.mcs, "JXMcsUserManager", "getRobotSmartBox",
						"getRobotSmartBox exception", e);
			}
			return null;
	 }
	 
	 
	/**
	 * Detaches the workgroup listeners and the room listeners of every cached room. It also drops
	 * the cached routing data and robot reasons, and clears initialized so initConnection can run
	 * again. It leaves mcsCaches intact: clearAllMcsCache empties it afterwards, because this loop
	 * needs the entries to find the rooms.
	 */
	final void release(){
		 if(workGroupManager != null){
			 workGroupManager.removeInvitationListener(invitationListener);
			 workGroupManager.removeWorkGroupQueueListener(queueListener);
		 }
		 
		 if(mcsCaches != null && mcsCaches.size() > 0){
			 if(multiUserChatManager != null){
				 for(int i = 0 ; i < mcsCaches.size(); i ++){
					 MultiUserChat muc = multiUserChatManager.getMultiUserChat(mcsCaches.get(i).roomJID);
					 muc.removeListeners();
				 }
			 }
		 }
		 alternativeRoutes = null;
		 exclusiveAgent = null;
		 initialized = false ;
		 robotUnsatisfiedReasons.clear();
		 if(JXEntityFactory.getInstance().getKurentoCall() != null) {
			 JXEntityFactory.getInstance().getKurentoCall().onDestroy();
		 }
	 }
	
	/**
	 * Departs every cached session that is still open before tearing down local state. Each entry
	 * whose conversation is not Deactived and has a skillsId gets a depart packet, and the call
	 * waits for the server's reply; failures are only logged. Setting firstConnection back to true
	 * makes the next onConnectionAuthed skip the rejoin.
	 */
	final void clearAllMcsCache(){
		JXLog.i(Module.mcs, "JXMcsUserManager", "clearAllMcsCache", "clearAllMcsCache");
		if(mcsCaches == null){
			return ;
		}
		// The size is read once. If an entry is removed concurrently, get throws, and the empty
		// catch turns that into a skipped entry.
		int size = mcsCaches.size();
		if(size > 0){
			for(int i = 0; i < size; i ++){
				McsCache cache = null;
				try {
					cache = mcsCaches.get(i);
				} catch (Exception e) {
				}
				if(cache != null){
					String sessionId = getJidNode(cache.roomJID);
					String suborgId = ChatSessionHelper.getInstance().getSuborgIdBySession(sessionId);
					JXConversation conversation = ChatSessionHelper.getInstance().getConversation(suborgId, ChatType.CUSTOMER_SERVICE);
					if(conversation.getSessionStatus() != SessionStatus.Deactived
							&& !TextUtils.isEmpty(conversation.getSkillsId())){
						try {
							DepartQueuePacket departPacket = new DepartQueuePacket(buildWorkgroupJid(conversation.getSkillsId()));
							connection.createPacketCollectorAndSend(departPacket).nextResultOrThrow();
						} catch (Exception e) {
							JXLog.e(e.getMessage(), e);
						}
					}
				}
			}
		}
		// release must run before the clear, since it reads mcsCaches to find the rooms whose
		// listeners it removes.
		firstConnection = true ;
		release();
		JXLog.i(Module.mcs, "JXMcsUserManager", "clearAllMcsCache",
				"connection closed normal ,now clear mcsCache cache.");
		if(mcsCaches != null){
			mcsCaches.clear();
		}
	}
	 
	 
	 /**
	  * Makes a type 2 request like requestCustomerServiceWithSkills, forwarding extendData to
	  * joinQueue.
	  */
	 public synchronized final boolean requestCustomerServiceWithData(String skillsId, String extendData)throws JXException{
		 currentSkillsId = skillsId;
		 return requestWorkgroup(skillsId, 2,extendData,null,null);
	 }
	 
	 /**
	  * 获取所有的客服组
	  * @return workgroup list
	  * @throws JXException
	  */
	 public final List<JXWorkgroup> getCustomerServices(String suborgId) throws JXException{
		// Fetches the suborg's workgroups with the session token and retries once, after
		// refreshing the token, when the first attempt gets HTTP 401. Trace: a 401 sets count to 2
		// and loops; a second 401 fails the count <= 1 test and throws. Any other non-200 status,
		// or a body code other than 200, throws JXException. Success replaces the cached list,
		// maps each skillsId to suborgId and saves suborgId as current.
		try {
			checkConnection();			
			List<JXWorkgroup> workgroups = new ArrayList<JXWorkgroup>();
			String uri = JXEntityFactory.getInstance().getUri().getWorkgroupsUri();
			// suborgId is appended as given, without URL encoding. appChannel is added only when a
			// channel number is configured.
			String requestUrl = JXConfigManager.getInstance().getRequestUrl(uri) + "?suborgId=" + suborgId;
			if (!TextUtils.isEmpty(JXConfigManager.getInstance().getChannelNo()))
			{
				requestUrl += "&appChannel=" + JXConfigManager.getInstance().getChannelNo();
			}
			boolean isFetchedCustomerServices = false;
			int count = 1;
			while (count <= 2 && !isFetchedCustomerServices) {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("jxtimeout", "30000");
				headers.put("X-Token", JXEntityFactory.getInstance().getSession().getToken());
				JXResponseEntity responseEntity = JXHttpClient.getInstance().execute(
						requestUrl, headers, null, "GET");
				int code = responseEntity.getCode();
				String resJson = responseEntity.getContent();
				if (HttpURLConnection.HTTP_OK == code) {
					JSONObject resJsonObject = new JSONObject(resJson);
					int responseCode = resJsonObject.getInt("code");
					if (HttpURLConnection.HTTP_OK != responseCode) {
						JXLog.w(Module.mcs, "JXMcsUserManager",
								"getCustomerServices",
								"get customer service error , rest response code:" + responseCode);
						throw new JXException();
					}
					JSONArray workgroupList = resJsonObject.getJSONArray("workgroups");
					for (int i = 0; i < workgroupList.length(); i++) {
						JSONObject object = workgroupList.getJSONObject(i);
						String workgroupName = object.getString("workgroupName");
						// Only the workgroup named exactly "exclusive-workgroup" is dropped; an
						// empty name is kept.
						if (TextUtils.isEmpty(workgroupName) 
								|| !workgroupName.equals("exclusive-workgroup")) {
							String displayName = object.getString("displayName");
							String workgroupJID = object.getString("workgroupJID");
							JXWorkgroup workgroup = new JXWorkgroup(
									workgroupName, displayName);
							workgroup.setWorkgroupJID(workgroupJID);
							workgroups.add(workgroup);
							putSuborgIdBySkills(workgroupName, suborgId);
						}
					}
					this.workgroups.clear();
					this.workgroups.addAll(workgroups);
					JXConfigManager.getInstance().saveSuborgId(suborgId);
					JXConfigManager.getInstance().setSuborgId(suborgId);
					isFetchedCustomerServices = true;
				} else {
					JXLog.w(Module.mcs, "JXMcsUserManager", "getCustomerServices", 
							"http response status code:" + code);
					
					if (HttpURLConnection.HTTP_UNAUTHORIZED == code	&& count <= 1) {
						count++;
						isFetchedCustomerServices = false;
						JXLog.i(Module.mcs, "JXMcsUserManager",
								"getCustomerServices",
								"request rest interface 401, now refresh token...");
						TokenManager.getInstance().refreshToken();
					} else {
						throw new JXException();
					}
				}
			}	
			
			return workgroups;
		} catch (Exception e) {
			JXLog.e(Module.mcs, "JXMcsUserManager", "getCustomerServices", 
					"get customer services list occur error.", e);
			
			// Timeouts become code 1002 and other non-JXException failures become a generic
			// JXException; JXExceptions pass through unchanged.
			if (e instanceof JXException) {
				throw (JXException) e;
			} else if (e instanceof SocketTimeoutException) {
				throw new JXException(1002, "get customer services group timeout.") ;
			} else {
				throw new JXException("get customer services group failed.");
			}
		}
	 }


	/**
	 * 获取服务类型和客服组
	 *
	 * @param suborgId
	 * @return
	 * @throws JXException
	 */
	public final JXCustomerServiceEntity getCustomerServicesWithServiceType(String suborgId) throws JXException {
		// Sends the same request as getCustomerServices, with the same token retry and error
		// mapping, and also returns the service types. Unlike getCustomerServices, workgroupJID is
		// optional here, and each workgroup may carry a serviceId. When the response has no
		// service types, setServerTypes is not called at all.
		try {
			checkConnection();
			JXCustomerServiceEntity jxCustomerServiceEntity = new JXCustomerServiceEntity();
			String uri = JXEntityFactory.getInstance().getUri().getWorkgroupsUri();
			String requestUrl = JXConfigManager.getInstance().getRequestUrl(uri) + "?suborgId=" + suborgId;
			if (!TextUtils.isEmpty(JXConfigManager.getInstance().getChannelNo()))
			{
				requestUrl += "&appChannel=" + JXConfigManager.getInstance().getChannelNo();
			}
			boolean isFetchedCustomerServices = false;
			int count = 1;
			while (count <= 2 && !isFetchedCustomerServices) {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("jxtimeout", "30000");
				headers.put("X-Token", JXEntityFactory.getInstance().getSession().getToken());
				JXResponseEntity responseEntity = JXHttpClient.getInstance().execute(
						requestUrl, headers, null, "GET");
				int code = responseEntity.getCode();
				String resJson = responseEntity.getContent();
				if (HttpURLConnection.HTTP_OK == code) {
					JSONObject resJsonObject = new JSONObject(resJson);
					int responseCode = resJsonObject.getInt("code");
					if (HttpURLConnection.HTTP_OK != responseCode) {
						JXLog.w(Module.mcs, "JXMcsUserManager",
								"getCustomerServicesWithServiceType",
								"get customer service error , rest response code:" + responseCode);
						throw new JXException();
					}
					List<JXServiceType> serviceTypeList = new ArrayList<JXServiceType>();
					if (resJsonObject.has("serviceTypes") && resJsonObject
							.getJSONArray("serviceTypes").length() > 0) {
						JSONArray serviceTypes = resJsonObject.getJSONArray("serviceTypes");
						for (int i = 0; i < serviceTypes.length(); i++) {
							JSONObject object = serviceTypes.getJSONObject(i);
							String serviceTypeId = object.getString("id");
							String serviceTypeName = object.getString("desc");
							JXServiceType jxServiceType = new JXServiceType(serviceTypeId, serviceTypeName);
							serviceTypeList.add(jxServiceType);
						}
					}
					List<JXWorkgroup> workgroups = new ArrayList<JXWorkgroup>();
					JSONArray workgroupList = resJsonObject.getJSONArray("workgroups");
					for (int i = 0; i < workgroupList.length(); i++) {
						JSONObject object = workgroupList.getJSONObject(i);
						String workgroupName = object.getString("workgroupName");
						if (TextUtils.isEmpty(workgroupName)
								|| !workgroupName.equals("exclusive-workgroup")) {
							String displayName = object.getString("displayName");
							String workgroupJID = object.has("workgroupJID") ? object.getString("workgroupJID") : "";
							String serviceTypeId = object.has("serviceId") ? object.getString("serviceId") : null;
							JXWorkgroup workgroup = new JXWorkgroup(
									workgroupName, displayName, serviceTypeId);
							if (!TextUtils.isEmpty(workgroupJID)) {
								workgroup.setWorkgroupJID(workgroupJID);
							}
							workgroups.add(workgroup);
							putSuborgIdBySkills(workgroupName, suborgId);
						}
					}
					this.workgroups.clear();
					this.workgroups.addAll(workgroups);
					jxCustomerServiceEntity.setWorkgroupList(workgroups);
					if (!serviceTypeList.isEmpty()) {
						// Grouping is a nested scan. For example, types t1 and t2 with workgroups
						// w1(t1), w2(no serviceId) and w3(t1) give t1 → [w1, w3] and t2 → [], and
						// w2 appears only in the flat list.
						for (JXServiceType jxServiceType : serviceTypeList) {
							List<JXWorkgroup> jxWorkgroups = new ArrayList<JXWorkgroup>();
							for (JXWorkgroup jxWorkgroup : workgroups) {
								if (jxServiceType.getId().equals(jxWorkgroup.getServiceTypeId())) {
									jxWorkgroups.add(jxWorkgroup);
								}
							}
							jxServiceType.setWorkgroupList(jxWorkgroups);
						}
						jxCustomerServiceEntity.setServerTypes(serviceTypeList);
					}
					JXConfigManager.getInstance().saveSuborgId(suborgId);
					JXConfigManager.getInstance().setSuborgId(suborgId);
					isFetchedCustomerServices = true;
				} else {
					JXLog.w(Module.mcs, "JXMcsUserManager", "getCustomerServicesWithServiceType",
							"http response status code:" + code);

					if (HttpURLConnection.HTTP_UNAUTHORIZED == code && count <= 1) {
						count++;
						isFetchedCustomerServices = false;
						JXLog.i(Module.mcs, "JXMcsUserManager",
								"getCustomerServices",
								"request rest interface 401, now refresh token...");
						TokenManager.getInstance().refreshToken();
					} else {
						throw new JXException();
					}
				}
			}

			return jxCustomerServiceEntity;
		} catch (Exception e) {
			JXLog.e(Module.mcs, "JXMcsUserManager", "getCustomerServicesWithServiceType",
					"get customer services list occur error.", e);

			if (e instanceof JXException) {
				throw (JXException) e;
			} else if (e instanceof SocketTimeoutException) {
				throw new JXException(1002, "get customer services group timeout.");
			} else {
				throw new JXException("get customer services group failed.");
			}
		}
	}

	 /**
	  * Builds a GET with username, channelNo, fid and the question, of which only the question is
	  * URL-encoded. Returns the response's "data" value cast to String, or null when it is absent.
	  * A non-200 body code becomes a JXException through requestJson, and any other failure
	  * becomes a generic JXException.
	  */
	 public static String sendRobotFollow(String fid,String question) throws JXException{	
			StringBuffer uri = new StringBuffer();
			try{
				uri.append("/rest/").append(JXConfigManager.getInstance().getOrgName())
				.append("/").append(JXConfigManager.getInstance().getAppName()).append("/robot/follow");
				String requestUri = uri.toString();
				requestUri += "?username=" + JXEntityFactory.getInstance().getSession().getCurrentXmppUsername();
				requestUri += "&channelNo=" + JXConfigManager.getInstance().getChannelNo();
				requestUri += "&fid=" + fid;
				requestUri +="&question=" + URLEncoder.encode(question, "UTF-8");
				JSONObject resJson = requestJson(requestUri, null, "GET");
				return (String) optJsonValue(resJson, "data");
			}catch(Exception e){
				JXLog.e(Module.mcs, "JXMcsUserManager", "sendRobotFollow",
						"sendRobotFeedBack exception", e);			 
				if(e instanceof JXException){
					throw (JXException) e;
				}
				throw new JXException("sendRobotFeedBack exception.");
			}
	} 
	 
	/**
	 * Runs only while initialized is false, so a call with another connection is ignored until
	 * release resets the flag. It stores the connection and managers before adding listeners,
	 * because the listeners read them. Instance fields such as revokeMessageFilter and
	 * roomMessageListener are declared further down, but they are initialized at construction, so
	 * they are ready here.
	 */
	final void initConnection(XMPPConnection connection){
		if(!initialized){
			initialized = true ;
			this.connection = connection ;
			multiUserChatManager = MultiUserChatManager.getInstanceFor(connection);
			workGroupManager = WorkGroupManager.getInstanceFor(connection) ;
			workGroupManager.addInvitationListener(invitationListener);
			workGroupManager.addWorkGroupQueueListener(queueListener);
			ChatSessionHelper.getInstance().resetSessions();
			// Presences carrying the robot extension go to presenceListener asynchronously.
			// Chat-type messages go to EndMessageListener synchronously, in arrival order.
			StanzaFilter filter = new AndFilter(new StanzaTypeFilter(Presence.class),new StanzaExtensionFilter("robot", "jx:mcs:robot"));
			connection.addAsyncStanzaListener(presenceListener, filter);
			StanzaFilter messagefilter = MessageTypeFilter.CHAT ;
			connection.addSyncStanzaListener(new EndMessageListener(), messagefilter);
			// Groupchat stanzas with a revoke extension reach both revokeMessageListener and
			// roomMessageListener, which is why the room listener skips revoke stanzas itself.
			connection.addSyncStanzaListener(revokeMessageListener, revokeMessageFilter);
			connection.addAsyncStanzaListener(chatStateStanzaListener, chatStateFilter);
			connection.addSyncStanzaListener(roomMessageListener, MessageTypeFilter.GROUPCHAT);
			// The Kurento call helper is optional; release calls its onDestroy.
			if(JXEntityFactory.getInstance().getKurentoCall() != null){
				JXEntityFactory.getInstance().getKurentoCall().init(connection);
			}
		}
		
	}

	 
	/**
	 * Null is ignored, and removing a listener that was never added has no effect.
	 */
	public final void removeMcsStatusListener(JXMcsStatusListener mcsStatusListener){
		if(mcsStatusListener == null){
			return ;
		}
		mcsStatusListeners.remove(mcsStatusListener);
	}
	

	public final void removeUserSelfQueueListener(JXUserSelfQueueListener userSelfQueueListener){
		if(userSelfQueueListener == null){
			return ;
		}
		userSelfQueueListeners.remove(userSelfQueueListener);
	}
	
	/**
	 * Null is ignored and duplicates are skipped, so each listener is notified once per event.
	 */
	public final void addMcsStatusListener(JXMcsStatusListener mcsStatusListener){
		if(mcsStatusListener == null){
			return ;
		}
		if(!mcsStatusListeners.contains(mcsStatusListener)){
			mcsStatusListeners.add(mcsStatusListener);
		}
	}
	
	/**
	 * Follows the same null and duplicate rules as addMcsStatusListener.
	 */
	public final void addUserSelfQueueListener(JXUserSelfQueueListener userSelfQueueListener){
		if(userSelfQueueListener == null){
			return ;
		}
		if(!userSelfQueueListeners.contains(userSelfQueueListener)){
			userSelfQueueListeners.add(userSelfQueueListener);
		}
	}

	/**
	 * Stores a text message locally without sending it, as DELIVERED, with a fresh id and the
	 * current time. isMySent picks the direction. True gives SEND from the current user to
	 * suborgId; false gives RECEIVE from sender to the current user.
	 */
	public static void saveLocalMessage(boolean isMySent ,String suborgId, String sender, String body){
		TextMessage message = (TextMessage) JXMessageUtil.createMessage(Type.TEXT,IDGenerator.createMessageId());
		message.setChatType(ChatType.CUSTOMER_SERVICE);
		message.setStatus(Status.DELIVERED);
		message.setDisplayed(0);
		message.setBarCycle(-1);
		message.setDate(System.currentTimeMillis());
		message.setSuborgId(suborgId);
		String currentUsername = JXEntityFactory.getInstance().getSession().getCurrentUsername();
		Direction direction = isMySent ? Direction.SEND : Direction.RECEIVE;
		message.setDirect(direction);
		message.setFrom(isMySent ? currentUsername: sender);
		message.setTo(isMySent ? suborgId : currentUsername);
		message.setContent(body);
		JXMessageUtil.saveMessage(message);
	}

	/**
	 * Pages customer-service history from REST and merges it into the conversation's cached list.
	 * A null startMessageId asks for the newest page; otherwise the page ends just before the
	 * oldest cached message. fromServer forces the newest page. Only messages not already cached
	 * are returned and saved. Any failure other than a JXException is logged and turned into a
	 * generic JXException.
	 */
	public final List<JXMessage> getMessageHistory(String suborgId, String skillsId, String startMessageId, int limit, boolean fromServer) throws JXException{
		checkConnection();
		List<JXMessage> newMessageList = new ArrayList<JXMessage>();
		try {
			limit -= newMessageList.size();
			JXConversation conversation = ChatSessionHelper.getInstance().getConversation(suborgId, ChatType.CUSTOMER_SERVICE);
			String workgroupId = null ;
			if(skillsId != null){
				JXLog.d(Module.mcs, "JXMcsUserManager", "getMessageHistory", "get message last skillsId = "+ conversation.getSkillsId()
						+" , current skillisid = " + skillsId );
				// For the Aiyoumi supplier type, switching to another skillsId empties the cached
				// list. That type also sends the skillsId as workgroupId, so its history is
				// filtered by workgroup; for other types workgroupId stays null.
				if(!skillsId.equals(conversation.getSkillsId()) && JXConfigManager.getInstance().getConfigInfo().getImSupplierType() == ImSupplierType.Aiyoumi.getValue()){
					conversation.setMessageList(new ArrayList<JXMessage>()) ;
					conversation.setMessageCount(0);
				}
				if (JXConfigManager.getInstance().getConfigInfo().getImSupplierType() == ImSupplierType.Aiyoumi.getValue()) {
					workgroupId = skillsId;
				}
			}
			
			List<JXMessage> cachedMessageList = conversation.getMessageList();
			long startDate = -1;
			// The cached list is kept oldest first, so element 0 is the oldest message. The
			// request asks for messages before that message's date minus one; for example, an
			// oldest date of 1000 gives before=999.
			if (startMessageId != null && !cachedMessageList.isEmpty()) {
				JXMessage beforeMessage = cachedMessageList.get(0);
				startDate = beforeMessage.getDate() - 1;
			}
			List<JXMessage> fetchedMessages;
			if(!fromServer){
				fetchedMessages = getMessageHistoryByRest(suborgId, workgroupId, startDate,limit);
			} else {
				startDate = -1;
				fetchedMessages = getMessageHistoryByRest(suborgId, workgroupId, startDate,limit);
			}

			if(fetchedMessages == null) return newMessageList ;
			// On a newest-page request, a cache holding fewer than limit messages is discarded so
			// the server page replaces it. For example, limit 20 with 5 cached messages drops
			// those 5 before the merge.
			if (startMessageId == null && !cachedMessageList.isEmpty() && cachedMessageList.size() < limit) {
				conversation.getMessageList().clear();
			}
			
			if(!fetchedMessages.isEmpty()){
				// removeAll uses JXMessage equality to drop messages that are already cached. What
				// remains is both the return value and the set to save. The cached messages are
				// then added back to form the merged list.
				fetchedMessages.removeAll(conversation.getMessageList());
				newMessageList.addAll(fetchedMessages);
				fetchedMessages.addAll(conversation.getMessageList());
				// Sorted oldest first: a first page can hold messages newer than the cached ones.
				Collections.sort(fetchedMessages, (a, b) -> Long.compare(a.getDate(), b.getDate()));
				conversation.setMessageList(fetchedMessages);
				conversation.setMessageCount(fetchedMessages.size());
				// The last element of the merged list is the newest message for the conversation
				// preview.
				JXMessage latestMessage = fetchedMessages.get(fetchedMessages.size() - 1);
				// A revoked latest message shows a fixed revoke notice as the body. Latest
				// messages that are neither revoked nor text keep the previous body, and only the
				// message type changes.
				if(latestMessage.getStatus() == Status.REVOKE){
					conversation.setBody("你撤回了一条消息");
				} else {
				if(latestMessage instanceof TextMessage){
					conversation.setBody(((TextMessage)latestMessage).getContent());
				}
				}
				conversation.setMessageType(latestMessage.getType());
				
				// Only a newest-page request moves the conversation's date; paging through older
				// history leaves it untouched.
				if (startMessageId == null) {
					conversation.setDate(latestMessage.getDate());
				}
			} else {
				// An empty page resets the preview to an empty text body.
				conversation.setMessageType(Type.TEXT);
				conversation.setBody("");
			}

			saveMessages(newMessageList);
			
		} catch(Exception e) {
			if(e instanceof JXException){
				throw (JXException) e;
			} else {
				JXLog.e(Module.message, "JXMcsUserManager", "getMessageHistory", 
						"get message history occur exception.", e);
			}
			throw new JXException("get message history occur exception.");
		}
		
		return newMessageList;
	}

	/**
	 * Skips messages already saved by id, except FILE messages, which are saved again each time.
	 */
	private static void saveMessages(List<JXMessage> messages) {
		for (JXMessage message : messages) {
			String messageId = message.getMessageId();
			if (ChatSessionHelper.getInstance().isMessageSaved(messageId)
					&& message.getType() != Type.FILE) {
				continue;
			}

			ChatSessionHelper.getInstance().saveMessage(message);
		}
	}
	
	/**
	 * Requests up to limit chat logs for the visitor, with limit sent as "0," followed by the
	 * count. The before parameter is added only when date is not -1, and workgroupId only when it
	 * is given. Only the body's code field is checked, not the HTTP status. A non-200 code throws
	 * with the server's message when there is one; a SocketTimeoutException becomes 1002.
	 */
	private List<JXMessage> getMessageHistoryByRest(String suborgId, String skillsId,
			long date, int limit) throws JXException {
		String currentUsername = JXEntityFactory.getInstance().getSession().getCurrentUsername();
		JXLog.d(Module.mcs, "JXMcsUserManager", "getMessageHistoryByRest",
				"get message history by rest ,suborgid = " + suborgId + " , date=" + date + " , workgroup = " + skillsId);
		try {
			String uri = JXEntityFactory.getInstance().getUri().getChatLogsUri(currentUsername, JXConfigManager.getInstance().getAppName());
			StringBuilder url = new StringBuilder();
			url.append(JXConfigManager.getInstance().getRequestUrl(uri));
			url.append("?suborgId=").append(suborgId);
			url.append("&limit=0,").append(limit);
			url.append("&isVisitor=").append("true");

			if (date != -1) {
				url.append("&before=").append(date);
			}
			if (!TextUtils.isEmpty(skillsId)) {
				url.append("&workgroupId=").append(skillsId);
			}

			JXResponseEntity responseEntity = HttpRequester.execute(
					url.toString(), null, "GET");
			String resJson = responseEntity.getContent();
			JSONObject resJsonObject = new JSONObject(resJson);
			int code = resJsonObject.getInt("code");
			if (code == HttpURLConnection.HTTP_OK) {
				List<JXMessage> fetchedMessages = toMessageList(currentUsername,resJsonObject);
				JXLog.d(Module.mcs, "JXMcsUserManager", "getMessageHistoryByRest",
						"fetch messages completed.");
				return fetchedMessages ;
			} else {
				String errorMessage = "";
				try {
					errorMessage = resJsonObject.getString("message");
				} catch (Exception e2) {
				}

				JXLog.e(Module.mcs, "JXMcsUserManager", "getMessageHistoryByRest",
						"get message history by rest failed, visitor=" + currentUsername
								+ ",date=" + date + "," + "code=" + code
								+ ",reason=" + errorMessage);
				throw new JXException("get message history occur exception, reason:" + errorMessage);
			}
		} catch (Exception e) {
			JXLog.e(Module.mcs, "JXMcsUserManager", "getMessageHistoryByRest",
					"get message history by rest error, visitor=" + currentUsername + ",date=" + date);
			JXLog.e(Module.mcs, "JXMcsUserManager", "getMessageHistoryByRest", e.getMessage(), e);
			if (e instanceof SocketTimeoutException) {
				throw new JXException(1002,"get message history time out.");
			} else if(e instanceof JXException){
				throw (JXException) e;
			} else {
			throw new JXException("get message history occur exception.");
			}
		}

	}

	/**
	 * Turns parsed log entries into messages, oldest first, skipping entries the body parser
	 * rejects. The conversation here is looked up by appName + "_" + username rather than by
	 * suborgId. When it is found, its id is stamped on each message. Voice messages are marked
	 * read.
	 */
	private List<JXMessage> toMessageList(String currentUsername ,JSONObject json) {
		List<JXMessage> messages = new ArrayList<JXMessage>();
		List<ChatLogEntry> chatLogEntries = parseChatLogs(json);

		String conversationKey = JXConfigManager.getInstance().getAppName() + "_"+ currentUsername;
		JXConversation conversation = ChatSessionHelper.getInstance().getConversation(conversationKey, ChatType.CUSTOMER_SERVICE);

		if (chatLogEntries.isEmpty()) {
			return messages;
		}

		for (ChatLogEntry entry : chatLogEntries) {
			JXMessage message = MessageJsonUtil.getMessageFromRest(entry.id, entry.body);

			if (message == null) {
				continue;
			}
			message.setDate(entry.timestamp);
			
			// An entry counts as the visitor's own (SEND) when its sender does not start with
			// orgName + "#mcs_", it has no type attribute, and it did not come from the robot;
			// every other entry is RECEIVE. For example, with org "o", a message from "o#mcs_a1"
			// is RECEIVE, and one from "o#app_u1" with no type attribute is SEND.
			String agentPrefix = JXConfigManager.getInstance().getOrgName() + "#mcs_";
			Map<String, Object> attributes = message.getAttributes();
			boolean hasTypeAttribute = attributes.get(JXMessageAttribute.TYPE.value())!=null;
			if(!entry.from.startsWith(agentPrefix) && !hasTypeAttribute){
				if(!message.fromRobot()){
					message.setDirect(Direction.SEND);
				}else{
					message.setDirect(Direction.RECEIVE);
				}
			}else{
				message.setDirect(Direction.RECEIVE);
			}
			switch (message.getType()) {
			case FILE:
				ChatSessionHelper.getInstance().prepareMediaMessage(message);
				break;

			// Image, vcard, video and voice history is prepared, marked DOWNLOADING and downloaded
			// on threadPool, one task per message. FILE messages are only prepared.
			case IMAGE:
			case VCARD:
			case VIDEO:
			case VOICE:
				ChatSessionHelper.getInstance().prepareMediaMessage(message);
				
				JXLog.e(Module.mcs, "JXMcsUserManager", "downloadHistory", "download history messageId=" + message.getMessageId());
				message.setStatus(Status.DOWNLOADING);
				
				MessageDownloadTask task = new MessageDownloadTask(
						ChatSessionHelper.getInstance(), message, null, false, false, true);
				
				threadPool.execute(task);
				break;

			case RICHTEXT:
				((RichTextMessage) message).setLocalFile(false);
				break;
			default:
				break;
			}

			if (message != null) {
				if (conversation != null) {
					message.setConversationId(conversation.getId());
				}

				if (message instanceof VoiceMessage) {
					message.setAsRead();
				}

				messages.add(message);
			}
		}
		return messages;
	}

	/**
	 * A missing chatLogs array is logged and yields an empty list. Each entry must carry id, type,
	 * from, to, timestamp and body, even though type and to are not stored. getString throws for a
	 * missing key, which drops that entry alone. The result is sorted oldest first.
	 */
	private static List<ChatLogEntry> parseChatLogs(JSONObject json) {
		JSONArray chatLogsArray = null;
		List<ChatLogEntry> entries = new ArrayList<JXMcsUserManager.ChatLogEntry>();
		try {
			chatLogsArray = json.getJSONArray("chatLogs");

			if (chatLogsArray == null || chatLogsArray.length() <= 0) {
				return entries;
			}
			
			for (int i = 0; i < chatLogsArray.length(); i++) {
				try {
					JSONObject logObject = chatLogsArray.getJSONObject(i);
					ChatLogEntry entry = new ChatLogEntry();
					entry.id = logObject.getString("id");
					
					String type = logObject.getString("type");
					entry.from = logObject.getString("from");
					String to = logObject.getString("to");
					entry.timestamp = logObject.getLong("timestamp");
					entry.body = logObject.getString("body");
					entries.add(entry);
				} catch (Exception e) {
					JXLog.e(Module.mcs, "JXMcsUserManager", "torestmsg", e.getMessage(), e);
				}
			}
		} catch (Exception e) {
			JXLog.e(Module.mcs, "JXMcsUserManager", "torestmsg", e.getMessage(), e);
		}
		
		Collections.sort(entries);

		return entries;
	}

	/**
	 * Rejects a missing message, message id or suborgId with code 9999 before touching the
	 * connection. The revoke message carries the target's id as its content. It is saved locally
	 * before sending and then sent in the room of the conversation's current session. Any failure
	 * in that block becomes 9999.
	 */
	public final void revokeMessage(JXMessage message,String suborgId) throws JXException{
		if (message == null || TextUtils.isEmpty(message.getMessageId()) || TextUtils.isEmpty(suborgId)){
			JXLog.d(Module.mcs, "JXMcsUserManager", "revokeMessage", "jxmessage is unavailable , message = "+message+" , suborgId = "+suborgId);
			throw new JXException(9999, "message is unavailable");
            }
		JXConversation conversation = ChatSessionHelper.getInstance().getConversation(suborgId, ChatType.CUSTOMER_SERVICE);
		String sessionId = conversation.getSessionId();
		try {
			checkConnection();
			String id = IDGenerator.createMessageId() ;
			TextMessage rebokeMessage = (TextMessage) JXMessageUtil.createMessage(Type.REVOKE, id);
			rebokeMessage.setChatType(ChatType.CUSTOMER_SERVICE);
			rebokeMessage.setContent(message.getMessageId());
			rebokeMessage.setTo(suborgId);
			rebokeMessage.setDirect(Direction.SEND);
			rebokeMessage.setSessionId(sessionId);
			ChatSessionHelper.getInstance().saveMessage(rebokeMessage);
			MultiUserChat muc = JXMcsUserManager.getInstance().getSessionChat(sessionId);
			MessageSender.getInstance().sendRevoke(rebokeMessage, muc);
		} catch (Exception e) {
			JXLog.e(Module.mcs, "JXMcsUserManager", "revokeMessage", "revoke message exception , message = " + message + " , sessionid = " + sessionId, e);
			throw new JXException(9999, "revoke exception");
		}

	}
	
	/**
	 * Loads the route table on first use, keyed by main route (workgroup JID plus an optional
	 * agent JID), with the alternative route as the value. A non-200 status or an empty list
	 * leaves the table null, so the next call fetches again. The lookup builds a route from the
	 * given workgroup and agent and relies on AlternativeRoute's equals and hashCode. No match, or
	 * any exception, returns null.
	 */
	private AlternativeRoute getAlternativeWorkGroup(String workgroupJid, String agentJid) {
		try {
			if(alternativeRoutes == null){
				String uri = JXEntityFactory.getInstance().getUri().getImRoutesUri();
				String url = JXConfigManager.getInstance().getRequestUrl(uri);
				JXResponseEntity responseEntity = HttpRequester.execute(
						url, null, "GET");
				int code = responseEntity.getCode();
				String resJson = responseEntity.getContent();
				if (HttpURLConnection.HTTP_OK == code) {
					JXLog.d(Module.mcs, "JXMcsUserManager",
							"getAlternativeWorkGroup",
							"getAlternativeWorkGroup success, result = " + resJson);
					JSONObject resJsonObject = new JSONObject(resJson);
					JSONArray jsonArray = resJsonObject.getJSONArray("imroutes");
					if(jsonArray != null && jsonArray.length() > 0){
						alternativeRoutes = new HashMap<AlternativeRoute, AlternativeRoute>();
						for(int i = 0; i < jsonArray.length(); i ++){
							JSONObject routeJson = jsonArray.getJSONObject(i);
							
							JSONObject mainRouteJson = routeJson.getJSONObject("main");
							String mainWorkgroupJid = mainRouteJson.getString("workgroupJID");
							String mainAgentJid = null;
							if(mainRouteJson.has("agentJID")){
								mainAgentJid = mainRouteJson.getString("agentJID");
							}
							AlternativeRoute mainRoute = new AlternativeRoute(mainWorkgroupJid, mainAgentJid);
							
							JSONObject alernativeRouteJson = routeJson.getJSONObject("alternative");
							String alternativeWorkgroupJid = alernativeRouteJson.getString("workgroupJID");
							String alternativeAgentJid = null;
							if(alernativeRouteJson.has("agentJID")){
								alternativeAgentJid = alernativeRouteJson.getString("agentJID");
							}
							AlternativeRoute alternativeRoute = new AlternativeRoute(alternativeWorkgroupJid, alternativeAgentJid);
							
							alternativeRoutes.put(mainRoute, alternativeRoute);
						}
					}
				} else {
					JXLog.w(Module.config, "JXMcsUserManager", "getAlternativeWorkGroup",
							"getAlternativeWorkGroup failed , code:" + code + ", resjson:" + resJson);
				}
			}
			
			if(alternativeRoutes != null){
				AlternativeRoute currentRoute = new AlternativeRoute();
				currentRoute.setAgentJid(agentJid);
				currentRoute.setWorkgroupJid(workgroupJid);
				
				AlternativeRoute targetRoute = alternativeRoutes.get(currentRoute);
				if(targetRoute != null){
					JXLog.d(Module.mcs, "JXMcsUserManager", "getAlternativeWorkGroup", "get alternative im enable route = " + targetRoute);
					return targetRoute ;
				}
			}
		} catch (Exception e) {
			JXLog.e(Module.mcs, "JXMcsUserManager", "getAlternativeWorkGroup", 
					"get alternative routes exception = " + e.getMessage(), e) ;
		}
		return null ;
	}

	private boolean requestAlternativeWorkGroup(String extendData,int requestType) throws JXException {
		// Starts from the main route appKey + "_exclusive-workgroup" with no agent. If that route
		// has no alternative, both routing caches are reset and 1700 is thrown.
		AlternativeRoute route = getAlternativeWorkGroup(
				JXConfigManager.getInstance().getAppKey() + "_" + exclusiveWorkgroupName, null);
		if(route == null){
			exclusiveAgent = null ;
			this.alternativeRoutes = null;
			JXLog.w(Module.mcs, "JXMcsUserManager", "requestAlternativeWrokGroup",
					"cannot find getAlternativeWorkGroup");
			throw new JXException(
					1700,
					"can't find customer service online in server.");
		}
		String workgroupJidNode = route.getWorkgroupJid();
		String agentJid = route.getAgentJid();

		// Follows the chain of alternative routes. Each 1700 failure looks up the route whose main
		// entry matches the one just tried and retries there. The loop ends only on success, on a
		// route with no further alternative or one already tried, or on any other error.
		List<AlternativeRoute> triedRoutes = new ArrayList<AlternativeRoute>();
		// Trace with routes X→A, A→B and B→A. The first try uses A. A 1700 looks up A and tries B.
		// Another 1700 looks up B, finds A already tried, resets the caches and throws 1700. A
		// failure that is not a JXException becomes 1005.
		triedRoutes.add(route);
		while (true) {
				try {
					return requestWorkgroup(
							JIDUtil.getUsernameFromPrefixName(workgroupJidNode),
							requestType, extendData, agentJid,null);
				} catch (Exception e) {
					if (!(e instanceof JXException)) {
						exclusiveAgent = null;
						this.alternativeRoutes = null;
						throw new JXException(
								1005,
								"request AlternativeWorkGroup failed, occur server internal error.");

					} else {
						JXException jxException = (JXException) e;
						if (jxException.getErrorCode() == 1700) {
							AlternativeRoute routeInLoop = getAlternativeWorkGroup(workgroupJidNode, agentJid);
							if(routeInLoop == null || triedRoutes.contains(routeInLoop)){
								exclusiveAgent = null ;
								this.alternativeRoutes = null;
								JXLog.w(Module.mcs, "JXMcsUserManager", "requestAlternativeWrokGroup",
										"cannot find getAlternativeWorkGroup");
								throw new JXException(
										1700,
										"can't find customer service online in server.");
							}
							workgroupJidNode = routeInLoop.getWorkgroupJid();
							agentJid = routeInLoop.getAgentJid();
							triedRoutes.add(routeInLoop);

						} else {
							exclusiveAgent = null;
							this.alternativeRoutes = null;
							JXLog.w(Module.mcs, "JXMcsUserManager", "requestAlternativeWrokGroup",
									" join AlternativeWorkGroup exception");
							throw jxException;
						}
					}

				}
		}
	}

	/**
	 * Resolves uri against the configured server and returns the parsed body when its code field
	 * is 200. Paths containing "/mcs/getRobotFollow" return the body whatever its code, though a
	 * missing code field still throws and becomes 9999. Other codes throw a JXException that
	 * carries the body's code and message; timeouts give 1002.
	 */
	public static JSONObject requestJson(String uri,String params, String requestMethod) throws JXException{
		String url = JXConfigManager.getInstance().getRequestUrl(uri);
		String resJson = null ;
		try {
			JXResponseEntity responseEntity = HttpRequester.execute(
					url, params, requestMethod);
			resJson = responseEntity.getContent();
			JSONObject resJsonObject = new JSONObject(resJson);
			int code = resJsonObject.getInt("code");
			if(uri.contains("/mcs/getRobotFollow")){
				return resJsonObject ;
			}
			if (HttpURLConnection.HTTP_OK == code) {
				JXLog.d(Module.mcs, "JXMcsUserManager", requestMethod, "response available json =" + resJsonObject);
				return resJsonObject;
			} else {
				String message = null ;
				if(resJsonObject.has("message")){
					message = resJsonObject.getString("message");
				}
				JXLog.e(Module.mcs, "JXMcsUserManager", requestMethod,
						"http response unavailable , uri = " + uri + " , response json =" + resJsonObject);
				throw new JXException(code, message );
				
			}
		} catch (Exception e) {
			JXLog.e(Module.mcs, "JXMcsUserManager", requestMethod,
					"http request error ," + e.getMessage() + " , uri = " + uri + " , response = " + resJson , e);
			if (e instanceof JXException) {
				throw (JXException) e;
			} else if (e instanceof SocketTimeoutException) {
				throw new JXException(1002,"http request time out.");
			} else {
				throw new JXException(9999,"http request occur exception.");
			}
		}
	}
	
	/**
	 * 机器人满意度
	 */
	public final String sendRobotFeedBack(String uid, String aid, boolean useful, String question, String unSatisfiedReason) throws JXException {
		// Returns null without a request when uid or aid is empty. The reason is sent only for a
		// not-useful answer with a non-empty reason, and robotSessionId only when it is known.
		// Returns the response's message value.
		if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(aid)) {
			JXLog.d(Module.mcs, "JXMcsUserManager", "sendRobotFeedBack", "uid or aid is null,check it.");
			return null;
		}
		JXLog.d(Module.mcs, "JXMcsUserManager", "sendRobotFeedBack",
				"send robot feedback ,uid = " + uid + " , aid = " + aid + " , userful" + useful + ", question = " + question + " , unSatisfiedReason = " + unSatisfiedReason);

		StringBuffer uri = new StringBuffer();
		try {
			uri.append("/rest/").append(JXConfigManager.getInstance().getOrgName())
			.append("/").append(JXConfigManager.getInstance().getAppName()).append("/robot/satisfy");
			JSONObject body = new JSONObject();
			body.put("username", JXEntityFactory.getInstance().getSession().getCurrentXmppUsername());
			body.put("channelNo", JXConfigManager.getInstance().getChannelNo());
			body.put("uid", uid);
			body.put("aid", aid);
			body.put("question", question);
			body.put("useful", useful);
			if (!useful && !TextUtils.isEmpty(unSatisfiedReason)) {
				body.put("reason", unSatisfiedReason);
			}

			if (!TextUtils.isEmpty(robotSessionId)) {
				body.put("robotSessionId", robotSessionId);
			}

			JSONObject resJson = requestJson(uri.toString(), body.toString(), "POST");
			return (String) optJsonValue(resJson, "message");

		} catch (Exception e) {
			JXLog.e(Module.mcs, "JXMcsUserManager", "sendRobotFeedBack",
					"sendRobotFeedBack exception", e);
			if (e instanceof JXException) {
				throw (JXException) e;
			}
			throw new JXException("sendRobotFeedBack exception.");
		}
	}

	public final String getCreateOrderUrl(String imSessionId){
		StringBuilder builder = new StringBuilder() ;
		builder.append(JXConfigManager.getInstance().getServerConfig().protocol);
		builder.append("://");
		builder.append(JXConfigManager.getInstance().getServerConfig().ip);
		if(JXConfigManager.getInstance().getServerConfig().port != 0){
			builder.append(":");
			builder.append(JXConfigManager.getInstance().getServerConfig().port);
		}
		String jidNode = JXConfigManager.getInstance().getOrgName() + "%23" 
				+ JXConfigManager.getInstance().getAppName() + "_" + JXEntityFactory.getInstance().getSession().getCurrentUsername();
		return builder.append("/createOrder.html").append("?jidNode=").append(jidNode)
				.append("&app=true&suborgId=").append(JXConfigManager.getInstance().getSuborgId())
				.append("&workgroupId=").append(currentSkillsId)
				.append("&token=").append(JXEntityFactory.getInstance().getSession().getToken())
				.append("&imSessionId=").append(imSessionId)
				.toString();
	}

	/**
	 * Returns the same query as getCreateOrderUrl, without the host and without the imSessionId
	 * parameter.
	 */
	public final String getCreateOrderParams(){
		String jidNode = JXConfigManager.getInstance().getOrgName() + "%23" 
				+ JXConfigManager.getInstance().getAppName() + "_" + JXEntityFactory.getInstance().getSession().getCurrentUsername();
		return "?jidNode=" + jidNode + "&app=true&suborgId=" + JXConfigManager.getInstance().getSuborgId()
				+ "&workgroupId=" + currentSkillsId
				+ "&token=" + JXEntityFactory.getInstance().getSession().getToken();
	}
	
	/**
	 * Posts the open-satisfaction count for the suborg's current session, with sessionId appended
	 * to the path. An unknown suborg returns quietly. Only a 200 reply is logged; other statuses
	 * return normally. Connection problems give 1009 and other failures give 9999.
	 */
	public final void countOpenSatisfy(String suborgId) throws JXException {
		if (TextUtils.isEmpty(suborgId)) {
			throw new JXException("suborgId is empty");
		}
		try {
			checkConnection();
			JXConversation conversation = ChatSessionHelper.getInstance().getConversationBySuborg(suborgId);
			if (null == conversation) {
				return;
			}
			String sessionId = conversation.getSessionId();
			String workgroupId = conversation.getSkillsId();
			String currentUsername = JIDUtil.getUsernameFromJid(connection.getUser());
			String uri = JXEntityFactory.getInstance().getUri().getCountOpenSatisfyUri();
			String requestUrl = JXConfigManager.getInstance().getRequestUrl(uri) + "/" + sessionId;
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("jxtimeout", "30000");
			headers.put("X-Token", JXEntityFactory.getInstance().getSession().getToken());
			headers.put("Content-Type", "application/json");
			JSONObject object = new JSONObject();
			object.put("suborgId", suborgId);
			object.put("ssVisitorId",currentUsername);
			object.put("ssWorkGroupId", workgroupId);
			JXResponseEntity responseEntity = JXHttpClientManager.execute(requestUrl, headers, object.toString(), "POST");
			if (responseEntity != null && HttpURLConnection.HTTP_OK == responseEntity.getCode()) {
				JXLog.i(Module.mcs, "JXMcsUserManager", "countOpenSatisfy", "successs");
			}
		} catch (Exception e) {
			JXLog.i(Module.mcs, "JXMcsUserManager", "countOpenSatisfy", e.toString());
			if (e instanceof JXException) {
				throw (JXException) e;
			}
			throw new JXException(9999, "post countOpenSatisfy is error");
		}
	}
	
	/**
	 * 请求排他性客服
	 */
	private synchronized boolean requestWithExclusive(String skillsId, String extendData, boolean needOnlineAgentFirst)
			throws JXException {
		// Uses the cached exclusive agent when both its workgroup and agent nodes are set,
		// requesting that workgroup with that agent. If a node is missing, or that request fails
		// with 1700, it follows the alternative-route chain. Other JXExceptions reset both routing
		// caches and are rethrown; any other failure resets them and becomes 1005. The local
		// exclusiveAgent shadows the field.
		ExclusiveAgent exclusiveAgent = getExclusiveAgent(skillsId);
		if (exclusiveAgent == null || TextUtils.isEmpty(exclusiveAgent.getAgentJidNode())) {
			JXLog.w(Module.mcs, "JXMcsUserManager", "requestExclusiveCustomerService",
					"cannot find exclusiveAgent");
		}

		int requestType = 1;
		if (!needOnlineAgentFirst) {
			requestType = 2;
		}

		if (exclusiveAgent == null || TextUtils.isEmpty(exclusiveAgent.getWorkgroupJidNode())
				|| TextUtils.isEmpty(exclusiveAgent.getAgentJidNode())) {
			return requestAlternativeWorkGroup(extendData,requestType);
		}

		String workgroupId = JIDUtil.getUsernameFromPrefixName(exclusiveAgent
				.getWorkgroupJidNode());
		try {
			return requestWorkgroup(workgroupId, requestType,extendData, exclusiveAgent.getAgentJidNode(),null);
		} catch (Exception e) {
			if (e instanceof JXException) {
				JXException jxException = (JXException) e;
				if (jxException.getErrorCode() == 1700) {
					return requestAlternativeWorkGroup(extendData,requestType);
				} else {
					this.exclusiveAgent = null;
					this.alternativeRoutes = null;
					JXLog.w(Module.mcs, "JXMcsUserManager", "requestExclusiveCustomerService",
							" join ExclusiveCustomerService exception");
					throw jxException;
				}
			} else {
				this.exclusiveAgent = null;
				this.alternativeRoutes = null;
				throw new JXException(1005,
						"requestExclusiveCustomerService failed, occur server internal error.");
			}
		}

	}
	
	 /**
	  * Gives code 1009 both for a missing connection and for one that is disconnected or not yet
	  * authenticated.
	  */
	 private void checkConnection() throws JXException{
		 if(connection == null){
			 throw new JXException(1009, " connection is null .") ;
		 }
		 if(!connection.isConnected() || !connection.isAuthenticated()){
			 throw new JXException(1009, " connection is null .") ;
		 }
	 }
	 
	/**
	 * Makes a type 1 request; when the message has robot attributes, joinRequestQueue forwards
	 * them as extras.
	 */
	public final void requestCustomerServiceWithMessage(String skillsId, String extendData,
			JXMessage message) throws JXException {
		requestWorkgroup(skillsId, 1, extendData, null, message);
	}
	
	/**
	 * Maps requestType to a log tag: 2 is requestCs, 3 is transferRobot, and any other value is
	 * transferCs. It then checks the connection, gives every queue listener status 1, joins the
	 * workgroup's queue and returns true. Failures become JXException codes that callers branch
	 * on; requestWithExclusive and requestAlternativeWorkGroup treat 1700 as the cue to try
	 * another route.
	 */
	private synchronized boolean requestWorkgroup(String skillsId,int requestType,String extendData, String agentJid, JXMessage message) throws JXException{
		String processTag = "transferCs" ;
		if(requestType == 2){
			processTag = "requestCs" ;
		} else if (requestType == 3) {
			processTag = "transferRobot";
		}
		// suborgId is resolved before the connection check, so the conversation lookups in both
		// the success and the error paths use the suborg from the last workgroup listing.
		String suborgId = getSuborgIdBySkills(skillsId) ;
		try {
			checkConnection();
			for(JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners){
				userSelfQueueListener.onUserSelfStatus(skillsId, 1, null);
			}
			// If the suborg already has a live joined session under a different skillsId, that
			// room is left and its cache entry removed before joining the new queue. A failed
			// leave is only logged.
			JXWorkgroup workgroup = getJoinedWorkgroup(suborgId);
			if(workgroup != null && !workgroup.getMcsId().equals(skillsId)){
				JXLog.w(Module.mcs, "JXMcsUserManager", processTag, "current can't request other workGroup, old = "
						+ workgroup.getMcsId() + ", current :" + skillsId + ", suborgId:" + suborgId);
				JXConversation conversation = ChatSessionHelper.getInstance().getConversation(suborgId, ChatType.CUSTOMER_SERVICE);
				String sessionId = conversation.getSessionId();
				if(!TextUtils.isEmpty(sessionId)){
					String roomJid = getJidFromSessionID(sessionId);
					try {
						MultiUserChat muc = multiUserChatManager.getMultiUserChat(roomJid);
						muc.leave();
					} catch (Exception e) {
						JXLog.w(Module.mcs, "JXMcsUserManager", processTag, "request other group, sessionId = "+sessionId);
					}
					
					McsCache cache = new McsCache(roomJid, skillsId);
					if(mcsCaches!=null && mcsCaches.contains(cache)){
						mcsCaches.remove(cache);
					}
				}
			}
			
			// The workgroup object is looked up by JID from the manager on each call;
			// joinRequestQueue calls setRquestAccepted on it before joining.
			String workgroupJid = buildWorkgroupJid(skillsId); 
			Workgroup tempWorkgroup = workGroupManager.getWorkgroup(workgroupJid);
			joinRequestQueue(skillsId,tempWorkgroup, requestType, extendData, agentJid, message);
			return true ;
		} catch (Exception e) {
			JXLog.e(Module.mcs, "JXMcsUserManager", processTag, "request failed, skillsId:"+skillsId+", type:"+requestType, e);
			if(e instanceof XMPPException.XMPPErrorException){
				XMPPException.XMPPErrorException errorException = (XMPPException.XMPPErrorException) e;
				XMPPError error = errorException.getXMPPError();
				if(error != null){
					// service_unavailable and not_authorized both lead here. The conversation
					// keeps the requested skillsId, and any open session is left and marked
					// Deactived. The code thrown then depends on the error's extensions: offline
					// reception gives 1832 with the server's message, a robot extension gives
					// 1812, and neither gives 1700.
					if (error.getCondition() == XMPPError.Condition.service_unavailable
							|| error.getCondition() == XMPPError.Condition.not_authorized) {
						String condition = error.getCondition().toString() ;
						JXConversation conversation = ChatSessionHelper.getInstance().getConversation(suborgId, ChatType.CUSTOMER_SERVICE);
						conversation.setSkillsId(skillsId);
						String sessioId  = conversation.getSessionId();
						if(!TextUtils.isEmpty(sessioId) && conversation.getSessionStatus() != SessionStatus.Deactived){
							try {
								MultiUserChat muc = multiUserChatManager.getMultiUserChat(getJidFromSessionID(sessioId));
								muc.leave();
							} catch (Exception e2) {
								JXLog.w(Module.mcs, "JXMcsUserManager", processTag, "force robot , leave session failed, sessionId:" + sessioId);
							}
							
							McsCache mcsCache = new McsCache(getJidFromSessionID(sessioId), skillsId);
							if(mcsCaches.contains(mcsCache)){
								mcsCaches.remove(mcsCache);
							}
							conversation.setSessionStatus(SessionStatus.Deactived);
							JXEntityFactory.getInstance().getConversationManager().updateConversation(conversation);
						}
						OfflineReceptionExtension offineReceptionExtension = (OfflineReceptionExtension) error
								.getExtension("offlineReception", "jx:mcs:offlineReception");
						if(offineReceptionExtension != null){
							JXLog.d(Module.mcs, "JXMcsUserManager", processTag, "ext with  offine reception , condition:" + condition);
							String offlineMessage = offineReceptionExtension.getMessage();
							throw new JXException(1832,offlineMessage);
						}
						RobotExtension robotExtension = (RobotExtension) error.getExtension("robot", "jx:mcs:robot");
						if(robotExtension != null){
							JXLog.d(Module.mcs, "JXMcsUserManager", processTag, "ext only with robot, condition:" + condition);
							throw new JXException(1812,
									"can't find customer service online in server, but with robot.");
						}
						JXLog.w(Module.mcs, "JXMcsUserManager", processTag, "hasn't robot or leaveMsg ext.");
						throw new JXException(1700,
								"can't find customer service online in server.");
					} else if(error.getCondition() == XMPPError.Condition.forbidden){
						throw new JXException(1840,"request customer failed, queue User Limit Exceeded.");
					} else if(error.getCondition() == XMPPError.Condition.internal_server_error){
						throw new JXException(1005,"request customer failed, occur server internal error.") ;
					}
				}
		
				throw new JXException("connect failure or server reject this request.") ;
			} else if(e instanceof JXException){
				throw (JXException) e ;
			} else if(e instanceof SmackException.NoResponseException){
				throw new JXException(1002,"request customer service no reponse from server.");
			} else {
				throw new JXException("connect failure or server reject this request.") ;
			}
		}

	}
	
	/**
	 * Joins the queue, sending the user's full JID as metadata plus the configured channel, tags,
	 * info and extras. Type 3 sets ROBOT_Service before the join. A RobotIQ reply hands the
	 * session to the robot. Any other reply only records the skillsId; the Waiting and Actived
	 * states are set later by the invitation and participant listeners.
	 */
	private void joinRequestQueue(String skillsId, Workgroup workgroup, int requestType, String extendData, String agentJid, JXMessage message) throws XMPPException, SmackException {
		Map<String, Object> metaData = new HashMap<String, Object>();
		metaData.put("username", connection.getUser());
		workgroup.setRquestAccepted() ;
		String suborgId = getSuborgIdBySkills(skillsId);
		JXConversation conversation = ChatSessionHelper.getInstance().getConversation(suborgId, ChatType.CUSTOMER_SERVICE);
		if(requestType == 3){
			conversation.setSessionStatus(SessionStatus.ROBOT_Service);
		}
		JXLog.d(Module.mcs, "JXMcsUserManager", "joinRequestQueue", "extendData=" + extendData);
		String extraJson = null;
		// Extras are sent only when the message carries both uid and aid, as a JSON object with
		// jxaid, jxcluid and question. A JSON error leaves extraJson null.
		if (message != null) {
			String uid = message.getStringAttribute(JXMessageAttribute.JXUID.value(), null);
			String aid = message.getStringAttribute(JXMessageAttribute.JXAID.value(), null);
			String question = message.getStringAttribute(JXMessageAttribute.JXQUESTION.value(), null);
			if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(aid)) {
				JSONObject extrasObject = new JSONObject();
				try {
					extrasObject.put("jxaid", aid);
					extrasObject.put("jxcluid", uid);
					extrasObject.put("question", question);
					extraJson = extrasObject.toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		IQ responseIQ = workgroup.joinQueue(metaData, null, requestType, JXConfigManager
						.getInstance().getChannelNo(), extendData, agentJid, extraJson, 
						JXConfigManager.getInstance().getJoinQueueTags(),
						JXConfigManager.getInstance().getJoinQueueInfo(),
						JXConfigManager.getInstance().getJoinQueueExtras()
				);
		if(responseIQ instanceof RobotIQ){
			RobotIQ robotIQ = (RobotIQ) responseIQ ;
			ChatSessionHelper.getInstance().setRobotSessionId(robotIQ.robotId);
			JXLog.d(Module.mcs, "JXMcsUserManager", "joinRequestQueue", "with robot, type:" + requestType + " , robot sessionid = " + robotIQ.sessionId);
			robotSessionId = robotIQ.sessionId;
			conversation.setSkillsId(skillsId);
			conversation.setSessionStatus(SessionStatus.ROBOT_Service);
			JXEntityFactory.getInstance().getConversationManager().updateConversation(conversation);
			// On a transfer to the robot, the human room of the conversation's session is left and
			// its cache entry removed.
			if (requestType == 3) {
				String sessionId  = conversation.getSessionId();
				if(!TextUtils.isEmpty(sessionId)){
					String roomJid = getJidFromSessionID(sessionId);
					try {
						MultiUserChat muc = multiUserChatManager.getMultiUserChat(roomJid);
						muc.leave();
					} catch (Exception e) {
						JXLog.e(Module.mcs, "JXMcsUserManager", "joinRequestQueue", "force robot , leave session failed, sessionId:" + sessionId, e);
					}
					
					McsCache mcsCache = new McsCache(roomJid, skillsId);
					if(mcsCaches != null && mcsCaches.contains(mcsCache)){
						mcsCaches.remove(mcsCache);
					}
				}
			}
			// Each listener gets status 3 with the robot's nickname. When the ZhuiYi robot config
			// is on, getRobotUnsatisfiedReasons runs once per listener; after the first successful
			// fetch it returns the cached list.
			for(JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners){
				userSelfQueueListener.onUserSelfStatus(skillsId, 3, robotIQ.robotNickname);
				if (JXImManager.Config.getInstance().useZhuiYiBot()) {
					getRobotUnsatisfiedReasons(suborgId);
				}
			}
		} else {
			// A human-agent reply clears the robot session id in ChatSessionHelper; cancelWait
			// checks that id before tearing down a room.
			ChatSessionHelper.getInstance().setRobotSessionId(null);
			JXLog.d(Module.mcs, "JXMcsUserManager", "joinRequestQueue", "with customer service, type:" + requestType);
			conversation.setSkillsId(skillsId);
		}
	}

	/**
	 * Ends a wait or session. A user cancel (byServer false) requires the Waiting status, throwing
	 * 1811 otherwise, and departs the queue, logging any error. If the conversation is not
	 * Deactived, no robot session is set and a session id exists, the room is ended (server end
	 * without leaveOnly) or left. A failure there throws 1009 or 9999 before the status changes.
	 * The conversation then becomes Deactived.
	 */
	public final synchronized void cancelWait(String skillsId, boolean byServer, boolean leaveOnly) throws JXException{
		checkConnection();
		String workgroupJid = buildWorkgroupJid(skillsId); 
		JXConversation conversation = null ;
		String suborgId = getSuborgIdBySkills(skillsId); 
		if(!byServer){
			synchronized (conversationLock) {
				conversation = ChatSessionHelper.getInstance().getConversation(suborgId, ChatType.CUSTOMER_SERVICE);	
				if(conversation.getSessionStatus() != SessionStatus.Waiting){
					JXLog.d(Module.mcs,"JXMcsUserManager","cancelWait",
							"session status not in waiting.");
					throw new JXException(1811, "user not in waiting can't cancel wait!") ;
				}			
			}
			try {
				JXLog.d(Module.mcs,"JXMcsUserManager","cancelWait","exit conversation departQueue...");
				workGroupManager.getWorkgroup(workgroupJid).departQueue();
			} catch (Exception e) {
				JXLog.e(Module.mcs,"JXMcsUserManager","cancelWait","departQueue exception.",e);
			}
		} else {
			conversation = ChatSessionHelper.getInstance().getConversation(suborgId, ChatType.CUSTOMER_SERVICE);
		}
		workGroupManager.getWorkgroup(workgroupJid).setRquestAccepted() ;
		String sessionId  = conversation.getSessionId();
		JXLog.i(Module.mcs,"JXMcsUserManager","cancelWait","exitCsConversation conversation:"+conversation);
		if(conversation.getSessionStatus() != SessionStatus.Deactived && TextUtils.isEmpty(ChatSessionHelper.getInstance().getRobotSessionId())){
			if(!TextUtils.isEmpty(sessionId)){
				String roomJid = getJidFromSessionID(sessionId);
				McsCache cache = new McsCache(roomJid, skillsId);
				MultiUserChat muc = multiUserChatManager.getMultiUserChat(roomJid);
				try {
					if (byServer&&!leaveOnly) {
						muc.endSession();
					} else {
						muc.leaveOut();
					}
				}  catch (SmackException.NotConnectedException e) {
					JXLog.e(Module.mcs,"JXMcsUserManager","cancelWait","leaveOut exception, sessionId:" + sessionId, e);
					throw new JXException(1009,"not connected server.");
				} catch(Exception e){
					JXLog.e(Module.mcs,"JXMcsUserManager","cancelWait","leaveOut exception,sessionId:" + sessionId, e);
					throw new JXException(9999,"cancel session exception sessionId=" + sessionId);
				}
				mcsCaches.remove(cache);
			}
		}
		try {
			conversation.setSessionStatus(SessionStatus.Deactived);
			JXEntityFactory.getInstance().getConversationManager().updateConversation(conversation);
			JXLog.w(Module.mcs,"JXMcsUserManager","cancelWait","conversation change to deactive.");
		} catch (Exception e) {
			JXLog.e(Module.mcs, "JXMcsUserManager", "cancelWait", "updateMucStatus exception, skillsId:" + skillsId + ", sessionID:" + sessionId, e);
		}
		// A user cancel sends status 6 and onEnded 1822. A server end without leaveOnly sends
		// status 6 and onEnded 1833. A server call with leaveOnly sends nothing, leaving
		// notification to departedQueue.
		if (!byServer) {
			for (JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners) {
				userSelfQueueListener.onUserSelfStatus(skillsId, 6, null);
				userSelfQueueListener.onEnded(skillsId, 1822);
				exclusiveAgent = null;
				alternativeRoutes = null;
			}
		}
		else if(!leaveOnly){
			for (JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners) {
				userSelfQueueListener.onUserSelfStatus(skillsId, 6, null);
				userSelfQueueListener.onEnded(skillsId, 1833);
				exclusiveAgent = null;
				alternativeRoutes = null;
			}
		}
	}
	
	/**
	 * Handles chat-type messages that mark the end of a robot chat. It ignores messages with an
	 * empty body and those that isRobotChatEndMessage does not recognise. For an end message, the
	 * new-message event is published only if handleRobotChatEnd returns true. The sender's node is
	 * then taken as the session id, that suborg's conversation is set to Deactived, and every
	 * listener gets onEnded 1834 with the skillsId stored for the session.
	 */
	final class EndMessageListener implements StanzaListener {
		@Override
		public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
			if (!(packet instanceof Message)) {
				JXLog.w(Module.message, "JXMcsUserManager", "EndMessageListenner", "packet is not message");
				return;
			}

			Message message = (Message) packet;
			if (TextUtils.isEmpty(message.getBody())) {
				JXLog.i(Module.message, "JXMcsUserManager", "EndMessageListenner", "message body is empty ,skip listen");
				return;
			}
			JXMessage endmessage = JXMessageUtil.isRobotChatEndMessage(message);
            if(endmessage == null) {
                return ;
            }
			if (ChatSessionHelper.getInstance().handleRobotChatEnd(endmessage, message)) {
				JXEventNotifierManager.getInstance().sendNewMessageEvent(endmessage);
			}

			String from = XmppStringUtils.parseBareJid(message.getFrom());
			String sessionId = JXMcsUserManager.getJidNode(from);
			String suborgId = ChatSessionHelper.getInstance().getSuborgIdBySession(sessionId) ;
			JXLog.d(Module.mcs,"JXMcsUserManager","EndMessageListenner","session auto ended sessionId=" + sessionId + ", suborgId=" + suborgId);
			JXConversation conversation = ChatSessionHelper.getInstance().getConversation(suborgId, ChatType.CUSTOMER_SERVICE);
			if(conversation != null) {
				conversation.setSessionStatus(SessionStatus.Deactived);
			}
			String skillsId = JXEntityFactory.getInstance().getConversationDao().getSkillsIdBySession(sessionId);
			for (JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners) {
				userSelfQueueListener.onEnded(skillsId, 1834);
			}
		}
	}

	
	 private final WorkgroupInvitationListener invitationListener = new WorkgroupInvitationListener(){
	        @Override
	        public final void invitationReceived(WorkgroupInvitation invitation) {
	            String roomJID = invitation.getGroupChatName();           
	            String workgroup = invitation.getWorkgroupName();
	            String skillsId = workgroup.substring(0, workgroup.indexOf("@"));
				int index = skillsId.indexOf("_");
				if (index >= 0) {
					skillsId = skillsId.substring(index + 1, skillsId.length());
	            }
	            String sessionId =  JXMcsUserManager.getJidNode(roomJID);
				String suborgId = invitation.getSuborgId();
	            MultiUserChat muc = multiUserChatManager.getMultiUserChat(roomJID);
				JXLog.d(Module.mcs, "JXMcsUserManager", "invitation", "received suborgId=" + suborgId + ", sessionId:" + sessionId
						+ ", skillsId=" + skillsId);

				ChatSessionHelper.getInstance().bindSessionId(sessionId, suborgId);
				// A repeated invitation for a room that is already joined only refreshes the
				// skillsId and re-reports the status. An Actived conversation reports status 4
				// with the cached agent nickname; any other reports status 2 with no name.
				if (muc.isJoined()) {
					JXLog.d(Module.mcs, "JXMcsUserManager", "invitation",
							"session is joined, ignore rejoin, sessionId:"
									+ sessionId);
					JXConversation conversation = ChatSessionHelper.getInstance().getConversation(suborgId, ChatType.CUSTOMER_SERVICE);
	            	conversation.setSkillsId(skillsId);
					if (conversation.getSessionStatus() == SessionStatus.Actived) {
	            		McsCache currentCache = getCacheByRoomJID(roomJID);
	            		String nickName = null ;
	            		if(currentCache != null){
	            			nickName = currentCache.agentNickName;
	            			conversation.setNickname(nickName);
	            		}
	            		for(JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners){
							userSelfQueueListener.onUserSelfStatus(skillsId, 4, nickName);
	            		}
	            	} else {
	            		for(JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners){
							userSelfQueueListener.onUserSelfStatus(skillsId, 2, null);
	            		}
	            	}
	            	
					return;
	            }
				// Listeners are attached before joining so that the join's own presences reach
				// them. A join that gets no response is retried once, and a second failure goes to
				// the catch below.
				synchronized (conversationLock) {
					McsCache mcsCache = new McsCache(roomJID, skillsId);
					try {
						muc.addUserStatusListener(userStatusListener);
						muc.addParticipantStatusListener(participantStatusListener);
						muc.addParticipantListener(participantListener);
						try {
							muc.join(JIDUtil
									.getPrefixUsernameFromJid(connection
											.getUser()));
						} catch (SmackException.NoResponseException e) {
							JXLog.w(Module.mcs, "JXMcsUserManager", "invitation",
									"join session :" + sessionId + " no response, now rejoin.") ;
							muc.join(JIDUtil
									.getPrefixUsernameFromJid(connection
											.getUser()));
						}
						
						if(connection != null){
							//进去会话后 发一个空消息
							try {
								// A message with the hidden extension is sent once after joining;
								// if sending fails, the error is logged and the join stays in
								// place.
								Message hiddenMessage = new Message() ;
								hiddenMessage.addExtension(new HiddenMessageExtension());
								muc.sendMessage(hiddenMessage);
							} catch (Exception e) {
								JXLog.e(Module.mcs, "JXMcsUserManager", "sendHidden",
										"send hidden message error, session:"+getJidNode(muc.getRoom()), e);
							}
						} else {
							JXLog.e(Module.mcs, "JXMcsUserManager", "sendHidden",
									"connection is null, session:"+getJidNode(muc.getRoom()));
						}
						JXLog.d(Module.mcs, "JXMcsUserManager","invitation","skillsId:"+skillsId + ",sessionID:"+sessionId);

						// 以下为修改数据库中的状态操作
						String workgroupName = null;
						try {
							JXConversation conversation = ChatSessionHelper.getInstance().getConversation(suborgId, ChatType.CUSTOMER_SERVICE);
							conversation.setSkillsId(skillsId);
							conversation.setSessionId(sessionId);
							JXWorkgroup jxWorkgroup = null ;
							if(workgroups != null) {
								for (int i = 0; i < workgroups.size(); i++) {
									if (workgroups.get(i).getMcsId().equals(skillsId)) {
										jxWorkgroup = workgroups.get(i);
										break;
									}
								}
							}
							if(jxWorkgroup != null) {
								workgroupName = jxWorkgroup.getDisplayName();
							}
							// A "recall" invitation makes the session Actived at once: it clears
							// the robot session, updates the stored session through the DAO, and
							// reports status 5 with the workgroup's display name. Other
							// invitations set Waiting and report status 2. The display name comes
							// from the last fetched list and is null when the skillsId is not in
							// it.
							if("recall".equals(invitation.getType())){
								// 回呼状态
								ChatSessionHelper.getInstance().setRobotSessionId(null);
								conversation.setSessionStatus(SessionStatus.Actived);
								conversation.setSessionId(sessionId);
								int count = JXEntityFactory.getInstance().getConversationDao().updateMcsSession(suborgId, sessionId, SessionStatus.Actived);
								JXLog.i(Module.mcs,"JXMcsUserManager","invitation","recall Actived updateMcsSession count:"+count);
								for (JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners) {
									userSelfQueueListener.onUserSelfStatus(skillsId, 5, workgroupName);
								}
							} else {
								conversation.setSessionStatus(SessionStatus.Waiting);
								conversation.setSessionId(sessionId);
								JXEntityFactory.getInstance().getConversationManager().updateConversation(conversation);
								for (JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners) {
									userSelfQueueListener.onUserSelfStatus(skillsId, 2, workgroupName);
								}
							}
						} catch (Exception e) {
							JXLog.e(Module.mcs, "JXMcsUserManager", "invitation", "db updateMucStatus exception.", e);	
						}

						// The room is cached even if the conversation update above failed, because
						// that failure is caught separately.
						if (!mcsCaches.contains(mcsCache)) {
							mcsCaches.add(mcsCache);
						}

					} catch (Exception e) {
						// When the join fails, the listeners are removed, the conversation is
						// marked Deactived with this session id, and the queue is departed, with
						// setRquestAccepted run in finally. Each listener then gets status 6 and
						// onEnded 1820, and the routing caches are reset.
						JXLog.e(Module.mcs, "JXMcsUserManager", "invitation", "join session failed!", e);
						muc.removeParticipantStatusListener(participantStatusListener);
						muc.removeUserStatusListener(userStatusListener);
						muc.removeParticipantListener(participantListener);
						try {
							JXConversation conversation = ChatSessionHelper.getInstance().getConversation(suborgId, ChatType.CUSTOMER_SERVICE);
							conversation.setSessionId(sessionId);
							conversation.setSessionStatus(SessionStatus.Deactived);
							JXEntityFactory.getInstance().getConversationManager().updateConversation(conversation);
						} catch (Exception e2) {
							JXLog.e(Module.mcs, "JXMcsUserManager", "invitation",
									"update session state deactive failed, skillsId;" + skillsId + ",sessionID:" + sessionId, e2) ;
						}

						// 在广播之前设置为空闲状态
						try {
							JXLog.d(Module.mcs, "JXMcsUserManager", "invitation", "exit conversation departQueue...");
							workGroupManager.getWorkgroup(workgroup).departQueue();
						} catch (Exception ex) {
							JXLog.e(Module.mcs, "JXMcsUserManager", "invitation",
									"exit conversation departQueue exception.", ex);
						} finally {
							workGroupManager.getWorkgroup(workgroup).setRquestAccepted();
						}
						for (JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners) {
							userSelfQueueListener.onUserSelfStatus(skillsId, 6, null);
							userSelfQueueListener.onEnded(skillsId, 1820);
							exclusiveAgent = null;
							alternativeRoutes = null;
						}
					}
				}
	        }
	    };
	    
	    /**
	     * Forwards workgroup queue events to the listeners, recovering the skillsId from the
	     * workgroup JID as the invitation handler does.
	     */
	    private final WorkGroupQueueListener queueListener = new WorkGroupQueueListener() {

	    	@Override
	    	public final void joinedQueue(String workgroupJID) {
	            
	        }

			// The first departure seen while the workgroup's isdepartFromServer flag is false only
			// sets the flag and returns, with no cleanup or notification. Later departures run
			// cancelWait as a server-side leave that does not end the room. If cancelWait throws,
			// the conversation is forced to Deactived under conversationLock. Either way each
			// listener gets status 6 and onEnded 1823, and the routing caches are reset.
			@Override
	        public final void departedQueue(String workgroupJID) {
	            String skillsId = workgroupJID.substring(0,workgroupJID.indexOf("@"));	
	            int index = skillsId.indexOf("_") ;
	            if(index >= 0){
	            	skillsId = skillsId.substring(index + 1 , skillsId.length());
	            }
				String suborgId = getSuborgIdBySkills(skillsId);
				JXLog.d(Module.mcs, "JXMcsUserManager", "queueListener", "departedQueue, skillsId:" + skillsId + ", suborgId=" + suborgId);
				try {
					Workgroup workgroup = workGroupManager.getWorkgroup(workgroupJID);
					if(!workgroup.isIsdepartFromServer()){
						workgroup.setIsdepartFromServer(true);
						JXLog.d(Module.mcs, "JXMcsUserManager", "queueListener", "set is depart from server");
						return ;
					}
					cancelWait(skillsId, true,true);
	            } catch(Exception e) {
					JXLog.e(Module.mcs, "JXMcsUserManager", "queueListener", "departedQueue, skillsId:" + skillsId, e);
					synchronized (conversationLock) {
						JXConversation conversation = ChatSessionHelper.getInstance().getConversation(suborgId, ChatType.CUSTOMER_SERVICE);
						conversation.setSessionStatus(SessionStatus.Deactived);
						JXEntityFactory.getInstance().getConversationManager().updateConversation(conversation);
					}
				} 
					
				for (JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners) {
					userSelfQueueListener.onUserSelfStatus(skillsId, 6,
							null);
					userSelfQueueListener.onEnded(skillsId, 1823);
					exclusiveAgent = null;
					alternativeRoutes = null;
				}
	        }
	    
	        // Passes the new queue position and update text to the listeners unchanged.
	        @Override
	        public final void queuePositionUpdated(String workgroupJID, int position, String queueUpdate) {
	        	String skillsId = workgroupJID.substring(0,workgroupJID.indexOf("@"));
	            int index = skillsId.indexOf("_") ;
	            if(index >= 0){
	            	skillsId = skillsId.substring(index + 1 , skillsId.length());
	            }
	            for(JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners){
					userSelfQueueListener.onUserSelfQueueUpdate(skillsId, position, queueUpdate);
	            }
	        }

	        @Override
	        public final void queueWaitTimeUpdated(String workgroupJID, int waitTime) {
	            
	        }
	    };
	    
		/**
		 * Applies a revoke sent in a room. The extension names the target message id, and the
		 * stanza id becomes the revoke message's id. Only the suborg conversation's in-memory list
		 * is searched, so a target not loaded there is logged and ignored. A missing suborg
		 * extension leaves suborgId null for the lookup. A found target is marked REVOKE, passed
		 * to onMessageRevoked and announced by two events.
		 */
		private final class RevokeMessageListener implements StanzaListener {

			@Override
			public final void processPacket(Stanza packet) throws SmackException.NotConnectedException {
				if(packet instanceof Message){
					Message message = (Message) packet;
					String id = message.getStanzaId();
					
					RevokeExtension extension = (RevokeExtension) message
							.getExtension("sp", "urn:xmpp:revoke");
					if(extension != null){
						String jxMessageId = extension.getMessageId();
						JXLog.i(Module.message, "JXMcsUserManager", "revoke", "stanzaId:"+id+",jxMessageId:"+jxMessageId);
						if(jxMessageId != null){
							TextMessage revokeMessage = (TextMessage) JXMessageUtil.createMessage(JXMessage.Type.REVOKE, id);
							revokeMessage.setDate(System.currentTimeMillis());
							revokeMessage.setContent(jxMessageId);
							revokeMessage.setDirect(JXMessage.Direction.RECEIVE);
							SuborgIdExtension suborgIdExtension = (SuborgIdExtension) message.getExtension("sp", "urn:xmpp:suborg");
							String suborgId = suborgIdExtension != null ? suborgIdExtension.getSuborgId() : null;
							revokeMessage.setSuborgId(suborgId);
							JXMessage revokeTarget = null ;
							List<JXMessage> messages = ChatSessionHelper.getInstance().getConversation(suborgId, ChatType.CUSTOMER_SERVICE).getMessageList();
							for(JXMessage tempMessage : messages){
								if(tempMessage.getMessageId().equals(jxMessageId)){
									revokeTarget = tempMessage ;
									break ;
								}
							}
							if(revokeTarget != null){
								revokeTarget.setStatus(JXMessage.Status.REVOKE);
								ChatSessionHelper.getInstance().onMessageRevoked(revokeTarget);
								JXEventNotifierManager.getInstance().sendMessageRevoked(revokeMessage);
								JXEventNotifierManager.getInstance().messageStatusChanged(revokeTarget);
							} else {
								JXLog.i(Module.message, "JXMcsUserManager", "revoke", "cannot find revoke target");
							}
					}
				}
			}

		}
}


	 /**
	  * Matches groupchat messages that carry the revoke extension; initConnection registers it
	  * with revokeMessageListener.
	  */
	 private final StanzaFilter revokeMessageFilter = new AndFilter(new StanzaFilter[]{MessageTypeFilter.GROUPCHAT,
	    		new StanzaExtensionFilter("sp", "urn:xmpp:revoke")});

		 private final StanzaListener revokeMessageListener = new RevokeMessageListener();

	    // A message of a session room becomes a received message of its suborg's conversation. The
	    // revoke and chat-state stanzas have their own listeners, and the room's echo of the
	    // visitor's own messages (its nickname is the app key, "_" and the username) is passed over.
	    private final StanzaListener roomMessageListener = new StanzaListener() {
	    	@Override
	    	public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
	    		Message xmppMessage = (Message) packet;
	    		JXMessage message = MessageJsonUtil.parseFromXmpp(xmppMessage);
	    		if (message == null || xmppMessage.getExtension("sp", "urn:xmpp:revoke") != null
	    				|| xmppMessage.getExtension("sp", "urn:xmpp:prepare") != null
	    				|| XmppStringUtils.parseResource(xmppMessage.getFrom()).equals(JXConfigManager.getInstance().getAppKey()
	    						+ "_" + JXEntityFactory.getInstance().getSession().getCurrentUsername())) {
	    			return;
	    		}
	    		// The session id comes from the sender's room JID and maps to the suborg bound by
	    		// the invitation handler. Without a conversation for it, the message is dropped.
	    		// Each kept message raises the unread count by one before it is saved and
	    		// announced.
	    		String sessionId = JIDUtil.getSessionId(xmppMessage.getFrom());
	    		String suborgId = ChatSessionHelper.getSuborgIdBySession(sessionId);
	    		JXConversation conversation = ChatSessionHelper.getConversation(suborgId, ChatType.CUSTOMER_SERVICE);
	    		if (conversation == null) {
	    			return;
	    		}
	    		message.setSessionId(sessionId);
	    		message.setSuborgId(suborgId);
	    		message.setChatType(ChatType.CUSTOMER_SERVICE);
	    		conversation.setUnreadCount(conversation.getUnreadCount() + 1);
	    		ChatSessionHelper.getInstance().saveMessage(message);
	    		JXEventNotifierManager.getInstance().sendNewMessageEvent(message);
	    	}
	    };

	    /**
	     * Unbounded cached pool for history media downloads, receiving one task per media message
	     * from toMessageList.
	     */
	    private ExecutorService threadPool = Executors.newCachedThreadPool();
	    /**
	     * Handles room participant events. joined treats any participant other than the visitor's
	     * own nickname (appKey + "_" + username) as the agent.
	     */
	    private ParticipantStatusListener participantStatusListener = new ParticipantStatusListener() {

	    	 @Override
	    	public void joined(String participant, Presence presence) {

	    		String username = XmppStringUtils.parseResource(participant);
	    		if(username.equals(JXConfigManager.getInstance().getAppKey() + "_"
	    				+ JXEntityFactory.getInstance().getSession().getCurrentUsername() )){
	    			return ;
	    		}
	    		String from = XmppStringUtils.parseBareJid(participant);
	    		String sessionId = JXMcsUserManager.getJidNode(from);
				String suborgId = ChatSessionHelper.getInstance().getSuborgIdBySession(sessionId) ;
	    		JXLog.d(Module.mcs,"JXMcsUserManager","joined","has other user incoming session:"
	    					+sessionId +", username:"+ username+ ", suborgId=" + suborgId);
	    		JXConversation conversation = ChatSessionHelper.getInstance().getConversation(suborgId, ChatType.CUSTOMER_SERVICE);
	    		// Any such join activates the session and records its id. Unless the presence
	    		// status is "member", the agent's nick is read from the MUC item. When the room is
	    		// cached, the nick is stored on the conversation, the cache and the shared McsUser
	    		// state. Every listener then gets status 4 with that nick, which may be null.
	    		synchronized (conversationLock) {
                	conversation.setSessionId(sessionId);
    				conversation.setSessionStatus(SessionStatus.Actived);
	    			JXEntityFactory.getInstance().getConversationManager().updateConversation(conversation);
	    			JXLog.i(Module.mcs,"JXMcsUserManager","joined","has customer service join session. conversaton convert to actived,conversation:"+conversation);	                	
				}

				if (!"member".equals(presence.getStatus())) {
					MUCUser mucUser = MUCUser.from(presence);
					String nick = null;
					if (mucUser != null) {
						MUCItem mucItem = mucUser.getItem();
						if (mucItem != null) {
							nick = mucItem.getNick();
							JXLog.i(Module.mcs, "JXMcsUserManager", "joined", "agent nick=" + nick);
							McsCache mcsCache = getCacheByRoomJID(from);
							if (mcsCache != null) {
								conversation.setNickname(nick);
								mcsCache.setAgentNickName(nick);
								mcsCache.setAgentJidnode(username);

								JXLog.d("AbstractMemberStatusListener setAgentNickName = "
										+ nick);
								JXLog.d("AbstractMemberStatusListener setAgentJidNode = "
										+ username);

								JXImManager.McsUser.getInstance().setAgentNickName(nick);
								JXImManager.McsUser.getInstance().setAgentJidNode(username);
							}
						}

                    }

					for (JXUserSelfQueueListener selfQueueListener : userSelfQueueListeners) {
						selfQueueListener
								.onUserSelfStatus(
										conversation.getSkillsId(),
										4, nick);
					}
				}
	    	}

	    	 // Looks up the conversation with a null suborgId rather than deriving it from the
	    	 // room, and stops when no conversation comes back.
	    	 @Override
			public final void kicked(String participant, String actor, String reason) {
	    		 String username = XmppStringUtils.parseResource(participant);
				JXLog.d(Module.mcs, "JXMcsUserManager", "kick", "nick=" + username + ", reason=" + reason + ", actor:" + actor);
				JXConversation conversation = ChatSessionHelper.getInstance().getConversation(null, ChatType.CUSTOMER_SERVICE);
				if (conversation == null) {
	    			return ;
	    		}
				conversation.setEvaluated(false) ;//被踢出，设为未评价

			}

	    	 // When someone other than the visitor leaves and at most one occupant remains, a
	    	 // one-shot presence listener is attached to the room. On the next participant
	    	 // presence it removes itself. If that presence is unavailable with a status other
	    	 // than "xOut", the conversation becomes Agent_Offline and each status listener gets
	    	 // onMcsOffline with the session's stored skillsId. Any other presence just removes
	    	 // the listener.
	    	 @Override
			public void left(String participant) {
				String from = XmppStringUtils.parseBareJid(participant);
				final String sessionId = JXMcsUserManager.getJidNode(from);
				final MultiUserChat multiUserChat = multiUserChatManager.getMultiUserChat(from);
				final String jx_username = XmppStringUtils.parseResource(participant);
				JXLog.i(Module.mcs, "JXMcsUserManager", "left",
						"has member left sessionId:" + sessionId
								+ ", username:" + jx_username);

	                if (jx_username.equals(JXConfigManager.getInstance().getAppKey() + "_"
	        				+ JXEntityFactory.getInstance().getSession().getCurrentUsername())) {
	                	return ;
					}
				int occupantsCount = multiUserChat.getOccupantsCount();
				final String suborgId = ChatSessionHelper.getInstance().getSuborgIdBySession(sessionId) ;
				JXLog.d(Module.mcs,"JXMcsUserManager","memberStatusListener","participant leaveOut, username:"+jx_username
						+ ", occupantsCount=" + occupantsCount + ", sessionId=" + sessionId + ", suborgId=" + suborgId);
				if(occupantsCount <= 1){
					multiUserChat.addParticipantListener(new PresenceListener() {
							@Override
							public void processPresence(Presence presence) {
								multiUserChat.removeParticipantListener(this);
								String skillsId = JXEntityFactory.getInstance()
										.getConversationDao().getSkillsIdBySession(sessionId);
								if (presence.getType() == Presence.Type.unavailable
										&& !"xOut".equals(presence.getStatus())) {
										synchronized (conversationLock) {
											JXLog.d(Module.mcs, "JXMcsUserManager", "left", "participant offline, username:" + jx_username);
											JXConversation conversation = ChatSessionHelper
													.getInstance().getConversation(
															suborgId,
															ChatType.CUSTOMER_SERVICE);
											if (conversation != null) {
												JXLog.i(Module.mcs,
														"JXMcsUserManager",
														"left",
														"conversation change to Agent_Offline.");
												conversation.setSessionStatus(SessionStatus.Agent_Offline);
												JXEntityFactory
														.getInstance()
														.getConversationManager()
														.updateConversation(conversation);
											}

											for (JXMcsStatusListener mcsStatusListener : mcsStatusListeners) {
												mcsStatusListener
														.onMcsOffline(skillsId);
											}
											return;
										}
								}
								
							}
						});
					}
			}

	    	 @Override
	    	public void banned(String jid, String actor, String reason) {
	    	}

	    	 @Override
			public void nicknameChanged(String participant, String newNickname) {
		}
	    };

	    /**
	     * True at start and after clearAllMcsCache, so the next onConnectionAuthed skips the
	     * rejoin.
	     */
	    private boolean firstConnection = true ;
	    /**
	     * On each later authentication, gives every listener status 8 with no skillsId, then walks
	     * the cached rooms up to the size read at the start. Waiting sessions become Deactived
	     * without a rejoin, and Deactived or robot sessions are skipped. Any other session is
	     * rejoined and set to Agent_Offline until a participant join makes it Actived; a join that
	     * gets no response is retried once.
	     */
	    final  void onConnectionAuthed(XMPPConnection connection){
	    	if(firstConnection){
	    		firstConnection = false ;
	    		return ;
	    	}
	    	JXLog.d(Module.mcs,"JXMcsUserManager","checkSession", "connection auth success.");
    		for(JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners){
    			userSelfQueueListener.onUserSelfStatus(null, 8, null);
    		}
    		
	    	if(mcsCaches == null){
	    		return ;
	    	}
	    	int size = mcsCaches.size() ;
	    	for(int i = 0; i < size ; i ++){
	    		McsCache oldCache = mcsCaches.get(i);
	    		if (oldCache != null) {
		    		String jidNode = getJidNode(oldCache.roomJID);
		    		String suborgId = ChatSessionHelper.getInstance().getSuborgIdBySession(jidNode) ;
		    		JXLog.d(Module.mcs,"JXMcsUserManager","rejoinAfterAuthed","rejoin sessionId="+jidNode + ", suborgId=" + suborgId);
		    		JXConversation conversation = ChatSessionHelper.getInstance().getConversation(suborgId, ChatType.CUSTOMER_SERVICE);
		    		if(conversation.getSessionStatus() == SessionStatus.Waiting){
		    			conversation.setSessionStatus(SessionStatus.Deactived);
		    		} else if(conversation.getSessionStatus() == SessionStatus.Deactived ||
		    				conversation.getSessionStatus() == SessionStatus.ROBOT_Service){
		    			JXLog.d(Module.mcs,"JXMcsUserManager","rejoinAfterAuthed" ,
		    					"check session status, sessionId:"+jidNode+", last session is deactived or robot.");
		    		} else {
		    			 String sessionId = jidNode ;
		                 if(TextUtils.isEmpty(sessionId)){
		                	JXLog.d(Module.mcs,"JXMcsUserManager","rejoinAfterAuthed",
		                			"sessionId is empty, ignore join, conversation:" + conversation);
		                 } else {
		                	 JXLog.d(Module.mcs,"JXMcsUserManager","rejoinAfterAuthed","join session : " + sessionId);
		                	 String roomJid = getJidFromSessionID(sessionId);
		                     MultiUserChat muc = multiUserChatManager.getMultiUserChat(roomJid);
		                     muc.addUserStatusListener(userStatusListener);
			                 muc.addParticipantStatusListener(participantStatusListener);
			                 muc.addParticipantListener(participantListener);
		                     try {
		                    	 try {
									 synchronized (conversationLock) {
										 conversation.setSessionStatus(SessionStatus.Agent_Offline);
										 muc.join(JIDUtil
												 .getPrefixUsernameFromJid(connection
														 .getUser()));
										 conversation.setSessionId(sessionId);
										 McsCache mcsCache = new McsCache(roomJid, conversation.getSkillsId());
										 if (!mcsCaches.contains(mcsCache)) {
											 mcsCaches.add(mcsCache);
										 }
									 }
		                    	 } catch (SmackException.NoResponseException e) {
									synchronized (conversationLock) {
										muc.join(JIDUtil.getPrefixUsernameFromJid(connection.getUser()));
										McsCache mcsCache = new McsCache(roomJid, conversation.getSkillsId());
										if (!mcsCaches.contains(mcsCache)) {
											mcsCaches.add(mcsCache);
										}
									}
		                    	 }
							} catch(Exception e){
								// A failed rejoin marks the conversation Deactived, removes the
								// room listeners, reports status 6 with the conversation subject
								// and onEnded 1820, and resets the routing caches.
								JXLog.e(Module.mcs,"JXMcsUserManager","rejoinAfterAuthed","join session failed!",e) ;
								conversation.setSessionStatus(SessionStatus.Deactived);
				            	JXEntityFactory.getInstance().getConversationManager().updateConversation(conversation);
				            	muc.removeParticipantListener(participantListener);
			                    muc.removeUserStatusListener(userStatusListener);
			                    muc.removeParticipantStatusListener(participantStatusListener);
			                    // 在广播之前设置为空闲状态
			                    JXLog.e(Module.mcs,"JXMcsUserManager","rejoinAfterAuthed","join failed, session:"+sessionId, e);
			                    for (JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners) {
									userSelfQueueListener.onUserSelfStatus(conversation.getSkillsId(),
											6, conversation.getSubject());
									userSelfQueueListener.onEnded(conversation.getSkillsId(), 1820);
			                        exclusiveAgent = null;
			            	        alternativeRoutes = null;
			                    }
							}
		                 }
		    		}
	    		}
	    	}   	
	    }

	 /**
	  * Receives only presences with the robot extension, as set by initConnection's filter. The
	  * suborg extension selects the conversation, whose skillsId is kept in lastSkillsId, so a
	  * missing conversation reuses the previous value. A "joinQueue" action sends onEnded 1842 to
	  * every listener. Presences without a suborg extension are only logged.
	  */
	 public StanzaListener presenceListener = new StanzaListener() {
			String lastSkillsId ;
		 @Override
		 public void processPacket(Stanza packet) throws SmackException.NotConnectedException{
			 	if(!(packet instanceof Presence)){
			 		return ;
			 	}
				Presence presence = (Presence) packet;
				RobotExtension robotExt = (RobotExtension) presence.getExtension("robot","jx:mcs:robot");
				SuborgIdExtension suborgIdExtension = (SuborgIdExtension)presence.getExtension("sp","urn:xmpp:suborg");
				if(suborgIdExtension != null){
					String suborgId = suborgIdExtension.getSuborgId() ;
					JXConversation conversation = ChatSessionHelper.getInstance().getConversation(suborgId, ChatType.CUSTOMER_SERVICE);
					if(conversation != null){
						lastSkillsId =conversation.getSkillsId();
					}
					if (robotExt != null){
						if (robotExt.getAction().equals("joinQueue")){
							JXLog.e(Module.mcs, "JXMcsUserManager", "presence listener", "get transfer presence");
							for (JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners) {
								userSelfQueueListener.onEnded(lastSkillsId, 1842);
							}
						}
					}
				} else {
					JXLog.w("presence packet not contains suborgId extension:" + packet.toXML());
				}
		 }
	 };
	 
	 
     private ParticipantUserStatusListener userStatusListener = new ParticipantUserStatusListener() {

                    @Override
					public final void kicked(String jid, String actor, String reason) {
						// Handles the visitor itself being kicked; jid here is the room JID. The
						// room's cache entry is removed, and the conversation becomes Deactived
						// only if that room is its current session, so a stale room does not close
						// a newer one.
						synchronized (conversationLock) {
							String sessionId = JXMcsUserManager.getJidNode(jid);
							String suborgId = ChatSessionHelper.getInstance().getSuborgIdBySession(sessionId);
							JXLog.i(Module.mcs, "JXMcsUserManager", "kicked", " kick session:" + sessionId + ", actor:" + actor
									+ ",suborgId:" + suborgId);
							McsCache cache = new McsCache(jid, null);
							if (mcsCaches != null) {
								mcsCaches.remove(cache);
							}

							JXConversation conversation = ChatSessionHelper.getInstance().getConversation(suborgId, ChatType.CUSTOMER_SERVICE);
							if (sessionId.equals(conversation.getSessionId())) {
								conversation.setSessionStatus(SessionStatus.Deactived);
								JXEntityFactory.getInstance().getConversationManager().updateConversation(conversation);
							}
						}
					}

                    @Override
					public final void banned(String jid, String actor, String reason) {
						// Only logged; no state changes.
						JXLog.i(Module.mcs, "JXMcsUserManager", "banned", " banned session:" + getJidNode(jid) + ", actor:" + actor);
                    }

            };
            
      /**
       * Acts only on presences that carry a MUC destroy element. Conversations already Deactived
       * are ignored, as are Waiting ones whose current session is a different room.
       */
      private PresenceListener participantListener =  new PresenceListener() {

                    @Override
                    public final void processPresence(Presence presence) {
                    	MUCUser user = MUCUser.from(presence);    
                    	if(user == null){
                    		return ;
                    	}
                    	final Destroy destroy = user.getDestroy() ;
                    	if(destroy == null){
                    		return ;
                    	} 
						String from = XmppStringUtils.parseBareJid(presence.getFrom());
						final String sessionId = JXMcsUserManager.getJidNode(from);
						String suborgId = ChatSessionHelper.getInstance().getSuborgIdBySession(sessionId) ;
						JXLog.d(Module.mcs,"JXMcsUserManager","detroyPres","destroy session :"+sessionId + ",suborgId=" + suborgId);
						synchronized (destroyLock) {					           	                 
			                     String skillsId = JXEntityFactory.getInstance().getConversationDao().getSkillsIdBySession(sessionId); 
			                     JXConversation conversation = ChatSessionHelper.getInstance().getConversation(suborgId, ChatType.CUSTOMER_SERVICE);
		            			 String workgroupJid = buildWorkgroupJid(skillsId);
		            			 
			            		 if(conversation.getSessionStatus() == SessionStatus.Deactived){
			            			 JXLog.d(Module.mcs,"JXMcsUserManager","detroyPres","session is deactived, don't callback :"+sessionId);
			            			 return ;
			            		 }
			            		 if(conversation.getSessionStatus() == SessionStatus.Waiting && !sessionId.equals(conversation.getSessionId())){
			            			 JXLog.d(Module.mcs,"JXMcsUserManager","detroyPres","session is waiting, don't callback :"+sessionId);
			            			 return ;
			            		 }
			                     if (conversation != null) {	
			                    	 if(sessionId.equals(conversation.getSessionId())){
			                    		 JXLog.w(Module.mcs,"JXMcsUserManager","detroyPres","conversation change to deactive.");
										 conversation.setSessionStatus(SessionStatus.Deactived);
										 JXEntityFactory.getInstance().getConversationManager().updateConversation(conversation);
			                    	 }		            	                          
			                     }
			                     // The room's listeners and cache entry are removed, and
			                     // setRquestAccepted is called, even when the destroyed room is
			                     // not the conversation's current session.
			                     MultiUserChat muc = multiUserChatManager.getMultiUserChat(from);
			                     muc.removeListeners();
			                     
		            	         McsCache mcsCache = new McsCache(from, skillsId);
		            	         mcsCaches.remove(mcsCache);
			                	 workGroupManager.getWorkgroup(workgroupJid).setRquestAccepted();
			            	 	 String agentName = null ;
			            	 	 McsCache currentCache = getCacheByRoomJID(from);
			            	 	 if(currentCache != null){
			            	 		agentName = currentCache.agentNickName;
			            	 	 }

								// One specific destroy reason string is reported as onEnded 1834,
								// and every other reason as 1821. Both paths first send status 6
								// with agentName and reset the routing caches.
								if (destroy.getReason() != null && destroy.getReason().equals("xTimeout20160815_v3dot2dot9")) {
									JXLog.e(Module.mcs, "JXMcsUserManager", "detroyPres", "time out over session");
								for (JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners) {
									userSelfQueueListener.onUserSelfStatus(skillsId,
											6, agentName);
									userSelfQueueListener.onEnded(skillsId, 1834);
			                			exclusiveAgent = null;
			                			alternativeRoutes = null;
			                   		}		
									return ;
								}
			                    for (JXUserSelfQueueListener userSelfQueueListener : userSelfQueueListeners) {
									userSelfQueueListener.onUserSelfStatus(skillsId,
											6, agentName);
									userSelfQueueListener.onEnded(skillsId, 1821);
									
									exclusiveAgent = null;
									alternativeRoutes = null;

			                			}
							}
                    }
            };
		
            
      /**
       * Returns one page of common questions for the current suborg, or null on any failure. Mode
       * 0 sends channelNo=-1; other modes send the configured channel. The GET passes "{}" as its
       * params argument. Each record needs id and question; answer is optional.
       */
      public static List<JXCommonQuestion> getCommonQuestions(int pageNum, int pageSize) {
		JXLog.d(Module.config, "JXMcsUserManager", "get common question", "getCommonQuestion begin"
				   + " , suborgId = " + JXConfigManager.getInstance().getSuborgId()
				   + " , pageNo = " + pageNum + " , pageSize = " + pageSize);
         StringBuffer uri = new StringBuffer();
         try {
				uri.append("/rest/").append(JXConfigManager.getInstance().getOrgName())
						.append("/").append("commonQuestion");
                 uri.append("?suborgId=" + JXConfigManager.getInstance().getSuborgId());
				uri.append("&pageNo=" + pageNum); // 页码
				uri.append("&pageSize=" + pageSize); // 每页条数

                 int mode = JXConfigManager.getInstance().getConfigInfo().getCommonQuestionMode();
				if (mode == 0) {
					uri.append("&channelNo=-1");
				} else {
                	 uri.append("&channelNo=" + JXConfigManager.getInstance().getChannelNo());
                 }
                 JSONObject body = new JSONObject();
                
                 JSONObject resJson = requestJson(uri.toString(),body.toString(),"GET");
                 JSONObject data = resJson.getJSONObject("data");
                 JSONArray jar = data.getJSONArray("records");
                
                 List<JXCommonQuestion> results = new ArrayList<JXCommonQuestion>();
				if (jar != null && jar.length() > 0) {
					for (int i = 0; i < jar.length(); i++) {
                 		JXCommonQuestion questionobj = new JXCommonQuestion();
                 		questionobj.setId(jar.getJSONObject(i).getString("id"));
						questionobj.setQuestion(jar.getJSONObject(i).getString(
								"question"));
                 		if (jar.getJSONObject(i).has("answer")) {
							questionobj.setAnswer(jar.getJSONObject(i).getString(
									"answer"));
                 		}
                 		results.add(questionobj);
                 	}
                 }
                 return results;
		} catch (Exception e) {
			JXLog.e(Module.config, "JXMcsUserManager", "get common question",
					"getCommonQuestion exception", e);
         }

		return null;
	}

	/**
	 * Holds one chatLogs item with just the fields toMessageList uses. The raw Comparable casts
	 * its argument, so a sorted list must hold only entries of this type.
	 */
	static final class ChatLogEntry implements Comparable {
		String id;
		String from;
		long timestamp;
		String body;

		@Override
		public int compareTo(Object another) {
			ChatLogEntry entry = (ChatLogEntry) another;

			// Oldest first; Collections.sort in parseChatLogs relies on this order.
			return Long.compare(this.timestamp, entry.timestamp);
		}
	}

	/**
	 * Returns null only for an absent key. With org.json a JSON null value comes back as
	 * JSONObject.NULL, so the String casts in the callers would throw for it.
	 */
	private static Object optJsonValue(JSONObject json, String key) throws JSONException{
		if(json.has(key)){
			 return json.get(key) ;
		}
		return null ;
	}

	/**
	 * Holds a single listener, replaced on each call. Setting it to null makes incoming chat
	 * states be dropped.
	 */
	public final void setChatStateListener(JXChatStateListener chatStateListener){
        this.chatStateListener = chatStateListener;
    	
	}

    private JXChatStateListener chatStateListener = null ;
    /**
     * Matches normal-type messages carrying the prepare extension; groupchat messages with that
     * extension are excluded here and skipped by roomMessageListener too.
     */
    private final StanzaFilter chatStateFilter = new AndFilter(new StanzaFilter[]{
            MessageTypeFilter.NORMAL,
                new StanzaExtensionFilter("sp", "urn:xmpp:prepare")});
    /**
     * Dispatches the peer's typing states. Composing with text calls onTextChange; composing with
     * empty text, or gone, calls onStop; recording calls onRecording. Other states are ignored.
     * The session id comes from the sender's JID, and a composing message is cast to TextMessage.
     */
    private final StanzaListener chatStateStanzaListener = new StanzaListener() {
        @Override
        public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
            if (!(packet instanceof Message)) {
                return;
            }
            Message newMessage = (Message) packet;
            JXChatStateExtension stateExtension = (JXChatStateExtension) newMessage.getExtension(
                    "sp", "urn:xmpp:prepare");
            if (stateExtension == null || chatStateListener == null) {
                return;
            }

            final String sessionId = JIDUtil.getSessionId(newMessage.getFrom());
            if(stateExtension.getState().equals("composing")) {
                final JXMessage message = MessageJsonUtil.parseFromXmpp(newMessage);
				if (message == null) {
					JXLog.d(Module.mcs, "JXMcsUserManager", "chatStateMessageListener", "message is none , session id =" + sessionId);
					return;
                }
                final TextMessage textMessage = (TextMessage) message;
				if (TextUtils.isEmpty(textMessage.getContent())) {
                    chatStateListener.onStop( sessionId);
					JXLog.d(Module.mcs, "JXMcsUserManager", "chatStateMessageListener", "get chat state gone message , session id =" + sessionId);
				} else {
                    chatStateListener.onTextChange(textMessage.getContent(), sessionId);
                }
            } else if(stateExtension.getState().equals("recording")) {
                chatStateListener.onRecording(sessionId);
            } else if(stateExtension.getState().equals("gone")) {
                chatStateListener.onStop(sessionId);
				JXLog.d(Module.mcs, "JXMcsUserManager", "chatStateMessageListener", "get chat state gone message , session id =" + sessionId);
            }
        }
    };
    
	/**
	 * Sends the visitor's typing state to the current session room. Nothing is sent when the
	 * config's isIMUseWebRtcCall flag is off or the state is not composing, recording or gone. A
	 * null state throws on equals. A suborg without a conversation is logged and skipped.
	 */
	public static void sendChatStateMessage(final String suborgId, String state, String content) {
		if (!JXConfigManager.getInstance().getConfigInfo().isIMUseWebRtcCall()) return;
		if (!state.equals("composing") && !state.equals("recording") && !state.equals("gone")) {
            JXLog.e(Module.mcs, "JXMcsUserManager", "sendChatStateMessage",
                    "is not correct state , state = " + state);
			return;
        }
		
		String id = IDGenerator.createMessageId();
		TextMessage text = (TextMessage) JXMessageUtil.createMessage(Type.CHATSTATE, id);
        text.setChatType(ChatType.CUSTOMER_SERVICE);
        text.setContent(content);
        
		JXConversation conversation = ChatSessionHelper.getInstance().getConversation(suborgId, ChatType.CUSTOMER_SERVICE);
		if (conversation == null) {
			JXLog.e(Module.mcs, "JXMcsUserManager", "sendChatStateMessage",
                   "conversation is null suborgId=" + suborgId);
            return;
        }

        String sessionId = conversation.getSessionId();        
        MultiUserChat muc = JXMcsUserManager.getInstance().getSessionChat(sessionId);
		MessageSender.getInstance().sendChatState(muc, text, state);
    }

	/**
	 * Calls the robot-follow endpoint, whose responses requestJson returns whatever their code.
	 * Returns the "answer" value, or null when it is absent. Only the question is URL-encoded, and
	 * any failure becomes a JXException.
	 */
	public static String getRobotFollowAnswer(String fid, String question) throws JXException {
        StringBuffer uri = new StringBuffer();
        try{
			uri.append("/mcs/getRobotFollow?orgName=").append(JXConfigManager.getInstance().getOrgName()).append("&appName=")
					.append(JXConfigManager.getInstance().getAppName()).append("&username=")
					.append(JXEntityFactory.getInstance().getSession().getCurrentXmppUsername())
					.append("&channelNo=").append(JXConfigManager.getInstance().getChannelNo()).append("&fid=").append(fid)
					.append("&question=").append(URLEncoder.encode(question, "UTF-8"));
			JSONObject resJson = requestJson(uri.toString(), null, "GET");
            return (String) optJsonValue(resJson,"answer");
        }catch(Exception e){
            JXLog.e(Module.mcs, "JXMcsUserManager", "sendFabrikamRobotFollow",
                    "sendFabrikamRobotFollow exception", e);
            if(e instanceof JXException){
                throw (JXException) e;
            }
            throw new JXException("sendFabrikamRobotFollow exception.");
        }
    }
}
