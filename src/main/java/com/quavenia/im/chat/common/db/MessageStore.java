/*
 * Stores conversations and messages in SQLite, in a file named after the user. open swaps the
 * shared instance; the static update helpers write through it and do nothing while none is open.
 * Enums are kept as their names and read back with Enum.valueOf, null staying null, and message
 * attributes are kept as one JSON text. Saves replace any row sharing the key: message_id for
 * messages, suborg and session together for conversations, where a null session is written as an
 * empty text and read back as null.
 */
package com.quavenia.im.chat.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.quavenia.im.chat.common.message.JXConversation;
import com.quavenia.im.chat.common.message.JXMessage;
import com.quavenia.im.chat.common.message.JXMessageUtil;
import com.quavenia.im.chat.common.message.TextMessage;
import com.quavenia.im.util.log.JXLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The current user's database of conversations and messages (one file per user). A conversation
 * has one row per suborg and session; a session-less row has the session "".
 */
public class MessageStore extends SQLiteOpenHelper {

    /**
     * Table names for the query, insert and update calls; they must match the names created in
     * onCreate.
     */
    private static final String CONVERSATION = "conversation";
    private static final String MESSAGE = "message";
    /**
     * Written only inside the synchronized open, read without a lock by getInstance and the static
     * update helpers.
     */
    private static MessageStore current;

    private MessageStore(Context context, String username) {
        // Schema version 1; a username "u1" gives the file "jx_u1.db".
        super(context, "jx_" + username + ".db", null, 1);
    }

    /**
     * Opens the database of this user; the previous user's is closed.
     */
    public static synchronized MessageStore open(Context context, String username) {
        if (current != null) {
            // The earlier user's helper is closed before being replaced, so its database does not
            // stay open alongside the new one.
            current.close();
        }
        current = new MessageStore(context, username);
        return current;
    }

    /** The database opened last, or null before any. */
    public static MessageStore getInstance() {
        return current;
    }

    /** Writes the message's current state. */
    public static void updateMessage(JXMessage message) {
        // Before any open, the write is dropped without an error.
        if (current != null) {
            current.saveMessage(message);
        }
    }

