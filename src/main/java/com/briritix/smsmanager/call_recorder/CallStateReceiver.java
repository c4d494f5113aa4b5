package com.briritix.smsmanager.call_recorder;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.back_process.SmsReceiver;
import com.briritix.smsmanager.call_blocker.view.CallBlockerActivity;
import com.briritix.smsmanager.call_recorder.recording.CallRecorderManager;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.database.DatabaseAccess;

import java.util.ArrayList;

/**
 * Turns the PHONE_STATE and NEW_OUTGOING_CALL broadcasts into CallRecorderManager's call events.
 * A ringing call from a blocked number is rejected and gets no event. While ANSWERING_MACHINE is
 * on, a missed call gets the answering-machine message by SMS after ANSWERING_DELAY_SECONDS, and
 * with REJECT_CALL or FORCE_REJECT a ringing call is rejected first, so it ends as missed.
 */
public class CallStateReceiver extends BroadcastReceiver {

    // Each broadcast reaches a new instance, so the call in progress is kept in statics.
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static boolean isIncoming = false;
    private static boolean blockedCall = false;
    private static String savedNumber = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            savedNumber = number == null ? "" : number;
            return;
        }
        String stateText = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        int state = TelephonyManager.CALL_STATE_IDLE;
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateText)) {
            state = TelephonyManager.CALL_STATE_RINGING;
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateText)) {
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        }
        onCallStateChanged(context, state, intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
    }

    private void onCallStateChanged(Context context, int state, String number) {
        // From API 28 a state can come twice, once without the number: the ringing state is
        // handled again when its number first arrives, other repeats are dropped.
        boolean numberArrived = TextUtils.isEmpty(savedNumber) && !TextUtils.isEmpty(number);
        if (state == lastState && !(state == TelephonyManager.CALL_STATE_RINGING && numberArrived)) {
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                savedNumber = number == null ? "" : number;
                if (isBlocked(savedNumber)) {
                    blockedCall = true;
                    rejectCall(context);
                } else {
                    CallRecorderManager.handleCallEvent("onIncomingCallReceived", savedNumber);
                    if (SmsHelper.booleanPreference("read", "ANSWERING_MACHINE", false)
                            && (SmsHelper.booleanPreference("read", "REJECT_CALL", false)
                            || SmsHelper.booleanPreference("read", "FORCE_REJECT", false))) {
                        rejectCall(context);
                    }
                }
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                if (blockedCall) {
                    break;
                }
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    CallRecorderManager.handleCallEvent("onIncomingCallAnswered", savedNumber);
                } else {
                    isIncoming = false;
                    CallRecorderManager.handleCallEvent("onOutgoingCallStarted", savedNumber);
                }
                break;
            default:
                if (!blockedCall) {
                    if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                        CallRecorderManager.handleCallEvent("onMissedCall", savedNumber);
                        replyByAnsweringMachine(savedNumber);
                    } else if (isIncoming) {
                        CallRecorderManager.handleCallEvent("onIncomingCallEnded", savedNumber);
                    } else {
                        CallRecorderManager.handleCallEvent("onOutgoingCallEnded", savedNumber);
                    }
                }
                blockedCall = false;
                savedNumber = "";
        }
        lastState = state;
    }

    private static boolean isBlocked(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        for (String blocked : CallBlockerActivity.loadBlockedNumbers()) {
            if (PhoneNumberUtils.compare(blocked, number)) {
                return true;
            }
        }
        return false;
    }

    /**
     * TelecomManager.endCall exists from API 28 and needs ANSWER_PHONE_CALLS; below that, or
     * without the permission, the call keeps ringing.
     */
    private static void rejectCall(Context context) {
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
            } catch (Exception e) {
                SmsHelper.logInfo("rejectCall Exception=>" + e);
            }
        }
    }

    private static void replyByAnsweringMachine(final String number) {
        if (TextUtils.isEmpty(number) || !SmsHelper.booleanPreference("read", "ANSWERING_MACHINE", false)) {
            return;
        }
        int delaySeconds = SmsHelper.intPreference("read", "ANSWERING_DELAY_SECONDS", 0);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The same text the settings screen shows: a stored message under five characters
                // is replaced by the default one.
                String message = DatabaseAccess.getValue("answering_machine", "message", "id", "1");
                if (message.length() < 5) {
                    message = SmsHelper.getString(R.string.answering_machine_default);
                }
                // The default SMS subscription where the phone names one.
                SmsReceiver.sendText(number, message,
                        Build.VERSION.SDK_INT < 24 ? -1 : SubscriptionManager.getDefaultSmsSubscriptionId());
            }
        }, delaySeconds * 1000L);
    }

    /**
     * Asked by the recorder, answering-machine and blocker screens: the call states, the caller's
     * number (READ_CALL_LOG from API 28), the outgoing number and, from API 26, ending a call.
     */
    public static void requestCallPermissions(Activity activity) {
        ArrayList<String> missing = new ArrayList<>();
        ArrayList<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.READ_CALL_LOG);
        permissions.add(Manifest.permission.PROCESS_OUTGOING_CALLS);
        if (Build.VERSION.SDK_INT >= 26) {
            permissions.add(Manifest.permission.ANSWER_PHONE_CALLS);
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), 1997);
        }
    }
}
