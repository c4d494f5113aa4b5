/*
 * Settings screen for call recording, with rows for automatic mode, manual mode and a number
 * filter. Tapping a row flips its switch and saves the matching preference, which
 * CallRecorderManager reads on the next call event. The two modes are kept exclusive: turning one
 * on turns the other off, and both preferences are saved on every tap. Turning a mode on needs the
 * RECORD_AUDIO permission and a passing free-trial check, and onResume turns both modes off when
 * that check fails. The filter list is saved on every edit, and onStop turns the filter off when
 * the list is shorter than four characters.
 */
package com.briritix.smsmanager.call_recorder.view;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.call_recorder.CallStateReceiver;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.global.AppGlobals;
import com.briritix.smsmanager.global.BaseActivity;

public class CallRecorderActivity extends BaseActivity {

    LinearLayout autoRecordLayout,manualRecordLayout,filterLayout;
    SwitchCompat autoRecordSwitch,manualRecordSwitch,filterSwitch;
    EditText filterPhoneEdit;
    TextInputLayout filterPhoneLayout;
    TextView notificationDisabledText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_recorder);
        setupToolbar();
        initViews();
        // Notifications matter here because CallRecorderManager ignores call events while they are
        // off.
        SmsHelper.setupNotificationWarning((TextView) findViewById(R.id.txtNotificationDisabled), this);
        setupAutoOptions();
        setupManualOptions();
        setupFilterOptions();
        CallStateReceiver.requestCallPermissions(this);
    }

    /**
     * Shows the filter field only while the filter is on, filled from the saved list.
     */
    private void setupFilterOptions() {
        boolean flagRecordFilter = SmsHelper.booleanPreference("read", "FILTER_RECORD_CALL", false);
        filterSwitch.setChecked(flagRecordFilter);
        if (flagRecordFilter) {
            filterPhoneLayout.setVisibility(View.VISIBLE);
            filterPhoneEdit.setText(SmsHelper.stringPreference("read", "CALL_REORDER_FILTER_LIST", ""));
        } else {
            filterPhoneLayout.setVisibility(View.GONE);
        }

        filterLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Visibility is set from the switch state before it is flipped: an unchecked
                // switch shows the field, becomes checked and saves true.
                if (filterSwitch.isChecked()) {
                    filterPhoneLayout.setVisibility(View.GONE);
                } else {
                    filterPhoneLayout.setVisibility(View.VISIBLE);
                }
                filterSwitch.setChecked(!filterSwitch.isChecked());
                SmsHelper.booleanPreference("save", "FILTER_RECORD_CALL", filterSwitch.isChecked());
            }
        });

        // Every edit is saved at once. Entries are comma separated; the manager strips
        // parentheses, spaces and dashes and matches the last five characters, so entries shorter
        // than five never match.
        filterPhoneEdit.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {

                SmsHelper.stringPreference("save", "CALL_REORDER_FILTER_LIST", filterPhoneEdit.getText().toString());
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });
    }

    private void setupManualOptions() {
        boolean flagManualRecord = SmsHelper.booleanPreference("read", "MANUAL_RECORD_CALL", false);
        manualRecordSwitch.setChecked(flagManualRecord);

        manualRecordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without the permission, the tap only starts the request, and the user taps again
                // after granting it.
                if (hasRecordPermission()) {
                    if (manualRecordSwitch.isChecked()) {
                        manualRecordSwitch.setChecked(false);
                    } else {
                        // Turning manual mode on passes 50 to the trial check where automatic mode
                        // passes 20; a failed check leaves both switches as they were.
                        if (SmsHelper.checkFreeTrialLimit(AppGlobals.callRecorderTrial, true, 50)) {
                            manualRecordSwitch.setChecked(true);
                            autoRecordSwitch.setChecked(false);
                        }
                    }
                    // Both preferences are saved so that they stay exclusive; CallRecorderManager
                    // gives automatic mode priority if both were ever set.
                    SmsHelper.booleanPreference("save", "AUTO_RECORD_CALL", autoRecordSwitch.isChecked());
                    SmsHelper.booleanPreference("save", "MANUAL_RECORD_CALL", manualRecordSwitch.isChecked());
                }
            }
        });
    }

    private void setupAutoOptions() {
        boolean flagAutoRecord = SmsHelper.booleanPreference("read", "AUTO_RECORD_CALL", false);
        autoRecordSwitch.setChecked(flagAutoRecord);

        autoRecordLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (hasRecordPermission()) {
                    if (autoRecordSwitch.isChecked()) {
                        autoRecordSwitch.setChecked(false);
                    } else {
                        // Same flow as manual mode: turning automatic on switches manual off.
                        if (SmsHelper.checkFreeTrialLimit(AppGlobals.callRecorderTrial, true, 20)) {
                            autoRecordSwitch.setChecked(true);
                            manualRecordSwitch.setChecked(false);
                        }
                    }
                    SmsHelper.booleanPreference("save", "MANUAL_RECORD_CALL", manualRecordSwitch.isChecked());
                    SmsHelper.booleanPreference("save", "AUTO_RECORD_CALL", autoRecordSwitch.isChecked());
                }
            }
        });
    }

    /**
     * The toolbar is optional in the layout; when present, its up icon is tinted with colorAccent.
     */
    private void setupToolbar() {
        if (findViewById(R.id.toolbar) != null) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void initViews() {

        autoRecordLayout = (LinearLayout) findViewById(R.id.layout_auto_record);
        manualRecordLayout = (LinearLayout) findViewById(R.id.layout_manual_record);
        filterLayout = (LinearLayout) findViewById(R.id.layout_filter);

        autoRecordSwitch = (SwitchCompat) findViewById(R.id.switchAutoRecord);
        manualRecordSwitch = (SwitchCompat) findViewById(R.id.switchManualRecord);
        filterSwitch = (SwitchCompat) findViewById(R.id.switchRecorderFilter);

        filterPhoneEdit = (EditText) findViewById(R.id.edtFilterPhone);
        filterPhoneLayout = (TextInputLayout) findViewById(R.id.iFilterPhone);
        notificationDisabledText = (TextView)findViewById(R.id.txtNotificationDisabled);

    }

    @Override
    protected void onStop() {
        super.onStop();
        // A list under four characters turns the filter preference off, while the switch on screen
        // is not changed. Example: "987" disables the filter, and "12345" keeps it.
        if (filterPhoneEdit.getText().toString().length() < 4) {
            SmsHelper.booleanPreference("save", "FILTER_RECORD_CALL", false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked with 20 on each resume; on failure both modes are switched off and saved, so
        // later calls aren't recorded.
        if (!SmsHelper.checkFreeTrialLimit(AppGlobals.callRecorderTrial, true, 20)) {
            autoRecordSwitch.setChecked(false);
            manualRecordSwitch.setChecked(false);
            SmsHelper.booleanPreference("save", "MANUAL_RECORD_CALL", manualRecordSwitch.isChecked());
            SmsHelper.booleanPreference("save", "AUTO_RECORD_CALL", autoRecordSwitch.isChecked());
        }
    }

    /**
     * Request code 1 is the one onRequestPermissionsResult checks.
     */
    private void requestRecordPermissions() {
        ActivityCompat.requestPermissions(this,
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO
                }, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Neither grant triggers any action; hasRecordPermission sees the new state on the next
        // tap.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    }
                    if (grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                    }

                }
            }
        }
    }

    /**
     * Checks only RECORD_AUDIO; when it is missing, this also requests storage and audio and
     * returns false.
     */
    public boolean hasRecordPermission() {
        boolean hasRecordPermission = false;
        if (ContextCompat.checkSelfPermission(AppGlobals.context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            hasRecordPermission = true;
        }
        if (!hasRecordPermission) {
            requestRecordPermissions();
        }
        return hasRecordPermission;
    }

}
