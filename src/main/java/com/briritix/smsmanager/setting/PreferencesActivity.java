package com.briritix.smsmanager.setting;

import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.global.BaseActivity;
import com.briritix.smsmanager.global.G;
import com.briritix.smsmanager.language.LanguageSelectActivity;
import com.briritix.smsmanager.lock.LockActivity;
import com.briritix.smsmanager.message_list.MessageListActivity;

/**
 * Settings screen opened from the menu. Every change is written to the app's preferences at once,
 * under the keys the rest of the code reads; the static helpers answer from the same keys.
 */
public class PreferencesActivity extends BaseActivity {

    public static final String deliveryReportKey = "deliveryReport";
    public static final String decodeEntitiesKey = "decodeEntities";
    public static final String fontSizeKey = "fontSize";
    public static final String avatarSizeKey = "avatarSize";
    public static final String smsSenderKey = "smsSender";
    public static final String notificationSoundKey = "notificationSound";
    private static final int ringtoneRequestCode = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);

        bindSwitch(findViewById(R.id.switchDeliveryReport), deliveryReportKey);
        bindSwitch(findViewById(R.id.switchDecodeEntities), decodeEntitiesKey);
        // Zero keeps the layouts' own sizes; any other position is offset from a readable minimum.
        bindSize(findViewById(R.id.seekFontSize), findViewById(R.id.txtFontSize),
                fontSizeKey, R.string.pref_font_size, 10);
        bindSize(findViewById(R.id.seekAvatarSize), findViewById(R.id.txtAvatarSize),
                avatarSizeKey, R.string.pref_avatar_size, 24);

        // Lists shorter than 3 characters count as unset at start-up, which then uses the
        // resource default, so the default is what is shown for them.
        String bankWords = SmsHelper.stringPreference("read", "bank_regex", "");
        bindText(findViewById(R.id.edtBankRegex), "bank_regex",
                bankWords.length() < 3 ? SmsHelper.getString(R.string.bank_regex) : bankWords);
        String adsWords = SmsHelper.stringPreference("read", "ads_regex", "");
        bindText(findViewById(R.id.edtAdsRegex), "ads_regex",
                adsWords.length() < 3 ? SmsHelper.getString(R.string.ads_regex) : adsWords);
        bindText(findViewById(R.id.edtSmsSender), smsSenderKey,
                SmsHelper.stringPreference("read", smsSenderKey, ""));

        findViewById(R.id.btnNotificationSound).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, SmsHelper.getString(R.string.notification_ringtone));
                startActivityForResult(intent, ringtoneRequestCode);
            }
        });

        findViewById(R.id.btnLanguage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PreferencesActivity.this, LanguageSelectActivity.class));
                finish();
            }
        });

        // A lock that is off can be set (or turned back on with the stored PIN); one that is on
        // can be changed or disabled.
        boolean locked = G.prefs.getBoolean(LockActivity.lockKey, false);
        bindLock(findViewById(R.id.btnSetLock), LockActivity.setLockAction, !locked);
        bindLock(findViewById(R.id.btnChangeLock), LockActivity.resetLockAction, locked);
        bindLock(findViewById(R.id.btnDisableLock), LockActivity.disableLockAction, locked);
    }

    private void bindSwitch(SwitchCompat switchView, final String key) {
        switchView.setChecked(SmsHelper.booleanPreference("read", key, false));
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SmsHelper.booleanPreference("save", key, isChecked);
            }
        });
    }

    private void bindSize(SeekBar seekBar, final TextView label, final String key, final int labelId, final int base) {
        int size = SmsHelper.intPreference("read", key, 0);
        seekBar.setMax(30);
        seekBar.setProgress(size > base ? size - base : 0);
        showSize(label, labelId, size);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int size = progress == 0 ? 0 : base + progress;
                SmsHelper.intPreference("save", key, size);
                showSize(label, labelId, size);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
    }

    private void showSize(TextView label, int labelId, int size) {
        label.setText(SmsHelper.getString(labelId) + " " + (size > 0 ? "" + size : SmsHelper.getString(R.string.pref_default_size)));
    }

    private void bindText(final EditText editText, final String key, String value) {
        editText.setText(value);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                SmsHelper.stringPreference("save", key, s.toString().trim());
            }
        });
    }

    private void bindLock(Button button, final String action, boolean shown) {
        button.setVisibility(shown ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LockActivity ends in the message list, so this screen is not kept under it.
                Intent intent = new Intent(PreferencesActivity.this, LockActivity.class);
                intent.putExtra("lock_action", action);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ringtoneRequestCode && resultCode == RESULT_OK && data != null) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // "" leaves the system notification sound in use (SmsHelper.getNotificationSound).
            SmsHelper.stringPreference("save", notificationSoundKey, uri == null ? "" : uri.toString());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The menu finished the message list when it opened this screen.
        startActivity(new Intent(this, MessageListActivity.class));
        finish();
    }

    /**
     * Numeric entities such as "&#1587;" in a body are decoded before it is copied or forwarded.
     */
    public static boolean shouldDecodeEntities(Context context) {
        return SmsHelper.booleanPreference("read", decodeEntitiesKey, false);
    }

    /**
     * The message list's snippets get the same decoding as shouldDecodeEntities.
     */
    public static boolean isTransformTextEnabled(Context context) {
        return shouldDecodeEntities(context);
    }

    /**
     * In sp; 0 keeps the layout's size.
     */
    public static int getFontSize(Context context) {
        return SmsHelper.intPreference("read", fontSizeKey, 0);
    }

    /**
     * In dp; 0 keeps the layout's size.
     */
    public static int getAvatarSize(Context context) {
        return SmsHelper.intPreference("read", avatarSizeKey, 0);
    }

    /**
     * The sender number set on this screen, or defaultSender while none is set.
     */
    public static String getSmsSender(Context context, String defaultSender) {
        String sender = SmsHelper.stringPreference("read", smsSenderKey, "");
        return sender.length() > 0 ? sender : defaultSender;
    }

    /**
     * The default notification sound as a URI string, or "" for the system sound; the form
     * SmsHelper.getNotificationSound takes as its defaultSound.
     */
    public static String getNotificationSound(Context context) {
        return SmsHelper.stringPreference("read", notificationSoundKey, "");
    }

    /**
     * The number as an smsto: address: spaces, dashes, brackets and slashes left out.
     */
    public static String formatNumber(Context context, String number) {
        return number.replaceAll("[-()/ ]", "");
    }
}
