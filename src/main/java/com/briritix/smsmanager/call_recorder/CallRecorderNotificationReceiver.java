/*
 * Receives the broadcast from the record and don't-record actions on the status notification and
 * reads the boolean userSelectedRecord extra, which stays false when the intent is null. It passes
 * that choice to the single static listener, which CallRecorderManager.handleCallEvent replaces on
 * every event.
 */
package com.briritix.smsmanager.call_recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class CallRecorderNotificationReceiver extends BroadcastReceiver {

    static RecordChoiceListener selectionListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = null;
        boolean selection = false;
        if (intent != null) {
            extras = intent.getExtras();
            // The extra is set by CallRecorderManager.choiceIntent, and true means record.
            selection = extras.getBoolean("userSelectedRecord");
        }
        selectionListener.onRecordSelected(selection);
    }

    public static void setSelectionListener(RecordChoiceListener selectionListener) {
        CallRecorderNotificationReceiver.selectionListener = selectionListener;
    }
}
