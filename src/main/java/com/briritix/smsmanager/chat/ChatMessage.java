package com.briritix.smsmanager.chat;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.TextBasedSmsColumns;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.global.G;

import java.util.HashMap;

/**
 * One row of a conversation: an SMS, a draft (type 3) or an MMS (its type column is NULL in the
 * conversation query, m_type tells sent 128 from received).
 */
public class ChatMessage {

    /**
     * Conversation rows (content://mms-sms/conversations/id). The first seven columns match
     * draftProjection, so fromCursor reads both sides of the merged cursor by the same indexes.
     */
    public static final String[] messageProjection = new String[]{
            "_id", //0
            "address", //1
            "body", //2
            "thread_id", //3
            "type", //4
            "date", //5
            "read", //6
            "m_type" //7
    };

    /**
     * Drafts read from content://sms.
     */
    public static final String[] draftProjection = new String[]{
            "_id", //0
            "address", //1
            "body", //2
            "thread_id", //3
            "type", //4
            "date", //5
            "read" //6
    };

    /**
     * Read back by prepare from the message's own uri.
     */
    public static final String[] projection = new String[]{
            "_id", //0
            "read", //1
            "type" //2
    };

    public static final String[] smsProjection = new String[]{
            "_id",
            "address",
            "thread_id"
    };

    /**
     * Selection arguments of "read = ?": marking read changes the unread rows, marking unread the
     * read ones.
     */
    public static final String[] markReadArgs = new String[]{"0"};
    public static final String[] markUnreadArgs = new String[]{"1"};

    /**
     * Contact names by address, shared by all messages until clearCache.
     */
    private static final HashMap<String, String> names = new HashMap<>();

    private long id;
    private String address;
    private String body;
    private int type;
    private long date;
    private int read;
    private boolean mms;
    private int simSlot = -1;

    /**
     * slotColumn is not read: the conversation cursor holds no SIM column, so getSimSlot looks
     * the slot up by the message's uri.
     */
    public static ChatMessage fromCursor(Context context, Cursor cursor, String slotColumn) {
        ChatMessage message = new ChatMessage();
        message.id = cursor.getLong(0);
        message.address = cursor.getString(1);
        message.body = cursor.getString(2);
        message.mms = cursor.isNull(4);
        message.date = cursor.getLong(5);
        message.read = cursor.getInt(6);
        if (message.mms) {
            int mType = cursor.getColumnIndex("m_type");
            message.type = mType < 0 ? 0 : cursor.getInt(mType);
            // MMS dates are stored in seconds.
            message.date = message.date * 1000L;
        } else {
            message.type = cursor.getInt(4);
        }
        return message;
    }

    public static void clearCache() {
        synchronized (names) {
            names.clear();
        }
    }

    /**
     * Reads the read flag and type again from the provider, as they may have changed since the
     * list was filled.
     */
    public void prepare() {
        if (mms) {
            return;
        }
        Cursor cursor = null;
        try {
            cursor = G.context.getContentResolver().query(getUri(), projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                read = cursor.getInt(1);
                type = cursor.getInt(2);
            }
        } catch (Exception e) {
            SmsHelper.logInfo("prepare message " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Note and voice file key: the SMS id, or "mms" and the MMS id.
     */
    public String getKey() {
        return mms ? "mms" + id : String.valueOf(id);
    }

    public Uri getUri() {
        return Uri.parse((mms ? "content://mms/" : "content://sms/") + id);
    }

    /**
     * SMS type (1 inbox, 2 sent, 3 draft, ...) or MMS m_type (128 sent, 132 received).
     */
    public int getMsgType() {
        return type;
    }

    public String getBody() {
        return body == null ? "" : body;
    }

    public long getDate() {
        return date;
    }

    public long getTimestamp() {
        return date;
    }

    public int getReadFlag() {
        return read;
    }

    public boolean isMms() {
        return mms;
    }

    /**
     * 1 or 2, or -1 when the provider keeps no SIM column. Looked up once by the message's uri;
     * the column is stored 0-based, as saveDraft writes it.
     */
    public int getSimSlot() {
        String column = G.prefs.getString("smsSlotKey", null);
        if (simSlot < 0 && !mms && column != null && !column.equals("not_support")) {
            Cursor cursor = null;
            try {
                cursor = G.context.getContentResolver().query(getUri(), new String[]{column}, null, null, null);
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    simSlot = cursor.getInt(0) + 1;
                }
            } catch (Exception e) {
                SmsHelper.logInfo("sim slot " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return simSlot;
    }

    public String getAddress() {
        return address;
    }

    /**
     * 1 for a received message, 2 for a sent one, a draft or an outgoing one.
     */
    public int getDirection() {
        if (mms) {
            return type == 128 ? 2 : 1;
        }
        return type == TextBasedSmsColumns.MESSAGE_TYPE_INBOX ? 1 : 2;
    }

    public String getDisplayName(Context context) {
        if (address == null) {
            return "";
        }
        synchronized (names) {
            String name = names.get(address);
            if (name == null) {
                name = SmsHelper.getContactName(context, address);
                names.put(address, name);
            }
            return name;
        }
    }

    /**
     * Who wrote the message: the contact for a received one, the user for the others.
     */
    public String getSenderName(Context context) {
        if (getDirection() == 1) {
            return getDisplayName(context);
        }
        return context.getString(R.string.chat_me);
    }
}
