/*
 * Drives ChatActivity through Robolectric over the stub SMS and contacts providers. open()
 * registers the providers, prepares the database, makes subscription 7 the only active one,
 * inserts three messages for PHONE and starts the activity on that thread's URI before draining
 * the main looper. Tests read what the screen lists through bodies(), after sending, searching,
 * picking dates or exporting. open(), idle() and day() are static so NoteTest can build the same
 * screen. Static fields such as ChatActivity.draftUri, the PersianDatpikerA pickers and
 * FolderChooser.selectedFolder are read or set directly.
 */
package com.briritix.smsmanager.chat;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.widget.DatePicker;
import android.widget.EditText;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.command.FolderChooser;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.controller.PersianDatpikerA;
import com.briritix.smsmanager.global.G;
import com.briritix.smsmanager.stubs.ContactsProviderStub;
import com.briritix.smsmanager.stubs.SmsProviderStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executor;

import jxl.Sheet;
import jxl.Workbook;

import static com.briritix.smsmanager.message_list.MessageListTest.sms;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A conversation listed, sent to, searched, filtered by dates and exported.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Every message inserted by open() uses this address, and the thread is found by it.
     */
    static final String PHONE = "+15550001";
    ChatActivity activity;

    /**
     * Only year, month, day, hour and minute are set, so seconds and milliseconds come from the
     * current clock. For example, day(3) is 3 March 2024 at 15:50 in the default time zone, which
     * is why the export checks only the " 15:50" ending.
     */
    static long day(int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.MARCH, day, 15, 50);
        return calendar.getTimeInMillis();
    }

    /**
     * Start-up's part (database, SIM column), one SIM, and a thread of two messages and a draft.
     */
    public static ChatActivity open() {
        Robolectric.buildContentProvider(SmsProviderStub.class).create("sms;mms;mms-sms");
        Robolectric.buildContentProvider(ContactsProviderStub.class).create("com.android.contacts");
        SmsHelper.prepareDatabase();
        shadowOf(G.context.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(7).buildSubscriptionInfo());
        sms(PHONE, "hello there", day(1), 1, 0);
        sms(PHONE, "fine thanks", day(3), 2, 1);
        // The third row is the one the draft test's "type = 3" query matches, and the screen still
        // lists it as the third body.
        sms(PHONE, "unsent words", day(5), 3, 1);
        // Called before the activity starts so the SIM column is already looked up and stored,
        // which is what simColumnFoundAtStartIsReturnedOnLaterCalls compares against.
        SmsHelper.getSmsSlot();
        Intent intent = new Intent().setData(Uri.parse("content://mms-sms/conversations/"
                + SmsHelper.getThreadIdForAddress(PHONE)));
        ChatActivity activity = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // Loading runs as posted main-thread work, so the messages list is filled only after this
        // idle.
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Bodies are collected in the order of activity.messages, which is the order the screen lists
     * them.
     */
    List<String> bodies() {
        List<String> bodies = new ArrayList<>();
        for (ChatMessage message : activity.messages) {
            bodies.add(message.getBody());
        }
        return bodies;
    }

    @Before
    public void setUp() {
        activity = open();
    }

    @Test
    public void listsThreadAndDraftThenSendsKeepingDraftRow() {
        assertEquals(Arrays.asList("hello there", "fine thanks", "unsent words"), bodies());
        ((EditText) activity.findViewById(R.id.edtMessage)).setText("on my way");
        // The draft is stored in prefs under "lastDraft" plus the address as soon as the text
        // changes, with no idle in between.
        assertEquals("on my way", G.prefs.getString("lastDraft" + PHONE, ""));
        activity.findViewById(R.id.btnSend).performClick();
        idle();
        // The send goes through the SmsManager of subscription 7, the only active one, so its
        // shadow records the destination.
        assertEquals(PHONE, shadowOf(SmsManager.getSmsManagerForSubscriptionId(7))
                .getLastSentMultipartTextMessageParams().getDestinationAddress());
        Cursor draft = G.context.getContentResolver().query(Uri.parse("content://sms"), null,
                "type = 3 AND body = ?", new String[]{"on my way"}, null);
        // A count of exactly 1 shows the existing draft-type row was kept for this body rather
        // than added twice.
        assertEquals(1, draft.getCount());
        // The sent text comes after the three rows from open(), at index 3.
        assertEquals("on my way", bodies().get(3));
    }

    @Test
    public void searchAndDateRangeKeepMatchingMessages() {
        activity.searchView.setQuery("thanks", false);
        // setQuery with submit false already filters the list to bodies containing the query.
        assertEquals(Arrays.asList("fine thanks"), bodies());
        // Both bounds are inclusive, so days 3 and 5 are kept and day 1 is dropped. The earlier
        // search no longer restricts the list, since "unsent words" lacks "thanks".
        assertEquals(Arrays.asList("fine thanks", "unsent words"), pickDates(3, 5));
        // In Persian the picker gives Jalali days: 1402/12/13 is 3 March 2024.
        SmsHelper.stringPreference("save", "local", "fa");
        // The activity is rebuilt so it reads the Persian language setting and shows the Persian
        // date picker.
        activity = Robolectric.buildActivity(ChatActivity.class, activity.getIntent()).setup().get();
        // Jalali 13 to 14 of month 12 of 1402 covers 3 and 4 March 2024, so only the day-3 message
        // is left.
        assertEquals(Arrays.asList("fine thanks"), pickDates(13, 14));
    }

    /**
     * Both bounds are kept: the first pick is the start, the second the end.
     */
    private List<String> pickDates(int from, int to) {
        activity.findViewById(R.id.imgSelectDate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        DatePicker picker = dialog.findViewById(R.id.datePicker1);
        for (int day : new int[]{from, to}) {
            // The Gregorian picker is always set. In Persian mode, the static PersianDatpikerA
            // pickers exist and their values are set as well.
            picker.updateDate(2024, Calendar.MARCH, day);
            if (PersianDatpikerA.yearPicker != null) {
                // Today's month is shown: from the seventh on, no day 31 is offered.
                assertTrue(PersianDatpikerA.dayPicker.getMaxValue() <= (PersianDatpikerA.monthPicker.getValue() <= 6 ? 31 : 30));
                PersianDatpikerA.yearPicker.setValue(1402);
                PersianDatpikerA.monthPicker.setValue(12);
                PersianDatpikerA.dayPicker.setValue(day);
            }
            dialog.findViewById(R.id.btnOk).performClick();
        }
        return bodies();
    }

    @Test
    public void threadUriOfADeletedThreadClosesTheScreen() {
        // Thread 999 is never created by open(), so the activity finishes during setup.
        Intent intent = new Intent().setData(Uri.parse("content://mms-sms/conversations/999"));
        assertTrue(Robolectric.buildActivity(ChatActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void draftOfSameAddressAndTextIsReused() {
        // The same address and text must yield the same draftUri, while a changed text yields a
        // different one.
        ChatActivity.saveDraft(1, "it's me", PHONE);
        Uri first = ChatActivity.draftUri;
        ChatActivity.saveDraft(1, "it's me", PHONE);
        assertEquals(first, ChatActivity.draftUri);
        ChatActivity.saveDraft(1, "it's you", PHONE);
        assertNotEquals(first, ChatActivity.draftUri);
    }

    @Test
    public void simColumnFoundAtStartIsReturnedOnLaterCalls() {
        assertEquals(G.prefs.getString("smsSlotKey", null), SmsHelper.getSmsSlot());
    }

    @Test
    public void exportWritesListedMessagesToXls() throws Exception {
        activity.findViewById(R.id.btnExport).performClick();
        // Export first opens FolderChooser; the file is written only once that screen's result
        // comes back.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(FolderChooser.class.getName(), chooser.getComponent().getClassName());
        File folder = new File(G.exportDir);
        folder.mkdirs();
        FolderChooser.selectedFolder = folder.getPath();
        // Runs AsyncTask work inline, on the calling thread, so the workbook exists as soon as the
        // result is delivered.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        // The result carries null data, so the folder comes from FolderChooser.selectedFolder,
        // which is set above.
        shadowOf(activity).receiveResult(chooser, 99, null);
        idle();
        // Only the first file is read, which assumes the export folder holds no other files.
        Sheet sheet = Workbook.getWorkbook(folder.listFiles()[0]).getSheet(0);
        // Four rows are one header plus the three listed messages. Column 5 holds the body, column
        // 4 the date and time, and column 3 the direction: the type-1 row shows as "in" and the
        // type-2 row as "out".
        assertEquals(4, sheet.getRows());
        assertEquals("hello there", sheet.getCell(5, 1).getContents());
        assertTrue(sheet.getCell(4, 1).getContents().endsWith(" 15:50"));
        assertEquals(activity.getString(R.string.in), sheet.getCell(3, 1).getContents());
        assertEquals(activity.getString(R.string.out), sheet.getCell(3, 2).getContents());
    }
}
