/*
 * Records phone calls to .m4a files according to the user's recording mode and optional number
 * filter, and keeps a status notification (id 1997) up to date. Call-state events enter through
 * handleCallEvent, which filters by number, starts recording when a call is answered or an
 * outgoing call starts, and stops it when the call ends or is missed. In manual mode the
 * notification carries record and don't-record actions. The choice comes back through
 * CallRecorderNotificationReceiver, is kept in flagRecord and replays the last event. All state is
 * static and shared: startRecording names the file that stopRecording later saves to the database
 * or deletes.
 */
package com.briritix.smsmanager.call_recorder.recording;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaRecorder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.call_recorder.CallRecorderNotificationReceiver;
import com.briritix.smsmanager.call_recorder.RecordChoiceListener;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.database.DatabaseAccess;
import com.briritix.smsmanager.global.AppGlobals;
import com.briritix.smsmanager.notification.NotificationHelper;
import com.briritix.smsmanager.splash.SplashActivity;

import java.io.File;

public class CallRecorderManager {

    /**
     * The recorder of the current call. startRecording replaces it each time, and handleCallEvent
     * passes it to stopRecording.
     */
    public static MediaRecorder mediaRecorder = null;
    /**
     * The last event and number that passed the filter; the choice listener replays them, and
     * stopRecording stores phoneNumber with the record.
     */
    private static String phoneNumber = "";
    private static String callEvent = "";
    /**
     * True from the start of startRecording until a stop or a failed start; stopRecording calls
     * stop() only while it is set.
     */
    private static boolean flagRecording = false;
    /**
     * The manual-mode choice from the notification; every end, miss and unrecognised event clears
     * it so it doesn't carry into the next call.
     */
    private static boolean flagRecord = false;
    /**
     * The base name of the current file, without directory or .m4a, passed from startRecording to
     * stopRecording.
     */
    private static String fileName = "";
    /**
     * Stored with each record; answered and outgoing-start events set it, and stopRecording reads
     * it.
     */
    public static String callType = "INCOMING_CALL";


    /**
     * Reads the two mode preferences, and automatic wins when both are set. When neither is set,
     * it also clears the status notification and returns NO.
     */
    public static String getRecordMode() {
        String recordMode = "NO";
        boolean flagAutoRecord = SmsHelper.booleanPreference("read", "AUTO_RECORD_CALL", false);
        boolean flagManualRecord = SmsHelper.booleanPreference("read", "MANUAL_RECORD_CALL", false);
        if (flagAutoRecord) {
            recordMode = "AUTO_RECORD_CALL";
        } else if (flagManualRecord) {
            recordMode = "MANUAL_RECORD_CALL";
        } else {
            NotificationHelper.cancelNotification(1997);
        }
        return recordMode;
    }

