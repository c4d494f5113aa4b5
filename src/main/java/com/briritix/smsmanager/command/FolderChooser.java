/*
 * Activity whose only job is to show a non-cancelable dialog for browsing folders under external
 * storage and hand back the chosen path. Navigation keeps the current path in the dialog's
 * TextView and refreshes a shared list of entry names in place. OK stores that path in the static
 * selectedFolder and sets a result code chosen by G.chooserMode, Cancel resets it, and both finish
 * the activity.
 */
package com.briritix.smsmanager.command;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.global.BaseActivity;
import com.briritix.smsmanager.global.G;

import java.io.File;
import java.util.ArrayList;

public class FolderChooser extends BaseActivity {

    /**
     * Holds the chosen path, or the string "null" after a cancel; being static, it outlives this
     * activity instance.
     */
    public static String selectedFolder = "null";

    private boolean dialogShown;

    @Override
    protected void onResume() {
        super.onResume();
        G.currentActivity = this;

        // Only the first resume opens the dialog; it stays up while the activity is paused.
        if (!dialogShown) {
            dialogShown = true;
            showFolderDialog();
        }
    }

    private void showFolderDialog(){
        // Built on G.currentActivity, which onResume has just set to this activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(G.currentActivity);
        builder.setTitle(SmsHelper.getString(R.string.choose_folder));
        // Not cancelable, so back or an outside tap cannot close it without the OK or Cancel
        // handler running.
        builder.setCancelable(false);

        // Read layout from resource
        View rootView = G.inflater.inflate(R.layout.dialog_selectfolder, null);
        final TextView tvPath = (TextView)rootView.findViewById(R.id.tvJamesBond);
        final ListView directoryList = (ListView)rootView.findViewById(R.id.lvDirectories);

        final String root = Environment.getExternalStorageDirectory().toString();
        tvPath.setText(root);

        final ArrayList<String> entries = listDirectories(root);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(G.currentActivity, android.R.layout.simple_list_item_1, entries);

        directoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String entry = directoryList.getItemAtPosition(position).toString().trim();

                String newPath;
                // "..." moves up by cutting the path at its last slash, so
                // "/storage/emulated/0/Backup" becomes "/storage/emulated/0".
                if (entry.compareTo("...") == 0){
                    int i = tvPath.getText().toString().lastIndexOf("/");
                    newPath = tvPath.getText().toString().substring(0, i);
                }
                else
                    newPath = tvPath.getText().toString() + "/" + entry;

                // The adapter wraps this same list, so it is refilled in place and then notified
                // rather than replaced.
                entries.clear();
                entries.addAll(listDirectories(newPath));

                tvPath.setText(newPath);

                adapter.notifyDataSetChanged();
            }
        });

        directoryList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // Apply layout in the builder
        builder.setView(rootView);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedFolder = tvPath.getText().toString();

                // The result code depends on the mode: "profile" gives 10, "backup" gives 21, and
                // any other mode gives 99.
                if (G.chooserMode.equals("profile"))
                    setResult(10);
                else if (G.chooserMode.equals("backup"))
                    setResult(21);
                else
                    setResult(99);

                G.currentActivity.finish();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedFolder = "null";
                setResult(RESULT_CANCELED);
                G.currentActivity.finish();
            }
        });

        builder.create().show();
    }

    private static ArrayList<String> listDirectories(String path){
        ArrayList<String> entries = new ArrayList<>();
        // Only subdirectories are kept below, in whatever order listFiles returns them.
        File[] files = new File(path).listFiles();

        // The up entry is offered everywhere except at the storage root, so the list never leads
        // above it.
        if (path.compareTo(Environment.getExternalStorageDirectory().toString()) != 0)
            entries.add("...");

        // listFiles() returns null for folders that cannot be read
        if (files != null)
            for (File file: files)
                if (file.isDirectory())
                    entries.add(file.getName());

        return entries;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Also finishes the activity held in G.currentActivity.
        G.currentActivity.finish();
    }
}
