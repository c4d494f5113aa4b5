/*
 * Blocks a number on CallBlockerActivity, rings from it through CallRecordingTest.phoneState, then
 * removes the entry and rings again. AnsweringMachineReplyTest's shadow and setUp handle call
 * ending and replies.
 */
package com.briritix.smsmanager.call_blocker;

import android.widget.EditText;
import android.widget.ListView;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.answering_machine.AnsweringMachineReplyTest;
import com.briritix.smsmanager.call_blocker.view.CallBlockerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static com.briritix.smsmanager.call_recorder.CallRecordingTest.phoneState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Numbers blocked on CallBlockerActivity: their ringing calls are rejected and get no
 * answering-machine reply; an unblocked number rings through again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AnsweringMachineReplyTest.EndCallCounter.class})
public class CallBlockerTest {

    // The other test's setUp is called by hand, since JUnit runs only this class's own @Before
    // methods.
    @Test
    public void blockedNumberIsRejectedUntilRemoved() {
        // The answering machine on, with one SIM for its replies.
        new AnsweringMachineReplyTest().setUp();

        CallBlockerActivity activity = Robolectric.setupActivity(CallBlockerActivity.class);
        ((EditText) activity.findViewById(R.id.edtBlockNumber)).setText("0555 123 4567");
        activity.findViewById(R.id.btnAddBlock).performClick();
        ListView list = activity.findViewById(R.id.listBlocked);
        assertEquals(1, list.getCount());
        assertEquals("0555 123 4567", list.getItemAtPosition(0));

        // The ringing number has no spaces while the entry was typed with them, yet the call is
        // ended.
        phoneState(EXTRA_STATE_RINGING, "05551234567");
        assertEquals(1, AnsweringMachineReplyTest.EndCallCounter.ended);
        phoneState(EXTRA_STATE_IDLE, null);
        // Sixty seconds is far past the 5-second reply delay, and still nothing is sent.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(60));
        assertNull(AnsweringMachineReplyTest.sent());

        // A ListView creates its row views only in layout; without it, getChildAt(0) returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).findViewById(R.id.btnRemoveBlock).performClick();
        assertEquals(0, list.getCount());
        phoneState(EXTRA_STATE_RINGING, "05551234567");
        // The count stays at 1: the call rang after the removal and was not ended.
        assertEquals(1, AnsweringMachineReplyTest.EndCallCounter.ended);
        phoneState(EXTRA_STATE_IDLE, null);
    }
}