    public static void handleCallEvent(String eventType, String phone) {
        // Nothing happens, not even automatic recording, while notifications are off.
        if (!SmsHelper.areNotificationsEnabled()) {
            return;
        }
        boolean flagSend = true;
        boolean flagFilterRecord = SmsHelper.booleanPreference("read", "FILTER_RECORD_CALL", false);
        if (flagFilterRecord) {
            String list = SmsHelper.stringPreference("read", "CALL_REORDER_FILTER_LIST", "");
            String[] regFilterArray = list.split(",");
            boolean flagValidEntry = false;
            String fixedPhone = phone;
            String fixedReg = "";
            // With the filter on, an event goes through only if some entry matches, so an empty
            // list or a list of only short entries drops every event.
            flagSend = false;
            // Example: with list "(555) 123-4567, 987" and phone "+15551234567", the first entry
            // cleans to "5551234567" and both tails are "34567", so the event goes on. "987" is
            // under five characters and is skipped.
            for (String regMatch : regFilterArray) {
                // Parentheses, spaces and dashes are stripped from the entry only; the phone is
                // compared as given.
                fixedReg = regMatch.replace("(", "").replace(")", "").replace(" ", "").replace("-", "").trim();
                // validate to send only correct match
                boolean flagValidPhone = fixedPhone.length() >= 5;
                boolean flagValidFilter = fixedReg.length() >= 5;
                flagValidEntry = flagValidPhone & flagValidFilter;
                if (flagValidEntry) {
                    // Only the last five characters are compared; for example, "5551234567" gives
                    // "34567".
                    String filterTail = fixedReg.substring(fixedReg.length() - 5);
                    String phoneTail = fixedPhone.substring(fixedPhone.length() - 5);
                    // The phone is cut to its tail at the first valid entry, and taking the last
                    // five again for later entries leaves it the same.
                    fixedPhone = phoneTail;
                    if (phoneTail.equals(filterTail)) {
                        flagSend = true;
                        break;
                    }
                }
            }
        }
        if (!flagSend) {
            return;
        }

        // Check if we have permission to show notifications
        if (!SmsHelper.areNotificationsEnabled()) {
            return;
        }
        // Saved before the listener is installed so that a later notification choice replays this
        // event for this number.
        callEvent = eventType;
        phoneNumber = phone;
        // A choice sets flagRecord and reruns handleCallEvent. A choice made while ringing only
        // changes the text to recording, while a choice made after answering starts the recorder.
        CallRecorderNotificationReceiver.setSelectionListener(new RecordChoiceListener() {
            @Override
            public void onRecordSelected(boolean flag) {
                flagRecord = flag;
                handleCallEvent(callEvent, phoneNumber);
            }
        });
        String recordMode = getRecordMode();
        if (!recordMode.equals("NO")) {
            switch (eventType) {
                case "onIncomingCallReceived":
                    if (recordMode.equals("MANUAL_RECORD_CALL")) {
                        // While ringing in manual mode the notification offers the choice; once
                        // record is chosen, its text turns to recording.
                        showRecordNotification(true, flagRecord, "MANUAL_RECORD_CALL");
                    } else {
                        showRecordNotification(true, false, "AUTO_RECORD_CALL");
                    }
                    break;
                case "onIncomingCallAnswered":
                    if (recordMode.equals("MANUAL_RECORD_CALL")) {
                        if (flagRecord) {
                            startRecording(phone);
                        }
                        // Shows the recording text only if the user chose to record and the
                        // recorder really started.
                        showRecordNotification(true, flagRecord && flagRecording, "MANUAL_RECORD_CALL");
                    } else {
                        startRecording(phone);
                        // In automatic mode, flagRecording tells whether startRecording succeeded.
                        showRecordNotification(true, flagRecording, "AUTO_RECORD_CALL");
                    }
                    callType = "INCOMING_CALL";
                    break;
                case "onIncomingCallEnded":
                    flagRecord = false;
                    // Saves the file if one was recorded, with phoneNumber and the callType set
                    // when the call was answered.
                    stopRecording(mediaRecorder, true);
                    showRecordNotification(false, false, "MANUAL_RECORD_CALL");
                    callType = "INCOMING_CALL";
                    break;
                case "onOutgoingCallStarted":
                    if (recordMode.equals("MANUAL_RECORD_CALL")) {
                        if (flagRecord) {
                            startRecording(phone);
                        }
                        showRecordNotification(true, flagRecord && flagRecording, "MANUAL_RECORD_CALL");
                    } else {
                        startRecording(phone);
                        showRecordNotification(true, flagRecording, "AUTO_RECORD_CALL");
                    }
                    callType = "OUTGOING_CALL";
                    break;
                case "onOutgoingCallEnded":
                    stopRecording(mediaRecorder, true);
                    flagRecord = false;
                    showRecordNotification(false, false, "MANUAL_RECORD_CALL");
                    callType = "OUTGOING_CALL";
                    break;
                case "onMissedCall":
                    SmsHelper.logInfo("onMissedCall=>");
                    // A missed call discards any file instead of saving it.
                    stopRecording(mediaRecorder, false);
                    flagRecord = false;
                    showRecordNotification(false, false, "MANUAL_RECORD_CALL");
                    break;
                default:
                    // if no event match and no user choice, still dont allow pending recording
                    flagRecord = false;
                    stopRecording(mediaRecorder, false);
            }
        }

    }


    /**
     * Sets flagRecording first so that a failure can clear it. The file is the phone with + and
     * spaces removed, followed by the current time in milliseconds, saved under
     * AppGlobals.callRecordDirectory with .m4a. For example, "+1 555" becomes "1555" followed by
     * the millis.
     */
    private static void startRecording(String phone) {
        try {
            flagRecording = true;
            File outputDirectory = new File(AppGlobals.callRecordDirectory);
            if (!outputDirectory.exists()) {
                outputDirectory.mkdirs();
            }
            phone = phone.replace("+", "").replace(" ", "");
            fileName = (phone + System.currentTimeMillis()).trim();
            String outputPath = AppGlobals.callRecordDirectory + "/" + fileName + ".m4a";
            // Records microphone input as mono AAC at 44,100 Hz and 96,000 bit/s in an MPEG-4
            // container. Source, format and encoder must be set in this order, and all of them
            // before prepare().
            mediaRecorder = new MediaRecorder();
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setAudioChannels(1);
            mediaRecorder.setAudioSamplingRate(44100);
            mediaRecorder.setAudioEncodingBitRate(96000);
            mediaRecorder.setOutputFile(outputPath);
            mediaRecorder.setMaxDuration(1000 * 60 * 20);// 20 min
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            // A failed setup releases the recorder and leaves flagRecording false, so
            // stopRecording won't call stop() on it.
            flagRecording = false;
            if (mediaRecorder != null) {
                mediaRecorder.release();
            }
            Log.i("pppp", "MediaRecorderReady Exception=>" + e);
        }
    }

