/*
 * Runs the launch sequence: it requests the listed permissions, and on grant prepares the
 * database, then either opens language selection or checks that the app is the default SMS app. If
 * it is not, a prompt asks the system to make it the default, and the check runs again when that
 * request returns. If it is, the first run classifies the sender of each stored SMS on a
 * background task and records that in skip_welcome. Startup ends by querying the premium purchase
 * and opening the lock screen or the message list.
 */
package com.briritix.smsmanager.splash;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Telephony;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import billing.IabHelper;
import billing.IabResult;
import billing.Inventory;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.database.DatabaseAccess;
import com.briritix.smsmanager.global.AppGlobals;
import com.briritix.smsmanager.global.BaseActivity;
import com.briritix.smsmanager.language.LanguageSelectActivity;
import com.briritix.smsmanager.lock.LockActivity;
import com.briritix.smsmanager.message_list.MessageListActivity;
import com.briritix.smsmanager.setting.PermissionRequester;

public class SplashActivity extends BaseActivity {

    /**
     * All are requested together through PermissionRequester. Startup continues only from the
     * onGranted callback; onDenied shows a toast and finishes AppGlobals.currentActivity.
     */
    private String[] permissions = {
            Manifest.permission.READ_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.VIBRATE,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.DISABLE_KEYGUARD
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splish);

        Window window = getWindow();
        // Lets the splash appear over the lock screen, dismiss a non-secure keyguard, turn the
        // screen on and keep it on while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        PermissionRequester perRequester = new PermissionRequester();
        perRequester.requestPermissions(this, permissions, new PermissionRequester.PermissionCallback() {
            @Override
            public void onGranted() {
                // Done first, since the classification task started from updateDefaultAppView
                // reads and writes phone types through DatabaseAccess.
                SmsHelper.prepareDatabase();

                //  check default language
                String languagePreference = SmsHelper.stringPreference("read", "language", "not_set");
                // "not_set" is the default returned when no language was saved, so it marks a
                // launch before any language was chosen. This activity then finishes and the
                // language screen takes over.
                if(languagePreference.equals("not_set")) {
                    Intent intent = new Intent(SplashActivity.this, LanguageSelectActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    updateDefaultAppView();
                }
            }

            @Override
            public void onDenied() {
                Toast.makeText(AppGlobals.context, SmsHelper.getString(R.string.permission_denied) , Toast.LENGTH_LONG).show();
                AppGlobals.currentActivity.finish();
            }
        });
    }

