package com.briritix.smsmanager.back_process;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The WAP_PUSH_DELIVER receiver that Android asks of a default SMS app. The app handles no MMS, so
 * the push is ignored.
 */
public class MmsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
