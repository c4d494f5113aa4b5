/*
 * Feeds hand-built SMS_DELIVER intents straight into SmsReceiver.onReceive and checks what the
 * receiver leaves behind: the inbox row, the per-group unread counters kept as int preferences
 * under "read", notifications, the ChatListener callback and the sender's group label.
 * SmsProviderStub is registered under the sms, mms and mms-sms authorities, so inbox queries,
 * thread lookups and draft updates all reach it. Other tests fire the sent-status PendingIntent
 * for a saved draft and turn on forwarding through DivertActivity.
 */
package com.briritix.smsmanager.back_process;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.chat.ChatActivity;
import com.briritix.smsmanager.chat.ChatListener;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.database.DatabaseAccess;
import com.briritix.smsmanager.divert.DivertActivity;
import com.briritix.smsmanager.global.G;
import com.briritix.smsmanager.message_list.MessageListActivity;
import com.briritix.smsmanager.stubs.SmsProviderStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest {

    private static final String SENDER = "+15551234567";

    private Context context;
    private NotificationManager notifications;
    /**
     * Holds the address from the listener's last onDataChanged call; it stays null until the
     * receiver calls it.
     */
    private String changedAddress;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The authorities string is split on semicolons, registering the stub under all three
        // names.
        Robolectric.buildContentProvider(SmsProviderStub.class).create("sms;mms;mms-sms");
        SmsHelper.prepareDatabase();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The app is in the background, where a new SMS is notified.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                context.getPackageName(), 1, new String[]{context.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        // setListener is static, so each setUp replaces the previous test's listener with one that
        // writes into this instance.
        SmsReceiver.setListener(new ChatListener() {
            @Override
            public void onDataChanged(String address, boolean save) {
                changedAddress = address;
            }
        });
    }

    /**
     * A GSM SMS-DELIVER PDU (no service centre, GSM 7-bit text) in an SMS_DELIVER intent.
     */
    private static Intent deliver(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // SMSC information length 0: the PDU goes straight on to the message.
        pdu.write(0);
        // First octet: message type SMS-DELIVER with the TP-MMS bit set, which marks no more
        // messages waiting.
        pdu.write(0x04);
        boolean international = sender.startsWith("+");
        String digits = international ? sender.substring(1) : sender;
        // Address length counts digits, not octets: "+15551234567" gives 11.
        pdu.write(digits.length());
        // Type of address: international numbering for a leading "+", unknown type otherwise.
        pdu.write(international ? 0x91 : 0x81);
        // Semi-octets are written low nibble first: the 11 digits get an F pad to "15551234567F",
        // and the pair "15" is written as 0x51.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        // Protocol identifier 0 and data coding scheme 0, the GSM 7-bit default alphabet.
        pdu.write(0);
        pdu.write(0);
        // A fixed seven-octet service-centre timestamp.
        for (int b : new int[]{0x42, 0x10, 0x10, 0x21, 0, 0, 0}) {
            pdu.write(b);
        }
        // User data length in septets, one per character; each character's code is written as its
        // GSM 7-bit value, which matches for the letters, digits and spaces these tests send.
        pdu.write(text.length());
        // Rounds n * 7 bits up to whole bytes: the 12 characters of "See you at 7" need 84 bits,
        // so (84 + 7) / 8 = 11 bytes.
        byte[] packed = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int bit = i * 7;
            // Each character starts at bit i * 7; for i = 2 that is bit 14, so its low 2 bits go
            // to the top of byte 1 and the remaining 5 spill into byte 2. The compound |= narrows
            // the shifted int back to a byte.
            packed[bit / 8] |= text.charAt(i) << (bit % 8);
            // An offset of 0 or 1 leaves all 7 bits inside one byte, so only larger offsets spill.
            if (bit % 8 > 1) {
                packed[bit / 8 + 1] |= text.charAt(i) >> (8 - bit % 8);
            }
        }
        pdu.write(packed, 0, packed.length);
        // The platform decodes the "pdus" array in the given 3GPP format; subscription 1 names the
        // SIM the message came in on, the one the divert test expects forwarding through.
        return new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[]{pdu.toByteArray()})
                .putExtra("format", "3gpp")
                .putExtra("subscription", 1);
    }

    private void receive(String sender, String text) {
        // Calls onReceive directly, so the receiver's work runs before receive returns, with no
        // broadcast dispatch.
        new SmsReceiver().onReceive(context, deliver(sender, text));
    }

    private static int unread(int group) {
        // Returns a group's unread count, stored under the group's label in the "read"
        // preferences; 0 when nothing is stored.
        return SmsHelper.intPreference("read", SmsHelper.getString(group), 0);
    }

    @Test
    public void incomingSmsIsStoredCountedNotifiedAndCleared() {
        receive(SENDER, "See you at 7");

        Cursor cursor = context.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
                new String[]{"address", "body", "read"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals(SENDER, cursor.getString(0));
        assertEquals("See you at 7", cursor.getString(1));
        // read 0 marks the stored message unread.
        assertEquals(0, cursor.getInt(2));
        cursor.close();
        assertEquals(1, unread(R.string.message_mim_normal));
        assertEquals(SENDER, changedAddress);
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("See you at 7", shadowOf(notifications).getAllNotifications().get(0)
                .extras.getCharSequence("android.text").toString());

        receive("+15557654321", "Call me");
        assertEquals(2, unread(R.string.message_mim_normal));
        // Opening and leaving the thread reads it: its one message leaves the counter once, and
        // its notification is cleared.
        Uri thread = Uri.parse("content://mms-sms/conversations/" + SmsHelper.getThreadIdForAddress(SENDER));
        MessageListActivity.markThreadRead(context, thread, 1, SENDER, false);
        MessageListActivity.markThreadRead(context, thread, 1, SENDER, false);
        assertEquals(1, unread(R.string.message_mim_normal));
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    public void spamOrSilencedSenderIsCountedButNotNotifiedUntilTurnedOnAgain() {
        // The sender is labelled spam before its message arrives.
        DatabaseAccess.savePhoneType(SENDER, SmsHelper.getString(R.string.message_mim_spam));
        receive(SENDER, "Hello");
        assertEquals(1, unread(R.string.message_mim_spam));

        // The contact's notifications were turned off in the conversation's drawer.
        DatabaseAccess.saveRingtone("+15557654321", "", "", "off");
        receive("+15557654321", "Hello");
        assertEquals(1, unread(R.string.message_mim_normal));
        // Zero after both receives: neither the spam sender nor the silenced contact produced a
        // notification.
        assertEquals(0, shadowOf(notifications).size());

        // Turned on again, the contact gets the default sound.
        DatabaseAccess.saveRingtone("+15557654321", "", "", "active");
        receive("+15557654321", "Hello");
        String channel = shadowOf(notifications).getAllNotifications().get(0).getChannelId();
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, notifications.getNotificationChannel(channel).getSound());
    }

    @Test
    public void newSenderIsGroupedByTheStartUpKeywords() {
        // A short-code sender with no label yet, whose text holds a bank keyword, gets the bank
        // label and a notification.
        receive("7000", "Your deposit of 100 arrived");
        assertEquals(SmsHelper.getString(R.string.message_mim_bank), DatabaseAccess.getPhoneType("7000"));
        assertEquals(1, unread(R.string.message_mim_bank));
        assertEquals(1, shadowOf(notifications).size());

        // Ads are counted in their group and not notified.
        receive("7001", "Big discount today");
        assertEquals(SmsHelper.getString(R.string.message_mim_ads), DatabaseAccess.getPhoneType("7001"));
        assertEquals(1, unread(R.string.message_mim_ads));
        // Still one notification: the ads message added none.
        assertEquals(1, shadowOf(notifications).size());

        // A plain number without keywords stays unlabelled; a short code becomes other.
        receive("+15550001111", "Hi");
        assertNull(DatabaseAccess.getPhoneType("+15550001111"));
        receive("7002", "Hi");
        assertEquals(1, unread(R.string.message_mim_other));

        // Keyword lists emptied in the settings fall back to the defaults.
        SmsHelper.stringPreference("save", "bank_regex", "");
        SmsHelper.stringPreference("save", "ads_regex", "");
        receive("7003", "Meter reading due next week");
        // The text matches neither fallback list, so the short code ends up in other.
        assertEquals(SmsHelper.getString(R.string.message_mim_other), DatabaseAccess.getPhoneType("7003"));
    }

    private Uri sendDraft(String text, int resultCode) throws Exception {
        G.prefsEditor.putString("smsSlotKey", "not_support").commit();
        // saveDraft leaves the draft's URI in the static ChatActivity.draftUri, which is read
        // straight after the call.
        ChatActivity.saveDraft(1, text, SENDER);
        Uri draft = ChatActivity.draftUri;
        // The PendingIntent that ChatActivity's send hands to SmsManager, fired as the radio does.
        PendingIntent.getBroadcast(context, 0, new Intent(SmsReceiver.MESSAGE_SENT, draft,
                context, SmsReceiver.class), 0).send(context, resultCode, null);
        // PendingIntent.send hands resultCode to the receiver as its result code; the broadcast is
        // queued on the main looper, and idle delivers it before the draft's type is read.
        shadowOf(context.getMainLooper()).idle();
        return draft;
    }

    private int typeOf(Uri uri) {
        // Reads the type column of the single row at uri and fails the test when there is none.
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"type"}, null, null, null);
        assertTrue(cursor.moveToFirst());
        int type = cursor.getInt(0);
        cursor.close();
        return type;
    }

    @Test
    public void sentConfirmationTurnsTheDraftIntoSentOrFailed() throws Exception {
        // RESULT_OK turns a draft into sent, and RESULT_ERROR_GENERIC_FAILURE turns it into
        // failed.
        assertEquals(Telephony.Sms.MESSAGE_TYPE_SENT, typeOf(sendDraft("First", Activity.RESULT_OK)));
        assertEquals(Telephony.Sms.MESSAGE_TYPE_FAILED,
                typeOf(sendDraft("Second", SmsManager.RESULT_ERROR_GENERIC_FAILURE)));
    }

    @Test
    public void divertForwardsIncomingSmsOnlyWhileOn() {
        // The message is forwarded through the SIM it came in on.
        ShadowSmsManager smsManager = shadowOf(SmsManager.getSmsManagerForSubscriptionId(1));
        DivertActivity divert = Robolectric.buildActivity(DivertActivity.class).setup().get();
        ((EditText) divert.findViewById(R.id.edtDivertNumber)).setText("+15559990000");
        receive(SENDER, "Not forwarded");
        // The number is typed but the switch is still off, so nothing goes out.
        assertNull(smsManager.getLastSentMultipartTextMessageParams());

        divert.findViewById(R.id.switchDivert).performClick();
        receive(SENDER, "Forward me");
        ShadowSmsManager.TextMultipartParams sent = smsManager.getLastSentMultipartTextMessageParams();
        assertEquals("+15559990000", sent.getDestinationAddress());
        // The parts are joined because the text may be split; the forwarded body is the original
        // sender, a newline, then the text.
        assertEquals(SENDER + "\nForward me", String.join("", sent.getParts()));
    }
}