    /**
     * Picks one of the two layouts by asking SmsHelper.isDefaultSmsApp on every call, so calling
     * it again after the default-app request returns picks up the new state. Only the default-app
     * branch goes on with startup.
     */
    private void updateDefaultAppView() {
        View notDefaultAppView = findViewById(R.id.not_default_app);
        View splashLayout = findViewById(R.id.layout_splash);


        if(SmsHelper.isDefaultSmsApp(AppGlobals.context)){
            splashLayout.setVisibility(View.VISIBLE);
            notDefaultAppView.setVisibility(View.GONE);

            //  check skip_welcome... classify all previous messages once, on first run
            if(SmsHelper.intPreference("read","skip_welcome", 0) < 1) {
                // Startup resumes from the task's onPostExecute, which sets skip_welcome to 1 and
                // calls continueStartup. The next screen therefore opens only after the scan of
                // stored messages has ended.
                FilterMessageTask filterMessageTask = new FilterMessageTask();
                filterMessageTask.taskName = "filterMessageTask";
                filterMessageTask.execute();
            } else {
                continueStartup();
            }
            
        } else {
            splashLayout.setVisibility(View.GONE);
            notDefaultAppView.setVisibility(View.VISIBLE);
            Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
            Button btnCancel = (Button) findViewById(R.id.btnCancel);

            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks the system to make this package the default SMS app. Request code 10 is
                    // nonzero, so onActivityResult runs this method again whatever the user chose.
                    Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                    intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, getPackageName());
                    startActivityForResult(intent, 10);
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

        }
    }

    private void continueStartup() {
        checkPremiumPurchase();

        // With the lock enabled the next screen opens at once; otherwise openNextScreen is posted
        // to run 10 ms later on this thread's looper. Either way openNextScreen reads the lock
        // preference again to choose the screen.
        if(AppGlobals.prefs.getBoolean(LockActivity.lockKey, false)) {
            openNextScreen();
        } else {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openNextScreen();
                }
            }, 10);
        }
    }

    private void openNextScreen() {
        // Both branches finish this activity, so Back from the next screen does not return to the
        // splash.
        if(AppGlobals.prefs.getBoolean(LockActivity.lockKey, false)) {

            Intent intent = new Intent(SplashActivity.this, LockActivity.class);
            intent.putExtra("lock_action", LockActivity.openLockAction);
            startActivity(intent);
            finish();
        } else {
            Intent messageListIntent = new Intent(SplashActivity.this, MessageListActivity.class);
            startActivity(messageListIntent);
            finish();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Classifies a sender not in phone_typ yet by the lowercased body; SmsReceiver runs it for
     * each new sender too. Saves and returns the bank, ads or other group, or null for a plain
     * number.
     */
    public static String classifySender(String sender, String body) {
        String group = null;
        boolean normalMessage = false;
        boolean bankMessage = false;
        boolean adsMessage = false;
        // The bank and ads lists come from preferences with resource defaults, while the normal
        // list always comes from the resource. Each list is lowercased and split on commas, so
        // body must already be lowercase for the matches to work.
        String[] bankWords = keywords("bank_regex", R.string.bank_regex).trim().toLowerCase().split(",");
        String[] adsWords = keywords("ads_regex", R.string.ads_regex).trim().toLowerCase().split(",");
        String[] normalWords = SmsHelper.getString(R.string.normal_regex).trim().toLowerCase().split(",");

        //  check message sender to be normal
        for(String checkWord : normalWords) {
            // The sender itself is not lowercased. A sender that starts with any normal prefix
            // skips only the bank check; it can still be grouped as ads or other below.
            if(sender.startsWith(checkWord)) {
                normalMessage = true;
            }
        }

        // Each matching bank word saves the sender again. The group stays the bank string however
        // many words match.
        if(!normalMessage) {
            //  check bank message
            for(String checkWord : bankWords) {
                // Only one leading space and one trailing space are removed. For example, "bank,
                // loan" splits into "bank" and " loan", and the second becomes "loan".
                if(checkWord.startsWith(" "))
                    checkWord = checkWord.substring(1);
                if(checkWord.endsWith(" "))
                    checkWord = checkWord.substring(0, checkWord.length()-1);
                if(body.contains(checkWord)) {
                    bankMessage = true;
                    group = SmsHelper.getString(R.string.message_mim_bank);
                    DatabaseAccess.savePhoneType(sender, group);
                }
            }
        }

        // Runs whenever no bank word matched, including for normal senders, so a bank match always
        // takes precedence over ads.
        if(!bankMessage) {
            //  check ads message
            for(String checkWord : adsWords) {
                if(checkWord.startsWith(" "))
                    checkWord = checkWord.substring(1);
                if(checkWord.endsWith(" "))
                    checkWord = checkWord.substring(0, checkWord.length()-1);
                if(body.contains(checkWord)) {
                    adsMessage = true;
                    group = SmsHelper.getString(R.string.message_mim_ads);
                    DatabaseAccess.savePhoneType(sender, group);

                }
            }
        }


        //  check for other filters...
        if(!bankMessage && !adsMessage) {
            // A sender of 9 to 14 characters with no lowercase letters, such as "0912345678" (10
            // characters), counts as a plain number: nothing is saved and null is returned.
            // "MyBank" contains lowercase letters and "12345" is too short, so both are saved as
            // other.
            if(sender.length() >= 9 && sender.length() <= 14 && !sender.matches(".*[a-z].*")) {
            } else {
                group = SmsHelper.getString(R.string.message_mim_other);
                DatabaseAccess.savePhoneType(sender, group);

            }
        }
        // Null means nothing was saved. FilterMessageTask ignores this value and relies on the
        // stored phone type.
        return group;
    }

    /**
     * A stored keyword list shorter than 3 characters counts as unset, as in the settings, and
     * the resource default is used.
     */
    private static String keywords(String key, int defaultWords) {
        // An empty preference, which is the default here, also falls back to the resource list.
        String words = SmsHelper.stringPreference("read", key, "");
        return words.length() < 3 ? SmsHelper.getString(defaultWords) : words;
    }

    /**
     * First-run scan of the SMS provider that gives a group to senders with no stored phone type.
     * It works off the main thread and returns control to the activity in onPostExecute.
     */
    private class FilterMessageTask extends AsyncTask<Void, Void, Void> {

        public String taskName;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The name only labels the worker thread, for example in thread dumps.
            Thread.currentThread().setName(taskName);



            SmsHelper.getSmsSlot();
            //  check bank_regex and ads_regex preferences and take default values if not exists
            String bankPref = SmsHelper.stringPreference("read","bank_regex", "");
            // Stores the resource defaults for keyword lists that are unset or shorter than 3
            // characters, using the same threshold as the fallback in keywords().
            if(bankPref.length()<3)
                SmsHelper.stringPreference("save","bank_regex", SmsHelper.getString(R.string.bank_regex));

            String adsPref = SmsHelper.stringPreference("read","ads_regex", "");
            if(adsPref.length()<3)
                SmsHelper.stringPreference("save", "ads_regex", SmsHelper.getString(R.string.ads_regex));


            Cursor c = null;
            try {
                Uri smsUri = Uri.parse("content://sms");
                ContentResolver cr = AppGlobals.context.getContentResolver();


                // A null projection, selection and sort order return every column of every message
                // the provider exposes.
                c = cr.query(smsUri, null, null, null, null);

                while(c != null && c.moveToNext()) {
                    String body = c.getString(c.getColumnIndex("body"));
                    String sender = c.getString(c.getColumnIndex("address"));
                    // A row with no body or no sender, such as a draft, has nothing to classify.
                    if(body == null || sender == null)
                        continue;
                    body = body.toLowerCase();
                    String group = null;


                    // Only senders for which DatabaseAccess.getPhoneType returns null are
                    // classified; all others are left as they are.
                    group = DatabaseAccess.getPhoneType(sender);

                    if(group == null) {
                        // classifySender saves the group itself, so later rows from a sender it
                        // typed are skipped by the lookup above.
                        classifySender(sender, body);
                    }

                }

            } catch (Exception e) {
                // Any failure ends the scan early and is only logged. onPostExecute still sets
                // skip_welcome, so the scan does not run again on a later launch.
                Log.i("pppp", "intAdapter=>" + e);
            } finally {
                // Closing in finally releases the cursor whether the loop finished or threw.
                if(c != null && !c.isClosed())
                    c.close();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after doInBackground returns, which lets continueStartup
            // start activities.
            SmsHelper.intPreference("save", "skip_welcome", 1);
            continueStartup();
        }
    }

    /**
     * Queries the billing inventory through AppGlobals.initBilling. Only a successful query sets
     * AppGlobals.goldActive, from whether the "smsmanager_gold" purchase is present, and saves it.
     * A failed query leaves the stored gold state as it was, and an exception while starting the
     * query is only logged.
     */
    private void checkPremiumPurchase() {



        try {
            AppGlobals.initBilling(true, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult iabResult, Inventory inventory) {
                    if(!iabResult.isFailure()) {

                        AppGlobals.goldActive = inventory.hasPurchase("smsmanager_gold");
                        AppGlobals.saveGoldState(AppGlobals.goldActive, AppGlobals.goldActive);
                        boolean localGoldActive = AppGlobals.goldActive;
                    }
                }
            });
        } catch (Exception e) {
            Log.i("pppp", "Login activity Error on line 153 bazaar ");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("pppp", "onActivityResult resultCode=>" + resultCode);
        // Any nonzero request code triggers a re-check, including 10 from the confirm button.
        // resultCode is not used, because isDefaultSmsApp is asked again.
        if(requestCode != 0) {
            updateDefaultAppView();
        }
    }
}
