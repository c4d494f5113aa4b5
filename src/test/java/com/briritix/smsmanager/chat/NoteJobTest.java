package com.briritix.smsmanager.chat;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.global.G;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5: text and voice notes added to messages, shown on them and removed.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteJobTest {
    private ChatActivity activity;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity = ChatJobTest.open();
    }

    private View row(int position) {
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
        dialog.findViewById(R.id.chkAddLabel).performClick();
        dialog.findViewById(R.id.btnAdd).performClick();
        ChatJobTest.idle();
        assertEquals("call back", ((TextView) row(0).findViewById(R.id.txtNote)).getText().toString());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.layout_note).getVisibility());

        dialog = addNote(1);
        assertEquals("call back", ((android.widget.Spinner) dialog.findViewById(R.id.spinner_label)).getAdapter().getItem(1));
        dialog.dismiss();

        row(0).findViewById(R.id.chat_layoutBubble).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 6, 6);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatJobTest.idle();
        assertEquals(View.GONE, row(0).findViewById(R.id.layout_note).getVisibility());
    }

    @Test
    public void voiceNoteIsShownAsPlayer() throws Exception {
        String key = activity.messages.get(1).getKey();
        Dialog dialog = addNote(1);
        dialog.findViewById(R.id.iBtnVoice).performClick();
        dialog.findViewById(R.id.imgRecord).performClick();
        dialog.findViewById(R.id.imgStop).performClick();
        // The device's recorder writes the file; here it is written by hand.
        File file = new File(G.recordingDir, key + ".m4a");
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[]{1, 90, -70, 20});
        out.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        dialog.findViewById(R.id.btnAdd).performClick();
        ChatJobTest.idle();
        row(1).findViewById(R.id.play).performClick();
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.pause).getVisibility());
        assertTrue(row(1).findViewById(R.id.notes_place_holder).isShown());
    }
}
