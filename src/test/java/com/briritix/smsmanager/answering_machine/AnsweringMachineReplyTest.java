package com.briritix.smsmanager.answering_machine;

import android.content.Intent;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.database.DatabaseAccess;
import com.briritix.smsmanager.global.G;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelecomManager;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The answering machine as CallStateReceiver runs it: the SMS reply to a missed call and the
 * rejection of a ringing call. The settings start behind the screen's trial check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AnsweringMachineReplyTest.EndCallCounter.class, AnsweringMachineReplyTest.OneSim.class})
public class AnsweringMachineReplyTest {

    /**
     * Counts TelecomManager.endCall, which Robolectric's shadow only answers.
     */
    @Implements(TelecomManager.class)
    public static class EndCallCounter extends ShadowTelecomManager {
        public static int ended;

        @Implementation
        @Override
        public boolean endCall() {
            ended++;
            return true;
        }
    }

    /**
     * A phone with one SIM: Robolectric has no SMS service to name the default subscription,
     * which SmsManager.divideMessage asks for.
     */
    @Implements(SmsManager.class)
    public static class OneSim extends ShadowSmsManager {
        @Implementation
        protected int getSubscriptionId() {
            return 1;
        }
    }

    @Before
    public void setUp() {
        G.language = "en";
        SmsHelper.prepareDatabase();
        EndCallCounter.ended = 0;
        // SmsManager.getDefault() is one instance for the whole run.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
        SmsHelper.booleanPreference("save", "ANSWERING_MACHINE", true);
        SmsHelper.intPreference("save", "ANSWERING_DELAY_SECONDS", 5);
    }

    public static void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        G.context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowSmsManager.TextMultipartParams sent() {
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    @Test
    public void missedCallGetsTheStoredMessageAfterTheDelay() {
        DatabaseAccess.saveValue("answering_machine", "message", "id", "1", "In a meeting, I'll call back");
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15551234567");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(0, EndCallCounter.ended);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(sent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("+15551234567", sent().getDestinationAddress());
        assertEquals("In a meeting, I'll call back", sent().getParts().get(0));
    }

    @Test
    public void rejectCallEndsTheRingingCallThenRepliesWithTheDefaultText() {
        SmsHelper.booleanPreference("save", "REJECT_CALL", true);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15551234567");
        assertEquals(1, EndCallCounter.ended);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // No message stored yet: the reply is the default text the settings screen shows.
        assertEquals(G.context.getString(R.string.answering_machine_default), sent().getParts().get(0));
    }

    @Test
    public void answeredCallOrMachineOffSendsNothing() {
        SmsHelper.booleanPreference("save", "REJECT_CALL", true);
        SmsHelper.booleanPreference("save", "ANSWERING_MACHINE", false);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15551234567");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        SmsHelper.booleanPreference("save", "ANSWERING_MACHINE", true);
        SmsHelper.booleanPreference("save", "REJECT_CALL", false);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15551234567");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(0, EndCallCounter.ended);
        assertNull(sent());
    }
}
