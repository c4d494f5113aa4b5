package com.briritix.smsmanager.message_list;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.contact.ContactInfo;
import com.briritix.smsmanager.database.DatabaseAccess;
import com.briritix.smsmanager.global.AppGlobals;

import java.util.LinkedHashMap;

/**
 * A MessageThread object provides access to recipient/address
 * info and contact name info.
 * <p/>
 * Construct a MessageThread with one of the static get methods.
 * Calling MessageThread.getOrCreate() with a Cursor that points
 * to a valid MMS or SMS thread creates (if necessary) and
 * returns a cached MessageThread object.
 */
public final class MessageThread {

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Access-ordered map (the third argument is true), so get and put move an entry to the end and
     * iteration starts at the least recently used thread. getOrCreate keeps it at no more than 100
     * entries.
     */
    private static final LinkedHashMap<Integer, MessageThread> cache =
            new LinkedHashMap<Integer, MessageThread>(26, (float) 0.9, true);

    public static final Bitmap placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
    public static final Uri conversationsUri;

    static {
        conversationsUri = Uri.parse("content://mms-sms/conversations").buildUpon()
                .appendQueryParameter("simple", "true").build();
    }


    /**
     * The constructor's summary branch reads these columns by index, so reordering them breaks it.
     */
    public static final String[] conversationProjection = new String[]{
            "_id",//0
            "date",//1
            "message_count",//2
            "recipient_ids",//3
            "snippet",//4
            "read" //5
    };

    /**
     * Same index order as messageProjection, so both go through the non-summary constructor
     * branch. max(date) at index 3 is read as the date.
     */
    public static final String[] threadSummaryProjection = new String[]{
            "_id", //0
            "thread_id", //1
            "person", //2
            "max(date)", //3
            "body", //4
            "read", //5
            "address" //6
    };

    public static final String[] messageProjection = new String[]{
            "_id", //0
            "thread_id", //1
            "person", //2
            "date", //3
            "body", //4
            "read", //5
            "address"//6
    };

    private final int threadId;
    private final int recipientIds;
    private int messageId;

    private long date;
    private String snippet;
    private ContactInfo recipients;
    private int read;
    private String contactName, address;


    private int lastPosition = -1;
    private long loadedAt = 0;

    public int getRecipientIds() {
        return this.recipientIds;
    }

    public int getThreadId() {
        return threadId;
    }

    public long getDate() {
        return date;
    }

    public ContactInfo getRecipients() {
        return recipients;
    }

    public String getSnippet() {
        return snippet;
    }

    public int getRead() {
        return read;
    }

    public Uri getThreadUri() {
        // The thread id becomes the last path segment, which showItemMenu reads back with
        // ContentUris.parseId.
        return Uri.withAppendedPath(MessageListActivity.conversationsUri, String.valueOf(this.threadId));
    }

    public static String getMessageType(String address) {
        Log.i("pppp", "getMessageType");
        return DatabaseAccess.getPhoneType(address);
    }

    /**
     * With isSummary true the cursor must follow conversationProjection order. With false it must
     * follow messageProjection or threadSummaryProjection, which share the same indexes.
     */
    private MessageThread(Context context, Cursor cursor, boolean resolveContact, boolean isSummary) {
        if (isSummary) {

            // The indexes follow conversationProjection: 0 _id, 1 date, 3 recipient_ids, 4
            // snippet, 5 read. The address is looked up in the canonical-address table by
            // recipient_ids. This branch does not fall back to the address for the name.
            this.threadId = cursor.getInt(0);
            this.date = cursor.getLong(1);
            this.snippet = cursor.getString(4);
            this.read = cursor.getInt(5);
            this.recipients = new ContactInfo(cursor.getInt(3));
            this.recipientIds = cursor.getInt(3);
            this.address = resolveAddress(AppGlobals.context, this.recipientIds + "");
            this.contactName = SmsHelper.getContactName(AppGlobals.context, this.address);

        } else {
            // The indexes follow messageProjection: 2 person, 3 date (max(date) for thread
            // summaries), 6 address.
            this.messageId = cursor.getInt(0);
            this.threadId = cursor.getInt(1);
            this.recipientIds = cursor.getInt(2);
            this.date = cursor.getLong(3);
            this.snippet = cursor.getString(4);
            this.read = cursor.getInt(5);
            this.address = cursor.getString(6);
            this.recipients = new ContactInfo(recipientIds);
            this.contactName = SmsHelper.getContactName(AppGlobals.context, this.address);
            // When no contact matches, the row shows the raw address as its name.
            if (contactName == null) {
                contactName = this.address;
            }
        }
        ContactUpdateTask.start(context, this, resolveContact);
        this.loadedAt = System.currentTimeMillis();
    }

