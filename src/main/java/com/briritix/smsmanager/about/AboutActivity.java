package com.briritix.smsmanager.about;

import android.os.Bundle;
import android.widget.TextView;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.global.BaseActivity;

/**
 * Shows the app's version on the about screen.
 */
public final class AboutActivity extends BaseActivity 
{
	TextView versionText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_about);

		versionText = (TextView) findViewById(R.id.txtVersion);
		
		// Label and version name are joined with one space between them.
		versionText.setText(SmsHelper.getString(R.string.version)+" "+SmsHelper.getAppVersionName());
	}

	@Override
	public void onBackPressed() 
	{
		// finish() still runs after the default back handling.
		super.onBackPressed();
		finish();
	}
}
