/*
 * Seeds three messages into SmsProviderStub, backs them up to a zip with a password through
 * BackupHomeActivity, deletes rows and restores, comparing snapshots from messages(). backUp
 * drives the folder chooser that the backup button starts and feeds its result back, so the zip
 * lands in the storage root. restore opens the file browser dialog and clicks the zip by name.
 */
package com.briritix.smsmanager.backup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.command.FolderChooser;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.stubs.SmsProviderStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.briritix.smsmanager.message_list.MessageListTest.sms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackupHomeActivityTest {

    private static final Uri SMS = Uri.parse("content://sms");
    private ContentResolver resolver;
    private BackupHomeActivity activity;

    @Before
    public void setUp() {
        Robolectric.buildContentProvider(SmsProviderStub.class).create("sms");
        SmsHelper.prepareDatabase();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        sms("+15550001", "hello", 1000, 1, 0);
        sms("+15550002", "it's me", 2000, 2, 0);
        sms("+15550001", "bye", 3000, 1, 0);
        activity = Robolectric.buildActivity(BackupHomeActivity.class).setup().get();
    }

    private List<String> messages() {
        List<String> rows = new ArrayList<>();
        // Rows come in date order as address|body|date|type strings, so a whole snapshot compares
        // in one assertEquals, and a duplicated or changed row shows up.
        Cursor cursor = resolver.query(SMS, new String[]{"address", "body", "date", "type"}, null, null, "date ASC");
        while (cursor.moveToNext())
            rows.add(cursor.getString(0) + "|" + cursor.getString(1) + "|" + cursor.getLong(2) + "|" + cursor.getInt(3));
        cursor.close();
        return rows;
    }

    private void setPassword(String password) {
        ((EditText) activity.findViewById(R.id.edtBackupPassword)).setText(password);
    }

    /** Backs up through the folder chooser, which picks the storage root; returns the zip. */
    private File backUp(String password) {
        setPassword(password);
        activity.findViewById(R.id.btnBackup).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The backup click starts FolderChooser for a result; the same intent builds the chooser
        // here, and its dialog's positive button takes the current folder.
        Intent chooserIntent = shadow.getNextStartedActivityForResult().intent;
        FolderChooser chooser = Robolectric.buildActivity(FolderChooser.class, chooserIntent).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the chooser finish handling the click before its result code is read and handed
        // back; the zip exists only after receiveResult delivers that result.
        shadowOf(Looper.getMainLooper()).idle();
        shadow.receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), null);
        File[] zips = Environment.getExternalStorageDirectory().listFiles((dir, name) -> name.endsWith(".zip"));
        assertEquals(1, zips.length);
        return zips[0];
    }

    /** Restores by picking the zip in the file browser. */
    private void restore(File zip, String password) {
        setPassword(password);
        activity.findViewById(R.id.btnRestore).performClick();
        Dialog browser = ShadowDialog.getLatestDialog();
        // The browser dialog's content view holds the file list as its first child, with file
        // names as items.
        ListView list = (ListView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        // Each position whose name equals the zip's is clicked, once for the single matching file.
        for (int i = 0; i < list.getCount(); i++)
            if (zip.getName().equals(list.getItemAtPosition(i)))
                list.performItemClick(null, i, 0);
    }

    @Test
    public void restoreBringsBackDeletedMessagesOnce() {
        List<String> before = messages();
        File zip = backUp("secret");
        assertTrue(((TextView) activity.findViewById(R.id.txtLastBackup)).getText().toString().contains(zip.getPath()));

        resolver.delete(SMS, null, null);
        // One message is put back by hand, so the restore must add the other two and skip this one
        // to match the snapshot, dates and types included.
        sms("+15550001", "hello", 1000, 1, 0);
        restore(zip, "secret");
        assertEquals(before, messages());

        // A second restore finds every message already there.
        restore(zip, "secret");
        assertEquals(before, messages());
    }

    @Test
    public void wrongPasswordRestoresNothing() {
        File zip = backUp("secret");
        resolver.delete(SMS, null, null);

        // A wrong password leaves the emptied provider empty.
        restore(zip, "guess");
        assertEquals(0, messages().size());
    }
}
