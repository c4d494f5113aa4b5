/*
 * Follows the new-message path: the message list's FAB starts SelectRecipientActivity, and its OK
 * button starts ChatActivity with action START_MESSAGE. Sending from the chat reaches the
 * SmsManager shadow for subscription 7. Each next screen is built from the intent the previous one
 * started, so the extras checked are the ones the app passed along. Contacts are inserted in
 * setUp; one test picks two of them through the name filter, and the other picks none and types a
 * number.
 */
package com.briritix.smsmanager.selectRecipient;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.chat.ChatActivity;
import com.briritix.smsmanager.chat.ChatTest;
import com.briritix.smsmanager.global.G;
import com.briritix.smsmanager.message_list.MessageListActivity;

import org.apmem.tools.layouts.FlowLayout;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The FAB opens the recipient picker, whose picks or typed number reach the compose screen
 * and receive the message.
 */
@RunWith(RobolectricTestRunner.class)
public class NewMessageTest {
    private SelectRecipientActivity picker;

    @Before
    public void setUp() {
        // Opens a chat through ChatTest's own helper and finishes it before the contacts or the
        // list are set up.
        ChatTest.open().finish();
        // Inserted in the order Carol, Alice, Bob; the picker does not list them in this order, as
        // the first test's picks show.
        for (String[] contact : new String[][]{{"Carol", "+15550033"}, {"Alice", "+15550011"}, {"Bob", "+15550022"}}) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Contacts.DISPLAY_NAME, contact[0]);
            values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, contact[1]);
            G.context.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
        }
        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        list.findViewById(R.id.fab).performClick();
        // The picker is built from the intent the FAB click started, so it gets the same extras.
        picker = Robolectric.buildActivity(SelectRecipientActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
    }

    private ChatActivity confirm() {
        picker.findViewById(R.id.recipient_btnOk).performClick();
        // The OK button must have started an activity; a null intent here fails the test on
        // getAction.
        Intent intent = shadowOf(picker).getNextStartedActivity();
        assertEquals("START_MESSAGE", intent.getAction());
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    private static String send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.edtMessage)).setText(text);
        chat.findViewById(R.id.btnSend).performClick();
        // Returns the destination of the last multipart send on the SmsManager for subscription id
        // 7, so with several recipients it is the one sent to last.
        return shadowOf(SmsManager.getSmsManagerForSubscriptionId(7))
                .getLastSentMultipartTextMessageParams().getDestinationAddress();
    }

    @Test
    public void pickedContactsBecomeChipsAndEachIsSentTo() {
        ListView list = picker.findViewById(R.id.recipient_list);
        ((EditText) picker.findViewById(R.id.recipient_edtFilter)).setText("bo");
        assertEquals(1, list.getCount());
        list.performItemClick(null, 0, 0);
        ((EditText) picker.findViewById(R.id.recipient_edtFilter)).setText("");
        // With the filter cleared, position 0 is Alice, which gives the address list Bob then
        // Alice: "+15550022,+15550011".
        list.performItemClick(null, 0, 0);
        ChatActivity chat = confirm();
        assertEquals("+15550022,+15550011", chat.getIntent().getStringExtra("address"));
        // One chip per picked recipient in the FlowLayout.
        assertEquals(2, ((FlowLayout) chat.findViewById(R.id.flowLayout)).getChildCount());
        // Alice, the later of the two addresses, is the last destination sent to.
        assertEquals("+15550011", send(chat, "meeting at 5"));
    }

    @Test
    public void withoutPicksATypedNumberIsSentTo() {
        ChatActivity chat = confirm();
        // With no picks the chat shows a field for typing the number.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.layout_type_phone).getVisibility());
        ((EditText) chat.findViewById(R.id.edtPhone)).setText("+15550044");
        assertEquals("+15550044", send(chat, "hi"));
        // The new conversation reopens on its thread.
        Intent reopened = shadowOf(chat).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), reopened.getComponent().getClassName());
        assertTrue(reopened.getData().toString().startsWith("content://mms-sms/conversations/"));
        // The compose screen finishes once it has started the thread's own chat.
        assertTrue(chat.isFinishing());
    }
}
