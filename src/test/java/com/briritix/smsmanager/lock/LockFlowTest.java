/*
 * Exercises LockActivity's four lock actions by building it with a "lock_action" extra and
 * clicking PIN-pad buttons found by their digit label. After each step it checks three outcomes:
 * the stored PIN preference, the lock-on flag and whether MessageListActivity was started. The
 * preferences persist between activities built within one test, so each test is an ordered story:
 * a PIN set in one step is the PIN that the next step opens, changes or disables. Reordering the
 * steps inside a test changes what each step expects.
 */
package com.briritix.smsmanager.lock;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.global.G;
import com.briritix.smsmanager.message_list.MessageListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The PIN lock as LockActivity drives it, typed on its PIN pad.
 */
@RunWith(RobolectricTestRunner.class)
public class LockFlowTest {

    /**
     * setup() runs the activity through create, start and resume, so the PIN pad is laid out and
     * clickable when this returns.
     */
    private static LockActivity start(String action) {
        Intent intent = new Intent(G.context, LockActivity.class).putExtra("lock_action", action);
        return Robolectric.buildActivity(LockActivity.class, intent).setup().get();
    }

    /**
     * Each digit is one click. The assertion fails the test at once if no view under the pad
     * carries that digit or if its click has no listener.
     */
    private static void type(Activity activity, String pin) {
        for (char digit : pin.toCharArray()) {
            assertTrue(press((ViewGroup) activity.findViewById(R.id.pin_lock_view), String.valueOf(digit)));
        }
    }

    /**
     * Searches the view tree depth first and clicks the first TextView whose text equals label.
     * The return value is performClick's result, which is true only when a click listener ran, and
     * it is false when no matching view is found.
     */
    private static boolean press(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(label)) {
                return child.performClick();
            }
            if (child instanceof ViewGroup && press((ViewGroup) child, label)) {
                return true;
            }
        }
        return false;
    }

    /**
     * getNextStartedActivity removes the intent it returns from the shadow's queue, so each
     * started activity is seen by one call only. A false here means that nothing, or something
     * other than the message list, was started next.
     */
    private static boolean wentToList(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(MessageListActivity.class.getName());
    }

    /**
     * The empty-string default means that no PIN has been saved.
     */
    private static String storedPin() {
        return SmsHelper.stringPreference("read", LockActivity.pinKey, "");
    }

    private static boolean lockOn() {
        return G.prefs.getBoolean(LockActivity.lockKey, false);
    }

    @Test
    public void setOpenChangeAndDisableThePin() {
        LockActivity set = start(LockActivity.setLockAction);
        type(set, "1234");
        // The first entry of a new PIN saves nothing; the same digits must be typed again to
        // confirm.
        assertEquals("", storedPin());
        type(set, "1234");
        assertEquals("1234", storedPin());
        assertTrue(lockOn());
        assertTrue(wentToList(set));

        LockActivity open = start(LockActivity.openLockAction);
        // A wrong PIN keeps the lock screen up and shows the wrong-PIN toast.
        type(open, "9999");
        assertFalse(wentToList(open));
        assertEquals(G.context.getString(R.string.wrong_pin), ShadowToast.getTextOfLatestToast());
        type(open, "1234");
        assertTrue(wentToList(open));

        LockActivity change = start(LockActivity.resetLockAction);
        // Changing takes three entries in order: the current PIN, the new one, then the new one
        // again.
        type(change, "1234");
        type(change, "5678");
        type(change, "5678");
        assertEquals("5678", storedPin());
        assertTrue(wentToList(change));

        LockActivity disable = start(LockActivity.disableLockAction);
        // The old PIN no longer works after the change, so disabling with it leaves the lock on
        // and stays on this screen.
        type(disable, "1234");
        assertTrue(lockOn());
        assertFalse(wentToList(disable));
        type(disable, "5678");
        assertFalse(lockOn());
        assertTrue(wentToList(disable));
        // The PIN stays, so setting the lock again only asks for it once.
        LockActivity again = start(LockActivity.setLockAction);
        type(again, "5678");
        assertTrue(lockOn());
    }

    @Test
    public void mismatchedConfirmationSavesNothing() {
        LockActivity set = start(LockActivity.setLockAction);
        type(set, "1234");
        type(set, "4321");
        // After a mismatch nothing is stored and a no-match toast shows, and the next two entries
        // start a fresh set-and-confirm pair.
        assertEquals("", storedPin());
        assertEquals(G.context.getString(R.string.lock_passwords_no_match), ShadowToast.getTextOfLatestToast());
        type(set, "2222");
        type(set, "2222");
        assertEquals("2222", storedPin());
        assertTrue(wentToList(set));

        // A wrong confirmation of a new PIN asks for the current one again.
        LockActivity change = start(LockActivity.resetLockAction);
        type(change, "2222");
        type(change, "3333");
        type(change, "3334");
        assertEquals("2222", storedPin());
        // Typed now, 3333 is checked as the current PIN, which is 2222, so nothing opens and
        // nothing is saved.
        type(change, "3333");
        assertNull(shadowOf(change).getNextStartedActivity());
        assertEquals("2222", storedPin());
    }

    @Test
    public void extrasWithoutAnActionOpenTheLock() {
        // Only a thread_id extra and no lock_action, yet the screen shows the welcome text, as
        // when opening the lock.
        Intent intent = new Intent(G.context, LockActivity.class).putExtra("thread_id", 4);
        LockActivity open = Robolectric.buildActivity(LockActivity.class, intent).setup().get();
        assertEquals(G.context.getString(R.string.welcome), open.welcomeText.getText().toString());
    }
}
