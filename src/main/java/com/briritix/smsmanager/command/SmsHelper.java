/*
 * Gathers the static helpers the rest of the app calls, built on the shared context, preferences,
 * current activity and language held in G, so G must be set up before any call. They cover contact
 * avatars and colours, a free-trial gate that can open a purchase dialog, language choice and
 * locale, folder and database preparation, voice player wiring, preference wrappers, Excel export,
 * and store, settings and notification checks. Message times flow from formatTimestamp through
 * digit conversion into shiftDate, compareDates and getWeekdayName, then through toLocalDate's
 * Jalali path when G.language is "fa", and back to Persian digits for display. Many methods
 * swallow exceptions and return a fallback value.
 */
package com.briritix.smsmanager.command;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.answering_machine.lolipop.MyNotificationListenerService;
import com.briritix.smsmanager.chat.ChatMessage;
import com.briritix.smsmanager.contact.ContactInfo;
import com.briritix.smsmanager.controller.CircularTextView;
import com.briritix.smsmanager.controller.JalaliCalendar;
import com.briritix.smsmanager.controller.visualizer.MeekBarWaveformView;
import com.briritix.smsmanager.database.DatabaseAccess;
import com.briritix.smsmanager.donate.DonateActivity;
import com.briritix.smsmanager.global.G;
import com.briritix.smsmanager.setting.PermissionRequester;
import com.briritix.smsmanager.voice.VoicePlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

/**
 * All members are static, so players and dialog are shared by every caller in the process.
 */
public class SmsHelper {


    /**
     * Holds voice players keyed by file name, such as "abc.m4a". setupVoicePlayer creates the map
     * on first use and reuses an entry, so showing the same file again rebinds its existing player
     * to freshly inflated views.
     */
    public static Map<String, VoicePlayer> players;
    /**
     * Holds the last account picker built by pickAdminAccount. The list's click handler dismisses
     * whatever this field holds when the click happens.
     */
    private static Dialog dialog;


    /**
     * Reads through G.context's resources, so it works without an activity. After applyLocale has
     * updated that configuration, later calls return text in the new language.
     */
    public static String getString(int id) {
        return G.context.getResources().getString(id);
    }

    /**
     * Every helper log line goes to the same "pppp" tag at info level.
     */
    public static void logInfo(String message) {
        Log.i("pppp", message);
    }

    /**
     * Fills initialsView with initials and a colour, and hides avatar. Whenever initialsView is
     * non-null, avatar must be non-null too.
     */
    public static void bindContactAvatar(Context context, String name, String phone, ImageView avatar, CircularTextView initialsView, final ContactInfo contactInfo, View parent, String encMode) {

        String initials = "";

        // Prefixing with "" turns a null name or phone into the text "null" instead of throwing,
        // so a null name yields the initial "n".
        name = "" + name;
        phone = "" + phone;

        String trimmedName = name.trim();
        phone = phone.trim();
        phone = phone.replace("+", "");

        try {
            if (trimmedName.trim().length() > 0) {

                // Takes the first character of the first space-separated word, e.g. "  mobile
                // office" trims to "mobile office" and gives "m".
                initials = String.valueOf(trimmedName.trim().split(" ")[0].charAt(0));
            } else {
                // With no name, the first two characters of the cleaned phone are joined by a
                // space, e.g. "+98912" becomes "98912" and then "9 8". A phone shorter than two
                // characters throws, and the catch leaves the initials empty.
                char firstDigit = phone.charAt(0);
                char secondDigit = phone.charAt(1);

                initials = String.valueOf(firstDigit) + " " + String.valueOf(secondDigit);
            }
        } catch (Exception e) {

        }


        int color = 0;


        // The literal phone "app" gets one fixed colour. Every other number gets a palette colour
        // chosen by its last character.
        if (phone.equals("app")) {
            color = Color.parseColor("#607d8b");
        } else {
            try {

                String digits = phone.replace("+", "");

                // The last character picks the palette entry, e.g. "98912345" gives "5". An empty
                // phone throws here and leaves color at 0, while a non-digit last character makes
                // getMaterialColor return gray.
                String lastDigit = digits.substring(digits.length() - 1);

                color = getMaterialColor(lastDigit);

            } catch (Exception e) {

            }
        }


        // When initialsView is given, the photo view is hidden and the initials circle is shown,
        // even if the contact has a photo.
        if (initialsView != null) {

            if (contactInfo != null) {

                // loadPhoto runs now, while binding, not when the view is tapped, so each bind
                // with a contact reads the photo from the content resolver.
                initialsView.setOnClickListener(G.clickHelper.createClickListener(context, avatar, contactInfo.loadPhoto(context.getContentResolver()), 2, null));
            }

            avatar.setVisibility(View.GONE);
            initialsView.setVisibility(View.VISIBLE);
            initialsView.setText("" + initials);
            initialsView.setSolidColor(color);
        }

        // This check is independent of the initials branch, so when both views are given the
        // hidden avatar also gets a listener and the photo is loaded a second time.
        if (avatar != null && contactInfo != null) {

            avatar.setOnClickListener(G.clickHelper.createClickListener(context, avatar, contactInfo.loadPhoto(context.getContentResolver()), 2, null));
        }


    }

    /**
     * digit must not be null and must parse as an int. It is used as an index into the mdcolor array
     * resource. Any parse or lookup failure gives Color.GRAY.
     */
    public static int getMaterialColor(String digit) {
        digit = digit.replace("+", "");

        int color = Color.GRAY;
        // The palette array is looked up by name at run time. An id of 0 means no such resource
        // exists, and the gray default is returned.
        int arrayId = G.context.getResources().getIdentifier("mdcolor", "array", G.context.getPackageName());

        if (arrayId != 0 & digit != null) {


            TypedArray colors = null;
            int index = 0;

            try {
                // The parsed digit is used directly as the array index, e.g. "5" reads entry 5. A
                // failure in this block returns before the recycle step below.
                index = Integer.parseInt(digit);
                colors = G.context.getResources().obtainTypedArray(arrayId);
                color = colors.getColor(index, Color.GRAY);
            } catch (Exception e) {
                return color;
            }

            try {
                // Gives the TypedArray back to the resource system after its single read. A
                // failure here is ignored because the colour is already chosen.
                colors.recycle();
            } catch (Exception e) {

            }
        }

        return color;

    }

    public static void dialNumber(Activity activity, String no) {
        // ACTION_DIAL opens the dialer with the number filled in and does not place the call.
        // startActivity throws if no app handles the intent.
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", no, null));
        activity.startActivity(callIntent);
    }

    public static void hideKeyboard(Activity activity) {
        try {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            View view = activity.getCurrentFocus();

            // Without a focused view a new one still gives a window token to use.
            if (view == null) {
                view = new View(activity);
            }

            // Passing no flags hides the keyboard whether it was opened implicitly or explicitly.
            // Failures, such as a missing input method service, are ignored.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {

        }
    }