    /** Writes the conversation's row of its current session. */
    public static void updateConversation(JXConversation conversation) {
        if (current != null) {
            current.saveConversation(conversation);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The two-column primary key is what lets saveConversation's replace keep one row per
        // suborg and session; session_id being NOT NULL is why session() maps null to an empty
        // text.
        db.execSQL("CREATE TABLE conversation (suborg_id TEXT NOT NULL, session_id TEXT NOT NULL,"
                + " chat_type TEXT, skills_id TEXT, subject TEXT, pid TEXT, logo_url TEXT, status TEXT,"
                + " body TEXT, message_type TEXT, date INTEGER, unread_count INTEGER, nickname TEXT,"
                + " PRIMARY KEY (suborg_id, session_id))");
        db.execSQL("CREATE TABLE message (message_id TEXT PRIMARY KEY, conversation_id TEXT,"
                + " suborg_id TEXT, session_id TEXT, type TEXT, status TEXT, direction TEXT,"
                + " chat_type TEXT, sender TEXT, receiver TEXT, content TEXT, url TEXT,"
                + " local_path TEXT, date INTEGER, attributes TEXT, read INTEGER)");
    }

    /**
     * Called only when a higher version than the stored one is passed to the constructor; it
     * changes nothing, so such a bump leaves the tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void saveMessage(JXMessage m) {
        ContentValues values = new ContentValues();
        values.put("message_id", m.getMessageId());
        values.put("conversation_id", m.getConversationId());
        values.put("suborg_id", m.getSuborgId());
        values.put("session_id", m.getSessionId());
        values.put("type", name(m.getType()));
        values.put("status", name(m.getStatus()));
        values.put("direction", name(m.getDirect()));
        values.put("chat_type", name(m.getChatType()));
        values.put("sender", m.getFrom());
        values.put("receiver", m.getTo());
        // Only text messages keep content; every other type stores null here and relies on url and
        // local_path.
        values.put("content", m instanceof TextMessage ? ((TextMessage) m).getContent() : null);
        values.put("url", m.getUrl());
        values.put("local_path", m.getLocalPath());
        values.put("date", m.getDate());
        // The attribute map becomes one JSON text, which readAttributes parses back when loading.
        values.put("attributes", new JSONObject(m.getAttributes()).toString());
        values.put("read", m.isRead() ? 1 : 0);
        // CONFLICT_REPLACE deletes a row with the same message_id and inserts this one, so each
        // save rewrites every column.
        getWritableDatabase().insertWithOnConflict(MESSAGE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean hasMessage(String messageId) {
        // message_id is the key, so the count is 0 or 1.
        return DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT COUNT(*) FROM message WHERE message_id = ?", new String[]{messageId}) > 0;
    }

    /** The suborg's messages, oldest first. */
    public List<JXMessage> loadMessages(String suborgId) {
        List<JXMessage> messages = new ArrayList<JXMessage>();
        try (Cursor c = getReadableDatabase().query(MESSAGE, null, "suborg_id = ?",
                new String[]{suborgId}, null, null, "date")) {
            while (c.moveToNext()) {
                JXMessage m = JXMessageUtil.createMessage(
                        JXMessage.Type.valueOf(text(c, "type")), text(c, "message_id"));
                m.setConversationId(text(c, "conversation_id"));
                m.setSuborgId(suborgId);
                m.setSessionId(text(c, "session_id"));
                m.setStatus(valueOf(JXMessage.Status.class, text(c, "status")));
                m.setDirect(valueOf(JXMessage.Direction.class, text(c, "direction")));
                m.setChatType(valueOf(JXMessage.ChatType.class, text(c, "chat_type")));
                m.setFrom(text(c, "sender"));
                m.setTo(text(c, "receiver"));
                if (m instanceof TextMessage) {
                    ((TextMessage) m).setContent(text(c, "content"));
                }
                m.setUrl(text(c, "url"));
                m.setLocalPath(text(c, "local_path"));
                m.setDate(c.getLong(c.getColumnIndexOrThrow("date")));
                // Only a stored 1 marks the message read; 0 leaves the new message's own state.
                if (c.getInt(c.getColumnIndexOrThrow("read")) == 1) {
                    m.setAsRead();
                }
                // Stored attributes are added into the map the new message already holds.
                readAttributes(text(c, "attributes"), m);
                messages.add(m);
            }
        }
        return messages;
    }

    /** Writes the conversation's row of its current session. */
    public void saveConversation(JXConversation conversation) {
        ContentValues values = new ContentValues();
        values.put("suborg_id", conversation.getSuborgId());
        // The same mapping as updateSessionStatus and the lookups use, so a null session always
        // refers to the same row.
        values.put("session_id", session(conversation.getSessionId()));
        values.put("chat_type", name(conversation.getChatType()));
        values.put("skills_id", conversation.getSkillsId());
        values.put("subject", conversation.getSubject());
        values.put("pid", conversation.getPid());
        values.put("logo_url", conversation.getLogoUrl());
        values.put("status", name(conversation.getSessionStatus()));
        values.put("body", conversation.getBody());
        values.put("message_type", name(conversation.getMessageType()));
        values.put("date", conversation.getDate());
        values.put("unread_count", conversation.getUnreadCount());
        values.put("nickname", conversation.getNickname());
        getWritableDatabase().insertWithOnConflict(CONVERSATION, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Every conversation row, the newest first. */
    public List<JXConversation> loadConversations() {
        List<JXConversation> conversations = new ArrayList<JXConversation>();
        try (Cursor c = getReadableDatabase().query(CONVERSATION, null, null, null, null, null,
                "date DESC, rowid DESC")) {
            while (c.moveToNext()) {
                JXConversation conversation = new JXConversation(text(c, "suborg_id"),
                        valueOf(JXMessage.ChatType.class, text(c, "chat_type")), text(c, "subject"),
                        text(c, "pid"), text(c, "logo_url"));
                String sessionId = text(c, "session_id");
                // Reverses session(): the stored empty text becomes null again.
                conversation.setSessionId(sessionId.isEmpty() ? null : sessionId);
                conversation.setSkillsId(text(c, "skills_id"));
                conversation.setSessionStatus(valueOf(JXConversation.SessionStatus.class, text(c, "status")));
                conversation.setBody(text(c, "body"));
                conversation.setMessageType(valueOf(JXMessage.Type.class, text(c, "message_type")));
                conversation.setDate(c.getLong(c.getColumnIndexOrThrow("date")));
                conversation.setUnreadCount(c.getInt(c.getColumnIndexOrThrow("unread_count")));
                conversation.setNickname(text(c, "nickname"));
                conversations.add(conversation);
            }
        }
        return conversations;
    }

    /** Sets the status of that suborg's session row; returns the rows changed. */
    public int updateSessionStatus(String suborgId, String sessionId, JXConversation.SessionStatus status) {
        ContentValues values = new ContentValues();
        values.put("status", name(status));
        // Only the row of that exact session changes; 0 when none matches.
        return getWritableDatabase().update(CONVERSATION, values, "suborg_id = ? AND session_id = ?",
                new String[]{suborgId, session(sessionId)});
    }

    public void updateUnreadCount(String suborgId, int unreadCount) {
        ContentValues values = new ContentValues();
        values.put("unread_count", unreadCount);
        // Every session row of the suborg gets the same count.
        getWritableDatabase().update(CONVERSATION, values, "suborg_id = ?", new String[]{suborgId});
    }

    public String getSkillsIdBySession(String sessionId) {
        return conversationColumn("skills_id", sessionId);
    }

    public String getSuborgIdBySession(String sessionId) {
        return conversationColumn("suborg_id", sessionId);
    }

    private String conversationColumn(String column, String sessionId) {
        try (Cursor c = getReadableDatabase().query(CONVERSATION, new String[]{column},
                "session_id = ?", new String[]{session(sessionId)}, null, null, null, "1")) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static void readAttributes(String json, JXMessage m) {
        try {
            JSONObject attributes = new JSONObject(json);
            for (Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                m.getAttributes().put(key, attributes.get(key));
            }
        } catch (JSONException e) {
            JXLog.e("bad attributes of message " + m.getMessageId(), e);
        }
    }

    private static String session(String sessionId) {
        return sessionId == null ? "" : sessionId;
    }

    private static String name(Enum<?> value) {
        // Null maps to a NULL column rather than throwing.
        return value == null ? null : value.name();
    }

    private static <E extends Enum<E>> E valueOf(Class<E> type, String name) {
        // A name that is no constant of the type throws IllegalArgumentException.
        return name == null ? null : Enum.valueOf(type, name);
    }

    private static String text(Cursor c, String column) {
        // A NULL column gives null; a missing column throws IllegalArgumentException.
        return c.getString(c.getColumnIndexOrThrow(column));
    }
}
