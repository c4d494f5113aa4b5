package com.briritix.smsmanager.backup;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.command.FileBrowserDialog;
import com.briritix.smsmanager.command.FolderChooser;
import com.briritix.smsmanager.command.ObjectFileStore;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.command.ZipUtils;
import com.briritix.smsmanager.database.DatabaseAccess;
import com.briritix.smsmanager.global.BaseActivity;
import com.briritix.smsmanager.global.G;
import com.briritix.smsmanager.message_list.MessageListActivity;

import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Backs up every SMS to a zip file (password-protected when a password is typed) in a folder
 * picked with FolderChooser, and restores the messages of a picked zip that are not in the inbox.
 */
public class BackupHomeActivity extends BaseActivity {

    private static final Uri smsUri = Uri.parse("content://sms");

    // The columns of a message that a backup keeps and a restore writes back.
    private static final String[] columns = {"address", "body", "date", "date_sent", "type", "read", "seen"};

    // App-private file that ObjectFileStore writes and the zip carries.
    private static final String backupFileName = "sms_backup";

    private static final int chooseFolderRequest = 21;

    EditText passwordEdit;
    TextView lastBackupText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_home);

        passwordEdit = findViewById(R.id.edtBackupPassword);
        lastBackupText = findViewById(R.id.txtLastBackup);

        findViewById(R.id.btnBackup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                G.chooserMode = "backup";
                startActivityForResult(new Intent(BackupHomeActivity.this, FolderChooser.class), chooseFolderRequest);
            }
        });

        findViewById(R.id.btnRestore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new FileBrowserDialog(BackupHomeActivity.this, ".zip").setListener(new FileBrowserDialog.FileSelectListener() {
                    @Override
                    public void onFileSelected(File file) {
                        restore(file, passwordEdit.getText().toString());
                    }
                }).show();
            }
        });

        showLastBackup();
    }

    private void showLastBackup() {
        String json = DatabaseAccess.loadBackup();
        try {
            JSONObject backup = new JSONObject(json);
            lastBackupText.setText(getString(R.string.backup_last, backup.getString("file"), backup.getInt("count")));
        } catch (Exception e) {
            // No backup has been written yet.
            lastBackupText.setText("");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == chooseFolderRequest && resultCode == 21 && !FolderChooser.selectedFolder.equals("null"))
            backup(FolderChooser.selectedFolder, passwordEdit.getText().toString());
    }

    private void backup(String folder, String password) {
        ArrayList<HashMap<String, String>> messages = new ArrayList<>();
        Cursor cursor = getContentResolver().query(smsUri, columns, null, null, "date ASC");
        while (cursor != null && cursor.moveToNext()) {
            HashMap<String, String> message = new HashMap<>();
            for (int i = 0; i < columns.length; i++)
                message.put(columns[i], cursor.getString(i));
            messages.add(message);
        }
        if (cursor != null)
            cursor.close();

        File plainFile = new File(getFilesDir(), backupFileName);
        File zipFile = new File(folder, SmsHelper.getString(R.string.app_name) + "_" + SmsHelper.getTodayDate() + ".zip");
        try {
            ObjectFileStore.save(this, backupFileName, messages);
            // A backup of the same day is replaced, not added to.
            zipFile.delete();
            ZipUtils.zip(plainFile.getPath(), zipFile.getPath(), password);

            JSONObject backup = new JSONObject();
            backup.put("file", zipFile.getPath());
            backup.put("count", messages.size());
            if (!zipFile.exists() || !DatabaseAccess.saveBackup(backup.toString()))
                throw new Exception("backup not written");

            Toast.makeText(G.context, getString(R.string.backup_done, zipFile.getPath()), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(G.context, SmsHelper.getString(R.string.error), Toast.LENGTH_LONG).show();
        }
        // The messages stay readable only inside the zip.
        plainFile.delete();
        showLastBackup();
    }

    @SuppressWarnings("unchecked")
    private void restore(File zip, String password) {
        File plainFile = new File(getFilesDir(), backupFileName);
        // A file left from an earlier run must not be read when this zip can't be opened.
        plainFile.delete();
        ZipUtils.unzip(zip.getPath(), getFilesDir().getPath(), password);

        ArrayList<HashMap<String, String>> messages;
        try {
            messages = (ArrayList<HashMap<String, String>>) ObjectFileStore.load(this, backupFileName);
        } catch (Exception e) {
            Toast.makeText(G.context, SmsHelper.getString(R.string.backup_cannot_open), Toast.LENGTH_LONG).show();
            return;
        } finally {
            plainFile.delete();
        }

        int restored = 0;
        for (HashMap<String, String> message : messages) {
            if (isInProvider(message))
                continue;
            ContentValues values = new ContentValues();
            for (String column : columns)
                values.put(column, message.get(column));
            if (getContentResolver().insert(smsUri, values) != null)
                restored++;
        }
        Toast.makeText(G.context, getString(R.string.backup_restored, restored), Toast.LENGTH_LONG).show();
    }

    // A message is already there when one of the same date has the same address and body.
    private boolean isInProvider(HashMap<String, String> message) {
        boolean found = false;
        Cursor cursor = getContentResolver().query(smsUri, new String[]{"address", "body"},
                "date = ?", new String[]{String.valueOf(message.get("date"))}, null);
        while (!found && cursor != null && cursor.moveToNext())
            found = TextUtils.equals(cursor.getString(0), message.get("address"))
                    && TextUtils.equals(cursor.getString(1), message.get("body"));
        if (cursor != null)
            cursor.close();
        return found;
    }

    @Override
    public void onBackPressed() {
        // The message list finished itself when it opened this screen.
        super.onBackPressed();
        startActivity(new Intent(this, MessageListActivity.class));
        finish();
    }
}