    /**
     * Decides whether a feature of the given type may run now. Types in freeTypes, or unknown to
     * paidTypes, are class 1 and never advance the stored freeTest counter. The other types are
     * class 2 and add one to the counter each time they pass within the limit. Past the limit,
     * users with G.paidKey set always pass. Unpaid users are refused, except that outside force
     * mode they still pass while onAdFailedToLoad is at most 190.
     */
    public static boolean checkFreeTrialLimit(final String type, boolean notif, int limit) {
        int limitForTesting = limit;

        ArrayList<String> freeTypes = new ArrayList<>();
        freeTypes.add(G.typeKey1);
        freeTypes.add(G.typeKey2);
        freeTypes.add(G.typeKey3);
        freeTypes.add(G.typeKey5);
        freeTypes.add(G.typeKey6);
        freeTypes.add(G.typeKey8);
        freeTypes.add(G.typeKey9);

        ArrayList<String> paidTypes = new ArrayList<>();
        paidTypes.add(G.typeKey0);
        paidTypes.add(G.typeKey1);
        paidTypes.add(G.typeKey2);
        paidTypes.add(G.typeKey3);
        paidTypes.add(G.typeKey4);
        paidTypes.add(G.typeKey5);
        paidTypes.add(G.typeKey6);
        paidTypes.add(G.typeKey7);
        paidTypes.add(G.typeKey8);
        paidTypes.add(G.typeKey9);
        paidTypes.add(G.typeKey10);
        paidTypes.add(G.typeKey11);
        paidTypes.add(G.typeKey12);
        paidTypes.add(G.typeKey13);

        int typeMood;

        // freeTypes is a subset of paidTypes, so class 2 covers only typeKey0, typeKey4, typeKey7,
        // typeKey10, typeKey11, typeKey12 and typeKey13. Any other string, including null, falls
        // into class 1.
        if (freeTypes.contains(type) || !paidTypes.contains(type))
            typeMood = 1;
        else
            typeMood = 2;

        // freeTest defaults to 1 when it was never saved, and onAdFailedToLoad defaults to 0.
        int freeTest = intPreference("read", "freeTest", 1);
        int onAdFailedToLoad = intPreference("read", "onAdFailedToLoad", 0);


        boolean isForceToBuy = booleanPreference("read", "force_to_buy", false);

        // In force mode the caller's limit is used as given, even when it is below 10.
        if (isForceToBuy) {
            switch (typeMood) {
                case 1: {
                    if (freeTest <= limitForTesting) {
                        // Class 1 writes the counter back unchanged, so free types never use up
                        // the trial.
                        intPreference("save", "freeTest", freeTest);

                        return true;
                    }

                    // Once a class 1 type is over the limit in force mode, an unpaid user is
                    // refused without any purchase dialog.
                    if (!G.prefs.getBoolean(G.paidKey, false)) {
                        return false;
                    }

                    return true;
                }
                case 2: {
                    // The stored count goes up by one on each pass. With a limit of 3, the stored
                    // values 1, 2 and 3 pass and save 2, 3 and 4, and the next call, reading 4,
                    // falls through to the paid check.
                    if (freeTest <= limitForTesting) {
                        intPreference("save", "freeTest", freeTest + 1);
                        return true;
                    }
                    if (!G.prefs.getBoolean(G.paidKey, false)) {

                        showBuyDialog(notif);

                        return false;
                    }

                    return true;
                }
                default:
                    return false;
            }
        }

        // Outside force mode the trial allows at least 10 uses, e.g. a limit of 3 still lets a
        // class 2 type pass on stored counts 1 through 10.
        if (limitForTesting < 10)
            limitForTesting = 10;

        switch (typeMood) {
            case 1: {
                if (freeTest <= limitForTesting) {
                    intPreference("save", "freeTest", freeTest);
                    return true;
                }
                if (!G.prefs.getBoolean(G.paidKey, false)) {

                    // While onAdFailedToLoad is 190 or less, unpaid users pass even after the
                    // trial. Above 190 they get the purchase prompt and a false result.
                    if (onAdFailedToLoad <= 190) {
                        return true;
                    }

                    showBuyDialog(notif);
                    return false;
                }

                return true;
            }

            case 2: {
                if (freeTest <= limitForTesting) {
                    intPreference("save", "freeTest", freeTest + 1);
                    return true;
                }

                if (!G.prefs.getBoolean(G.paidKey, false)) {

                    if (onAdFailedToLoad <= 190) {
                        return true;
                    }

                    showBuyDialog(notif);
                    return false;
                }

                return true;
            }
            default:
                return false;
        }

    }

