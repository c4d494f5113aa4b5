/*
 * Shows a full-screen dialog listing the folders and readable files of a directory, starting at
 * external storage, and lets the user walk the tree until a file is picked. The constructor wires
 * a click handler that calls resolve to turn the tapped name into a File, then either repopulates
 * the list for a folder or reports the file to the FileSelectListener and dismisses. populate
 * rebuilds the adapter and title and records currentDir, which resolve relies on to interpret the
 * next tap.
 */
package com.briritix.smsmanager.command;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

public class FileBrowserDialog {

    private ListView list;
    private Dialog dialog;
    private File currentDir;
    private final Activity activity;
    private FileSelectListener listener;

    /**
     * Returns this so it can be chained between construction and show; with no listener set,
     * picking a file just closes the dialog.
     */
    public FileBrowserDialog setListener(FileSelectListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * filter is captured by the click handler, so every folder visited is listed by the same rule:
     * null shows all readable files, "automation" hides a set of extensions, and any other value
     * is matched as a lower-case name suffix.
     */
    public FileBrowserDialog(Activity activity, final String filter) {
        this.activity = activity;
        dialog = new Dialog(activity);
        list = new ListView(activity);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String fileChosen = (String) list.getItemAtPosition(position);
                File chosenFile = resolve(fileChosen);
                // A ".." entry resolves to the parent directory, so it takes this branch and moves
                // one level up.
                if (chosenFile.isDirectory()) {
                    populate(chosenFile, filter);
                } else {
                    if (listener != null)
                        listener.onFileSelected(chosenFile);

                    dialog.dismiss();
                }
            }
        });
        dialog.setContentView(list);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager
                .LayoutParams.MATCH_PARENT);
        // The list is filled before show, so the first display already has content.
        populate(Environment.getExternalStorageDirectory(), filter);
    }

    public void show() {
        dialog.show();
    }

    private void populate(File folder, final String filter) {

        // This is recorded before the existence check; for a missing folder the method returns
        // without touching the list or the title.
        currentDir = folder;
        if (!folder.exists())
            return;

        // Folders the app cannot read are left out of the listing.
        File[] subFolders = folder.listFiles( new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory() && file.canRead() ;
            }
        });

        File[] files = folder.listFiles( new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) return false;
                if (!file.canRead()) return false;

                if (filter == null)
                    return true; // no filtering

                // Every endsWith test is evaluated and combined, and the file is kept only when
                // its upper-cased name ends with none of these extensions, so "Setup.Apk" is
                // hidden while "notes.txt" is shown.
                if (filter.equals("automation"))
                    return !file.getName().toUpperCase().endsWith (".SQLITE")
                            & !file.getName().toUpperCase().endsWith(".APK")
                            & !file.getName().toUpperCase().endsWith(".EXE")
                            & !file.getName().toUpperCase().endsWith(".ADE")
                            & !file.getName().toUpperCase().endsWith(".BAT")
                            & !file.getName().toUpperCase().endsWith(".CHM")
                            & !file.getName().toUpperCase().endsWith(".CMD")
                            & !file.getName().toUpperCase().endsWith(".COM")
                            & !file.getName().toUpperCase().endsWith(".CPL")
                            & !file.getName().toUpperCase().endsWith(".HTA")
                            & !file.getName().toUpperCase().endsWith(".INS")
                            & !file.getName().toUpperCase().endsWith(".ISP")
                            & !file.getName().toUpperCase().endsWith(".JAR")
                            & !file.getName().toUpperCase().endsWith(".JS")
                            & !file.getName().toUpperCase().endsWith(".JSE")
                            & !file.getName().toUpperCase().endsWith(".LIB")
                            & !file.getName().toUpperCase().endsWith(".LNK")
                            & !file.getName().toUpperCase().endsWith(".MDE")
                            & !file.getName().toUpperCase().endsWith(".MSC")
                            & !file.getName().toUpperCase().endsWith(".MSP")
                            & !file.getName().toUpperCase().endsWith(".MST")
                            & !file.getName().toUpperCase().endsWith(".PIF")
                            & !file.getName().toUpperCase().endsWith(".SCR")
                            & !file.getName().toUpperCase().endsWith(".SCT")
                            & !file.getName().toUpperCase().endsWith(".SHB")
                            & !file.getName().toUpperCase().endsWith(".SYS")
                            & !file.getName().toUpperCase().endsWith(".VBE")
                            & !file.getName().toUpperCase().endsWith(".VXD")
                            & !file.getName().toUpperCase().endsWith(".VBS")
                            & !file.getName().toUpperCase().endsWith(".WSC")
                            & !file.getName().toUpperCase().endsWith(".WSF")
                            & !file.getName().toUpperCase().endsWith(".WSH") ;

                // Only the file name is lower-cased, not the filter, so ".pdf" matches
                // "REPORT.PDF" but a filter of ".PDF" matches nothing.
                return file.getName().toLowerCase().endsWith(filter);
            }
        });

        // listFiles() returns null for folders that cannot be read
        if (subFolders == null)
            subFolders = new File[0];
        if (files == null)
            files = new File[0];

        int i = 0;
        String[] fileList;
        // Only a filesystem root has no parent; every other folder gets a leading ".." entry and
        // one extra slot. For example, 3 folders and 2 files below a non-root folder give an array
        // of 6 with ".." at index 0.
        if (folder.getParentFile() == null) {
            fileList = new String[subFolders.length + files.length];
        } else {
            fileList = new String[subFolders.length + files.length + 1];
            fileList[i++] = "..";
        }

        // File ordering compares path names, and since all entries share this parent that amounts
        // to name order; folders are then listed before files.
        Arrays.sort(subFolders);
        Arrays.sort(files);

        for (File sub : subFolders) {
            fileList[i++] = sub.getName();
        }

        for (File file : files) {
            fileList[i++] = file.getName();
        }

        dialog.setTitle(currentDir.getPath());
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, fileList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView text = (TextView) view;
                // Keeps long names on one line instead of wrapping.
                text.setSingleLine(true);
                return view;
            }
        });
    }

    /**
     * Names come from currentDir's listing, so they are joined to currentDir; ".." maps to its
     * parent, which populate offers only when a parent exists.
     */
    private File resolve(String fileChosen) {
        if (fileChosen.equals("..")) {
            return currentDir.getParentFile();
        } else {
            return new File(currentDir, fileChosen);
        }
    }

    public interface FileSelectListener {
        void onFileSelected(File file);
    }
}
