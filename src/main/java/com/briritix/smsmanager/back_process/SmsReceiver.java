package com.briritix.smsmanager.back_process;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.chat.ChatListener;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.database.DatabaseAccess;
import com.briritix.smsmanager.divert.DivertActivity;
import com.briritix.smsmanager.global.G;
import com.briritix.smsmanager.setting.PreferencesActivity;
import com.briritix.smsmanager.splash.SplashActivity;

/**
 * The default SMS app's receiver. SMS_DELIVER: the message goes to the inbox, its sender's group
 * counts one more unread, a notification is shown, the open list or conversation reloads, and
 * while divert is on the message is forwarded. MESSAGE_SENT (ChatActivity's send, data = the
 * draft's uri): the draft becomes sent, or failed on an error result.
 */
public class SmsReceiver extends BroadcastReceiver {

    public static final String MESSAGE_SENT = "com.android.mms.transaction.MESSAGE_SENT";

    private static ChatListener listener;

    public static void setListener(ChatListener listener) {
        SmsReceiver.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (MESSAGE_SENT.equals(intent.getAction())) {
            messageSent(context, intent.getData(), getResultCode());
        } else if (Telephony.Sms.Intents.SMS_DELIVER_ACTION.equals(intent.getAction())) {
            messageReceived(context, intent);
        }
    }

    private static void messageSent(Context context, Uri draftUri, int resultCode) {
        if (draftUri == null)
            return;
        ContentValues values = new ContentValues();
        values.put("type", resultCode == Activity.RESULT_OK ? Telephony.Sms.MESSAGE_TYPE_SENT : Telephony.Sms.MESSAGE_TYPE_FAILED);
        values.put("date", System.currentTimeMillis());
        try {
            context.getContentResolver().update(draftUri, values, null, null);
        } catch (Exception e) {
            Log.e("pppp", "failed to mark sent " + draftUri, e);
        }
        if (listener != null) {
            listener.onDataChanged(null, true);
        }
    }

    private static void messageReceived(Context context, Intent intent) {
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (parts == null || parts.length == 0 || parts[0] == null)
            return;
        // The parts of one long message arrive together, in order.
        StringBuilder text = new StringBuilder();
        for (SmsMessage part : parts) {
            text.append(part.getMessageBody());
        }
        String address = parts[0].getOriginatingAddress();
        String body = text.toString();

        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", System.currentTimeMillis());
        values.put("date_sent", parts[0].getTimestampMillis());
        values.put("read", 0);
        values.put("seen", 0);
        values.put("type", Telephony.Sms.MESSAGE_TYPE_INBOX);
        // The SIM column found at start-up (SmsHelper.getSmsSlot) holds the 0-based slot.
        String slotColumn = G.prefs.getString("smsSlotKey", null);
        int slot = intent.getIntExtra("slot", -1);
        if (slot >= 0 && slotColumn != null && !slotColumn.equals("not_support") && !slotColumn.equals("null")) {
            values.put(slotColumn, slot);
        }
        try {
            context.getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
        } catch (Exception e) {
            Log.e("pppp", "failed to store SMS from " + address, e);
        }

        String group = DatabaseAccess.getPhoneType(address);
        if (group == null) {
            group = SplashActivity.classifySender(address, body.toLowerCase());
        }
        if (group == null) {
            group = SmsHelper.getString(R.string.message_mim_normal);
        }
        SmsHelper.intPreference("save", group, SmsHelper.intPreference("read", group, 0) + 1);

        if (SmsHelper.shouldShowNotification(address) && SmsHelper.isAppInBackground(context)) {
            Uri sound = SmsHelper.getNotificationSound(PreferencesActivity.getNotificationSound(context), address);
            if (sound != null) {
                showNotification(context, address, body, sound);
            }
        }

        if (SmsHelper.booleanPreference("read", DivertActivity.DIVERT_ACTIVE, false)) {
            divert(SmsHelper.stringPreference("read", DivertActivity.DIVERT_NUMBER, ""), address, body,
                    intent.getIntExtra("subscription", -1));
        }

        if (listener != null) {
            listener.onDataChanged(address, false);
        }
    }

    /**
     * Sends through the SIM that received the message (its subscription id), else the default.
     */
    private static void divert(String number, String address, String body, int subscriptionId) {
        if (number.length() == 0)
            return;
        sendText(number, address + "\n" + body, subscriptionId);
    }

    /**
     * Sends text in as many parts as it needs through the SIM of subscriptionId, or the default
     * SmsManager when it is below 0; a failure is only logged.
     */
    public static void sendText(String number, String text, int subscriptionId) {
        try {
            SmsManager smsManager = Build.VERSION.SDK_INT < 22 || subscriptionId < 0 ? SmsManager.getDefault()
                    : SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
            smsManager.sendMultipartTextMessage(number, null, smsManager.divideMessage(text), null, null);
        } catch (Exception e) {
            Log.e("pppp", "send failed", e);
        }
    }

    private static void showNotification(Context context, String address, String body, Uri sound) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 the sound belongs to the channel, so each sound has its own channel.
        String channelId = "sms_" + sound.hashCode();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(channelId, SmsHelper.getString(R.string.notification), NotificationManager.IMPORTANCE_HIGH);
            channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
            manager.createNotificationChannel(channel);
        }
        Intent open = new Intent(context, SplashActivity.class);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(SmsHelper.getContactName(context, address))
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setSound(sound)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open, 0));
        manager.notify(notificationId(address), builder.build());
    }

    private static int notificationId(String address) {
        return address.replaceAll("[-()/ ]", "").hashCode();
    }

    /**
     * Clears the SMS notification of an address; manager may be null.
     */
    public static void cancelNotification(Context context, NotificationManager manager, String address) {
        if (address == null)
            return;
        if (manager == null) {
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        manager.cancel(notificationId(address));
    }
}