    /**
     * Stops the recorder, then either stores and announces the file (flagSave) or deletes it. The
     * file checked is the one this call's startRecording named; it is forgotten once handled.
     */
    public static void stopRecording(MediaRecorder recorderLocal, boolean flagSave) {

        SmsHelper.logInfo("stopRecording=> save" + flagSave);
        try {
            // Cleared before stop() so a throwing stop is not attempted again; the recorder is
            // released either way.
            if (flagRecording) {
                flagRecording = false;
                recorderLocal.stop();
                recorderLocal.release();
            }
        } catch (Exception e) {
            recorderLocal.release();
            SmsHelper.logInfo("stopRecording Exception=>" + e);
        }
        try {
            if (recorderLocal != null && flagRecording) {
                flagRecording = false;
                recorderLocal.stop();
                recorderLocal.release();
            }
        } catch (Exception e) {
            SmsHelper.logInfo("stopRecording Exception=>" + e);
        }
        // The path is rebuilt from fileName the same way startRecording built it.
        if (SmsHelper.fileExists(AppGlobals.callRecordDirectory + "/" + fileName + ".m4a")) {
            if (flagSave) {
                // Milliseconds divided by 1000 give Unix seconds for formatUnixTime.
                long unixTime = System.currentTimeMillis() / 1000L;
                String formattedDate = SmsHelper.formatUnixTime(unixTime);
                DatabaseAccess.addCallRecordWithRetry(fileName, phoneNumber, formattedDate, callType);
                // The status notification is replaced by a recorded notification with id 1 that
                // opens the app.
                NotificationHelper.cancelNotification(1997);

                NotificationHelper mNotificationHelper = new NotificationHelper(AppGlobals.context);
                Intent goToSms = new Intent(AppGlobals.context, SplashActivity.class);
                mNotificationHelper.showNotification(SmsHelper.getString(R.string.call_recorder_recorded), "",
                        "", goToSms, 1);

                if (flagRecording) {
                    mNotificationHelper.showNotification(SmsHelper.getString(R.string.error), "",
                            "", goToSms, 2);
                }
            } else {
                SmsHelper.deleteVoiceFile(AppGlobals.callRecordDirectory + "/" + fileName + ".m4a");
            }
        }
        // Cleared in every case so that a later stop doesn't save or delete the same file again.
        fileName = "";
    }


    /**
     * Shows or clears the recording-state notification (id 1997). The text follows the mode,
     * except that flagRecord always shows the recording text; manual mode adds the record and
     * don't-record actions. Returns show unchanged.
     */
    static boolean showRecordNotification(boolean show, boolean flagRecord, String recordMode) {
        String text = "";
        switch (recordMode) {
            case "AUTO_RECORD_CALL":
                text = SmsHelper.getString(R.string.call_recorder_automatic);
                break;
            case "MANUAL_RECORD_CALL":
                text = SmsHelper.getString(R.string.call_recorder_select_record);
                break;
        }
        Intent goToSms = null;
        if (flagRecord) {
            text = SmsHelper.getString(R.string.call_recorder_recording);
             goToSms = new Intent(AppGlobals.context, SplashActivity.class);
        } else {
            goToSms = new Intent(AppGlobals.context, SplashActivity.class);
        }

        if (show) {
            // Cancelled before posting so that the new text and actions replace the old ones.
            NotificationHelper.cancelNotification(1997);
            NotificationHelper mNotificationHelper = new NotificationHelper(AppGlobals.context);
            mNotificationHelper.showNotification(text, "",
                    "", goToSms, 1997, choiceActions(recordMode));
        } else {
            NotificationHelper.cancelNotification(1997);
        }
        return show;
    }

    /**
     * Manual mode's record and don't-record actions, which reach CallRecorderNotificationReceiver
     * with the userSelectedRecord extra; automatic mode has none.
     */
    private static NotificationCompat.Action[] choiceActions(String recordMode) {
        if (!recordMode.equals("MANUAL_RECORD_CALL")) {
            return new NotificationCompat.Action[0];
        }
        return new NotificationCompat.Action[]{
                new NotificationCompat.Action(0, SmsHelper.getString(R.string.record), choiceIntent(true)),
                new NotificationCompat.Action(0, SmsHelper.getString(R.string.call_recorder_dont_record_action), choiceIntent(false))};
    }

    private static PendingIntent choiceIntent(boolean record) {
        Intent intent = new Intent(AppGlobals.context, CallRecorderNotificationReceiver.class);
        intent.putExtra("userSelectedRecord", record);
        // Distinct request codes keep the two actions apart, since extras don't tell them apart.
        return PendingIntent.getBroadcast(AppGlobals.context, record ? 1 : 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


}