    /**
     * Returns column 0 of the canonical-address row for recipientId. It returns null when the cursor
     * is null or empty, or when the query throws IllegalStateException. The cursor is closed in
     * every case.
     */
    public static String resolveAddress(Context context, String recipientId) {
        Uri uri = Uri.parse("content://mms-sms/canonical-address/" + recipientId);
        Cursor cursor = null;
        String address = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                address = cursor.getString(0);
            }
        } catch (final IllegalStateException e) {
            address = null;
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return address;
    }

    public String getContactName() {
        return this.contactName;
    }

    public String getAddress() {
        return this.address;
    }

    public static MessageThread getOrCreate(Context context, Cursor cursor, boolean resolveContact, boolean isSummary) {
        synchronized (cache) {
            // The lookup uses the thread id column, the key the entry is stored under: 0 in summary
            // rows, 1 in message rows.
            MessageThread thread = cache.get(cursor.getInt(isSummary ? 0 : 1));
            if (thread == null) {
                thread = new MessageThread(context, cursor, resolveContact, isSummary);
                cache.put(thread.getThreadId(), thread);
                Integer key;
                // Evict the least recently used entries while the cache holds more than 100 threads.
                while (cache.size() > 100) {
                    // In access order the first key is the least recently used entry. The break
                    // stops the loop if a removal finds nothing, so it cannot spin.
                    key = cache.keySet().iterator().next();
                    if (cache.remove(key) == null) {
                        break;
                    }
                }
            } else {
                thread.updateFromCursor(context, cursor, resolveContact, isSummary);
            }
            return thread;
        }
    }

    // A cached thread takes the row's date, snippet and read flag, which change with its messages.
    private void updateFromCursor(Context context, Cursor cursor, boolean resolveContact, boolean isSummary) {
        this.date = cursor.getLong(isSummary ? 1 : 3);
        this.snippet = cursor.getString(4);
        this.read = cursor.getInt(5);
    }


    /**
     * Gets a MessageThread object from a thread ID.
     * <p/>
     * Queries the conversations provider when the thread is not cached,
     * has no resolved recipients, or a reload is requested.
     *
     * @param context        the context
     * @param id             the MMS or SMS thread ID
     * @param resolveContact whether to query again even when the thread is cached
     * @param isSummary      not used
     * @return a MessageThread object
     */
    public static MessageThread fromId(Context context, int id, boolean resolveContact, boolean isSummary) {
        // A negative id returns null without touching the cache.
        if (id < 0) {
            return null;
        }

        MessageThread thread = null;
        // The cache lock is held across the provider queries. getOrCreate takes the same monitor
        // again, which Java allows because intrinsic locks are reentrant.
        synchronized (cache) {
            thread = cache.get(id);
            // The provider is queried again when the thread is not cached, its recipients have no
            // contact, or resolveContact is true. Otherwise the cached object is returned as it
            // is.
            if (thread == null || thread.getRecipients().getContact() == null || resolveContact) {

                String strCondition = (BaseColumns._ID + "=" + id);

                // A row found here goes to getOrCreate with isSummary true, so it is read in
                // conversationProjection column order.
                Cursor queryResult = context.getContentResolver().query(conversationsUri, conversationProjection, strCondition, null, null);

                if (null != queryResult && queryResult.moveToFirst()) {
                    thread = getOrCreate(context, queryResult, true, true);
                    queryResult.close();
                } else {

                    queryResult = context.getContentResolver().query(conversationsUri, conversationProjection, BaseColumns._ID + " = ?", new String[]{String.valueOf(id)}, null);

                    if (null != queryResult && queryResult.moveToFirst()) {
                        thread = getOrCreate(context, queryResult, true, true);
                        queryResult.close();
                    } else {

                        String strConditionSms = (BaseColumns._ID + "=" + id);

                        queryResult = context.getContentResolver().query(conversationsUri, conversationProjection, strConditionSms, null, null);

                        if (null != queryResult && queryResult.moveToFirst()) {
                            thread = getOrCreate(context, queryResult, true, true);
                            queryResult.close();
                        } else {
                            queryResult = context.getContentResolver().query(conversationsUri, conversationProjection, BaseColumns._ID + " = ?", new String[]{String.valueOf(id)}, null);

                            if (null != queryResult && queryResult.moveToFirst()) {
                                thread = getOrCreate(context, queryResult, true, true);
                                queryResult.close();
                            } else {
                                queryResult = context.getContentResolver().query(conversationsUri, conversationProjection, BaseColumns._ID + " = ?", new String[]{String.valueOf(id)}, null);

                                if (null != queryResult && queryResult.moveToFirst()) {
                                    thread = getOrCreate(context, queryResult, true, true);
                                    queryResult.close();
                                }
                            }
                        }
                    }
                }
            }
        }

        return thread;
    }

    /**
     * Drops every cached thread; later getOrCreate calls rebuild them from cursors.
     */
    public static void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
    }


}
