/*
 * Tests text and voice notes on ChatActivity rows, using the screen that ChatTest.open() builds
 * after RECORD_AUDIO is granted. row() forces a measure and layout pass so the RecyclerView binds
 * view holders, and addNote() clicks a row's add-note icon and returns the dialog it opens. Text
 * notes are checked on the row, in the label spinner and after removal through the bubble's menu.
 * Voice notes use FailingRecorder, a MediaRecorder shadow whose start or stop can be made to
 * throw, together with ShadowMediaPlayer data registered for the note's file path.
 */
package com.briritix.smsmanager.chat;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.database.DatabaseAccess;
import com.briritix.smsmanager.global.G;
import com.briritix.smsmanager.message_list.MessageListTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Text and voice notes added to messages, shown on them and removed.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteTest {
    private ChatActivity activity;

    @Before
    public void setUp() {
        // Granted before the screen opens so recording is not held up by a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity = ChatTest.open();
    }

    private View row(int position) {
        // Without measure and layout, the RecyclerView binds no holders and
        // findViewHolderForAdapterPosition returns null. A height of 2000 leaves room for rows 0
        // and 1.
        activity.messageRecyclerView.measure(0, 0);
        activity.messageRecyclerView.layout(0, 0, 480, 2000);
        return activity.messageRecyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    private Dialog addNote(int position) {
        row(position).findViewById(R.id.imgAddNote).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void textNoteWithLabelIsShownOfferedAgainAndRemoved() {
        Dialog dialog = addNote(0);
        ((EditText) dialog.findViewById(R.id.edtDescription)).setText("call back");
        // Checking the label box also stores the text as a label, which the next dialog's spinner
        // then offers.
        dialog.findViewById(R.id.chkAddLabel).performClick();
        dialog.findViewById(R.id.btnAdd).performClick();
        ChatTest.idle();
        assertEquals("call back", ((TextView) row(0).findViewById(R.id.txtNote)).getText().toString());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.layout_note).getVisibility());

        dialog = addNote(1);
        // The label saved with the first note appears at spinner position 1 in the dialog for
        // another row.
        assertEquals("call back", ((android.widget.Spinner) dialog.findViewById(R.id.spinner_label)).getAdapter().getItem(1));
        dialog.dismiss();

        row(0).findViewById(R.id.chat_layoutBubble).performClick();
        // Item 6 of the bubble's menu is the one that removes the note; the confirm dialog's
        // positive button carries out the removal.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 6, 6);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatTest.idle();
        assertEquals(View.GONE, row(0).findViewById(R.id.layout_note).getVisibility());
    }

    @Test
    public void noteIsSavedUnderTheThreadOpenedFromTheList() {
        MessageListTest.sms("+15550002", "second thread", ChatTest.day(2), 1, 1);
        int thread = SmsHelper.getThreadIdForAddress("+15550002");
        activity = Robolectric.buildActivity(ChatActivity.class, new Intent().setData(
                Uri.parse("content://mms-sms/conversations/" + thread))).setup().get();
        Dialog dialog = addNote(0);
        ((EditText) dialog.findViewById(R.id.edtDescription)).setText("pay back");
        dialog.findViewById(R.id.btnAdd).performClick();
        // The note row found by the message key must carry the opened thread's id, compared as a
        // string.
        assertEquals("" + thread, DatabaseAccess.getValue("note", "note_thread_id", "note_sms_id", activity.messages.get(0).getKey()));
    }

    /**
     * The device's recorder, which fails to start while the microphone is busy and to stop right
     * after a start; it keeps the last one started.
     */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        /**
         * Robolectric creates shadow instances itself, so tests steer them through statics.
         * Statics outlive a test, so each voice test sets both flags before recording.
         */
        static boolean failStart, failStop;
        static FailingRecorder started;

        @Implementation
        @Override
        protected void start() {
            // The exception is thrown before super.start(), so the shadow's state does not change
            // and started still points to the previous recorder.
            if (failStart) throw new RuntimeException("start failed.");
            super.start();
            started = this;
        }

        @Implementation
        @Override
        protected void stop() {
            // The exception is thrown before super.stop(), so the recorder stays in the recording
            // state and the screen must release it on its own.
            if (failStop) throw new RuntimeException("stop failed.");
            super.stop();
        }
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void leavingTheScreenStopsTheVoiceRecording() {
        // Reset here because an earlier test may have left either flag on.
        FailingRecorder.failStart = FailingRecorder.failStop = false;
        Dialog dialog = addNote(1);
        dialog.findViewById(R.id.iBtnVoice).performClick();
        dialog.findViewById(R.id.imgRecord).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, FailingRecorder.started.getState());
        // Pause followed by stop, as when the user leaves the screen, must release the recorder
        // that was started.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, FailingRecorder.started.getState());
    }

    @Test
    @Config(shadows = FailingRecorder.class)
    public void voiceNoteFailuresLeaveTheRecorderIdle() throws Exception {
        // An earlier voice note that the player can't open.
        File file = new File(G.notesDir, activity.messages.get(1).getKey() + ".m4a");
        // The empty file makes the earlier note exist, while the exception registered for its path
        // makes the player fail to open it.
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        ShadowMediaPlayer.addException(DataSource.toDataSource(file.getPath()), new IOException("unreadable"));
        Dialog dialog = addNote(1);
        dialog.findViewById(R.id.iBtnVoice).performClick();
        dialog.findViewById(R.id.imgPlay).performClick();
        // The pause button stays hidden because playback never started.
        assertEquals(View.GONE, dialog.findViewById(R.id.imgPause).getVisibility());

        // A busy microphone.
        FailingRecorder.failStart = true;
        FailingRecorder.failStop = false;
        dialog.findViewById(R.id.imgRecord).performClick();
        // After a failed start, the record button is still offered and the stop button stays
        // hidden.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.imgRecord).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.imgStop).getVisibility());

        // A stop right after the start.
        FailingRecorder.failStart = false;
        FailingRecorder.failStop = true;
        dialog.findViewById(R.id.imgRecord).performClick();
        dialog.findViewById(R.id.imgStop).performClick();
        // Even though stop threw, the recorder started just before must end up released.
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, FailingRecorder.started.getState());
        TextView time = dialog.findViewById(R.id.txtShowTime);
        String shown = time.getText().toString();
        // Two idle seconds would advance a running elapsed-time display, so unchanged text shows
        // the timer was halted after the failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(shown, time.getText().toString());
    }

    @Test
    public void voiceNoteIsShownAsPlayer() throws Exception {
        String key = activity.messages.get(1).getKey();
        Dialog dialog = addNote(1);
        dialog.findViewById(R.id.iBtnVoice).performClick();
        dialog.findViewById(R.id.imgRecord).performClick();
        dialog.findViewById(R.id.imgStop).performClick();
        // The device's recorder writes the file; here it is written by hand.
        File file = new File(G.notesDir, key + ".m4a");
        FileOutputStream out = new FileOutputStream(file);
        // Any non-empty contents serve here; the player takes the 3000 ms length from the
        // MediaInfo registered on the next line.
        out.write(new byte[]{1, 90, -70, 20});
        out.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        dialog.findViewById(R.id.btnAdd).performClick();
        ChatTest.idle();
        row(1).findViewById(R.id.play).performClick();
        // Playing from the row swaps in the pause button, and the notes area is shown on the row.
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.pause).getVisibility());
        assertTrue(row(1).findViewById(R.id.notes_place_holder).isShown());
    }
}
