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

        String group = DatabaseAccess.getName(address);
        if (group == null) {
            group = classify(address, body);
        }
        if (group == null) {
            group = SmsHelper.getString2(R.string.message_mim_normal);
        }
        SmsHelper.intPreference("save", group, SmsHelper.intPreference("read", group, 0) + 1);

        // isAppInForeground is true while the app is not in front.
        if (SmsHelper.shouldShowNotification(address) && SmsHelper.isAppInForeground(context)) {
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
     * The start-up's keyword classification (SplashActivity's FilterMessageTask) for a sender not in
     * phone_typ yet: saves and returns the bank, ads or other group, or null for a plain number.
     */
    private static String classify(String sender, String body) {
        body = body.toLowerCase();
        boolean normalSender = false;
        for (String checkWord : SmsHelper.getString2(R.string.normal_regex).trim().toLowerCase().split(",")) {
            if (sender.startsWith(checkWord)) {
                normalSender = true;
            }
        }
        String typ = null;
        if (!normalSender && containsWord(body, keywords("bank_regex", R.string.bank_regex))) {
            typ = SmsHelper.getString2(R.string.message_mim_bank);
        } else if (containsWord(body, keywords("ads_regex", R.string.ads_regex))) {
            typ = SmsHelper.getString2(R.string.message_mim_ads);
        } else if (!(sender.length() >= 9 && sender.length() <= 14 && !sender.matches(".*[a-z].*"))) {
            typ = SmsHelper.getString2(R.string.message_mim_other);
        }
        if (typ != null) {
            DatabaseAccess.saveSetting(sender, typ);
        }
        return typ;
    }

    /**
     * A stored list shorter than 3 characters counts as unset, as at start-up and in the settings.
     */
    private static String keywords(String key, int defaultWords) {
        String words = SmsHelper.stringPreference("read", key, "");
        return words.length() < 3 ? SmsHelper.getString2(defaultWords) : words;
    }

    private static boolean containsWord(String body, String words) {
        for (String checkWord : words.trim().toLowerCase().split(",")) {
            if (checkWord.startsWith(" "))
                checkWord = checkWord.substring(1);
            if (checkWord.endsWith(" "))
                checkWord = checkWord.substring(0, checkWord.length() - 1);
            if (body.contains(checkWord)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends through the SIM that received the message (its subscription id), else the default.
     */
    private static void divert(String number, String address, String body, int subscriptionId) {
        if (number.length() == 0)
            return;
        try {
            SmsManager smsManager = Build.VERSION.SDK_INT < 22 || subscriptionId < 0 ? SmsManager.getDefault()
                    : SmsManager.getSmsManagerForSubscriptionId(subscriptionId);
            smsManager.sendMultipartTextMessage(number, null, smsManager.divideMessage(address + "\n" + body), null, null);
        } catch (Exception e) {
            Log.e("pppp", "divert failed", e);
        }
    }

    private static void showNotification(Context context, String address, String body, Uri sound) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android 8 the sound belongs to the channel, so each sound has its own channel.
        String channelId = "sms_" + sound.hashCode();
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(channelId, SmsHelper.getString2(R.string.notification), NotificationManager.IMPORTANCE_HIGH);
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
