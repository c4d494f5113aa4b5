package com.briritix.smsmanager.global;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;


/**
 * The app's shared values, set by App and BaseActivity. AppGlobals extends this class, so a name
 * read through either class is one field.
 */
public class G {

    public static Context context;
    public static AppCompatActivity currentActivity;
    public static SharedPreferences prefs;
    public static SharedPreferences.Editor prefsEditor;
    public static LayoutInflater inflater;
    public static SQLiteDatabase database;
    public static String language = "en";

    /**
     * The folder holding database.sqlite.
     */
    public static String databaseDir;
    /**
     * Voice notes, call recordings and Excel exports.
     */
    public static String notesDir;
    public static String callRecordDirectory;
    public static String exportDir;

    /**
     * What FolderChooser was opened for ("export", "backup", "profile").
     */
    public static String chooserMode;
    public static String selectedDate;

    public static ClickHelper clickHelper = new ClickHelper();

    /**
     * Trial feature keys counted by SmsHelper.checkFreeTrialLimit.
     */
    public static final String typeKey0 = "type_key_0";
    public static final String typeKey1 = "type_key_1";
    public static final String typeKey2 = "type_key_2";
    public static final String typeKey3 = "type_key_3";
    public static final String typeKey4 = "type_key_4";
    public static final String typeKey5 = "type_key_5";
    public static final String typeKey6 = "type_key_6";
    public static final String typeKey7 = "type_key_7";
    public static final String typeKey8 = "type_key_8";
    public static final String typeKey9 = "type_key_9";
    public static final String typeKey10 = "type_key_10";
    public static final String typeKey11 = "type_key_11";
    public static final String typeKey12 = "type_key_12";
    public static final String typeKey13 = "type_key_13";
    public static final String featureSearch = typeKey4;
    public static final String featureNote = typeKey7;
    public static final String featureLabel = typeKey10;
    public static final String featureTemplate = typeKey11;
    public static final String answeringMachineTrial = typeKey12;
    public static final String callRecorderTrial = typeKey13;

    /**
     * Preference key of the paid state; only a gold purchase sets it.
     */
    public static final String paidKey = "isPaid";
    public static final boolean goldActiveDefault = false;
    public static final boolean goldSkuDefault = false;

    public static String getSystemLanguage(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static String getDefaultLocale(Context context) {
        return getSystemLanguage(context);
    }
}
