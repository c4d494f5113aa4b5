package com.briritix.smsmanager.global;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;

import com.briritix.smsmanager.command.SmsHelper;

import java.io.File;

/**
 * Sets the shared values in G and AppGlobals when the process starts.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        G.context = getApplicationContext();
        G.prefs = PreferenceManager.getDefaultSharedPreferences(G.context);
        G.prefsEditor = G.prefs.edit();
        G.inflater = LayoutInflater.from(G.context);

        File base = G.context.getExternalFilesDir(null);
        if (base == null) {
            base = G.context.getFilesDir();
        }
        G.databaseDir = base.getAbsolutePath();
        G.notesDir = base.getAbsolutePath() + "/notes";
        G.callRecordDirectory = base.getAbsolutePath() + "/call_records";
        G.exportDir = base.getAbsolutePath() + "/export";

        G.language = SmsHelper.stringPreference("read", "local", G.getSystemLanguage(G.context));
    }
}
