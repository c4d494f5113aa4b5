/*
 * Stand-in for Android's SMS/MMS provider (authorities "sms", "mms" and "mms-sms"), which the
 * phone's system holds and Robolectric lacks. It is never declared in the manifest: tests and the
 * README's example register it, e.g.
 *     Robolectric.buildContentProvider(SmsProviderStub.class).create("sms;mms;mms-sms");
 * and seed it through the resolver, e.g. insert(content://sms/inbox, {address, body, date}).
 * A small SQLite store serves the URIs the app uses:
 *   content://sms[/inbox|sent|draft|outbox|failed|queued][/id]  query, insert, update, delete
 *   content://mms[/id]                                            the same, MMS date in seconds
 *   content://mms-sms/conversations                               the threads
 *   content://mms-sms/conversations/id                            a thread's SMS and MMS rows
 *   content://mms-sms/canonical-address/id                        a recipient's address
 * As on a phone the selection is wrapped in parentheses, a message without thread_id is put in
 * its address's thread, and threads follow their messages (count, date, snippet, read) and go
 * when their last message is deleted.
 */
package com.briritix.smsmanager.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class SmsProviderStub extends ContentProvider {

    private static final String[] SMS_FOLDERS = {"inbox", "sent", "draft", "outbox", "failed", "queued"};

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // One file for every authority, so instances registered one authority each share it.
        helper = new SQLiteOpenHelper(getContext(), "sms-provider-stub.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                        + " address TEXT, person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0,"
                        + " protocol INTEGER, read INTEGER DEFAULT 0, status INTEGER DEFAULT -1, type INTEGER,"
                        + " reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT,"
                        + " locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, error_code INTEGER DEFAULT 0,"
                        + " creator TEXT, seen INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER,"
                        + " date INTEGER, date_sent INTEGER DEFAULT 0, msg_box INTEGER, read INTEGER DEFAULT 0,"
                        + " seen INTEGER DEFAULT 0, sub TEXT, sub_cs INTEGER, m_type INTEGER, m_id TEXT,"
                        + " ct_t TEXT, locked INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, text_only INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
                db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
                        + " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT,"
                        + " snippet_cs INTEGER DEFAULT 0, read INTEGER DEFAULT 1, archived INTEGER DEFAULT 0,"
                        + " type INTEGER DEFAULT 0, error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0)");
                // A conversation's rows: SMS with their type, MMS with a NULL type and their m_type.
                db.execSQL("CREATE VIEW conversation_messages AS"
                        + " SELECT _id, thread_id, address, body, type, date, date_sent, read, seen, status, locked,"
                        + " sub_id, error_code, subject, NULL AS m_type, NULL AS msg_box, body AS snippet,"
                        + " date AS normalized_date, 'sms' AS transport_type FROM sms"
                        + " UNION ALL SELECT _id, thread_id, NULL, NULL, NULL, date, date_sent, read, seen, NULL,"
                        + " locked, sub_id, NULL, sub, m_type, msg_box, sub, date * 1000, 'mms' FROM pdu");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Phone numbers match loosely (country code, separators), other addresses exactly.
     */
    static boolean sameAddress(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        if (isPhoneNumber(a) && isPhoneNumber(b)) {
            return PhoneNumberUtils.compare(a, b);
        }
        return a.equals(b);
    }

    private static boolean isPhoneNumber(String address) {
        return address.matches("[+]?[0-9 ()\\-./]*[0-9][0-9 ()\\-./]*");
    }

    private long canonicalId(SQLiteDatabase db, String address) {
        Cursor cursor = db.rawQuery("SELECT _id, address FROM canonical_addresses", null);
        try {
            while (cursor.moveToNext()) {
                if (sameAddress(address, cursor.getString(1))) {
                    return cursor.getLong(0);
                }
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("address", address);
        return db.insert("canonical_addresses", null, values);
    }

    /**
     * The thread of this one recipient, made when there is none.
     */
    private long getOrCreateThreadId(SQLiteDatabase db, String address) {
        String recipientIds = String.valueOf(canonicalId(db, address));
        Cursor cursor = db.rawQuery("SELECT _id FROM threads WHERE recipient_ids = ?", new String[]{recipientIds});
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("recipient_ids", recipientIds);
        values.put("date", System.currentTimeMillis());
        return db.insert("threads", null, values);
    }

    private void updateThreads(SQLiteDatabase db, boolean dropEmpty) {
        String of = " FROM conversation_messages m WHERE m.thread_id = threads._id";
        db.execSQL("UPDATE threads SET message_count = (SELECT COUNT(*)" + of + "),"
                + " date = COALESCE((SELECT MAX(normalized_date)" + of + "), date),"
                + " snippet = (SELECT snippet" + of + " ORDER BY normalized_date DESC LIMIT 1),"
                + " read = (SELECT COUNT(*) = 0" + of + " AND m.read = 0)");
        if (dropEmpty) {
            db.execSQL("DELETE FROM threads WHERE message_count = 0");
        }
    }

    private static boolean isNumber(String segment) {
        return segment != null && segment.matches("\\d+");
    }

    /**
     * Table, row filter and folder type of an sms or mms URI: no filter for all rows, the SMS
     * folder's type (its place in the folder list) or the row's _id.
     */
    private static String[] target(Uri uri) {
        boolean sms = "sms".equals(uri.getAuthority());
        String table = sms ? "sms" : "pdu";
        List<String> segments = uri.getPathSegments();
        if (segments.isEmpty()) {
            return new String[]{table, "", ""};
        }
        String last = segments.get(segments.size() - 1);
        if (isNumber(last)) {
            return new String[]{table, "_id = " + last, ""};
        }
        int type = sms ? Arrays.asList(SMS_FOLDERS).indexOf(last) + 1 : 0;
        if (segments.size() > 1 || type == 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return new String[]{table, "type = " + type, String.valueOf(type)};
    }

    private static String where(String filter, String selection) {
        if (TextUtils.isEmpty(filter)) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? filter : filter + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getWritableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        List<String> segments = uri.getPathSegments();
        if ("mms-sms".equals(uri.getAuthority())) {
            String first = segments.isEmpty() ? "" : segments.get(0);
            if (first.equals("conversations") && segments.size() == 1) {
                // Here the threads rows come back; for this URI without simple=true the phone's
                // provider gives each conversation's latest message, and it gives the threads rows
                // only with simple=true.
                builder.setTables("threads");
                if (sortOrder == null) {
                    sortOrder = "date DESC";
                }
            } else if (first.equals("conversations") && segments.size() == 2 && isNumber(segments.get(1))) {
                builder.setTables("conversation_messages");
                builder.appendWhere("thread_id = " + segments.get(1));
                if (sortOrder == null) {
                    sortOrder = "normalized_date ASC";
                }
            } else if (first.equals("canonical-address") && segments.size() == 2 && isNumber(segments.get(1))) {
                builder.setTables("canonical_addresses");
                builder.appendWhere("_id = " + segments.get(1));
                if (projection == null) {
                    projection = new String[]{"address"};
                }
            } else {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        } else {
            String[] target = target(uri);
            builder.setTables(target[0]);
            if (target[1].length() > 0) {
                builder.appendWhere(target[1]);
            }
            if (sortOrder == null) {
                sortOrder = "date DESC";
            }
        }
        // The builder wraps the selection in parentheses, as the phone's provider does.
        Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Any caller's writes are stored here; on the phone only the default SMS app's writes to this
     * provider take effect.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        if ("mms-sms".equals(uri.getAuthority())) {
            throw new UnsupportedOperationException("Cannot insert into " + uri);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] target = target(uri);
        if (target[1].startsWith("_id")) {
            throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        boolean sms = target[0].equals("sms");
        String typeColumn = sms ? "type" : "msg_box";
        ContentValues values = initialValues == null ? new ContentValues() : new ContentValues(initialValues);
        // A type given in the values wins over the folder's.
        if (!values.containsKey(typeColumn)) {
            values.put(typeColumn, target[2].length() > 0 ? Integer.parseInt(target[2]) : 1);
        }
        if (!values.containsKey("date")) {
            long now = System.currentTimeMillis();
            values.put("date", sms ? now : now / 1000L);
        }
        if (!values.containsKey("thread_id") && sms && values.getAsString("address") != null) {
            values.put("thread_id", getOrCreateThreadId(db, values.getAsString("address")));
        }
        long id = db.insertOrThrow(target[0], null, values);
        updateThreads(db, false);
        Uri row = uri.buildUpon().appendPath(String.valueOf(id)).build();
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        String thread = conversationThread(uri);
        if (thread != null) {
            String filter = "thread_id = " + thread;
            count = db.update("sms", values, where(filter, selection), selectionArgs)
                    + db.update("pdu", values, where(filter, selection), selectionArgs);
        } else {
            String[] target = target(uri);
            count = db.update(target[0], values, where(target[1], selection), selectionArgs);
        }
        updateThreads(db, false);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count;
        String thread = conversationThread(uri);
        if (thread != null) {
            String filter = "thread_id = " + thread;
            count = db.delete("sms", where(filter, selection), selectionArgs)
                    + db.delete("pdu", where(filter, selection), selectionArgs);
        } else {
            String[] target = target(uri);
            count = db.delete(target[0], where(target[1], selection), selectionArgs);
        }
        updateThreads(db, true);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * The thread id of content://mms-sms/conversations/id, else null (other mms-sms URIs throw).
     */
    private static String conversationThread(Uri uri) {
        if (!"mms-sms".equals(uri.getAuthority())) {
            return null;
        }
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 2 && segments.get(0).equals("conversations") && isNumber(segments.get(1))) {
            return segments.get(1);
        }
        // The bare conversations URI throws here too, while the phone's provider deletes every
        // conversation for it.
        throw new UnsupportedOperationException("Cannot change " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Null for every URI, whereas the phone's provider gives MIME types for its SMS and MMS
        // URIs.
        return null;
    }
}
