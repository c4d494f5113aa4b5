package com.briritix.smsmanager.answering_machine.view;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.call_recorder.CallStateReceiver;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.database.DatabaseAccess;
import com.briritix.smsmanager.global.BaseActivity;
import com.briritix.smsmanager.global.G;
import com.briritix.smsmanager.message_list.MessageListActivity;
import com.briritix.smsmanager.notification.NotificationHelper;
import com.briritix.smsmanager.setting.PermissionRequester;
import com.briritix.smsmanager.splash.SplashActivity;

/**
 * Settings screen for the answering machine, reject-call and force-reject options; every change is
 * written to storage immediately.
 */
public class AnsweringMachineSettingActivity extends BaseActivity
{
	SwitchCompat answeringMachineSwitch;
	SwitchCompat rejectCallSwitch;
	SwitchCompat forceRejectSwitch;
	LinearLayout answeringMachineLayout;
	LinearLayout rejectCallsLayout;
	LinearLayout forceRejectLayout;
	EditText messageEdit;
	Button confirmButton;
	SeekBar delaySeekBar;
	TextView delayText;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_answering_machine);

		// Setup Toolbar
		setupToolbar();
		CallStateReceiver.requestCallPermissions(this);

		answeringMachineSwitch = findViewById(R.id.switchAnsweringMachine);
		rejectCallSwitch = findViewById(R.id.switchRejectCall);
		forceRejectSwitch = findViewById(R.id.switchForceReject);
		answeringMachineLayout = findViewById(R.id.layoutAnsweringMachine);
		rejectCallsLayout = findViewById(R.id.layoutRejectCalls);
		forceRejectLayout = findViewById(R.id.layout_notification_p);
		messageEdit = findViewById(R.id.edtMessage);
		confirmButton = findViewById(R.id.btnConfirm);
		delaySeekBar = findViewById(R.id.seekBar);
		delayText = findViewById(R.id.txtDelay);

		TextView notificationText = findViewById(R.id.txtNotificationDisabled);
		SmsHelper.setupNotificationWarning(notificationText, this);

		String message = DatabaseAccess.getValue("answering_machine", "message", "id", "1");
		// Stored messages shorter than five characters are replaced by the default text.
		if(message.length() < 5) message = SmsHelper.getString(R.string.answering_machine_default);

		messageEdit.setText(message);

		messageEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Saves on every edit, so the stored message always matches the field.
				DatabaseAccess.saveValue("answering_machine", "message", "id", "1", messageEdit.getText().toString());
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		// Delay range is 0 to 59 seconds.
		delaySeekBar.setMax(59);
		delaySeekBar.setProgress(SmsHelper.intPreference("read", "ANSWERING_DELAY_SECONDS", 0));
		delayText.setText(SmsHelper.getString(R.string.answering_machine_delay)+" "+SmsHelper.intPreference("read", "ANSWERING_DELAY_SECONDS", 0)+SmsHelper.getString(R.string.second));
		delaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Saved first and read back, so the label shows the stored value.
				SmsHelper.intPreference("save", "ANSWERING_DELAY_SECONDS", progress);
				delayText.setText(SmsHelper.getString(R.string.answering_machine_delay)+" "+SmsHelper.intPreference("read", "ANSWERING_DELAY_SECONDS", 0)+SmsHelper.getString(R.string.second));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		// Get preference
		answeringMachineSwitch.setChecked(SmsHelper.booleanPreference("read", "ANSWERING_MACHINE", false));
		rejectCallSwitch.setChecked(SmsHelper.booleanPreference("read", "REJECT_CALL", false));
		forceRejectSwitch.setChecked(SmsHelper.booleanPreference("read", "FORCE_REJECT", false));

		// Enable or disable reject calls switch
		rejectCallsLayout.setEnabled(SmsHelper.booleanPreference("read", "ANSWERING_MACHINE", false));
		confirmButton.setEnabled(SmsHelper.booleanPreference("read", "ANSWERING_MACHINE", false));
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Setup answering machine switch
		answeringMachineLayout.setOnClickListener(new View.OnClickListener() 
			{
			@Override
			public void onClick(View arg0) 
			{
				// Turning the answering machine off also clears and saves reject-call and
				// force-reject.
				if (answeringMachineSwitch.isChecked()) {
					answeringMachineSwitch.setChecked(false);
					rejectCallSwitch.setChecked(false);
					SmsHelper.booleanPreference("save", "REJECT_CALL", rejectCallSwitch.isChecked());
					SmsHelper.booleanPreference("save", "FORCE_REJECT", false);
					forceRejectSwitch.setChecked(SmsHelper.booleanPreference("read", "FORCE_REJECT", false));
				}
				else 
				{
					// Turning on only succeeds if the trial check passes; otherwise the switch
					// stays off.
					if(SmsHelper.checkFreeTrialLimit(G.answeringMachineTrial, true, 20)) answeringMachineSwitch.setChecked(true);
				}

				SmsHelper.booleanPreference("save", "ANSWERING_MACHINE", answeringMachineSwitch.isChecked());

				// Reject-calls row and confirm button are enabled only while the answering machine
				// is on.
				rejectCallsLayout.setEnabled(SmsHelper.booleanPreference("read", "ANSWERING_MACHINE", false));
				confirmButton.setEnabled(SmsHelper.booleanPreference("read", "ANSWERING_MACHINE", false));

				updateNotification();
			}
		});

		// Setup reject calls layout
		rejectCallsLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				if(rejectCallSwitch.isChecked()) rejectCallSwitch.setChecked(false);
				else rejectCallSwitch.setChecked(true);

				SmsHelper.booleanPreference("save", "REJECT_CALL", rejectCallSwitch.isChecked());

				rejectCallsLayout.setEnabled(SmsHelper.booleanPreference("read", "ANSWERING_MACHINE", false));
				confirmButton.setEnabled(SmsHelper.booleanPreference("read", "ANSWERING_MACHINE", false));
			}
		});

		// Setup force reject layout
		forceRejectLayout.setOnClickListener(new View.OnClickListener() {
			String[] permissions = {"android.permission.CALL_PHONE", "android.permission.READ_PHONE_STATE"};

			@Override
			public void onClick(View v) {
				if (forceRejectSwitch.isChecked()) {
					forceRejectSwitch.setChecked(false);
				} else {
					// The switch is only turned on from onGranted.
					new PermissionRequester().requestPermissions(AnsweringMachineSettingActivity.this, permissions, new PermissionRequester.PermissionCallback() {
						@Override
						public void onGranted() {
							try {
								Intent i = null;
								// Without notification-listener access the settings screen opens
								// instead and the switch stays off.
								if(!SmsHelper.isNotificationListenerRunning()) {
									i = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
									startActivity(i);
								}
								else {
									forceRejectSwitch.setChecked(true);
									SmsHelper.booleanPreference("save", "FORCE_REJECT", true);
								}
							} catch (Exception ignored) {}
						}

						@Override
						public void onDenied() {}
					});
				}

				// Saved from the switch state as it stands once requestPermissions returns, then
				// re-read so the switch matches storage.
				SmsHelper.booleanPreference("save", "FORCE_REJECT", forceRejectSwitch.isChecked());
				forceRejectSwitch.setChecked(SmsHelper.booleanPreference("read", "FORCE_REJECT", false));
			}
		});
	}

	private void setupToolbar() {
		// Layouts without a toolbar skip this setup.
		if (findViewById(R.id.toolbar) != null) {
			Toolbar toolbar = findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);

			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);

			// Tints the back arrow with the accent colour.
			toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
		}
	}

	// Save the message and go back to the message list
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		// The message is saved again before going to the message list.
		DatabaseAccess.saveValue("answering_machine", "message", "id", "1", messageEdit.getText().toString());

		Intent intent = new Intent(this, MessageListActivity.class);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Shows or cancels the ongoing answering-machine notification to match the stored setting;
	 * returns that setting. Uses G.context, so it needs no activity instance.
	 */
	public static boolean updateNotification()
	{
		boolean enabled = SmsHelper.booleanPreference("read", "ANSWERING_MACHINE", false);
		
		if(enabled)
		{
			// Id 1999 is shared by the check, show and cancel calls, so an existing notification
			// is not posted twice.
			if(!NotificationHelper.hasPendingActivity(1999, AnsweringMachineSettingActivity.class))
			{
				NotificationHelper notificationHelper = new NotificationHelper(G.context);

				Intent openApp = new Intent(G.context, SplashActivity.class);
				notificationHelper.showNotification(SmsHelper.getString(R.string.answering_machine), "", "", openApp, 1999);
			}
		}
		else
		{
			NotificationHelper.cancelNotification(1999);
		}
		
		return enabled;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-checked on every resume; when the check fails the feature is switched off and saved.
		if(!SmsHelper.checkFreeTrialLimit(G.answeringMachineTrial, true, 20))
		{
			answeringMachineSwitch.setChecked(false);
			SmsHelper.booleanPreference("save", "ANSWERING_MACHINE", answeringMachineSwitch.isChecked());
		}
	}
}
