/*
 * Shows a full-screen 4-digit PIN pad that unlocks the app and enables, changes or disables its
 * PIN lock. The current step is a string held in action. It starts from the intent's "lock_action"
 * extra and is advanced by pinListener each time a full PIN is entered. updateForAction sets the
 * labels for whatever step is current, and it runs once at start and again after every completed
 * or cleared entry. The PIN itself is read and saved through SmsHelper.stringPreference under
 * pinKey, and the on/off flag is written through G.prefsEditor under lockKey. Successful paths
 * open MessageListActivity and finish this screen.
 */
package com.briritix.smsmanager.lock;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.briritix.smsmanager.R;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.global.BaseActivity;
import com.briritix.smsmanager.global.G;
import com.briritix.smsmanager.message_list.MessageListActivity;

public class LockActivity extends BaseActivity {

    /**
     * Step names a caller can pass in "lock_action". They are compared with equals in
     * updateForAction and onComplete, so the stored strings must stay identical in both places.
     */
    public static String openLockAction = "OPEN_LOCK";
    public static String setLockAction = "SET_LOCK";
    public static String resetLockAction = "REST_LOCK";
    /**
     * Preference key for the boolean lock-enabled flag. It is set true after a PIN is enabled, set
     * or changed, and false after disabling. It is not the name of the intent extra, which is the
     * literal "lock_action".
     */
    public static String lockKey = "LOCK_KEY";
    public static String disableLockAction = "DISABLE_KEY";
    /**
     * Preference key under which the PIN string is read with "read" and written with "save".
     */
    public static String pinKey = "PIN";
    private PinLockView pinLockView;
    private IndicatorDots indicatorDots;
    TextView welcomeText;
    TextView titleText;
    TextView descriptionText;
    TextView title3Text;
    TextView forgetPasswordText;
    TextView recoveryTitleText;
    ImageView profileImage;
    RelativeLayout recoveryLayout;
    RelativeLayout passwordLayout;
    EditText answerEdit;
    /**
     * Used when the intent carries no lock_action extra; otherwise that extra replaces it.
     */
    String action = openLockAction;
    /**
     * Holds the first entry of a new PIN until the confirm step compares the second entry against
     * it. It is only written in the setLockAction (no stored PIN) and ACTION_REST_LOCK_2 branches.
     */
    String pendingPin = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order has to stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_lock);
        pinLockView = (PinLockView) findViewById(R.id.pin_lock_view);
        indicatorDots = (IndicatorDots) findViewById(R.id.indicator_dots);
        welcomeText = (TextView) findViewById(R.id.txtWelcome);
        titleText = (TextView) findViewById(R.id.txtTitle);
        descriptionText = (TextView) findViewById(R.id.txtDescription);
        title3Text = (TextView) findViewById(R.id.txtTitle3);
        forgetPasswordText = (TextView) findViewById(R.id.forgetPassword);
        recoveryTitleText = (TextView) findViewById(R.id.txtRecoveryTitle);
        answerEdit = (EditText) findViewById(R.id.edtAnswer);
        profileImage = (ImageView) findViewById(R.id.profile_image);
        recoveryLayout = (RelativeLayout) findViewById(R.id.layout_recovery);
        passwordLayout = (RelativeLayout) findViewById(R.id.layout_password);

        pinLockView.attachIndicatorDots(indicatorDots);
        pinLockView.setPinLockListener(pinListener);

        // onComplete fires only once this many digits are entered, which is why the length()==4
        // checks below treat a 4-character stored value as an existing PIN.
        pinLockView.setPinLength(4);
        pinLockView.setTextColor(ContextCompat.getColor(this, R.color.white));

        indicatorDots.setIndicatorType(IndicatorDots.IndicatorType.FILL_WITH_ANIMATION);

        // getExtras returns null when the intent has no extras, and the default openLockAction is
        // then kept.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            action = bundle.getString("lock_action", action);
        }
        updateForAction(action);
    }


    /**
     * Every branch shows the image, welcome and title3 views, hides description and title, and
     * sets two labels. An action matching no branch leaves the views as the layout defines them.
     */
    private void updateForAction(String action) {
        Log.i("pppp", "action=>" + action);
        if (action.equals(setLockAction)) {
            // A stored 4-character PIN means one already exists, so enabling asks for that PIN
            // instead of a new one.
            if (SmsHelper.stringPreference("read", pinKey, "").length() == 4) {

                profileImage.setVisibility(View.VISIBLE);
                welcomeText.setVisibility(View.VISIBLE);
                title3Text.setVisibility(View.VISIBLE);
                descriptionText.setVisibility(View.GONE);
                titleText.setVisibility(View.GONE);

                welcomeText.setText(SmsHelper.getString(R.string.lock_set_enable));
                title3Text.setText(SmsHelper.getString(R.string.lock_enter_password));
            } else {
                profileImage.setVisibility(View.VISIBLE);
                welcomeText.setVisibility(View.VISIBLE);
                title3Text.setVisibility(View.VISIBLE);
                descriptionText.setVisibility(View.GONE);
                titleText.setVisibility(View.GONE);

                welcomeText.setText(SmsHelper.getString(R.string.lock_set_enable));
                title3Text.setText(SmsHelper.getString(R.string.set_lock_key));
            }
        }
        // Internal step names are plain literals with no constants, so they must match the strings
        // assigned in onComplete exactly.
        if (action.equals("ACTION_SET_PASSWORD_2")) {

            profileImage.setVisibility(View.VISIBLE);
            welcomeText.setVisibility(View.VISIBLE);
            title3Text.setVisibility(View.VISIBLE);
            descriptionText.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);

            welcomeText.setText(SmsHelper.getString(R.string.lock_confirm_password));
            title3Text.setText(SmsHelper.getString(R.string.lock_re_type_pass));
        }
        if (action.equals(LockActivity.openLockAction)) {

            profileImage.setVisibility(View.VISIBLE);
            welcomeText.setVisibility(View.VISIBLE);
            title3Text.setVisibility(View.VISIBLE);
            descriptionText.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);

            welcomeText.setText(SmsHelper.getString(R.string.welcome));
            title3Text.setText(SmsHelper.getString(R.string.lock_enter_password));
        }
        if (action.equals(LockActivity.resetLockAction)) {

            profileImage.setVisibility(View.VISIBLE);
            welcomeText.setVisibility(View.VISIBLE);
            title3Text.setVisibility(View.VISIBLE);
            descriptionText.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);

            welcomeText.setText(SmsHelper.getString(R.string.change_password));
            title3Text.setText(SmsHelper.getString(R.string.lock_enter_current_pass));
        }
        if (action.equals("ACTION_REST_LOCK_2")) {

            profileImage.setVisibility(View.VISIBLE);
            welcomeText.setVisibility(View.VISIBLE);
            title3Text.setVisibility(View.VISIBLE);
            descriptionText.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);

            welcomeText.setText(SmsHelper.getString(R.string.change_password));
            title3Text.setText(SmsHelper.getString(R.string.lock_enter_new_pass));
        }
        if (action.equals("ACTION_REST_LOCK_3")) {

            profileImage.setVisibility(View.VISIBLE);
            welcomeText.setVisibility(View.VISIBLE);
            title3Text.setVisibility(View.VISIBLE);
            descriptionText.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);

            welcomeText.setText(SmsHelper.getString(R.string.change_password));
            title3Text.setText(SmsHelper.getString(R.string.lock_re_type_pass));
        }
        if (action.equals(LockActivity.disableLockAction)) {

            profileImage.setVisibility(View.VISIBLE);
            welcomeText.setVisibility(View.VISIBLE);
            title3Text.setVisibility(View.VISIBLE);
            descriptionText.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);

            welcomeText.setText(SmsHelper.getString(R.string.lock_set_disable));
            title3Text.setText(SmsHelper.getString(R.string.lock_enter_password));
        }
    }


    /**
     * Drives the lock flow as a state machine keyed on action. Setting a PIN goes setLockAction,
     * then ACTION_SET_PASSWORD_2 to confirm it. Changing one goes resetLockAction to check the
     * current PIN, ACTION_REST_LOCK_2 to take the new one, then ACTION_REST_LOCK_3 to confirm it.
     * A new PIN is saved only after two equal entries.
     */
    private PinLockListener pinListener = new PinLockListener() {
        // Advances the lock flow according to the current action once a full PIN is entered
        @Override
        public void onComplete(String s) {
            if (action.equals(setLockAction)) {
                // With an existing PIN, enabling only verifies it and turns the flag on. The
                // stored PIN is not rewritten.
                if (SmsHelper.stringPreference("read", pinKey, "").length() == 4) {
                    if (SmsHelper.stringPreference("read", pinKey, "").equals(s)) {
                        G.prefsEditor.putBoolean(LockActivity.lockKey, true);
                        G.prefsEditor.commit();

                        Toast.makeText(G.context, SmsHelper.getString(R.string.lock_enabled), Toast.LENGTH_LONG).show();

                        Intent intent = new Intent(LockActivity.this, MessageListActivity.class);
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(G.context, SmsHelper.getString(R.string.wrong_pin), Toast.LENGTH_LONG).show();
                        pinLockView.resetPinLockView();
                    }

                } else {
                    // With no stored PIN, the first entry is kept and the flow moves to the
                    // confirm step. updateForAction at the end re-applies the same confirm labels.
                    pendingPin = s;
                    pinLockView.resetPinLockView();
                    profileImage.setVisibility(View.VISIBLE);
                    welcomeText.setVisibility(View.VISIBLE);
                    title3Text.setVisibility(View.VISIBLE);
                    descriptionText.setVisibility(View.GONE);
                    titleText.setVisibility(View.GONE);

                    welcomeText.setText(SmsHelper.getString(R.string.lock_confirm_password));
                    title3Text.setText(SmsHelper.getString(R.string.lock_re_type_pass));
                    action = "ACTION_SET_PASSWORD_2";
                    pinLockView.resetPinLockView();
                }
            } else if (action.equals(LockActivity.openLockAction)) {
                // When no PIN is stored, matchesStoredPin is always false, so every entry here is
                // rejected.
                if (matchesStoredPin(s)) {
                    Intent intent = new Intent(LockActivity.this, MessageListActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    pinLockView.resetPinLockView();
                    Toast.makeText(G.context, SmsHelper.getString(R.string.wrong_pin), Toast.LENGTH_LONG).show();
                }
            } else if (action.equals(LockActivity.resetLockAction)) {


                // A correct current PIN advances to new-PIN entry. A wrong one keeps the flow at
                // this step so it can be retried.
                if (matchesStoredPin(s)) {
                    action = "ACTION_REST_LOCK_2";
                    pinLockView.resetPinLockView();
                } else {
                    action = LockActivity.resetLockAction;
                    Toast.makeText(G.context, SmsHelper.getString(R.string.wrong_pin), Toast.LENGTH_LONG).show();
                    pinLockView.resetPinLockView();
                }
            } else if (action.equals("ACTION_REST_LOCK_2")) {
                // The new PIN is accepted here without comparing it to the current one. It is only
                // saved after the next step repeats it.
                action = "ACTION_REST_LOCK_3";
                pendingPin = s;

                profileImage.setVisibility(View.VISIBLE);

                welcomeText.setText(SmsHelper.getString(R.string.lock_enter_new_pass));
                pinLockView.resetPinLockView();
            } else if (action.equals("ACTION_REST_LOCK_3")) {

                // Example: an entry of 5678 here followed by 5678 saves "5678" and sets the flag.
                // An entry of 5679 instead falls to the else branch.
                if (s.equals(pendingPin)) {
                    G.prefsEditor.putBoolean(LockActivity.lockKey, true);
                    G.prefsEditor.commit();

                    SmsHelper.stringPreference("save", pinKey, s);
                    // finishAffinity closes this activity and those below it in the task. The
                    // toasts use G.context rather than this activity, and the message list is then
                    // started afresh.
                    finishAffinity();
                    Toast.makeText(G.context, SmsHelper.getString(R.string.lock_changed), Toast.LENGTH_LONG).show();
                    Toast.makeText(G.context, SmsHelper.getString(R.string.lock_enabled), Toast.LENGTH_LONG).show();

                    Intent intent = new Intent(LockActivity.this, MessageListActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // A mismatched confirmation drops back to resetLockAction, so the current PIN
                    // must be entered again before another new one is accepted.
                    action = LockActivity.resetLockAction;
                    Toast.makeText(G.context, SmsHelper.getString(R.string.lock_passwords_no_match), Toast.LENGTH_LONG).show();
                    pinLockView.resetPinLockView();
                }

            } else if (action.equals("ACTION_SET_PASSWORD_2")) {
                // Confirms the PIN from the no-stored-PIN setLockAction branch. The save and exit
                // sequence matches the change flow above.
                if (s.equals(pendingPin)) {
                    G.prefsEditor.putBoolean(LockActivity.lockKey, true);
                    G.prefsEditor.commit();

                    SmsHelper.stringPreference("save", pinKey, s);
                    finishAffinity();
                    Toast.makeText(G.context, SmsHelper.getString(R.string.lock_changed), Toast.LENGTH_LONG).show();
                    Toast.makeText(G.context, SmsHelper.getString(R.string.lock_enabled), Toast.LENGTH_LONG).show();

                    Intent intent = new Intent(LockActivity.this, MessageListActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(G.context, SmsHelper.getString(R.string.lock_passwords_no_match), Toast.LENGTH_LONG).show();
                    pinLockView.resetPinLockView();
                    // Back at setLockAction with still no stored PIN, the next entry becomes a
                    // fresh pendingPin, so both entries must be typed again.
                    action = LockActivity.setLockAction;
                }
            } else if (action.equals(LockActivity.disableLockAction)) {
                if (matchesStoredPin(s)) {
                    // Only the flag is cleared and the PIN stays stored. A later setLockAction
                    // therefore finds a 4-character PIN and asks for it rather than a new one.
                    G.prefsEditor.putBoolean(LockActivity.lockKey, false);
                    G.prefsEditor.commit();
                    Toast.makeText(G.context, SmsHelper.getString(R.string.lock_disabled), Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(LockActivity.this, MessageListActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    pinLockView.resetPinLockView();
                    Toast.makeText(G.context, SmsHelper.getString(R.string.wrong_pin), Toast.LENGTH_LONG).show();
                }
            }
            // Runs after every branch so the labels follow any change to action, including the
            // reverts on a wrong entry.
            updateForAction(action);
        }

        @Override
        public void onPinChange(int length, String intermediatePin) {
            Log.d("pppp", "Pin changed, new length " + length);
        }

        @Override
        public void onEmpty() {
            Log.d("pppp", "Pin empty");
            // Re-applies the current step's labels when the entry is cleared.
            updateForAction(action);
        }
    };

    /**
     * An empty or null stored value never matches. Example: stored "1234" with entered "1234"
     * gives true, while stored "" gives false for any entry.
     */
    private boolean matchesStoredPin(String entered) {
        String stored = SmsHelper.stringPreference("read", pinKey, "");
        return stored != null && stored.length() > 0 && stored.equals(entered);
    }

    @Override
    public void onBackPressed() {
        // Ends this activity together with those below it in the same task, rather than returning
        // to a previous screen.
        finishAffinity();
    }
}
