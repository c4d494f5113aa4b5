package com.briritix.smsmanager.divert;

import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.global.BaseActivity;

/**
 * SMS divert settings: while the switch is on, SmsReceiver forwards every incoming SMS to the
 * number kept here. Both are saved as soon as they change.
 */
public class DivertActivity extends BaseActivity {

    public static final String DIVERT_ACTIVE = "SMS_DIVERT";
    public static final String DIVERT_NUMBER = "SMS_DIVERT_NUMBER";

    SwitchCompat divertSwitch;
    EditText numberEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_divert);

        divertSwitch = findViewById(R.id.switchDivert);
        numberEdit = findViewById(R.id.edtDivertNumber);

        divertSwitch.setChecked(SmsHelper.booleanPreference("read", DIVERT_ACTIVE, false));
        numberEdit.setText(SmsHelper.stringPreference("read", DIVERT_NUMBER, ""));

        divertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SmsHelper.booleanPreference("save", DIVERT_ACTIVE, isChecked);
            }
        });

        numberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                SmsHelper.stringPreference("save", DIVERT_NUMBER, s.toString().trim());
            }
        });
    }
}
