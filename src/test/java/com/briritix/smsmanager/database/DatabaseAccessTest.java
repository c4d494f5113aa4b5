/*
 * Exercises DatabaseAccess's static wrappers and SmsDatabase the way the screens call them, on the
 * database copied by prepareDatabase, with G.language set to "en". setUp installs a ChatListener
 * on SmsDatabase that counts every onDataChanged call in changes, so a test can check that a write
 * notified listeners. The tests cover spam toggling and its effect on notifications, per-number
 * ringtone state, text and voice notes, groups for formatted numbers, and the delayed retry of a
 * call-record insert.
 */
package com.briritix.smsmanager.database;

import android.net.Uri;
import android.os.Looper;

import com.briritix.smsmanager.chat.ChatListener;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.global.AppGlobals;
import com.briritix.smsmanager.global.G;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The wrappers as the screens call them, on assets/database.sqlite copied by prepareDatabase.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseAccessTest {

    /**
     * JUnit makes a fresh instance for each test, so the count starts at 0 each time.
     */
    private int changes;

    @Before
    public void setUp() {
        G.language = "en";
        SmsHelper.prepareDatabase();
        SmsDatabase.setListener(new ChatListener() {
            @Override
            public void onDataChanged(String address, boolean save) {
                changes++;
            }
        });
    }

    @Test
    public void spamToggleMovesNumberInAndOutOfSpamGroup() {
        String number = "+989120001";
        assertFalse(DatabaseAccess.isSpam(G.context, number));
        // An empty group yields null, not an empty list.
        assertNull(DatabaseAccess.getPhoneNumbersByType("spam", "array"));

        DatabaseAccess.toggleSpam(G.context, number);
        assertTrue(DatabaseAccess.isSpam(G.context, number));
        // The group's numbers come back as a parenthesised, quoted list.
        assertEquals("('+989120001')", DatabaseAccess.getPhoneNumbersByType("spam", "array"));
        // A number in the spam group gets no notification.
        assertFalse(SmsHelper.shouldShowNotification(number));
        assertTrue(changes > 0);

        DatabaseAccess.toggleSpam(G.context, number);
        assertFalse(DatabaseAccess.isSpam(G.context, number));
        // Toggling again moves the number back to the "normal" group.
        assertEquals("normal", DatabaseAccess.getPhoneType(number));
        assertTrue(SmsHelper.shouldShowNotification(number));
    }

    @Test
    public void perContactNotificationStateDecidesTheSound() {
        String number = "0912-111";
        Uri fallback = Uri.parse("content://media/default");
        // With no row saved, the string "NULL" is returned, not null.
        assertEquals("NULL", DatabaseAccess.getRingtoneUri(number));
        // With no row, the sound falls back to the given default; with state "off" it becomes
        // null.
        assertEquals(fallback, SmsHelper.getNotificationSound(fallback.toString(), number));

        DatabaseAccess.saveRingtone(number, "", "", "off");
        // Lookup without the dash finds the row saved as "0912-111", so dashes are dropped from
        // the number.
        assertEquals("off", DatabaseAccess.getRingtoneUri("0912111"));
        assertNull(SmsHelper.getNotificationSound(fallback.toString(), number));

        DatabaseAccess.saveRingtone(number, "Bell", "content://media/bell", "active");
        assertEquals(Uri.parse("content://media/bell"), SmsHelper.getNotificationSound(fallback.toString(), number));
        // Turning it off keeps the chosen ringtone for the next time it is on.
        DatabaseAccess.saveRingtone(number, "", "", "off");
        DatabaseAccess.saveRingtone(number, "", "", "active");
        assertEquals("content://media/bell", DatabaseAccess.getRingtoneUri(number));

        DatabaseAccess.removeRingtone(number);
        assertEquals("NULL", DatabaseAccess.getRingtoneUri(number));
    }

    @Test
    public void noteIsSavedReadUpdatedAndRemoved() throws Exception {
        assertFalse(DatabaseAccess.hasNote("42"));
        // The apostrophe must survive the round trip, and a second save under the same id replaces
        // the content.
        DatabaseAccess.saveNote("TEXT", "42", "7", "call O'Neil", "2020-01-01", "2020-01-01");
        assertTrue(DatabaseAccess.hasNote("42"));
        assertEquals("call O'Neil", DatabaseAccess.getNoteContent("42"));
        DatabaseAccess.saveNote("TEXT", "42", "7", "done", "2020-01-02", "2020-01-02");
        assertEquals("done", DatabaseAccess.getNoteContent("42"));
        int before = changes;
        DatabaseAccess.deleteNote("42");
        assertFalse(DatabaseAccess.hasNote("42"));
        assertEquals("NULL", DatabaseAccess.getNoteContent("42"));
        // Deleting a note must notify the listener.
        assertTrue(changes > before);

        // A voice note shows as VOICE and takes its recording with it.
        File voice = new File(AppGlobals.notesDir, "43.m4a");
        voice.getParentFile().mkdirs();
        assertTrue(voice.createNewFile());
        // A voice note's content reads as "VOICE", and deleting it removes notesDir/<id>.m4a.
        DatabaseAccess.saveNote("VOICE", "43", "7", "", "2020-01-01", "2020-01-01");
        assertEquals("VOICE", DatabaseAccess.getNoteContent("43"));
        DatabaseAccess.deleteNote("43");
        assertFalse(voice.exists());
    }

    @Test
    public void groupSavedForANumberWithSpacesAndDashesIsFoundUnderIt() {
        // Spaces and dashes are normalised in the same way on save and on lookup.
        DatabaseAccess.savePhoneType("0912 111-2233", "bank");
        assertEquals("bank", DatabaseAccess.getPhoneType("0912 111-2233"));
    }

    @Test
    public void callRecordIsStoredByTheRetryWhenTheSharedHandleWasClosed() {
        SmsDatabase db = new SmsDatabase(G.context, "/database.sqlite", G.databaseDir, null, 1);
        // Another SmsDatabase's close() shut the shared handle, so the first insert fails.
        AppGlobals.database.close();
        db.addCallRecordWithRetry("rec.m4a", "+15550009", "2024-03-01 10:00:00", "1");
        // The value appears only after the main looper is idled for three seconds, so the retry
        // runs as delayed main-thread work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("2024-03-01 10:00:00", DatabaseAccess.getValue("call_record", "time", "phone", "+15550009"));
    }
}
