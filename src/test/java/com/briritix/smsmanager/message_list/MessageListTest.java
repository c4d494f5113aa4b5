/*
 * Builds MessageListActivity over registered SMS and contacts providers that hold three seeded
 * inbox messages in two threads, then checks what each tab's RecyclerView shows. One number is
 * saved with the bank type, so it lists under the second tab while the other thread stays in the
 * first. Helpers find each tab's fragment by the pager's fragment tag and force a layout of its
 * list before reading rows. Pending main-looper work is run after each UI action so list reloads
 * finish before the assertions.
 */
package com.briritix.smsmanager.message_list;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.database.DatabaseAccess;
import com.briritix.smsmanager.donate.DonateActivity;
import com.briritix.smsmanager.global.G;
import com.briritix.smsmanager.stubs.ContactsProviderStub;
import com.briritix.smsmanager.stubs.SmsProviderStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The message list's tabs, unread marks, search, long-press menu and mark all read.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest {
    /**
     * Rebuilt in setUp before every test; one test replaces it with a freshly built activity.
     */
    private MessageListActivity activity;

    @Before
    public void setUp() {
        Robolectric.buildContentProvider(SmsProviderStub.class).create("sms;mms;mms-sms");
        Robolectric.buildContentProvider(ContactsProviderStub.class).create("com.android.contacts");
        SmsHelper.prepareDatabase();
        // +15550001 gets one read and one unread message, so its thread carries an unread mark;
        // type 1 is the inbox type in the platform's SMS columns.
        sms("+15550001", "first hello", 1000, 1, 1);
        sms("+15550001", "see you there", 2000, 1, 0);
        sms("+15550002", "balance 10 USD", 3000, 1, 1);
        // The bank type for +15550002 and the int preference "bank" set to 1 are saved before the
        // activity is built, so the list sees them on creation.
        DatabaseAccess.savePhoneType("+15550002", "bank");
        SmsHelper.intPreference("save", "bank", 1);
        activity = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        idle();
    }

    /**
     * Public and static so other tests can seed messages the same way; read 0 marks a message
     * unread.
     */
    public static void sms(String address, String body, long date, int type, int read) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        values.put("type", type);
        values.put("read", read);
        G.context.getContentResolver().insert(Uri.parse("content://sms"), values);
    }

    private static void idle() {
        // Runs every task already queued on the main looper, where the list's reloads and dialogs
        // are posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The tag follows the "android:switcher:<pager id>:<position>" form that FragmentPagerAdapter
     * gives its fragments.
     */
    private MessageListFragment tab(int position) {
        return (MessageListFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    private static View row(MessageListFragment fragment, int position) {
        RecyclerView list = fragment.recyclerView;
        // A RecyclerView creates its view holders only after measure and layout; without them
        // findViewHolderForAdapterPosition returns null. The 480 by 800 box gives the first rows
        // room.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(MessageListFragment fragment, int id) {
        return ((TextView) row(fragment, 0).findViewById(id)).getText().toString();
    }

    @Test
    public void tabsListThreadsByGroupWithUnreadMarks() {
        // Only +15550001 is in the first tab because +15550002 went to the bank tab.
        assertEquals(1, tab(0).recyclerView.getAdapter().getItemCount());
        assertEquals("+15550001", text(tab(0), R.id.txtName));
        // Visible because one of that thread's two messages is unread.
        assertEquals(View.VISIBLE, row(tab(0), 0).findViewById(R.id.layout_online).getVisibility());
        assertEquals("+15550002", text(tab(1), R.id.txtName));
        // The second tab's title carries "(*)" since its only message is unread.
        assertTrue(activity.tabLayout.getTabAt(1).getText().toString().contains("(*)"));
    }

    @Test
    public void searchListsMatchingMessagesInTheShownTab() {
        // false sets the query without submitting it.
        MessageListActivity.searchView.setQuery("hello", false);
        idle();
        assertEquals(1, tab(0).recyclerView.getAdapter().getItemCount());
        assertEquals("first hello", text(tab(0), R.id.txtDescription));
        // One character still shows the tab's threads, each with its newest message.
        MessageListActivity.searchView.setQuery("b", false);
        idle();
        // The newest message of +15550001, dated 2000 against 1000, is the one shown.
        assertEquals("see you there", text(tab(0), R.id.txtDescription));
    }

    @Test
    public void longPressSpamTakesThreadOffChatTab() {
        // Consumed, so lifting the finger does not open the thread too.
        assertTrue(row(tab(0), 0).findViewById(R.id.layout_root).performLongClick());
        idle();
        // Clicks the third entry of the long-press dialog, which the next assertions show marks
        // the number as spam.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        idle();
        assertTrue(DatabaseAccess.isSpam(G.context, "+15550001"));
        // A spam thread leaves the first tab, which is then empty.
        assertEquals(0, tab(0).recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void normalListKeepsItsNumbersOutOfEveryGroupPattern() {
        sms("+15550003", "code 12", 4000, 1, 1);
        // "0001" would match the end of +15550001, but that number is saved as normal, so the bank
        // tab lists only +15550002 and +15550003.
        DatabaseAccess.savePhoneType("0001", "bank");
        DatabaseAccess.savePhoneType("+15550003", "bank");
        DatabaseAccess.savePhoneType("+15550001", G.context.getString(R.string.message_mim_normal));
        // Rebuilt so the list loads with the new message and the new types.
        activity = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        idle();
        assertEquals(2, tab(1).recyclerView.getAdapter().getItemCount());
    }

    @Test
    public void markAllReadClearsUnreadRowsAndBadges() {
        activity.findViewById(R.id.imgMenu).performClick();
        android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the mark-all-read item, as a tap on that
        // entry would call it.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_mark_all_as_read));
        idle();
        Cursor unread = G.context.getContentResolver().query(Uri.parse("content://sms"), null, "read = 0", null, null);
        assertEquals(0, unread.getCount());
        // With nothing unread the tab title loses its "(*)" and reads plain "Bank".
        assertEquals("Bank", activity.tabLayout.getTabAt(1).getText().toString());
        // INVISIBLE, not GONE, once the thread has no unread message.
        assertEquals(View.INVISIBLE, row(tab(0), 0).findViewById(R.id.layout_online).getVisibility());
    }

    @Test
    public void pastFourteenResumesTheListOffersTheUpgrade() {
        // A count of 15 is stored before the list is created, so creation shows the upgrade
        // dialog, whose positive button starts DonateActivity.
        SmsHelper.intPreference("save", "passedTest", 15);
        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(DonateActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
