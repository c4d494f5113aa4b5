/*
 * Sends phone-state and outgoing-call broadcasts through the application context, then checks
 * CallRecorderManager's static recorder, the notifications with ids 1997 and 1, and the
 * call-record rows and files behind the recordings tab. phoneState is public and static so the
 * answering-machine and call-blocker tests drive calls the same way. Preferences set in each test
 * select automatic, manual or filtered recording; notification 1997 is up while a call rings or is
 * live and is gone at idle.
 */
package com.briritix.smsmanager.call_recorder;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.call_recorder.recording.CallRecorderManager;
import com.briritix.smsmanager.call_recorder.view.CallRecordListFragment;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.controller.DialogHelper;
import com.briritix.smsmanager.database.DatabaseAccess;
import com.briritix.smsmanager.global.AppGlobals;
import com.briritix.smsmanager.global.BaseActivity;
import com.briritix.smsmanager.global.G;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Phone-state broadcasts through CallStateReceiver to CallRecorderManager, its notification and
 * the recordings tab.
 */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {

    private NotificationManager notifications;

    @Before
    public void setUp() {
        G.language = "en";
        SmsHelper.prepareDatabase();
        notifications = (NotificationManager) G.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Tests pass a null number for off-hook and idle; only ringing and the outgoing-call broadcast
     * carry one.
     */
    public static void phoneState(String state, String number) {
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    private static void broadcast(Intent intent) {
        G.context.sendBroadcast(intent);
        // Robolectric queues broadcast delivery on the main looper; idling runs the receivers so
        // callers can assert right after.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean recording() {
        // Null-checked first, since the static recorder can be null.
        return CallRecorderManager.mediaRecorder != null && shadowOf(CallRecorderManager.mediaRecorder).getState()
                == ShadowMediaRecorder.STATE_RECORDING;
    }

    private Notification shown(int id) {
        return shadowOf(notifications).getNotification(id);
    }

    @Test
    public void autoModeRecordsAnsweredCallAndTheTabPlaysSharesAndDeletesIt() throws Exception {
        SmsHelper.booleanPreference("save", "AUTO_RECORD_CALL", true);
        phoneState(EXTRA_STATE_RINGING, "+15551234567");
        assertNotNull(shown(1997));
        // Ringing shows the call notification but records nothing until off-hook.
        assertFalse(recording());

        phoneState(EXTRA_STATE_OFFHOOK, null);
        assertTrue(recording());
        String path = shadowOf(CallRecorderManager.mediaRecorder).getOutputPath();
        // The file name starts with the number without its "+".
        assertTrue(path.startsWith(AppGlobals.callRecordDirectory + "/15551234567"));
        // The recorder shadow writes no file, so the test creates one for the tab to list and the
        // player to open.
        assertTrue(new File(path).createNewFile());

        phoneState(EXTRA_STATE_IDLE, null);
        assertNull(shown(1997));
        // At idle the ongoing notification goes and notification 1 appears for the finished
        // recording.
        assertNotNull(shown(1));

        ActivityController<BaseActivity> host = Robolectric.buildActivity(BaseActivity.class);
        // The theme is set before setup so the host's views inflate with AppTheme.
        host.get().setTheme(R.style.AppTheme);
        host.setup();
        CallRecordListFragment tab = new CallRecordListFragment();
        // commitNow attaches the fragment before the next lines read its view.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = tab.getView().findViewById(R.id.recyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        // Without measure and layout, the RecyclerView binds no view holders and
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        // ShadowMediaPlayer needs media info for a data source before it can prepare and play it;
        // here it gets a 5000 ms duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(5000, 0));
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_root).performClick();
        // SmsHelper.players keys players by file name.
        assertTrue(SmsHelper.players.get(new File(path).getName()).isPlaying());

        Dialog player = ShadowDialog.getLatestDialog();
        // Opening the recording marks its row read, stored as "1".
        assertEquals("1", DatabaseAccess.getValue("call_record", "read", "phone", "+15551234567"));
        player.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(host.get()).getNextStartedActivity();
        // The chooser wraps the share intent in EXTRA_INTENT, and that intent streams the
        // recording as a file URI.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("file://" + path, share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        // Opening the same row again brings a dialog whose remove button deletes both the file and
        // its list entry.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_root).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnRemove).performClick();
        assertFalse(new File(path).exists());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void manualModeRecordsOnlyAfterTheRecordChoice() throws Exception {
        SmsHelper.booleanPreference("save", "MANUAL_RECORD_CALL", true);
        phoneState(EXTRA_STATE_RINGING, "+15551234567");
        phoneState(EXTRA_STATE_OFFHOOK, null);
        // In manual mode, an answered call alone starts no recording.
        assertFalse(recording());

        Notification.Action[] actions = shown(1997).actions;
        assertEquals(2, actions.length);
        // The first of the two actions is the record choice; sending its PendingIntent and idling
        // runs it.
        actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(recording());
        // While recording, the ongoing notification's title changes to the recording text.
        assertEquals(G.context.getString(R.string.call_recorder_recording),
                shown(1997).extras.getString(Notification.EXTRA_TITLE));

        phoneState(EXTRA_STATE_IDLE, null);
        assertFalse(recording());
        assertNull(shown(1997));
    }

    @Test
    public void outgoingCallIsStoredAtLocalTimeAndALaterMissedCallLeavesItsFile() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A fixed zone that is not UTC shows whether the stored time is local; finally restores
        // the old default for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        try {
            SmsHelper.booleanPreference("save", "AUTO_RECORD_CALL", true);
            // An outgoing call gives its number in NEW_OUTGOING_CALL and goes straight to
            // off-hook, with no ringing state.
            broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "+15557654321"));
            phoneState(EXTRA_STATE_OFFHOOK, null);
            assertTrue(recording());
            String path = shadowOf(CallRecorderManager.mediaRecorder).getOutputPath();
            assertTrue(path.contains("/15557654321"));
            assertTrue(new File(path).createNewFile());
            // Hour stamps taken before and after the call ends are both accepted, so crossing an
            // hour between them doesn't fail the test.
            SimpleDateFormat hour = new SimpleDateFormat("yyyy-MM-dd HH");
            String before = hour.format(new Date());
            phoneState(EXTRA_STATE_IDLE, null);
            assertFalse(recording());
            String time = DatabaseAccess.getValue("call_record", "time", "phone", "+15557654321");
            assertTrue(time, time.startsWith(before) || time.startsWith(hour.format(new Date())));

            // A later missed call, ringing then idle, must leave the earlier call's recording file
            // in place.
            phoneState(EXTRA_STATE_RINGING, "+15550001111");
            phoneState(EXTRA_STATE_IDLE, null);
            assertTrue(new File(path).exists());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void recordingOneGetsItsOwnPlayerAfterRecordingEleven() throws Exception {
        ActivityController<BaseActivity> host = Robolectric.buildActivity(BaseActivity.class);
        host.get().setTheme(R.style.AppTheme);
        host.setup();
        // "11" is opened before "1"; each dialog must get its own player, checked below by
        // identity.
        for (String name : new String[]{"11", "1"}) {
            File file = new File(AppGlobals.callRecordDirectory, name + ".m4a");
            file.getParentFile().mkdirs();
            file.createNewFile();
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(5000, 0));
            DialogHelper.showPlayerDialog("call_record", name, AppGlobals.callRecordDirectory, name, name);
        }
        assertNotSame(SmsHelper.players.get("11.m4a"), SmsHelper.players.get("1.m4a"));
    }

    @Test
    public void filterListLetsOnlyMatchingNumbersThrough() {
        SmsHelper.booleanPreference("save", "AUTO_RECORD_CALL", true);
        SmsHelper.booleanPreference("save", "FILTER_RECORD_CALL", true);
        // Comma-separated filter entries, written with spaces, brackets and a dash.
        SmsHelper.stringPreference("save", "CALL_REORDER_FILTER_LIST", "0912 000 1111,(555) 123-4567");

        phoneState(EXTRA_STATE_RINGING, "+442079460000");
        // A number that matches no entry gets no call notification.
        assertNull(shown(1997));
        phoneState(EXTRA_STATE_IDLE, null);

        phoneState(EXTRA_STATE_RINGING, "+15551234567");
        // "+15551234567" matches "(555) 123-4567" despite the punctuation and the missing country
        // code.
        assertNotNull(shown(1997));
        phoneState(EXTRA_STATE_IDLE, null);
    }
}
