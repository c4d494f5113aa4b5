/*
 * Refreshes the contact details of one message thread's recipients and, when anything changed,
 * redraws the shared list adapter. `start` either runs the update at once on the calling thread or
 * hands it to `AsyncTask`. Only the background path reaches `onPostExecute`, so only that path
 * notifies the adapter.
 */
package com.briritix.smsmanager.message_list;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.RejectedExecutionException;

public final class ContactUpdateTask extends AsyncTask<Void, Void, Void> {

    /**
     * One adapter shared by every task. When it is null, finished updates change nothing on
     * screen.
     */
    static MessageListAdapter adapter;

    private final Context context;
    private final MessageThread thread;

    /**
     * Written by `updateContact` on the worker thread and read by `onUpdated` on the main thread
     * once `AsyncTask` delivers the result. It stays false if the update throws.
     */
    private boolean changed = false;

    private ContactUpdateTask(Context context, MessageThread thread) {
        this.context = context;
        this.thread = thread;
    }

    @Override
    protected Void doInBackground(Void... params) {
        return updateContact(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        onUpdated(result);
    }

    /**
     * Returns silently for a null context, a null thread or a negative thread id. With
     * `forceUpdate` the lookup blocks the caller and the adapter is not notified. Otherwise a
     * rejected `execute` is only logged.
     */
    public static void start(Context context, MessageThread thread, boolean forceUpdate) {
        if (context == null || thread == null || thread.getThreadId() < 0) {
            return;
        }
        ContactUpdateTask task = new ContactUpdateTask(context, thread);
        if (forceUpdate) {
            task.updateContact((Void) null);
        } else {
            try {
                task.execute((Void) null);
            } catch (RejectedExecutionException e) {
                Log.e("ash", "rejected execution", e);
            }
        }
    }

    protected Void updateContact(Void... params) {
        if (thread == null) {
            return null;
        }
        try {
            // The static `forceRefresh` flag of the list screen is passed through to the
            // recipients' update.
            changed = thread.getRecipients().updateContacts(context, true, MessageListActivity.forceRefresh);
        } catch (NullPointerException e) {
            Log.e("ash", "error updating contact", e);
        }
        return null;
    }

    protected void onUpdated(Void x) {
        if (changed && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