    /**
     * Shown only when notif is true and G.currentActivity is set. If building the dialog throws, a
     * toast is shown instead.
     */
    private static void showBuyDialog(boolean notif) {
        logInfo("notifyAppLimited>" + notif);

        if (notif && G.currentActivity != null) {
            try {

                final Dialog dialog = new Dialog(G.currentActivity);
                // requestFeature must come before setContentView, or Android throws. That
                // exception would fall to the catch below and show the toast instead of the
                // dialog.
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.dialog_alert);
                dialog.setCancelable(true);

                // Forces left-to-right on API 17 and later, whatever the app language, so the
                // buttons keep their order even in Persian or Arabic.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                }

                LinearLayout topPanelSub = (LinearLayout) dialog.findViewById(R.id.topPanel);
                TextView alertTitleSub = (TextView) dialog.findViewById(R.id.alertTitle);
                TextView txtMessageSub = (TextView) dialog.findViewById(R.id.txtMessage);
                Button btnCancelSub = (Button) dialog.findViewById(R.id.btnCancel);
                Button btnOkSub = (Button) dialog.findViewById(R.id.btnOk);
                LinearLayout buttonPanelSub = (LinearLayout) dialog.findViewById(R.id.buttonPanel);


                txtMessageSub.setText(getString(R.string.do_you_want_buy));

                // The title panel is hidden, so only the message and the two buttons are visible.
                topPanelSub.setVisibility(View.GONE);
                btnCancelSub.setText(getString(R.string.cancel));

                btnCancelSub.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                btnOkSub.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // G.currentActivity is read at click time, and the current activity is
                        // finished after opening DonateActivity.
                        Intent intent = new Intent(G.currentActivity, DonateActivity.class);
                        G.currentActivity.startActivity(intent);

                        G.currentActivity.finish();

                        dialog.dismiss();
                    }
                });

                dialog.show();


            } catch (Exception e) {

                Toast.makeText(G.context, getString(R.string.is_not_free), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Starts cls from G.currentActivity and finishes it. Any failure, including no activity, is
     * ignored.
     */
    public static void openActivity(Class<?> cls) {
        try {
            Intent intent = new Intent(G.currentActivity, cls);
            G.currentActivity.startActivity(intent);
            G.currentActivity.finish();
        } catch (Exception e) {
        }
    }

    /**
     * Maps a display name to a locale code, saves the code under the "local" preference, then
     * applies it. The name is compared against strings from the current resources, so it must come
     * from the same language's getString values. Null, or a name that matches none of them, falls
     * back to "en".
     */
    public static void setLanguage(String language) {

        if (language == null)
            language = getString(R.string.english);

        if (language.equals(getString(R.string.afrikaans))) {
            G.language = "af";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.arabic))) {
            G.language = "ar";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.azerbaijani))) {
            G.language = "az";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.bulgarian))) {
            G.language = "bg";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.catalan))) {
            G.language = "ca";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.chinese))) {
            G.language = "zh";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.croatian))) {
            G.language = "hr";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.czech))) {
            G.language = "cs";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.danish))) {
            G.language = "da";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.dutch))) {
            G.language = "nl";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.english))) {
            G.language = "en";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.finnish))) {
            G.language = "fi";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.french))) {
            G.language = "fr";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.german))) {
            G.language = "de";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.greek))) {
            G.language = "el";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.hindi))) {
            G.language = "hi";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.hungarian))) {
            G.language = "hu";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.indonesian))) {
            // Indonesian is stored as the older code "in", the form java.util.Locale has long used
            // for this language, so any check of G.language must use that exact value.
            G.language = "in";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.italian))) {
            G.language = "it";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.japanese))) {
            G.language = "ja";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.korean))) {
            G.language = "ko";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.latvian))) {
            G.language = "lv";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.lithuanian))) {
            G.language = "lt";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.norwegian))) {
            G.language = "nb";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.persian))) {
            G.language = "fa";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.polish))) {
            G.language = "pl";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.portuguese))) {
            G.language = "pt";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.romanian))) {
            G.language = "ro";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.russian))) {
            G.language = "ru";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.serbian))) {
            G.language = "sr";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.slovak))) {
            G.language = "sk";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.slovenian))) {
            G.language = "sl";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.spanish))) {
            G.language = "es";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.swedish))) {
            G.language = "sv";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.thai))) {
            G.language = "th";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.turkish))) {
            G.language = "tr";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.ukrainian))) {
            G.language = "uk";
            stringPreference("save", "local", G.language);

        } else if (language.equals(getString(R.string.vietnamese))) {
            G.language = "vi";
            stringPreference("save", "local", G.language);

        } else {
            G.language = "en";
            stringPreference("save", "local", G.language);

        }

        // The locale is applied only after the preference has been committed, so the saved
        // language and the applied one match.
        applyLocale(G.language);
    }

    /**
     * Changes G.context's shared Resources configuration in place. Only text read through those
     * resources afterwards, such as getString, sees the new language, and views already on screen
     * keep their text until they are inflated again.
     */
    public static void applyLocale(String language) {
        Locale locale = new Locale(language);

        Resources res = G.context.getResources();

        DisplayMetrics dm = res.getDisplayMetrics();

        Configuration conf = res.getConfiguration();

        conf.locale = locale;

        res.updateConfiguration(conf, dm);
    }

    /**
     * Asks for GET_ACCOUNTS through PermissionRequester on G.currentActivity. Once the permission
     * is granted, it lists the device's Google accounts and saves the picked name under
     * "ADMIN_EMAIL". All of this happens in callbacks, so the returned value is always the empty
     * string, and callers must read the preference afterwards.
     */
    public static String pickAdminAccount(final Context context, final String state) {
        String[] permissions = new String[]{Manifest.permission.GET_ACCOUNTS};

        PermissionRequester requester = new PermissionRequester();

        requester.requestPermissions(G.currentActivity, permissions, new PermissionRequester.PermissionCallback() {
            @Override
            public void onGranted() {
                final ArrayList<String> eMailList = new ArrayList<>();

                AccountManager manager = AccountManager.get(context);
                // Checked again inside onGranted. If the permission is still missing, nothing is
                // shown.
                if (ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // Only accounts of type "com.google" are listed.
                final Account[] accounts = manager.getAccountsByType("com.google");
                AlertDialog.Builder builder;

                eMailList.clear();

                for (Account account : accounts) {
                    eMailList.add(account.name);
                }

                // With no accounts, a separate prompt offers to add one. The picker below is still
                // built, but it is shown only when accounts exist.
                if (accounts.length == 0) {
                    showNoAccountDialog();

                }

                builder = new AlertDialog.Builder(context);
                builder.setTitle(getString(R.string.select_email));


                // The add-account button starts the system flow for a new Google account. The open
                // list is not refilled afterwards, so the new account appears only when the picker
                // is opened again.
                builder.setPositiveButton(getString(R.string.add_account), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AccountManager manager = AccountManager.get(G.context);
                        manager.addAccount("com.google", null, null, null, G.currentActivity, null, null);
                    }
                });

                ListView listView = new ListView(context);
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context,
                        android.R.layout.simple_list_item_1, android.R.id.text1, eMailList);
                listView.setAdapter(arrayAdapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // position indexes accounts directly, which matches the clicked row
                        // because eMailList was filled from accounts in the same order.
                        stringPreference("save", "ADMIN_EMAIL", accounts[position].name);

                        if (state.equals("setup")) {

                        } else if (state.equals("organ")) {

                        } else if (state.equals("automationSetup")) {

                        } else if (state.equals("waitingForAdmin")) {

                        }


                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });

                builder.setView(listView);

                // Assigned to the static field so that the list click handler, created earlier,
                // can dismiss this dialog.
                dialog = builder.create();

                if (accounts.length > 0) {
                    dialog.show();
                }

            }

            @Override
            public void onDenied() {
                Toast.makeText(G.context, getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
            }
        });

        return "";
    }

    /**
     * Built on G.currentActivity, so a live activity is required. Yes starts the Google
     * add-account flow, and No only closes the prompt.
     */
    private static void showNoAccountDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(G.currentActivity);
        builder.setTitle(getString(R.string.add_account));
        builder.setMessage(getString(R.string.account_not_found));

        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AccountManager manager = AccountManager.get(G.context);
                manager.addAccount("com.google", null, null, null, G.currentActivity, null, null);
            }
        });

        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });


        builder.create().show();
    }

    /**
     * Parses both strings as "yyyy-MM-dd HH:mm". It returns "a" when d1 is later, "b" when it is
     * earlier and "e" when they are equal, e.g. 10:05 against 10:00 on the same day gives "a". A
     * parse failure gives "n", either string of three characters or fewer gives "null", and a null
     * argument throws. SimpleDateFormat.parse ignores text after the pattern, such as seconds.
     */
    public static String compareDates(String d1, String d2) {
        String status = "n";

        if (d1.length() > 3 & d2.length() > 3) {
            try {
                SimpleDateFormat smf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                Date date1 = smf.parse(d1);

                Date date2 = smf.parse(d2);

                status = date1.compareTo(date2) > 0 ? "a" : date1.compareTo(date2) < 0 ? "b" : date1.compareTo(date2) == 0 ? "e" : "n";

            } catch (Exception e) {

                Log.i("DATE=>", "Exception" + e);

            }

        } else {
            status = "null";
        }


        return status;
    }

    /**
     * Only under Persian, the date is split on "/" when present and otherwise on "-", and its
     * three numbers go to formatJalaliDate with mode. In other languages, or when parsing fails,
     * the trimmed input comes back unchanged. A null date throws.
     */
    public static String toLocalDate(String mode, String date) {

        String[] dates = null;
        date = date.trim();


        if (G.language.equals("fa")) {

            try {
                if (date.contains("/")) {
                    dates = date.split("/");
                } else {
                    dates = date.split("-");
                }

                date = formatJalaliDate(mode, Integer.parseInt(dates[0]), Integer.parseInt(dates[1]), Integer.parseInt(dates[2]));

            } catch (Exception e) {
                logInfo("Exception=>" + e);

            }

        }

        return date;

    }

    /**
     * Builds a yyyy-MM-dd string. Under Persian, "read" treats y, m and d as Gregorian and returns
     * the Jalali date, and any other mode converts Jalali to Gregorian. Other languages only pad
     * the input, e.g. m 3 and d 7 end in "-03-07".
     */
    public static String formatJalaliDate(String mode, int y, int m, int d) {

        String date = "";
        JalaliCalendar jalaliCalendar = new JalaliCalendar();
        String month = "";
        String day = "";
        String year = "";

        if (G.language.equals("fa")) {
            if (mode.equals("read")) {
                jalaliCalendar.setGregorian(y, m, d);

                year = "" + jalaliCalendar.jalaliYear();
                month = "" + jalaliCalendar.jalaliMonth();
                day = "" + jalaliCalendar.jalaliDay();
            } else {
                jalaliCalendar.setJalali(y, m, d);

                year = "" + jalaliCalendar.gregorianYear();
                month = "" + jalaliCalendar.gregorianMonth();
                day = "" + jalaliCalendar.gregorianDay();
            }

            // Month and day are padded to two digits; the year is used as it comes.
            if (month.length() <= 1) {
                month = "0" + month;
            }

            if (day.length() <= 1) {
                day = "0" + day;
            }

            date = year + "-" + month + "-" + day;
        } else {
            year = "" + y;
            month = "" + m;
            day = "" + d;

            if (month.length() <= 1) {
                month = "0" + month;
            }

            if (day.length() <= 1) {
                day = "0" + day;
            }


            date = year + "-" + month + "-" + day;
        }

        return date;
    }

    /**
     * Formats the Gregorian fields of a newly constructed JalaliCalendar as zero-padded
     * yyyy-MM-dd. That is the same shape as formatTimestamp's date part, so formatMessageTime can
     * compare the two as plain strings.
     */
    public static String getTodayDate() {

        String today = "";
        JalaliCalendar jalaliCalendar = new JalaliCalendar();
        String month = "";
        String day = "";
        String year = "";

        year = "" + jalaliCalendar.gregorianYear();
        month = "" + jalaliCalendar.gregorianMonth();
        day = "" + jalaliCalendar.gregorianDay();

        if (month.length() <= 1) {
            month = "0" + month;
        }

        if (day.length() <= 1) {
            day = "0" + day;
        }

        today = year + "-" + month + "-" + day;

        return today;
    }

    /**
     * Expects a Gregorian yyyy-MM-dd string. Missing parts or non-numbers throw, which
     * formatMessageTime catches. The name comes from JalaliCalendar.weekdayName.
     */
    public static String getWeekdayName(String date) {

        String[] data = date.split("-");
        int y = Integer.parseInt(data[0]);
        int m = Integer.parseInt(data[1]);
        int d = Integer.parseInt(data[2]);


        JalaliCalendar jalaliCalendar = new JalaliCalendar();
        jalaliCalendar.setGregorian(y, m, d);
        String weekDayName = jalaliCalendar.weekdayName();

        return weekDayName;
    }

    /**
     * Moves a Gregorian yyyy-MM-dd date back by shift days when direction is "previous", and
     * forward for any other value, using JalaliCalendar day arithmetic. The result is returned
     * zero-padded in the same form.
     */
    public static String shiftDate(String date, int shift, String direction) {

        // On failure the given date is returned unchanged.
        String newDate = date;
        try {


            String[] data = date.split("-");
            int y = Integer.parseInt(data[0]);
            int m = Integer.parseInt(data[1]);
            int d = Integer.parseInt(data[2]);

            JalaliCalendar jalaliCalendar = new JalaliCalendar();
            jalaliCalendar.setGregorian(y, m, d);

            if (direction.equals("previous")) {
                jalaliCalendar.subtractDays(shift);
            } else {
                jalaliCalendar.addDays(shift);
            }

            String month = "";
            String day = "";
            String year = "";

            year = "" + jalaliCalendar.gregorianYear();
            month = "" + jalaliCalendar.gregorianMonth();
            day = "" + jalaliCalendar.gregorianDay();

            if (month.length() <= 1) {
                month = "0" + month;
            }

            if (day.length() <= 1) {
                day = "0" + day;
            }

            newDate = year + "-" + month + "-" + day;
        } catch (Exception e) {

        }
        // A null date fails at split, and this concatenation then turns the null into the text
        // "null".
        newDate = "" + newDate;
        return newDate;

    }

    /**
     * Turns a stored time, either epoch milliseconds or "yyyy-MM-dd HH:mm", into the label shown
     * beside a message. Today shows only the time, yesterday shows the yesterday string plus the
     * time, the last seven days show the weekday name, and anything older shows the date. With
     * mode true the result is the time followed by the date instead.
     */
    public static String formatMessageTime(String timeAndDate, boolean mode) {

        // Strings longer than 11 characters go through formatTimestamp, so a 13-digit millisecond
        // value becomes a formatted date. A 16-character "yyyy-MM-dd HH:mm" string goes there too
        // but comes back unchanged, because it does not parse as a long.
        if (timeAndDate.length() > 11)
            timeAndDate = formatTimestamp(timeAndDate);

        // Persian digits become Latin before any parsing, so Integer.parseInt and the string
        // comparisons with today's date work.
        String date = persianToLatinDigits(timeAndDate);
        String time = "";

        String today = getTodayDate();

        // Stays null, matching no date, when yesterday's date can't be worked out.
        String yesterday = null;

        String week = "";
        boolean isExistInWeek = false;


        try {
            String parts[] = timeAndDate.split(" ");

            date = persianToLatinDigits(parts[0]);

            try {
                String myTime = persianToLatinDigits(parts[1]);

                String timeData[] = myTime.split(":");

                int hour = Integer.parseInt(timeData[0]);
                String min = "" + Integer.parseInt(timeData[1]);

                // Hours are shown modulo 12 with the am or pm string appended. For example,
                // "13:07" gives "01:07" plus the pm string, and 12 and 0 both show as "12".
                time = "" + (hour % 12 == 0 ? 12 : hour % 12);

                if (time.length() == 1) {
                    time = "0" + time;
                }

                if (min.length() == 1) {
                    min = "0" + min;
                }

                String amPm = hour >= 12 ? getString(R.string.pm) : getString(R.string.am);

                time = time + ":" + min + " " + amPm;

                try {
                    String hourText = timeData[0];

                    if (hourText.startsWith("0")) {
                        hourText = hourText.substring(1);
                    }

                    // Yesterday and the week bound are computed only after the time part parsed.
                    // Without a time part, yesterday stays null.
                    yesterday = shiftDate(today, 1, "previous");

                    // A message falls within the week when its date, combined with its own clock
                    // time, is strictly after that same clock time seven days ago, which is when
                    // compareDates returns "a".
                    String weekAgo = shiftDate(today, 7, "previous");

                    String dateS = date + " " + myTime;
                    String weekDateS = weekAgo + " " + myTime;

                    String res = compareDates(dateS, weekDateS);

                    isExistInWeek = res.equals("a");

                    try {
                        week = getWeekdayName(date);

                    } catch (Exception e) {
                        week = "";
                    }
                } catch (Exception e) {
                    isExistInWeek = false;
                    week = "";
                }

            } catch (Exception f) {
            }
        } catch (Exception e) {
        }


        String txtTime = date;

        // today and yesterday are matched by string equality, so both sides must be zero-padded
        // yyyy-MM-dd. Stored dates in any other shape fall through to showing the date itself.
        if (today.equals(date)) {
            txtTime = time;
        } else if (date.equals(yesterday)) {
            txtTime = getString(R.string.yesterday) + " " + time;
        } else if (isExistInWeek) {
            txtTime = week;
        }

        // Persian makes the choice again, adding the time to the weekday and showing older dates
        // in Jalali through toLocalDate.
        if (G.language.equals("fa")) {
            if (today.equals(date)) {
                txtTime = time;
            } else if (date.equals(yesterday)) {
                txtTime = getString(R.string.yesterday) + " " + time;
            } else if (isExistInWeek) {
                txtTime = week + " " + time;
            } else {
                txtTime = toLocalDate("read", date);
            }
        }

        // Full mode overrides the choices above with the time followed by the date, which is
        // converted to Jalali under Persian.
        if (mode) {

            String localDate = date;

            if (G.language.equals("fa")) {
                localDate = toLocalDate("read", date);
            }

            txtTime = time + " " + localDate;
        }

        // Persian and Arabic get slashes instead of dashes and Persian digits. Every other
        // language only gets the slashes.
        if (G.language.equals("fa") | G.language.equals("ar")) {
            txtTime = latinToPersianDigits(txtTime.replace("-", "/"));
        }

        txtTime = txtTime.replace("-", "/");

        return txtTime;
    }

    /**
     * Converts an epoch-millisecond string to "yyyy-MM-dd HH:mm" (24-hour) in the device time
     * zone. Non-numeric input is returned as is.
     */
    public static String formatTimestamp(String timeStamp) {

        try {
            Long millis = Long.parseLong(timeStamp);

            Calendar cal = Calendar.getInstance();
            TimeZone tz = cal.getTimeZone();

            cal.setTimeZone(tz);
            cal.setTimeInMillis(millis);
            timeStamp = DateFormat.format("yyyy-MM-dd HH:mm", cal).toString();
        } catch (Exception e) {

        }

        return timeStamp;
    }

    /**
     * Maps each of the ten Persian digit characters to ASCII 0 to 9. Every other character is left
     * as it is, and a null argument throws.
     */
    public static String persianToLatinDigits(String txt) {
        return txt.replace("۰", "0")
                .replace("۱", "1")
                .replace("۲", "2")
                .replace("۳", "3")
                .replace("۴", "4")
                .replace("۵", "5")
                .replace("۶", "6")
                .replace("۷", "7")
                .replace("۸", "8")
                .replace("۹", "9");
    }

    /**
     * Does the reverse mapping, with null treated as empty. The order of the replace calls does
     * not matter, because no replacement produces an ASCII digit.
     */
    public static String latinToPersianDigits(String txt) {

        if (txt == null) txt = "";

        return txt.replace("0", "۰")
                .replace("1", "۱")
                .replace("2", "۲")
                .replace("3", "۳")
                .replace("4", "۴")
                .replace("5", "۵")
                .replace("6", "۶")
                .replace("7", "۷")
                .replace("8", "۸")
                .replace("9", "۹");
    }

    /**
     * Checks connectivity by resolving the host name google.com on a background thread and reports
     * the outcome to callback on the main thread. A successful lookup counts as online, and any
     * exception, including having no network, counts as offline.
     */
    public static class InternetCheckTask extends AsyncTask<Object, Object, Object> {
        public ConnectionCallback callback = null;


        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask runs these in that order
         * and makes the write visible on the main thread.
         */
        boolean isOnline;

        public InternetCheckTask(ConnectionCallback callback) {
            this.callback = callback;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Object doInBackground(Object... vals) {

            try {

                InetAddress ipAddr = InetAddress.getByName("google.com");
                isOnline = true;

                // This return value is ignored, because onPostExecute reports the isOnline field
                // instead.
                return !ipAddr.equals("");
            } catch (Exception e) {
                isOnline = false;
                return false;
            }
        }

        @Override
        public void onProgressUpdate(Object... values) {
        }

        @Override
        public void onPostExecute(Object result) {
            // Runs on the main thread. callback must be non-null, as given to the constructor.
            callback.onResult(isOnline);
        }


        public interface ConnectionCallback {
            public void onResult(boolean isConnected);
        }
    }

    /**
     * When count is below 1, shows emptyView and puts text into each of its direct TextView
     * children; otherwise it shows listView instead. Visibility changes only inside the loop, so
     * an emptyView with no direct TextView child leaves both views as they were.
     */
    public static void toggleEmptyState(LinearLayout emptyView, View listView, String text, int count) {

        try {
            final int childcount = emptyView.getChildCount();

            for (int i = 0; i < childcount; i++) {
                View child = emptyView.getChildAt(i);

                if (child instanceof TextView) {
                    TextView txtView = (TextView) child;


                    if (count < 1) {
                        emptyView.setVisibility(View.VISIBLE);

                        listView.setVisibility(View.GONE);

                        txtView.setText("" + text);
                    } else {
                        emptyView.setVisibility(View.GONE);

                        listView.setVisibility(View.VISIBLE);
                    }


                }
            }

        } catch (Exception e) {
        }

    }

    /**
     * Compares the default SMS package with this app's fixed package name. A null default package
     * also counts as this app being the default.
     */
    public static boolean isDefaultSmsApp(Context appContext) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // There is no default app on pre-KitKat.
            return true;
        }
        try {
            String defaultPackage = Telephony.Sms.getDefaultSmsPackage(appContext);
            return defaultPackage == null ? true : defaultPackage.equals("com.briritix.smsmanager");
        } catch (SecurityException e) {
            Log.e("pppp", "failed to query default SMS app", e);
            // Assume we are the default app
            return true;
        }
    }

    /**
     * Looks up a contact's display name for a number through PhoneLookup. When nothing matches or
     * a query fails, the number itself comes back.
     */
    public static String getContactName(Context context, String phoneNumber) {
        try {
            Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};

            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

            // The retry with only the last six digits runs only when the first query returned a
            // null cursor, not when it returned no rows. For example, "(021) 555-1234" becomes
            // "0215551234" and then "551234".
            if (cursor == null) {

                String clean = phoneNumber.replaceAll("[-()/ ]", "");

                clean = clean.length() > 6 ? clean.substring(clean.length() - 6) : clean;
                uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(clean));
                cursor = context.getContentResolver().query(uri, projection, null, null, null);
            }

            if (cursor == null) {
                return phoneNumber;
            }

            try {
                if (cursor.moveToFirst()) {
                    phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
        }

        return phoneNumber;
    }

    /**
     * Creates the call-record, database and export folders, copies the bundled database.sqlite
     * from assets when no copy exists yet, and then opens it into G.database. Only the database
     * folder's result decides whether the database is opened. The other two folders are created
     * without checking the outcome.
     */
    public static void prepareDatabase() {

        boolean appDirExists = false;


        File appDir = new File(G.databaseDir);
        File myFolder = new File(G.callRecordDirectory);
        if (!myFolder.exists()) {

            myFolder.mkdirs();
        }

        if (!appDir.exists()) {
            appDirExists = appDir.mkdirs();
        } else {
            appDirExists = true;
        }

        myFolder = new File(G.exportDir);
        if (!myFolder.exists()) {

            myFolder.mkdirs();
        }

        if (appDirExists) {
            // java.io.File collapses the doubled slash, so this checks the same path that is
            // opened below.
            boolean databaseFileExists = new File(G.databaseDir + "//" + "database.sqlite").exists();

            if (!databaseFileExists) {
                // The copy comes before opening so the bundled data is used. If the copy fails,
                // openOrCreateDatabase creates a new empty database at that path instead.
                copyDatabaseFromAssets();
            }

            try {
                G.database = SQLiteDatabase.openOrCreateDatabase(G.databaseDir + "/database.sqlite", null);
            } catch (Exception e) {
                logInfo("Error prepareDatabase=>" + e);
            }

        } else {
            Toast.makeText(G.context, getString(R.string.can_not_create_app_dir), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Streams the asset to the database path through StreamUtils.copyToFile. An IOException only
     * prints a stack trace.
     */
    private static void copyDatabaseFromAssets() {
        AssetManager assetManager = G.context.getAssets();

        try {

            StreamUtils.copyToFile(assetManager.open("database.sqlite"), G.databaseDir + "/database.sqlite");
        } catch (IOException e) {

            e.printStackTrace();
        }
    }


    /**
     * Returns true only when the file existed and File.delete succeeded. A missing file gives
     * false.
     */
    public static boolean deleteVoiceFile(String voiceFileName) {
        boolean removeVoice = false;

        try {
            File file = new File(voiceFileName);
            if (file.exists()) {
                removeVoice = file.delete();
            }
        } catch (Exception e) {
            Log.i("removeVoice =>", "removeVoice error=>" + e);
        }

        return removeVoice;
    }

    public static boolean fileExists(String voiceFilePath) {
        return new File(voiceFilePath).exists();
    }

    /**
     * Inflates the voice player view into voicePlayLayout for targetFolder/voiceName.m4a and draws
     * the waveform from the file's bytes. It then binds an existing or new VoicePlayer from
     * players to the new views and starts playback when autoPlay is set. With a null layout only
     * the map is created, and the method always returns null.
     */
    public static String setupVoicePlayer(String voiceName, boolean autoPlay, FrameLayout voicePlayLayout, String targetFolder) {

        String voiceFileName = voiceName + ".m4a";

        if (players == null)
            players = new HashMap<>();


        if (voicePlayLayout != null) {

            // Old player views are removed first, because inflating with a root adds the new view
            // as another child.
            voicePlayLayout.removeAllViews();
            voicePlayLayout.invalidate();
            voicePlayLayout.requestLayout();
            Uri playUri = Uri.parse(targetFolder + "/" + voiceFileName);
            final View playView = G.currentActivity.getLayoutInflater().inflate(R.layout.voice_player_view, voicePlayLayout);

            View playButton = playView.findViewById(R.id.play);
            View pauseButton = playView.findViewById(R.id.pause);
            TextView timer = (TextView) playView.findViewById(R.id.playback_time);
            MeekBarWaveformView wave = (MeekBarWaveformView) playView.findViewById(R.id.waveformView);
            SeekBar seekBar = (SeekBar) playView.findViewById(R.id.goneSeekBar);

            // The whole file is read into memory for the waveform. A missing file has length 0, so
            // the waveform gets an empty array.
            wave.setWaveform(readFileBytes(new File(targetFolder + "/" + voiceFileName)));

            // Hides the thumb of the hidden seek bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                seekBar.getThumb().mutate().setAlpha(0);
            }


            boolean playerExists = false;
            VoicePlayer player = null;

            // Only the key of this very file matches, so "1.m4a" does not reuse "11.m4a"'s player.
            for (String key : players.keySet()) {
                if (key.equals(voiceFileName)) {
                    player = players.get(key);
                    playerExists = true;
                }
            }

            if (playerExists) {
                Log.i("player=>", "isExitsPlayer");
            } else {
                player = new VoicePlayer();
                Log.i("player=>", "crate new player=>" + voiceFileName);
            }
            // init is called on reused players too, which attaches them to the views just
            // inflated.
            player.init(G.currentActivity, playUri, voiceFileName, voicePlayLayout)
                    .setPlayButton(playButton)
                    .setPauseButton(pauseButton)
                    .setWaveformAndSeek(wave, seekBar)
                    .setTimeView(timer);


            // Stores the reused or new player under its file name, so each file name maps to one
            // player.
            players.put(voiceFileName, player);

            if (autoPlay) {
                player.play();
            }
        }

        return null;
    }

    /**
     * Sizes the buffer from File.length and fills it with one read. If opening fails, the
     * zero-filled buffer is returned, and a missing file gives an empty array.
     */
    public static byte[] readFileBytes(File file) {
        byte[] bytes = new byte[(int) file.length()];

        try {
            BufferedInputStream reader = new BufferedInputStream(new FileInputStream(file));
            reader.read(bytes, 0, bytes.length);
            reader.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bytes;
    }

    /**
     * Reloads G.language from the "local" preference, defaulting to the system language. The
     * activity's window is then set right-to-left for Persian and Arabic and left-to-right for
     * everything else. G.language is updated even when activity is null.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void applyLocaleLayoutDirection(Activity activity) {
        G.language = SmsHelper.stringPreference("read", "local", "" + G.getSystemLanguage(G.context));

        if (activity != null) {
            if (G.language.equals("fa") || G.language.equals("ar")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    activity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    activity.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                }
            }
        }

    }

    /**
     * Suppresses notifications for senders whose stored type equals the localised spam or ads
     * string. A null type, or any exception such as one from the database lookup, leaves the
     * result true.
     */
    public static boolean shouldShowNotification(String address) {
        boolean showNotification = true;

        try {
            String messageType = DatabaseAccess.getPhoneType(address);
            logInfo("messageTyp " + messageType + " " + address);

            if (messageType != null && messageType.equals(getString(R.string.message_mim_spam)) | messageType.equals(getString(R.string.message_mim_ads))) {
                showNotification = false;
            }

        } catch (Exception e) {
            logInfo("showNotificationForMessage Exception " + e);

        }

        return showNotification;
    }

    /**
     * The per-sender value "NULL" or "" means none is set, so defaultSound or the system
     * notification sound is used. "off" gives null. Anything else is parsed as a sound URI. The stored value
     * must be non-null.
     */
    public static Uri getNotificationSound(String defaultSound, String sender) {
        Uri soundUri = null;
        String savedSound = DatabaseAccess.getRingtoneUri(sender);

        if (savedSound.equals("NULL") || savedSound.length() == 0) {
            if (defaultSound != null && defaultSound.length() > 0) {
                soundUri = Uri.parse(defaultSound);
            } else {
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
        } else if (savedSound.equals("off")) {
            soundUri = null;
        } else {
            soundUri = Uri.parse(savedSound);
        }

        return soundUri;
    }

    public static int getThreadIdForAddress(String address) {

        int id = -1;

        if (TextUtils.isEmpty(address))
            return id;

        String latinAddress = persianToLatinDigits(address);

        String[] numberQueryProjection = new String[]{Telephony.Sms.Inbox.THREAD_ID};
        String numberQuerySelectionClause = Telephony.Sms.ADDRESS + " like ?";
        Cursor cursor = G.context.getContentResolver().query(Uri.parse("content://sms"), numberQueryProjection, numberQuerySelectionClause, new String[]{"%" + latinAddress}, null);

        if (cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }
        cursor.close();

        // When the first query finds nothing, a second one matches the last seven characters with
        // separators removed, e.g. "+98 912 345 6789" becomes "+989123456789" and then "3456789".
        // A cleaned number of exactly seven characters is used whole.
        if (id < 1) {

            String clean = address.replaceAll("[-()/ ]", "");

            clean = clean.length() > 6 ? clean.substring(clean.length() - 7) : clean;

            numberQueryProjection = new String[]{Telephony.Sms.Inbox.THREAD_ID};
            numberQuerySelectionClause = Telephony.Sms.ADDRESS + " like ?";
            cursor = G.context.getContentResolver().query(Uri.parse("content://sms"), numberQueryProjection, numberQuerySelectionClause, new String[]{"%" + clean}, null);

            if (cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }
            cursor.close();
        }


        return id;
    }

    /**
     * The version name always comes back with Persian digits, in every language. "1.0" is used
     * only when the package cannot be found, and a null versionName becomes the empty string.
     */
    public static String getAppVersionName() {

        String version = "1.0";
        try {
            PackageInfo pInfo = G.context.getPackageManager().getPackageInfo(G.context.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return latinToPersianDigits(version);
    }

    /**
     * Scans the cursor's columns for one whose lower-cased name contains "slot" or "sim" and whose
     * value in the first row is under three characters long, such as "0" or "1". The last such
     * column wins. The cursor is closed before returning, and a null or empty cursor gives null.
     */
    public static String findSimSlotColumn(Cursor cursor) {
        String slot = null;

        try {
            String[] columnNames = cursor.getColumnNames();

            for (String col : columnNames) {
                if (cursor.moveToFirst()
                        && col.toLowerCase().contains("slot") | col.toLowerCase().contains("sim")) {
                    try {
                        String value = cursor.getString(cursor.getColumnIndexOrThrow(col));

                        if (value.length() < 3) {
                            slot = col;
                        }
                    } catch (Exception e) {
                        logInfo("Exception=>" + e);

                    }
                }
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }
        } catch (Exception e) {
        }

        return slot;
    }

    /**
     * Returns the column name cached under "smsSlotKey". The newest SMS row is probed only when
     * nothing, or the text "null", is stored. When no column qualifies, "not_support" is cached,
     * so the probe does not run again.
     */
    public static String getSmsSlot() {
        String slot = G.prefs.getString("smsSlotKey", null);

        try {
            if (G.prefs.getString("smsSlotKey", null) == null || G.prefs.getString("smsSlotKey", "null").equals("null")) {
                Uri lSmsUri = Uri.parse("content://sms");
                // The sort argument "date DESC LIMIT 1" adds a LIMIT clause, so only the newest
                // message row is read.
                Cursor c = G.context.getContentResolver().query(lSmsUri, null, null, null, "date DESC LIMIT 1");
                slot = findSimSlotColumn(c);

                if (slot == null) {
                    slot = "not_support";
                }

                G.prefsEditor.putString("smsSlotKey", "" + slot);
                G.prefsEditor.commit();
            }
        } catch (Exception e) {

        }

        return slot;
    }

    /**
     * When mode is "read", returns the stored value for key with element as the default. Any other
     * mode writes element synchronously with commit and returns it. G.prefs and G.prefsEditor must
     * already be set.
     */
    public static int intPreference(String mode, String key, int element) {

        if (mode.equals("read")) {
            element = G.prefs.getInt(key, element);
        } else {
            G.prefsEditor.putInt(key, element);
            G.prefsEditor.commit();
        }

        return element;

    }

    /**
     * Uses the same read and save contract for strings. Saving null stores null, which
     * SharedPreferences treats as removing the key.
     */
    public static String stringPreference(String mode, String key, String element) {

        if (mode.equals("read")) {
            element = G.prefs.getString(key, element);
        } else {
            G.prefsEditor.putString(key, element);
            G.prefsEditor.commit();
        }

        return element;

    }

    public static boolean booleanPreference(String mode, String key, boolean element) {

        if (mode.equals("read")) {
            element = G.prefs.getBoolean(key, element);
        } else {
            G.prefsEditor.putBoolean(key, element);
            G.prefsEditor.commit();
        }

        return element;

    }

    /**
     * Saves tab index 0 to 4 for the message_mim_normal, _bank, _other, _ads and _spam strings, in
     * that order. Null, or a type matching none of them, saves 0. The strings come from the
     * current locale, so a type name stored in another language also maps to 0.
     */
    public static void saveTabPosition(String typ) {

        int tabPosition = 0;

        if (typ != null) {
            if (typ.equals(getString(R.string.message_mim_normal))) {
                tabPosition = 0;
            }

            if (typ.equals(getString(R.string.message_mim_bank))) {
                tabPosition = 1;
            }

            if (typ.equals(getString(R.string.message_mim_other))) {
                tabPosition = 2;
            }

            if (typ.equals(getString(R.string.message_mim_ads))) {
                tabPosition = 3;
            }

            if (typ.equals(getString(R.string.message_mim_spam))) {
                tabPosition = 4;
            }
        }

        intPreference("save", "tabPosition", tabPosition);

    }

    /**
     * Writes messages to folder/fileName.xls on a background thread while a non-cancelable
     * progress dialog is shown. The file gets one header row from headers, then one row per
     * message with index, sender name, owner, direction, local date and time, body and note. Every
     * field must be set before execute.
     */
    public static class ExportTask extends AsyncTask<Void, Void, Void> {
        public String fileName;
        public String message;
        public String[] headers;
        public String threadName;
        public String owner;
        public String folder;
        public ArrayList<ChatMessage> messages = new ArrayList<>();

        /**
         * Static, so only one export dialog is tracked at a time, and the one dismissed is
         * whichever was created last.
         */
        public static ProgressDialog dialog;

        @Override
        protected void onPreExecute() {

            try {
                // Shown on G.currentActivity. A failure here is ignored, so the export still runs
                // without a dialog, and onPostExecute catches the error from dismissing it.
                dialog = new ProgressDialog(G.currentActivity);
                dialog.setMessage("" + message);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setCancelable(false);
                dialog.show();
            } catch (Exception e) {

            }

            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName(threadName);

            String excelFileName = fileName + ".xls";


            File file = new File(folder, excelFileName);
            WorkbookSettings ws = new WorkbookSettings();
            ws.setLocale(new Locale("en", "EN"));

            Label label;
            WritableWorkbook workbook = null;

            try {

                workbook = Workbook.createWorkbook(file, ws);
                WritableSheet sheet = workbook.createSheet(fileName, 0);

                try {


                    // Row 0 holds the headers at their array positions, and message rows start at
                    // row 1.
                    for (int i = 0; i < headers.length; i++) {
                        String myHeader = headers[i];

                        label = new Label(i, 0, myHeader);
                        sheet.addCell(label);
                    }

                    for (int i = 0; i < messages.size(); i++) {


                        String address = messages.get(i).getAddress();
                        String body = messages.get(i).getBody();
                        String name = messages.get(i).getSenderName(G.context);

                        // formatTimestamp output splits into the date and the 24-hour time.
                        String[] sd = SmsHelper.formatTimestamp("" + messages.get(i).getTimestamp()).split(" ");

                        String mdate = sd[0];
                        String mTime = sd[1];

                        String localDate = SmsHelper.toLocalDate("read", mdate);


                        String sDirection = "" + messages.get(i).getDirection();

                        // Direction values 1 and 2 become the localised in and out strings through
                        // text replacement, e.g. "1" becomes the in string.
                        sDirection = sDirection.replace("1", SmsHelper.getString(R.string.in));
                        sDirection = sDirection.replace("2", SmsHelper.getString(R.string.out));

                        String note = DatabaseAccess.getNoteContent(messages.get(i).getKey());

                        // Column 0 holds the zero-based position, so the first message row shows
                        // "0".
                        label = new Label(0, i + 1, "" + i);
                        sheet.addCell(label);

                        label = new Label(1, i + 1, name);
                        sheet.addCell(label);

                        label = new Label(2, i + 1, owner);
                        sheet.addCell(label);

                        label = new Label(3, i + 1, sDirection);
                        sheet.addCell(label);

                        label = new Label(4, i + 1, localDate + " " + mTime);
                        sheet.addCell(label);

                        label = new Label(5, i + 1, body);
                        sheet.addCell(label);

                        label = new Label(6, i + 1, note);
                        sheet.addCell(label);

                    }


                } catch (RowsExceededException e) {
                    e.printStackTrace();
                    logInfo("Error " + e);

                } catch (WriteException e) {
                    e.printStackTrace();
                }

                // Reached even after a cell error, since those errors are caught above, so
                // whatever rows were already added are still saved.
                workbook.write();

                try {
                    workbook.close();
                } catch (WriteException e) {
                    e.printStackTrace();
                }

            } catch (IOException e) {
                e.printStackTrace();
                logInfo("Error " + e);
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {

                // The done toast appears even when writing failed, because errors in
                // doInBackground are only logged.
                Toast.makeText(G.context, SmsHelper.getString(R.string.done), Toast.LENGTH_LONG).show();

                if (dialog.isShowing()) {
                    dialog.dismiss();
                }


            } catch (Exception e) {
                logInfo("Error " + e);
            }
            super.onPostExecute(aVoid);
        }
    }


    public static void sharePdf(String path, Activity activity) {
        Intent share = new Intent(Intent.ACTION_SEND);

        File file = new File(path);

        if (file.exists()) {
            share.setType("application/pdf");
            share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
            activity.startActivity(Intent.createChooser(share, getString(R.string.shire_file)));
        }
    }

    /**
     * time is in seconds and is multiplied by 1000 first, e.g. 90 becomes 90000 ms. It is
     * formatted in the device time zone as yyyy-MM-dd HH:mm:ss, and the empty string is returned
     * on failure.
     */
    public static String formatUnixTime(long time) {
        try {
            Calendar calendar = Calendar.getInstance();

            calendar.setTimeInMillis(time * 1000L);

            SimpleDateFormat smf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            return smf.format(calendar.getTime());
        } catch (Exception e) {

        }

        return "";

    }

    /**
     * Returns the package versionCode, or 0 when the package cannot be found. Unlike
     * getAppVersionName, no digit conversion is applied.
     */
    public static int getAppVersionCode() {


        int versionCode = 0;
        try {
            PackageInfo pInfo = G.context.getPackageManager().getPackageInfo(G.context.getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionCode;
    }

    /**
     * A package counts as installed when PackageManager returns its info. NameNotFoundException
     * means false.
     */
    public static boolean isPackageInstalled(String packagename) {
        PackageManager pm = G.context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(G.context)
                .areNotificationsEnabled();
    }

    /**
     * Hides textViewDis when notifications are allowed. Otherwise it shows the view and makes a
     * tap open this app's system details settings page. Visibility is decided only at call time,
     * so a later change in the setting needs another call.
     */
    public static void setupNotificationWarning(TextView textViewDis, final Activity activity) {
        boolean notificationsEnable = areNotificationsEnabled();

        if (notificationsEnable) {
            textViewDis.setVisibility(View.GONE);
        } else {
            textViewDis.setVisibility(View.VISIBLE);
            textViewDis.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                    Uri uri = Uri.fromParts("package", G.context.getPackageName(), null);
                    intent.setData(uri);

                    activity.startActivity(intent);
                }
            });
        }
    }

    // Returns false while this app's package is in the foreground, true otherwise.
    public static boolean isAppInBackground(Context context) {
        boolean appInBackground = true;
        if (context == null)
            return appInBackground;
        try {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            // Above API 21, running processes are scanned for a foreground one whose package list
            // contains this app. Older versions check the package of the top activity of the most
            // recent task.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
                List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        for (String activeProcess : appProcess.pkgList) {
                            if (activeProcess.equals(context.getPackageName())) {
                                appInBackground = false;
                            }
                        }
                    }
                }

            } else {
                // getRunningTasks(1) returns at most one task. An empty list throws, and the catch
                // then reports the app as in the background.
                ActivityManager.RunningTaskInfo foregroundTaskInfo = activityManager.getRunningTasks(1).get(0);

                String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getPackageName();

                if (foregroundTaskPackageName.equals(context.getPackageName())) {
                    appInBackground = false;
                }

            }

            return appInBackground;
        } catch (Exception ex) {
            return appInBackground;
        }
    }

    /**
     * True only above API 21, when MyNotificationListenerService appears among the running
     * services reported by ActivityManager. Older versions, and any failure, give false.
     */
    public static boolean isNotificationListenerRunning() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            try {
                ActivityManager manager = (ActivityManager) G.context.getSystemService(Context.ACTIVITY_SERVICE);

                assert manager != null;
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (MyNotificationListenerService.class.getName().equals(service.service.getClassName())) {
                        return true;
                    }
                }
            } catch (Exception e) {

            }
        }

        return false;
    }

    public static void openAppStore(Context context, String txt) {
        final String appPackageName = context.getPackageName();
        Intent intent = null;

        if (txt.equals("rating")) {
            intent = new Intent(Intent.ACTION_VIEW);
        } else if (txt.equals("detail")) {
            intent = new Intent(Intent.ACTION_VIEW);
        } else if (txt.equals("setup")) {
            intent = new Intent(Intent.ACTION_INSERT);
        } else {
            intent = new Intent(Intent.ACTION_VIEW);
        }

        // FLAG_ACTIVITY_NEW_TASK lets a non-activity context, such as G.context, start the store
        // activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            intent.setData(Uri.parse("market://details?id=" + appPackageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent2 = new Intent(Intent.ACTION_VIEW);
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent2.setData(Uri.parse(getString(R.string.market_app_address) + appPackageName));
            context.startActivity(intent2);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

}
