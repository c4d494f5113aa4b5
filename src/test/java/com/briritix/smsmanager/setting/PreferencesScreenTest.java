/*
 * Changes controls on PreferencesActivity and reads each result back through the static getters
 * and SmsHelper preference reads, so each assertion ties a control to the value other code gets.
 * The second test checks which lock buttons show for each state of the lock flag. It also checks
 * which lock_action each button passes to LockActivity.
 */
package com.briritix.smsmanager.setting;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.global.G;
import com.briritix.smsmanager.lock.LockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What is changed on the settings screen is what the code reading the settings gets.
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesScreenTest {

    @Test
    public void changesOnTheScreenReachTheHelpers() {
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();

        // Off by default; one click turns it on.
        assertFalse(PreferencesActivity.shouldDecodeEntities(screen));
        ((SwitchCompat) screen.findViewById(R.id.switchDecodeEntities)).performClick();
        assertTrue(PreferencesActivity.shouldDecodeEntities(screen));
        // With decoding turned on, the transform-text check also reports true.
        assertTrue(PreferencesActivity.isTransformTextEnabled(screen));

        ((SwitchCompat) screen.findViewById(R.id.switchDeliveryReport)).performClick();
        // The delivery-report switch is stored as the boolean preference deliveryReport, whose
        // default is false.
        assertTrue(SmsHelper.booleanPreference("read", "deliveryReport", false));

        SeekBar fontSize = screen.findViewById(R.id.seekFontSize);
        // Worked pair from the assertions: seek progress 6 reads back as font size 16, and
        // progress 0 reads back as 0.
        fontSize.setProgress(6);
        assertEquals(16, PreferencesActivity.getFontSize(screen));
        fontSize.setProgress(0);
        assertEquals(0, PreferencesActivity.getFontSize(screen));

        EditText sender = screen.findViewById(R.id.edtSmsSender);
        sender.setText("+15550100");
        // The sender field's text comes back as typed; once emptied, the getter returns its second
        // argument instead.
        assertEquals("+15550100", PreferencesActivity.getSmsSender(screen, "none"));
        sender.setText("");
        assertEquals("none", PreferencesActivity.getSmsSender(screen, "none"));

        // Unset keyword lists show the default that start-up would use, and edits are saved.
        EditText bank = screen.findViewById(R.id.edtBankRegex);
        // Read before any edit, the field holds the bank_regex string resource.
        assertEquals(G.context.getString(R.string.bank_regex), bank.getText().toString());
        bank.setText("loan,credit");
        // Each text change is saved at once under bank_regex.
        assertEquals("loan,credit", SmsHelper.stringPreference("read", "bank_regex", ""));
    }

    @Test
    public void lockEntriesStartLockActivityForTheLockState() {
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // With the lock flag unset, the disable button is GONE and the set button starts
        // LockActivity with the set action.
        assertEquals(View.GONE, screen.findViewById(R.id.btnDisableLock).getVisibility());
        screen.findViewById(R.id.btnSetLock).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LockActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LockActivity.setLockAction, next.getStringExtra("lock_action"));

        // commit writes synchronously, and the screen is rebuilt so it reads the new flag.
        G.prefsEditor.putBoolean(LockActivity.lockKey, true).commit();
        screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // With the lock on, the set button is hidden, while change and disable each start
        // LockActivity with their own action.
        assertEquals(View.GONE, screen.findViewById(R.id.btnSetLock).getVisibility());
        screen.findViewById(R.id.btnChangeLock).performClick();
        assertEquals(LockActivity.resetLockAction, shadowOf(screen).getNextStartedActivity().getStringExtra("lock_action"));
        screen.findViewById(R.id.btnDisableLock).performClick();
        assertEquals(LockActivity.disableLockAction, shadowOf(screen).getNextStartedActivity().getStringExtra("lock_action"));
    }
}
