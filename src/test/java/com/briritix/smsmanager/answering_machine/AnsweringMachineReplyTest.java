/*
 * Drives the call-state receiver by sending phone-state broadcasts through
 * CallRecordingTest.phoneState, then reads the outcome from two fakes: EndCallCounter for rejected
 * calls and Robolectric's SmsManager shadow for subscription 1 for replies. A ringing state
 * followed by idle, with no off-hook in between, is a missed call. The reply delay is observed by
 * advancing the main looper's clock. setUp resets the preferences, the counter and the last sent
 * message before each test, and CallBlockerTest reuses setUp, EndCallCounter and sent().
 */
package com.briritix.smsmanager.answering_machine;

import android.Manifest;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.widget.EditText;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.answering_machine.lolipop.MyNotificationListenerService;
import com.briritix.smsmanager.answering_machine.view.AnsweringMachineSettingActivity;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.global.G;
import com.briritix.smsmanager.message_list.MessageListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelecomManager;

import java.time.Duration;
import java.util.Collections;

import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static com.briritix.smsmanager.call_recorder.CallRecordingTest.phoneState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The answering machine as CallStateReceiver runs it: the SMS reply to a missed call and the
 * rejection of a ringing call. The settings start behind the screen's trial check.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AnsweringMachineReplyTest.EndCallCounter.class})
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
            // Returns true to tell the caller the call was ended, while the count records how many
            // times it was asked.
            ended++;
            return true;
        }
    }

    @Before
    public void setUp() {
        G.language = "en";
        SmsHelper.prepareDatabase();
        EndCallCounter.ended = 0;
        // A phone with one SIM, the default one for SMS.
        ShadowSubscriptionManager.setDefaultSmsSubscriptionId(1);
        // SmsManager.getSmsManagerForSubscriptionId(1) is one instance for the whole run.
        shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).clearLastSentMultipartTextMessageParams();
        // The machine is on with a 5-second delay unless a test turns it off; the first test
        // splits its wait at 4 seconds to pin the reply to exactly this delay.
        SmsHelper.booleanPreference("save", "ANSWERING_MACHINE", true);
        SmsHelper.intPreference("save", "ANSWERING_DELAY_SECONDS", 5);
    }

    // Returns null while nothing has been sent; the tests read replies only here, so they expect
    // them to go out through sendMultipartTextMessage, with a short reply in the first part.
    public static ShadowSmsManager.TextMultipartParams sent() {
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(1)).getLastSentMultipartTextMessageParams();
    }

    @Test
    public void messageConfirmedOnTheScreenIsSentToAMissedCallAfterTheDelay() {
        AnsweringMachineSettingActivity screen = Robolectric.setupActivity(AnsweringMachineSettingActivity.class);
        ((EditText) screen.findViewById(R.id.edtMessage)).setText("In a meeting, I'll call back");
        screen.findViewById(R.id.btnConfirm).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(MessageListActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The number arrives only with the ringing state and the idle broadcast carries none, so
        // the receiver must keep it from ringing to idle to address the reply.
        phoneState(EXTRA_STATE_RINGING, "+15551234567");
        phoneState(EXTRA_STATE_IDLE, null);
        // Without REJECT_CALL set, nothing ends the ringing call.
        assertEquals(0, EndCallCounter.ended);

        // Four of the five seconds pass with nothing sent; one more reaches the delay from setUp,
        // and the reply goes to the caller's number.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(sent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("+15551234567", sent().getDestinationAddress());
        assertEquals("In a meeting, I'll call back", sent().getParts().get(0));
    }

    @Test
    public void rejectCallEndsTheRingingCallThenRepliesWithTheDefaultText() {
        SmsHelper.booleanPreference("save", "REJECT_CALL", true);
        phoneState(EXTRA_STATE_RINGING, "+15551234567");
        // The call is ended during the ringing broadcast itself, before any idle state arrives.
        assertEquals(1, EndCallCounter.ended);
        phoneState(EXTRA_STATE_IDLE, null);
        // Five seconds is exactly ANSWERING_DELAY_SECONDS, enough for the reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // No message stored yet: the reply is the default text the settings screen shows.
        assertEquals(G.context.getString(R.string.answering_machine_default), sent().getParts().get(0));
    }

    @Test
    public void forceRejectTurnedOnOnceThePermissionsAreGrantedRejectsTheNextCall() {
        // Notification access is on: the listener service runs.
        ActivityManager.RunningServiceInfo listener = new ActivityManager.RunningServiceInfo();
        listener.service = new ComponentName(G.context, MyNotificationListenerService.class);
        shadowOf((ActivityManager) G.context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(listener));
        // The call permissions the screen asks for on opening are held already.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.ANSWER_PHONE_CALLS);
        AnsweringMachineSettingActivity screen = Robolectric.setupActivity(AnsweringMachineSettingActivity.class);
        // The click asks for permissions; the recorded request is answered below as the system
        // would answer it.
        screen.findViewById(R.id.layout_notification_p).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // new int[n] holds zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
        // requested permission comes back granted.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);

        phoneState(EXTRA_STATE_RINGING, "+15551234567");
        // REJECT_CALL was never set in this test, so this rejection comes only from the click and
        // the granted result.
        assertEquals(1, EndCallCounter.ended);
        phoneState(EXTRA_STATE_IDLE, null);
    }

    @Test
    public void answeredCallOrMachineOffSendsNothing() {
        // First call: machine off, rejection on; the final zero count shows that REJECT_CALL alone
        // ends no call.
        SmsHelper.booleanPreference("save", "REJECT_CALL", true);
        SmsHelper.booleanPreference("save", "ANSWERING_MACHINE", false);
        phoneState(EXTRA_STATE_RINGING, "+15551234567");
        phoneState(EXTRA_STATE_IDLE, null);

        SmsHelper.booleanPreference("save", "ANSWERING_MACHINE", true);
        SmsHelper.booleanPreference("save", "REJECT_CALL", false);
        // Second call: machine on, rejection off, and an off-hook state between ringing and idle,
        // which makes it an answered call.
        phoneState(EXTRA_STATE_RINGING, "+15551234567");
        phoneState(EXTRA_STATE_OFFHOOK, null);
        phoneState(EXTRA_STATE_IDLE, null);
        // Sixty seconds is far past the 5-second delay, so a late reply to either call would fail
        // the null check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(0, EndCallCounter.ended);
        assertNull(sent());
    }
}
