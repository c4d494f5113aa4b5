/*
 * Shows one SMS conversation, or a compose screen for a new message, and sends texts from it.
 * onCreate binds the views and listeners. Each onResume rebuilds the toolbar and drawer, resolves
 * the intent to a thread or to compose mode, restores the per-address draft and installs change
 * listeners. Messages flow from queryMessages, which merges thread rows with draft rows, into
 * checkMessages, which refills the list, the sent/received counters, the adapter and the SIM
 * state. sendMessage stores a draft row, splits the text and sends it to each comma-separated
 * recipient. The static address, contactName, activeSim, cursors and subscription IDs are shared
 * by instance code, listeners and the static helpers, and setupDrawer must run before handleIntent
 * because the header and compose views it creates are used there.
 */
package com.briritix.smsmanager.chat;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Telephony.TextBasedSmsColumns;
import android.speech.RecognizerIntent;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.briritix.smsmanager.R;
import com.briritix.smsmanager.contact.ContactInfo;
import com.briritix.smsmanager.common.DialerHelper;
import com.briritix.smsmanager.common.LocaleHelper;
import com.briritix.smsmanager.back_process.SmsReceiver;
import com.briritix.smsmanager.command.ChartHelper;
import com.briritix.smsmanager.command.FolderChooser;
import com.briritix.smsmanager.command.HtmlEntityDecoder;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.controller.CircularTextView;
import com.briritix.smsmanager.controller.DialogHelper;
import com.briritix.smsmanager.controller.PersianDatpikerA;
import com.briritix.smsmanager.controller.searchablespinner.SearchableSpinner;
import com.briritix.smsmanager.database.DatabaseAccess;
import com.briritix.smsmanager.database.SmsDatabase;
import com.briritix.smsmanager.global.BaseActivity;
import com.briritix.smsmanager.global.G;
import com.briritix.smsmanager.message_list.MessageListActivity;
import com.briritix.smsmanager.message_list.MessageThread;
import com.briritix.smsmanager.selectRecipient.Recipient;
import com.briritix.smsmanager.selectRecipient.SelectRecipientActivity;
import com.briritix.smsmanager.setting.PreferencesActivity;
import com.briritix.smsmanager.voice.AudioRecordFragment;
import com.briritix.smsmanager.voice.VoicePlayer;

import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apmem.tools.layouts.FlowLayout;

public class ChatActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Used only by saveDraft, to look for an existing draft row before inserting one; assigned in
     * the static initializer below.
     */
    private static final Uri smsUri;
    /**
     * Base URI for draft inserts, and for building draftUri from the _id of a draft row that
     * already exists.
     */
    public static final Uri sentUri;
    /**
     * Only the _id column is needed, because saveDraft uses the first row's id just to build
     * draftUri.
     */
    private static final String[] idProjection = new String[]{"_id"};

    /**
     * Set by saveDraft to the matched or inserted draft row, and used as the data of the sent
     * PendingIntent in sendMessage; a failed insert leaves the previous value.
     */
    public static Uri draftUri;
    /**
     * Filled by loadSubscriptions on LOLLIPOP_MR1 and above; below that API level it is not
     * assigned.
     */
    public static List<SubscriptionInfo> subscriptionInfos;
    /**
     * Subscription IDs in the order the active list returned them; sendMessage picks entry
     * activeSim - 1, so SIM 1 maps to index 0.
     */
    public static List<Integer> subscriptionIds;
    /**
     * Shared by every instance; queryMessages closes the previous cursor of each kind before it
     * queries again, so at most one of each is open at a time.
     */
    private static Cursor messageCursor, draftCursor, mergedCursor;
    /**
     * Tracks which pick of the two-step date dialog comes next: true means the next OK sets the
     * start day.
     */
    private static boolean selectingStartDate = true;
    private static String startDateText;
    private static String endDateText;
    /**
     * Either "TEXT" or "VOICE", set by the toggles in the note dialog and read by its add button
     * to decide what to save.
     */
    private static String noteType = "TEXT";
    // SIM
    public static boolean simOptionEnabled = true;
    /**
     * One-based SIM slot. checkMessages sets it from the newest message; minus one, it indexes
     * subscriptionIds or becomes the 0/1 simId for the reflective send.
     */
    public static int activeSim = 1;

    static {
        smsUri = Uri.parse("content://sms");
        sentUri = Uri.parse("content://sms/sent");
    }

    TextView shareContactText, setSmsGroupText, selectedDateText;
    LinearLayout blockLayout, shareLayout, smsGroupLayout, profileLayout;
    BarChart usageChart;
    ImageView profileImage;
    CircularTextView profileFontIcon;
    FlowLayout selectedContactsLayout;
    ImageView arrowIcon, callIcon, selectPhoneButton, selectPhone2Button;
    LinearLayout titleLayout, phoneTypeLayout, searchLayout, messageEditLayout;
    RelativeLayout selectedNameLayout;
    Button sendButton, exportButton;
    ActionBarDrawerToggle drawerToggle;
    ImageView attachIcon, emojiIcon, selectSimIcon, activeSimIcon;
    CircularTextView navFontIcon;
    ImageView navProfileImage, navNotificationIcon, navSimIcon, navRemoveChatIcon;
    TextView navBlockText;
    ImageView selectDateIcon;
    /**
     * Collects extras as "key value (class)" lines when an intent has neither a send action nor
     * data.
     */
    String debugLog = "";
    /**
     * Tallied by checkMessages over the rows it keeps, and passed to the usage chart when the
     * drawer opens.
     */
    int sentCount = 0, receivedCount = 0;
    /**
     * Filled by populateSelectedRecipients with one entry per distinct address; chip delete
     * buttons remove entries from it.
     */
    ArrayList<Recipient> recipients = new ArrayList<>();
    ArrayList<ChatMessage> messages = new ArrayList<>();
    String startDate = "", endDate = "";
    /**
     * Reused as the loop counter in populateSelectedRecipients and sendMessage; chip removal
     * decrements it.
     */
    int recipientIndex = 1;
    /**
     * A value above 0 means a thread is open. At 0 or below the screen is in compose mode, and the
     * change listeners skip requerying.
     */
    long threadId = 1;
    /**
     * Value read from DatabaseAccess.getRingtoneUri; "off" means notifications are disabled for
     * this address.
     */
    String notificationState = "NULL";
    String ringtoneUri = null;
    /**
     * Set after the read toggle in the message menu, cleared in onResume, and checked in onPause.
     */
    public static boolean keepReadState;
    /**
     * Static so listeners and dialogs read the current thread's values; in compose mode both may
     * hold comma-separated lists in matching order.
     */
    public static String contactName = "";
    public static String address = "";
    /**
     * Created in setupDrawer on each onResume; bindConversation writes the name and address into
     * them.
     */
    public static TextView titleText;
    public static TextView subtitleText;
    /**
     * Replaced on each send; it unregisters itself after the first delivery broadcast, and it is
     * registered only when delivery reports are enabled.
     */
    BroadcastReceiver deliveryReceiver;
    private EmojiconEditText messageEditText;
    private FloatingActionButton voiceTypeButton;
    /**
     * Request code matched in onActivityResult to pick up the recognizer's text.
     */
    private final int speechRequestCode = 100;
    RecyclerView messageRecyclerView;
    LinearLayoutManager layoutManager;
    ChatAdapter messageAdapter;
    /**
     * Null in compose mode. sendMessage uses that to decide whether recipients come from the chips
     * and phone field or from the thread.
     */
    private MessageThread conversation = null;
    private Uri threadUri;
    View.OnClickListener simClickListener;
    /**
     * Positions match the dialog's click indexes: 0 call, 1 read toggle, 2 forward or send draft,
     * 3 copy, 4 details, 5 delete, 6 note. Index 0 is filled each time the dialog opens.
     */
    private final String[] menuItems = new String[7];
    /**
     * Excludes rows whose value in the column at messageProjection[4] is 3 (keeping NULL ones), so
     * drafts come only from the separate draft query and are not listed twice.
     */
    private static final String messageSelection = "(" + ChatMessage.messageProjection[4] + " != 3 OR " +
            ChatMessage.messageProjection[4] + " IS NULL)";

    /**
     * Matches rows of one thread (column at draftProjection[3], bound to the single ? argument)
     * whose column at draftProjection[4] equals 3.
     */
    private static final String draftSelection = "(" + ChatMessage.draftProjection[3] + " = ? AND " +
            ChatMessage.draftProjection[4] + " = 3)";

    DrawerLayout drawerLayout;
    Toolbar toolbar;

    public TextView navNameText, navDescriptionText;
    EditText phoneEdit;
    SearchView searchView;
    Cursor cursor;
    ContactInfo contact;

    @Override
    public final void onCreate(Bundle inState) {
        super.onCreate(inState);
        PreferenceManager.getDefaultSharedPreferences(this);
        LocaleHelper.applyLocale(this);
        setContentView(R.layout.activity_chat);
        messageEditText = findViewById(R.id.edtMessage);
        voiceTypeButton = findViewById(R.id.fabVoiceType);
        selectedDateText = findViewById(R.id.txtSelectedDate);
        phoneEdit = findViewById(R.id.edtPhone);
        sendButton = findViewById(R.id.btnSend);
        exportButton = findViewById(R.id.btnExport);
        attachIcon = findViewById(R.id.imgAttach);
        emojiIcon = findViewById(R.id.imgEmoj);
        selectSimIcon = findViewById(R.id.imgSelectSim);
        activeSimIcon = findViewById(R.id.imgActiveSim);
        selectPhoneButton = findViewById(R.id.imgSelectPhone);
        selectPhone2Button = findViewById(R.id.imgSelectPhone2);
        selectedNameLayout = findViewById(R.id.layout_selected_name);
        phoneTypeLayout = findViewById(R.id.layout_type_phone);
        searchLayout = findViewById(R.id.layout_search);
        messageEditLayout = findViewById(R.id.layout_message_editText);
        messageRecyclerView = findViewById(R.id.chatRecyclerView);
        // Created once and reused on every checkMessages call, which turns on stackFromEnd so the
        // newest rows sit at the bottom.
        layoutManager = new LinearLayoutManager(G.context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        selectedContactsLayout = findViewById(R.id.flowLayout);
        selectDateIcon = findViewById(R.id.imgSelectDate);
        searchView = findViewById(R.id.smsSearchView);
        // The SearchView's internal buttons are looked up by their framework id names; the search
        // icon is hidden and the close icon tinted gray. If an id is missing, the resulting null
        // view throws, and the catch lets the layout carry on unstyled.
        try {
            int searchButtonId = getResources().getIdentifier("android:id/search_button", null, null);
            int closeButtonId = getResources().getIdentifier("android:id/search_close_btn", null, null);
            ImageView searchButton = searchView.findViewById(searchButtonId);
            searchButton.setVisibility(View.GONE);
            ImageView closeButton = searchView.findViewById(closeButtonId);
            Drawable drawable = closeButton.getDrawable();
            drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            closeButton.setImageDrawable(drawable);
        } catch (Exception e) {
        }

        voiceTypeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startVoiceRecognition();
            }
        });
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchView.setIconified(false);
            }
        });
        // Both submit and each keystroke requery the thread and filter in "regex" mode, which is
        // plain substring matching on body or note. Returning false leaves the SearchView's
        // default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                checkMessages(queryMessages(threadUri), "regex", null, null, query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                checkMessages(queryMessages(threadUri), "regex", null, null, newText);
                return false;
            }
        });
        selectDateIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateRangePicker(selectedDateText);
            }
        });
        // Shared by selectSimIcon and the drawer's navSimIcon, which both get it in setupDrawer.
        // When the SIM dialog closes, updateSimOptions redraws the icons from activeSim.
        simClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.showSimDialog(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        updateSimOptions();
                    }
                });
            }
        };
        // Opens the recipient picker and finishes this instance, so this screen is not kept on the
        // back stack underneath it.
        selectPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newActivity = new Intent(ChatActivity.this, SelectRecipientActivity.class);
                startActivity(newActivity);
                finish();
            }
        });
        selectPhone2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newActivity = new Intent(ChatActivity.this, SelectRecipientActivity.class);
                startActivity(newActivity);
                finish();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendMessage(false);
            }
        });
        messageEditText.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Every edit, programmatic setText included, stores the text under the current
            // address. The send and SIM icons then switch between the empty and non-empty layouts.
            @Override
            public void afterTextChanged(Editable s) {
                manageDraft("save", messageEditText.getText().toString(), address);
                updateSimOptions();
            }
        });
        // Index 0 is left unset here because it needs the contact name, which showMessageOptions
        // adds when the menu opens.
        menuItems[6] = getString(R.string.add_notes);
        menuItems[1] = getString(R.string.mark_unread);
        menuItems[2] = getString(R.string.forward);
        menuItems[3] = getString(R.string.copy_text_);
        menuItems[4] = getString(R.string.view_details_);
        menuItems[5] = getString(R.string.delete_message);
        // Clears the static state left by any earlier instance before handleIntent fills it in
        // onResume.
        recipients.clear();
        contactName = "";
        address = "";
        // Runs before any send can happen, because sendMessage indexes subscriptionIds.
        loadSubscriptions();
        try {
            final View activityRootView = findViewById(android.R.id.content);
            // The keyboard counts as open when more than 15% of the root height lies below the
            // visible frame. With a 2000 px root and a frame bottom at 1200, 800 > 300, so the
            // voice button appears, but only while the search panel is hidden.
            activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Rect r = new Rect();
                            activityRootView.getWindowVisibleDisplayFrame(r);
                            int screenHeight = activityRootView.getRootView().getHeight();
                            int keypadHeight = screenHeight - r.bottom;
                            if (keypadHeight > screenHeight * 0.15) {
                                // keyboard is opened
                                if (searchLayout.getVisibility() == View.GONE) {
                                    voiceTypeButton.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // keyboard is closed
                                voiceTypeButton.setVisibility(View.GONE);
                            }
                        }
                    });
        } catch (Exception e) {
        }
    }

    /**
     * Has three routes. Any action containing "SEND" or "START_MESSAGE" is a compose request that
     * may resolve to an existing thread. Otherwise intent data names a thread to open. Otherwise
     * an error toast is shown and the extras are logged into debugLog.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        threadUri = intent.getData();
        String action = intent.getAction();
        if (action != null && (action.contains("SEND") | action.contains("SENDTO") | action.contains("START_MESSAGE"))) {
            String phone = "";
            String dataString = intent.getDataString();
            try {
                // The phone is the text after the first colon, URL-decoded. A leading '+' is put
                // back by hand because URLDecoder turns '+' into a space: "smsto:+98912" gives
                // "+98912". For "sms:" with nothing after it, [1] throws, the catch below handles
                // it, and phone stays empty.
                if (!TextUtils.isEmpty(dataString) && dataString.contains(":")) {
                    String encodedPhone = dataString.split(":")[1];
                    if (encodedPhone.startsWith("+")) {
                        //noinspection deprecation
                        phone = '+' + URLDecoder.decode(encodedPhone.substring(1));
                    } else {
                        //noinspection deprecation
                        phone = URLDecoder.decode(encodedPhone);
                    }
                }
            } catch (IndexOutOfBoundsException e) {
                Log.i("pppp", "could not split at :", e);
            }
            // A shared text body prefills the editor through setComposeMode.
            CharSequence sms_body = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
            String body = null;
            if (sms_body != null) {
                body = sms_body.toString();
            }
            // With a phone number, the thread id is looked up for that address. Otherwise threadId
            // 0 means compose mode, unless a START_MESSAGE intent carries the address, sender name
            // and thread_id extras.
            if (!TextUtils.isEmpty(phone)) {
                threadId = SmsHelper.getThreadIdForAddress(phone);
                contactName = phone;
                address = phone;
            } else {
                threadId = 0;
                if (action.equals("START_MESSAGE")) {
                    try {
                        address = intent.getStringExtra("address");
                        contactName = intent.getStringExtra("incomingSenderName");
                        threadId = intent.getIntExtra("thread_id", 0);
                    } catch (Exception e) {
                        threadId = 0;
                    }
                }
            }
            // The URI is built even for id 0, so only threadId decides whether a thread opens. In
            // compose mode, rows left from an earlier thread are cleared.
            threadUri = Uri.parse("content://mms-sms/conversations/" + threadId);
            setComposeMode(threadId, body);
            if ((threadUri != null) & (threadId > 0)) {
                openThread();
            } else {
                try {
                    if (messages != null) {
                        if (messages.size() > 0) {
                            messages.clear();
                            messageAdapter.refresh();
                        }
                    }
                } catch (Exception e) {

                }
            }
        } else if (threadUri != null) {
            if (!threadUri.toString().startsWith("content://mms-sms/conversations/")) {
                threadUri = Uri.parse("content://mms-sms/conversations/" + threadUri.getLastPathSegment());
            }
            openThread();
        } else {
            Toast.makeText(G.context, SmsHelper.getString(R.string.error_conv_null) + "448", Toast.LENGTH_LONG).show();
            // Each extra is appended to debugLog as "key value (class)".
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Set<String> keys = bundle.keySet();
                @SuppressWarnings("RedundantInitialization")
                String temp = "";
                for (String key : keys) {
                    Object value = bundle.get(key);
                    temp = String.format("%s %s (%s)", key,
                            value.toString(), value.getClass().getName());
                    debugLog += '\n' + temp;
                }
            }
        }
    }

    /**
     * Writes the thread's name and address into the statics and the toolbar texts, then loads the
     * avatar.
     */
    private void bindConversation(MessageThread conversation) {
        contactName = conversation.getContactName();
        address = conversation.getAddress();
        // When the name equals the address there is no saved contact. Both toolbar texts then open
        // the add-contact screen, and a missing handler shows an error toast.
        if (contactName.equals(address)) {
            final View.OnClickListener addContactClick = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = DialerHelper.getInstance().buildAddContactIntent(address);
                    MessageThread.clearCache();
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e("pppp", "unable to launch dailer: " + intent.getAction(), e);
                        Toast.makeText(ChatActivity.this, R.string.error_unknown, Toast.LENGTH_LONG).show();
                    }
                }
            };
            subtitleText.setText(SmsHelper.getString(R.string.add_contact));
            subtitleText.setOnClickListener(addContactClick);
            titleText.setOnClickListener(addContactClick);
        } else {
            subtitleText.setVisibility(View.VISIBLE);
            subtitleText.setText("" + address);
        }
        titleText.setText("" + contactName);
        bindContact(conversation.getRecipients());
    }

    /**
     * Returns null with a toast coded by the failure when the last URI segment is not a number or
     * is negative; openThread then finishes the activity. A thread id of 0 gets past these checks.
     */
    private MessageThread loadConversation() {
        final int threadId;
        try {
            threadId = Integer.parseInt(threadUri.getLastPathSegment());
        } catch (NumberFormatException e) {
            Log.e("pppp", "unable to parse thread id from uri: " + threadUri, e);
            Toast.makeText(this, SmsHelper.getString(R.string.error_conv_null) + "581", Toast.LENGTH_LONG).show();
            return null;
        }
        if (threadId < 0) {
            Toast.makeText(this, SmsHelper.getString(R.string.error_conv_null) + "587", Toast.LENGTH_LONG).show();
            return null;
        }
        // threadId exist
        try {
            final MessageThread conversation = MessageThread.fromId(this, threadId, true, true);
            // Dereferencing the result sends a null from fromId into the NullPointerException
            // catch below.
            conversation.getThreadId();
            return conversation;
        } catch (NullPointerException e) {
            Toast.makeText(this, SmsHelper.getString(R.string.error_conv_null) + "599 threadId=>" + threadId, Toast.LENGTH_LONG).show();
            return null;
        }
    }

    /**
     * Uses the static name and address; profileImage and profileFontIcon are created by
     * setupDrawer.
     */
    private void bindContact(ContactInfo contact) {
        SmsHelper.bindContactAvatar(this, contactName, address, profileImage, profileFontIcon, contact, null, null);
    }

    @Override
    protected final void onPause() {
        // Leaving marks the thread read. The exception is right after the read toggle in the
        // message menu, which sets keepReadState so the user's choice isn't overwritten.
        // onResume clears the flag.
        if (!keepReadState) {
            markConversationRead();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Does nothing in compose mode, where no conversation is loaded. Otherwise it marks the whole
     * thread as read (value 1).
     */
    private void markConversationRead() {
        if (conversation != null) {
            MessageListActivity.markThreadRead(this, conversation.getThreadUri(), 1, address, false);
        }
    }

    /**
     * Needs an open thread, because conversation supplies the call number and name. Always returns
     * true.
     */
    public final boolean showMessageOptions(ChatMessage message) {
        SmsHelper.hideKeyboard(this);
        final Uri messageUri = message.getUri();
        // prepare() runs before the key, read flag and type are read.
        message.prepare();
        final String messageKey = message.getKey();
        final int readFlag = message.getReadFlag();
        final int msgType = message.getMsgType();
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(Html.fromHtml("<B><font color='#FF7F27'>" + SmsHelper.getString(R.string.message_options) + "</font>"));
        final String phoneAddress = conversation.getAddress();
        conversation.getContactName();
        String[] items = menuItems;
        items[0] = getString(R.string.call) + " " + conversation.getContactName();
        // The shared menuItems array is cloned before index 1 or 2 is changed, so the next message
        // starts again from "mark unread" and "forward". Index 0 is written into the shared array
        // beforehand.
        if (readFlag == 0) {
            items = items.clone();
            items[1] = getString(R.string.mark_read);
        }
        if (msgType == TextBasedSmsColumns.MESSAGE_TYPE_DRAFT) {
            items = items.clone();
            items[2] = getString(R.string.send_draft);
        }
        // remove or add note
        boolean hasNote = DatabaseAccess.hasNote(message.getKey());
        if (hasNote) {
            items[6] = getString(R.string.remove_note);
        } else {
            items[6] = getString(R.string.add_notes);
        }
        ChatActivity activity = this;
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                switch (which) {
                    case 0: {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("tel:" + phoneAddress)));
                    }
                    break;
                    case 5: {
                        MessageListActivity.confirmDelete(activity, messageUri, R.string.delete_message,
                                R.string.delete_message_question, null, address, messageKey);
                    }
                    break;
                    // For a draft, a compose intent to the thread's address is built; otherwise a
                    // plain-text ACTION_SEND flagged as forwarded. The body is numeric-entity
                    // decoded when the preference asks for it, and sent both as EXTRA_TEXT and as
                    // "sms_body".
                    case 2: {
                        int titleId;
                        Intent intent;
                        if (msgType == TextBasedSmsColumns.MESSAGE_TYPE_DRAFT) {
                            titleId = R.string.send_draft;
                            intent = MessageListActivity.getComposeIntent(ChatActivity.this, conversation.getAddress(), false);
                        } else {
                            titleId = R.string.forward;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra("forwarded_message", true);
                        }
                        CharSequence body;
                        if (PreferencesActivity.shouldDecodeEntities(activity)) {
                            body = HtmlEntityDecoder.decodeNumericEntities(message.getBody());
                        } else {
                            body = message.getBody();
                        }
                        intent.putExtra(Intent.EXTRA_TEXT, body);
                        intent.putExtra("sms_body", body);
                        activity.startActivity(Intent.createChooser(intent, activity.getString(titleId)));
                    }
                    break;
                    case 1: {
                        // 1 - readFlag flips the flag: an unread message (0) is marked 1, a read
                        // one 0. keepReadState stops onPause from marking the thread read again
                        // and undoing the choice.
                        MessageListActivity.markThreadRead(activity, messageUri, 1 - readFlag, address, false);
                        ChatActivity.keepReadState = true;
                    }
                    break;
                    case 3: {
                        // Uses the legacy text-only clipboard service API.
                        android.text.ClipboardManager clipboard =
                                (android.text.ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (PreferencesActivity.shouldDecodeEntities(activity)) {
                            clipboard.setText(HtmlEntityDecoder.decodeNumericEntities(message.getBody()));
                        } else {
                            clipboard.setText(message.getBody());
                        }
                    }
                    break;
                    // Builds "<verb> <date>\n<verb> <address>\n<type label> SMS|MMS". Inbox and
                    // sent rows get received/from and sent/to; any other type shows "ukwn:" for
                    // both verbs.
                    case 4: {
                        final int type = message.getMsgType();
                        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
                        builder.setTitle(R.string.view_details_);
                        builder.setCancelable(true);
                        final StringBuilder sb = new StringBuilder();
                        final String addr = message.getDisplayName(activity);
                        final long dateTime = message.getDate();
                        final String dateStr = DateFormat.format(activity.getString(
                                R.string.DATEFORMAT_details), dateTime).toString();
                        final String sentReVerb;
                        final String contactVerb;
                        if (type == TextBasedSmsColumns.MESSAGE_TYPE_INBOX) {
                            sentReVerb = activity.getString(R.string.received);
                            contactVerb = activity.getString(R.string.from);
                        } else if (type == TextBasedSmsColumns.MESSAGE_TYPE_SENT) {
                            sentReVerb = activity.getString(R.string.sent);
                            contactVerb = activity.getString(R.string.to);
                        } else {
                            sentReVerb = contactVerb = "ukwn:";
                        }
                        sb.append(sentReVerb);
                        sb.append(" ");
                        sb.append(dateStr);
                        sb.append("\n");
                        sb.append(contactVerb);
                        sb.append(" ");
                        sb.append(addr);
                        sb.append("\n");
                        sb.append(activity.getString(R.string.type));
                        if (message.isMms()) {
                            sb.append(" MMS");
                        } else {
                            sb.append(" SMS");
                        }
                        builder.setMessage(sb.toString());
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.show();
                    }
                    break;
                    case 6: {
                        if (hasNote) {
                            // messageKey + "" passes the key as a string, the form deleteNote
                            // receives it in.
                            confirmRemoveNote(messageKey + "", "one");
                        } else {
                            showAddNoteDialog(messageKey, null);
                        }
                    }
                    break;
                }
            }
        });
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                }
            });
        }
        // Any failure to show the dialog is ignored.
        try {
            builder.show();
        } catch (final Exception c) {

        }
        return true;
    }

    /**
     * Called on every onResume. It clears and rebuilds the toolbar's custom views, creates the
     * title and avatar views used by bindConversation, binds the drawer's views and listeners, and
     * finally hooks up the emoji popup.
     */
    private void setupDrawer() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar.removeAllViews();
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        drawerToggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                refreshNavHeader();
                try {
                    ChartHelper.BarChartTask chartTask = new ChartHelper.BarChartTask();
                    chartTask.chart = usageChart;
                    chartTask.threadName = "chartTask";
                    chartTask.seriesName = contactName;
                    chartTask.personValue = receivedCount;
                    chartTask.youValue = sentCount;
                    String phone = address.replace("+", "").trim();
                    int color = SmsHelper.getMaterialColor(phone.substring(phone.length() - 1));
                    chartTask.personColor = color;
                    chartTask.execute();
                } catch (Exception e) {

                }
                SmsHelper.hideKeyboard(ChatActivity.this);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navNameText = navigationView.findViewById(R.id.nav_txtName);
        navDescriptionText = navigationView.findViewById(R.id.nav_txtDescription);
        navFontIcon = navigationView.findViewById(R.id.nav_txtFontIcon);
        navProfileImage = navigationView.findViewById(R.id.nav_imgNavProfile);
        navNotificationIcon = navigationView.findViewById(R.id.nav_imgNotification);
        navSimIcon = navigationView.findViewById(R.id.nav_imgSim);
        navRemoveChatIcon = navigationView.findViewById(R.id.nav_imgRemoveChat);
        navBlockText = navigationView.findViewById(R.id.nav_txtBlock);
        shareContactText = navigationView.findViewById(R.id.nav_txtShareContact);
        setSmsGroupText = navigationView.findViewById(R.id.nav_txtSetSmsGroup);
        usageChart = navigationView.findViewById(R.id.chart);
        blockLayout = navigationView.findViewById(R.id.layout_block);
        shareLayout = navigationView.findViewById(R.id.layout_share);
        smsGroupLayout = navigationView.findViewById(R.id.layout_sms_group);
        profileLayout = navigationView.findViewById(R.id.layout_profile);
        // Initial icon only; updateSimOptions keeps it in step with activeSim later.
        if (activeSim == 1) {
            navSimIcon.setImageResource(R.drawable.sim_1);
        } else {
            navSimIcon.setImageResource(R.drawable.sim_2);
        }
        // nav item
        navNotificationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNotificationDialog(address);
            }
        });
        selectSimIcon.setOnClickListener(simClickListener);
        navSimIcon.setOnClickListener(simClickListener);
        navRemoveChatIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes the whole thread, with "0" in place of a message key.
                MessageListActivity.confirmDelete(ChatActivity.this, threadUri, R.string.delete_thread,
                        R.string.delete_thread_question, ChatActivity.this, address, "0");
            }
        });
        blockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the spam flag for the address; the label is refreshed by
                // refreshNavHeader the next time the drawer opens.
                DatabaseAccess.toggleSpam(ChatActivity.this, address);
            }
        });
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = contactName + '\n' + address;
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, SmsHelper.getString(R.string.contacts));
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(Intent.createChooser(sendIntent, SmsHelper.getString(R.string.share_using)));
            }
        });
        smsGroupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.showMessageTypeDialog(address);
            }
        });
        toolbar.setNavigationIcon(R.drawable.baseline_menu_black_36);
        // Forces LTR so the toolbar keeps the same arrangement in right-to-left locales.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Layout design will be the same for right to left languages
            getWindow().getDecorView().setLayoutDirection(android.view.View.LAYOUT_DIRECTION_LTR);
        }
        ImageView xlsIcon;
        xlsIcon = new ImageView(this);
        xlsIcon.setImageResource(R.drawable.xls_icon);

        arrowIcon = new ImageView(this);
        arrowIcon.setImageResource(R.drawable.baseline_keyboard_arrow_right_black_36);

        callIcon = new ImageView(this);
        callIcon.setImageResource(R.drawable.baseline_call_black_36);
        // Inflated here so that profileImage and profileFontIcon exist before bindContact runs.
        View v = G.inflater.inflate(R.layout.profile_icon_view, null);
        profileFontIcon = v.findViewById(R.id.txtFontIcon);
        profileImage = v.findViewById(R.id.imgNavProfile);
        // Adjust image left margin
        v.setPadding(0, 0, 10, 0);
        Toolbar.LayoutParams arrowIconParams = new Toolbar.LayoutParams(
                Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.MATCH_PARENT);
        arrowIconParams.setMargins(0, 0, 2, 0);
        arrowIconParams.gravity = Gravity.END;
        // set parent params
        arrowIcon.setLayoutParams(arrowIconParams);
        // Call button icon
        Toolbar.LayoutParams callIconParams = new Toolbar.LayoutParams(
                100,
                90);
        callIconParams.setMargins(0, 5, 2, 5);
        callIconParams.gravity = Gravity.START;
        // set parent params
        callIcon.setLayoutParams(callIconParams);
        // Adjust title layout
        LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        titleLayoutParams.setMargins(5, 0, 5, 0);
        titleLayoutParams.gravity = Gravity.LEFT;
        titleLayout = new LinearLayout(this);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        titleLayout.setLayoutParams(titleLayoutParams);
        titleText = new TextView(this);
        titleText.setTextColor(G.context.getResources().getColor(R.color.sms_black));
        titleText.setTextSize(18);
        titleText.setGravity(Gravity.LEFT);
        titleText.setMaxLines(1);
        titleText.setMaxWidth(400);
        titleText.setPadding(5, 0, 0, 0);
        subtitleText = new TextView(this);
        subtitleText.setTextColor(G.context.getResources().getColor(R.color.sms_gray));
        subtitleText.setMaxLines(1);
        subtitleText.setMaxWidth(400);
        subtitleText.setPadding(5, 0, 0, 0);
        LinearLayout.LayoutParams profileIconParams = new LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        profileIconParams.setMargins(5, 0, 5, 0);
        profileIconParams.gravity = Gravity.RIGHT;
        xlsIcon.setPadding(100, 0, 0, 0);
        xlsIcon.setLayoutParams(profileIconParams);
        titleLayout.addView(titleText);
        titleLayout.addView(subtitleText);
        // Adding views
        toolbar.addView(v);
        toolbar.addView(titleLayout);
        toolbar.addView(xlsIcon);
        toolbar.addView(arrowIcon);
        // add listeners
        xlsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (SmsHelper.checkFreeTrialLimit(G.featureSearch, true, 5)) {
                    if (searchLayout.getVisibility() == View.VISIBLE) {
                        searchLayout.setVisibility(View.GONE);
                        messageRecyclerView.scrollToPosition(messages.size());
                        searchView.setIconified(false);
                        checkMessages(queryMessages(threadUri), "regex", null, null, "");
                    } else {
                        searchLayout.setVisibility(View.VISIBLE);
                        searchView.setVisibility(View.VISIBLE);
                        selectedDateText.setVisibility(View.GONE);
                        messageRecyclerView.scrollToPosition(0);
                        searchView.setIconified(false);
                    }
                }
                updateExportButton();
            }
        });
        callIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SmsHelper.dialNumber(ChatActivity.this, address);
            }
        });
        arrowIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        setupEmojiKeyboard();
    }

    /**
     * With SIM options on, non-empty text shows the send button and the active SIM badge, and
     * empty text shows the SIM picker instead. With options off, both SIM icons are hidden and the
     * send button is left as it is. The icons then show SIM 1 when activeSim is 1 and SIM 2 for
     * any other value.
     */
    private void updateSimOptions() {
        try {
            if (simOptionEnabled) {
                // Below LOLLIPOP_MR1 the badge gets fixed pixel margins (16 left, 105 bottom).
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) activeSimIcon.getLayoutParams();
                    marginParams.leftMargin = 16;
                    marginParams.rightMargin = 0;
                    marginParams.topMargin = 0;
                    marginParams.bottomMargin = 105;
                    activeSimIcon.setLayoutParams(marginParams);
                }
                if (messageEditText.getText().toString().length() > 0) {
                    sendButton.setVisibility(View.VISIBLE);
                    activeSimIcon.setVisibility(View.VISIBLE);
                    selectSimIcon.setVisibility(View.GONE);
                } else {
                    selectSimIcon.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.GONE);
                    activeSimIcon.setVisibility(View.GONE);
                }
            } else {
                selectSimIcon.setVisibility(View.GONE);
                activeSimIcon.setVisibility(View.GONE);
            }
            if (activeSim == 1) {
                activeSimIcon.setImageResource(R.drawable.sim_1);
                navSimIcon.setImageResource(R.drawable.sim_1);
                selectSimIcon.setImageResource(R.drawable.select_sim_1);
            } else {
                activeSimIcon.setImageResource(R.drawable.sim_2);
                navSimIcon.setImageResource(R.drawable.sim_2);
                selectSimIcon.setImageResource(R.drawable.select_sim_2);
            }
        } catch (Exception e) {
            Log.i("pppp", "showSimOption Exception >" + e);
        }
    }

    /**
     * Needs the drawer views from setupDrawer. It repeats the add-contact link logic of
     * bindConversation on the drawer header, loads the avatar, and sets the spam and notification
     * controls from the database.
     */
    private void refreshNavHeader() {
        // nav text details
        if ((address != null) & (contactName != null)) {
            if (contactName.equals(address)) {
                final View.OnClickListener addContactClick = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = DialerHelper.getInstance().buildAddContactIntent(address);
                        MessageThread.clearCache();
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Log.e("pppp", "unable to launch dailer: " + intent.getAction(), e);
                            Toast.makeText(ChatActivity.this, R.string.error_unknown, Toast.LENGTH_LONG).show();
                        }
                    }
                };
                navDescriptionText.setText(SmsHelper.getString(R.string.add_contact));
                navNameText.setOnClickListener(addContactClick);
                navDescriptionText.setOnClickListener(addContactClick);
            } else {
                navDescriptionText.setText(address);
            }
        }
        navNameText.setText(contactName);
        SmsHelper.bindContactAvatar(G.currentActivity, contactName, address,
                navProfileImage, navFontIcon, contact, profileLayout, null);
        // update block text
        if (DatabaseAccess.isSpam(G.context, address)) {
            navBlockText.setText(SmsHelper.getString(R.string.dont_filter_spam));
        } else {
            navBlockText.setText(SmsHelper.getString(R.string.filter_spam));
        }
        updateNotificationIcon(address);
    }

    /**
     * Stores the saved state in notificationState and returns true for anything other than "off":
     * a stored "active" gives true and the alarm_on icon.
     */
    private boolean updateNotificationIcon(String address) {
        // check if notifications are enabled or not
        notificationState = DatabaseAccess.getRingtoneUri(address);
        boolean showActiveIcon = !notificationState.equals("off");
        if (showActiveIcon) {
            navNotificationIcon.setImageResource(R.drawable.alarm_on);
        } else {
            navNotificationIcon.setImageResource(R.drawable.alarm_off);
        }
        return showActiveIcon;
    }

    /**
     * For an open thread, it hides the recipient widgets. For compose mode, it strips the toolbar
     * down to the title and back arrow and locks the drawer closed. It then shows chips when
     * contactName is known, or the manual phone field otherwise. Exceptions are only logged.
     */
    private void setComposeMode(long threadId, String body) {
        try {
            // An empty body does not touch the editor, so openThread's call with "" keeps what was
            // typed.
            if (!TextUtils.isEmpty(body)) {
                messageEditText.setText(body);
            }
            if (threadId > 0) {
                selectedNameLayout.setVisibility(View.GONE);
                phoneTypeLayout.setVisibility(View.GONE);
            } else {
                // new message
                toolbar.removeAllViews();
                toolbar.setNavigationIcon(android.R.drawable.ic_menu_send);
                toolbar.setTitle(SmsHelper.getString(R.string.create_new_message));
                toolbar.setTitleTextColor(G.context.getResources().getColor(R.color.sms_black));
                toolbar.addView(arrowIcon);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                if (!TextUtils.isEmpty(contactName)) {
                    populateSelectedRecipients();
                    phoneTypeLayout.setVisibility(View.GONE);
                    selectedNameLayout.setVisibility(View.VISIBLE);
                } else {
                    phoneTypeLayout.setVisibility(View.VISIBLE);
                    selectedNameLayout.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            SmsHelper.logInfo("Exception=>" + e);
        }
    }

    /**
     * Splits the comma lists of names and addresses in parallel. With fewer names than addresses,
     * arrName[i] throws and setComposeMode's catch handles it. A repeated address keeps only its
     * first occurrence: addresses "a,b,a" with names "X,Y,Z" give (a,X) and (b,Y).
     */
    private void populateSelectedRecipients() {
        final String[] arrName = contactName.split(",");
        final String[] arrAddress = address.split(",");
        recipients.clear();
        selectedContactsLayout.removeAllViews();
        for (int i = 0; i < arrAddress.length; i++) {
            Recipient recipient = new Recipient();
            recipient.address = arrAddress[i];
            recipient.name = arrName[i];
            if (Arrays.asList(arrAddress).indexOf(recipient.address) == i) {
                recipients.add(recipient);
            }
        }
        // add selected contacts to flow layout
        // used to identify deleted one
        recipientIndex = 0;
        for (recipientIndex = 0; recipientIndex < recipients.size(); recipientIndex++) {
            final String address, name;
            final Recipient chipRecipient = recipients.get(recipientIndex);
            name = recipients.get(recipientIndex).name;
            address = recipients.get(recipientIndex).address;
            // populate layout
            final View chipView = LayoutInflater.from(G.context).inflate(R.layout.adapter_selected_contact, null);
            TextView nameTxt = chipView.findViewById(R.id.txtName);
            ImageView selectedImg = chipView.findViewById(R.id.imgRemove);
            selectedImg.setImageResource(android.R.drawable.ic_delete);
            chipView.setId(recipientIndex);
            nameTxt.setText(name);
            // Removes the captured Recipient object rather than an index, so chips can be deleted
            // in any order. When the last chip goes, the manual phone field comes back.
            selectedImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // remove from list
                        recipients.remove(chipRecipient);
                        recipientIndex--;
                        // remove from layout
                        selectedContactsLayout.removeView(chipView);
                        selectedContactsLayout.invalidate();
                        if (recipients.size() < 1) {
                            phoneTypeLayout.setVisibility(View.VISIBLE);
                            selectedNameLayout.setVisibility(View.GONE);
                        }
                    } catch (Exception e) {
                        Log.i("pppp", "Exception=>" + e);
                    }
                }
            });
            selectedContactsLayout.addView(chipView);
        }
        selectedNameLayout.setVisibility(View.VISIBLE);
        phoneTypeLayout.setVisibility(View.GONE);
    }

    @Override
    protected final void onResume() {
        super.onResume();
        // Set first, because the dialogs, nav avatar and back handling in this class all use
        // G.currentActivity.
        G.currentActivity = this;
        try {
            G.currentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } catch (final Exception c) {
        }
        SmsHelper.applyLocaleLayoutDirection(this);
        // Clearing the flag here means only the pause right after a read toggle skips marking the
        // thread read.
        keepReadState = false;
        sendButton = findViewById(R.id.btnSend);
        // The drawer and toolbar must exist before handleIntent, which writes into titleText and
        // subtitleText and may rebuild the toolbar for compose mode.
        setupDrawer();
        handleIntent(getIntent());
        refreshNavHeader();
        // load draft
        messageEditText.setText(manageDraft("read", null, address));
        registerListeners();
        // The upgrade prompt appears only when the gold flag is off and the passedTest counter, 1
        // by default, is above 15.
        int passedTest = SmsHelper.intPreference("read", "passedTest", 1);
        try {
            if (!SmsHelper.booleanPreference("read", "isActive_GOLD_SKU", G.goldSkuDefault) && passedTest > 15) {
                showUpgradePrompt();
            }
        } catch (final Exception c) {
        }
    }

    /**
     * Installs one listener each on SmsReceiver, SmsDatabase and MessageListActivity. Each
     * requeries the open thread on a change; the incoming SMS listener does so only when the
     * address is the current one or the save flag is set.
     */
    private void registerListeners() {
        // incoming SMS listener
        SmsReceiver.setListener(new ChatListener() {
            @Override
            public void onDataChanged(final String address, final boolean save) {
                String addressCheck;
                if (address == null) {
                    addressCheck = "";
                } else {
                    addressCheck = address;
                }
                if (threadId > 0) {
                    if (addressCheck.equals(ChatActivity.address)) {
                        // Reload current message Activity only if message send or received
                        checkMessages(queryMessages(threadUri), null, null, null, null);
                    } else if (save) {
                        checkMessages(queryMessages(threadUri), null, null, null, null);
                    }
                }
            }
        });
        // database changes listener
        SmsDatabase.setListener(new ChatListener() {
            @Override
            public void onDataChanged(final String threadId, final boolean save) {
                Log.i("cursor=>", "SmsDbChangeListener");
                if (ChatActivity.this.threadId > 0) {
                    checkMessages(queryMessages(threadUri), null, null, null, null);
                }
            }
        });
        // message status change listener
        MessageListActivity.setChatListener(new ChatListener() {
            @Override
            public void onDataChanged(final String threadId, final boolean save) {
                Log.i("cursor=>", "SmsDbChangeListener");
                if (ChatActivity.this.threadId > 0) {
                    checkMessages(queryMessages(threadUri), null, null, null, null);
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the onResume that follows see the new intent, so that intent is handled
        // here and again in onResume.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Order matters. A failed load finishes the activity. Otherwise the thread id and contact come
     * from the conversation, the rows are queried and shown after the header is bound, the compose
     * widgets are hidden, and the thread is marked read.
     */
    private void openThread() {
        conversation = loadConversation();
        if (conversation == null) {
            finish();
            return;
        }
        threadId = conversation.getThreadId();
        contact = conversation.getRecipients();
        try {
            contact.update(ChatActivity.this, false, true);
        } catch (final NullPointerException e) {
            Log.e("pppp", "updating contact failed", e);
        }
        cursor = queryMessages(threadUri);
        bindConversation(conversation);
        checkMessages(cursor, null, null, null, null);
        setComposeMode(threadId, "");
        markConversationRead();
    }

    private void sendMessage(boolean reply) {
        String messageText = "";
        String recipient = "";
        // Disabled while sending, and enabled again at the end on both paths.
        sendButton.setEnabled(false);
        // Only prepares an intent and a chooser. The send button, the only caller here, passes
        // false.
        if (reply) {
            final Intent intent = MessageListActivity.getComposeIntent(this, conversation.getAddress(), reply);
            if (messageText == null)
                intent.setData(Uri.parse("sms:"));
            else
                intent.setData(Uri.parse("smsto:"
                        + PreferencesActivity.getSmsSender(G.context, "")));
            Intent.createChooser(intent, this.getString(R.string.reply));
        } else {
            // The raw editor text is saved in preferences before any recipient checks.
            SmsHelper.stringPreference("save", "backup_last_sms", messageEditText.getText().toString());
            boolean foundRecipients;
            // Without a loaded conversation, chip addresses are joined with commas ("0912" and
            // "0935" give "0912,0935"), and the typed phone is the fallback. An open thread uses
            // its own address, which must be longer than one character.
            if ((conversation == null) || (conversation.getRecipients() == null)) {
                Log.e("pppp", "no conversion mut check if user selected phone or not");
                recipient = "";
                for (recipientIndex = 0; recipientIndex < recipients.size(); recipientIndex++) {
                    if (recipient.length() < 2) {
                        recipient = recipients.get(recipientIndex).address;
                    } else {
                        recipient += "," + recipients.get(recipientIndex).address;
                    }
                }
                if (recipient.length() < 1) {
                    // if recipient still null check the manually field (phone)
                    recipient = phoneEdit.getText().toString();
                }
                if (recipient.length() <= 0) {
                    foundRecipients = false;
                } else {
                    foundRecipients = true;
                }
            } else {
                recipient = conversation.getAddress();
                if (recipient.length() <= 1) {
                    foundRecipients = false;
                } else {
                    foundRecipients = true;
                }
            }
            if (foundRecipients) {
                // Captured before threadId is resolved below, so the reopen step at the end still
                // knows this was a new conversation.
                final boolean newConversation = threadId < 1;
                final String messageText_trim = messageEditText.getText().toString().trim();
                // Writes the text as a type-3 row and sets draftUri, which the sent PendingIntent
                // carries as its data.
                saveDraft(activeSim, messageText_trim, recipient);
                Context context = this;
                final ArrayList<String> parts;
                final ArrayList<PendingIntent> sentIntents = new ArrayList<>();
                final ArrayList<PendingIntent> deliveryIntents = new ArrayList<>();
                // The millisecond timestamp makes the delivery action unique to this send, so the
                // receiver registered below answers only this send's reports.
                final String delay_id = "" + System.currentTimeMillis();
                // Setup our broadcast receiver for SMS Delivery
                final Intent delivery1 = new Intent("SMS_DELIVERED" + delay_id);
                delivery1.putExtra("delivery_sms_id", delay_id);
                delivery1.putExtra("phoneNumber", recipient);
                Log.i("pppp", "recipient=>" + recipient);
                deliveryIntents.add(PendingIntent.getBroadcast(this, 0, delivery1, 0));
                // Toasts the delivery result with the recipient string from the intent, then
                // unregisters itself.
                deliveryReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String phoneNumber = intent.getStringExtra("phoneNumber");
                        switch (getResultCode()) {
                            case android.app.Activity.RESULT_OK:
                                Toast.makeText(G.context, "delivered " + phoneNumber, Toast.LENGTH_SHORT).show();
                                Log.i("pppp", "delivered=> " + phoneNumber);
                                break;
                            case android.app.Activity.RESULT_CANCELED:
                                Toast.makeText(G.context, "not delivered " + phoneNumber, Toast.LENGTH_SHORT).show();
                                Log.i("pppp", "not delivered=> " + phoneNumber);
                                break;
                        }
                        try {
                            ChatActivity.this.unregisterReceiver(this);
                        } catch (Exception e) {
                        }
                    }
                };
                try {
                    SmsManager smsManager;
                    // Below LOLLIPOP_MR1 the default manager is used; above it, the manager for
                    // subscription activeSim - 1, so SIM 2 uses subscriptionIds.get(1). An index
                    // beyond the list throws into the catch below.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                        smsManager = SmsManager.getDefault();
                    } else {
                        smsManager = SmsManager.getSmsManagerForSubscriptionId(
                                subscriptionIds.get(activeSim - 1));
                    }
                    // To send messages of more than 160 characters, need to set up PendingIntents
                    parts = smsManager.divideMessage(messageText_trim);
                    // An explicit broadcast to SmsReceiver with the MESSAGE_SENT action, and
                    // draftUri as data, so the receiver can find the stored row.
                    sentIntents.add(PendingIntent.getBroadcast(context, 0,
                            new Intent(
                                    "com.android.mms.transaction.MESSAGE_SENT",
                                    draftUri,
                                    context,
                                    SmsReceiver.class),
                            0));
                    boolean delivery_report = SmsHelper.booleanPreference("read", "deliveryReport", false);
                    if (delivery_report) {
                        registerReceiver(deliveryReceiver, new IntentFilter("SMS_DELIVERED" + delay_id));
                    }
                    // Clearing the editor also stores an empty draft for the current address
                    // through afterTextChanged.
                    messageEditText.setText("");
                    // A new conversation gets its thread id from the recipient string before the
                    // requery, so the list and the listeners refer to the real thread.
                    if (threadId < 1) {
                        threadId = SmsHelper.getThreadIdForAddress(recipient);
                        threadUri = Uri.parse("content://mms-sms/conversations/" + threadId);
                    }
                    checkMessages(queryMessages(threadUri), null, null, null, null);
                    // Picked recipients are a comma list; each gets the message.
                    for (String to : recipient.split(",")) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                            // On older APIs the reflective send uses activeSim - 1 as the 0/1 slot
                            // number.
                            sendMultipartSms(G.context, to, parts, sentIntents, deliveryIntents, activeSim - 1);
                        } else {
                            smsManager.sendMultipartTextMessage(to, null,
                                    parts, sentIntents, deliveryIntents);
                        }
                    }
                    Log.i("pppp", "message sent");
                } catch (Exception e) {
                    Log.e("pppp", "unexpected error", e);
                    // On failure the sent intents are fired by hand, so SmsReceiver still gets the
                    // sent broadcast for draftUri.
                    for (PendingIntent sentIntent : sentIntents) {
                        if (sentIntent == null) continue;
                        try {
                            sentIntent.send();
                        } catch (PendingIntent.CanceledException e1) {
                            Log.e("pppp", "unexpected error" + e1);
                        }
                    }
                }
                // A first message to a new address, or a send from the chip list of picked
                // recipients (keyed by the comma-joined recipient string), reopens this activity
                // on the thread URI now known, then finishes this instance.
                if (newConversation || selectedNameLayout.getVisibility() == View.VISIBLE) {
                    threadId = SmsHelper.getThreadIdForAddress(recipient);
                    threadUri = Uri.parse("content://mms-sms/conversations/" + threadId);
                    Log.i("pppp", "message sent uri thread_id_main=>" + threadId + " recipient=>" + recipient);
                    Intent intent = new Intent(this, ChatActivity.class);
                    intent.putExtra("ACTION", "");
                    intent.setData(threadUri);
                    startActivity(intent);
                    finish();
                }
            } else {
                Toast.makeText(G.context, SmsHelper.getString(R.string.select_recipients), Toast.LENGTH_LONG).show();
            }
        }

        // Removes the stored draft key for the current address after either outcome.
        manageDraft("clear", null, address);
        sendButton.setEnabled(true);
    }

    /**
     * noteKey is the message key and also the voice file name: notesDir/<noteKey>.m4a. Cancel
     * deletes that file. A text note deletes any recording under the key and is saved only if
     * non-empty. A voice note is saved only if the file exists. Both are saved with the current
     * threadId.
     */
    private void showAddNoteDialog(final String noteKey, DialogInterface.OnDismissListener dismissListener) {
        // Each dialog starts in text mode, and the recorder's file name is the note key.
        noteType = "TEXT";
        AudioRecordFragment.fileName = noteKey + "";
        // custom dialog
        final Dialog dialog = new Dialog(G.currentActivity);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_add_note);
        dialog.setCancelable(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        final LinearLayout checkBoxLayout, voiceLayout;
        checkBoxLayout = dialog.findViewById(R.id.layout_checkBox);
        final CheckBox labelCheck = dialog.findViewById(R.id.chkAddLabel);
        voiceLayout = dialog.findViewById(R.id.layout_voice);
        final Button voiceButton = dialog.findViewById(R.id.iBtnVoice), textButton = dialog.findViewById(R.id.iBtnText),
                cancelButton = dialog.findViewById(R.id.btnCancel), addButton = dialog.findViewById(R.id.btnAdd);
        final EditText descriptionText = dialog.findViewById(R.id.edtDescription);
        // load label spinner
        SearchableSpinner labelSpinner = dialog.findViewById(R.id.spinner_label);
        labelSpinner.setTitle("");
        labelSpinner.setPositiveButton(SmsHelper.getString(R.string.cancel));
        ArrayList<String> labels = loadLabels();
        // loadLabels always puts "----" first, so fewer than two entries means no saved labels,
        // and the spinner is hidden.
        if (labels.size() < 2) {
            labelSpinner.setVisibility(View.GONE);
        }
        // A checked box is unchecked again when the label trial limit refuses.
        labelCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // limit test
                if (isChecked) {
                    if (!SmsHelper.checkFreeTrialLimit(G.featureLabel, true, 0)) {
                        labelCheck.setChecked(false);
                    }
                }
            }
        });
        labelSpinner.setAdapter(new ArrayAdapter<String>(G.currentActivity,
                android.R.layout.simple_spinner_dropdown_item, labels));
        // Choosing a real label, anything except "----", copies it into the note text if the
        // template limit allows.
        labelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selected = (String) parent.getItemAtPosition(position);
                if (!selected.equals("----")) {
                    if (SmsHelper.checkFreeTrialLimit(G.featureTemplate, true, 0)) {
                        descriptionText.setText(selected);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                descriptionText.setText("");
            }
        });
        final Button textToggle = textButton;
        // Switches to text mode: releases any recorder, shows the text field and label controls,
        // and restyles the toggles.
        textToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noteType = "TEXT";
                descriptionText.setVisibility(View.VISIBLE);
                voiceLayout.setVisibility(View.GONE);
                AudioRecordFragment.releaseRecorder();
                voiceButton.setTextColor(G.context.getResources().getColor(R.color.sms_black));
                textButton.setTextColor(G.context.getResources().getColor(R.color.white));
                textButton.setBackgroundResource(R.drawable.toggle_on_left);
                voiceButton.setBackgroundResource(R.drawable.toggle_off);
                checkBoxLayout.setVisibility(View.VISIBLE);
                labelSpinner.setVisibility(View.VISIBLE);
            }
        });
        // Switches to voice mode: releases any recorder, shows the recording area, and hides the
        // text field, label box and spinner.
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                noteType = "VOICE";
                AudioRecordFragment.releaseRecorder();
                descriptionText.setVisibility(View.GONE);
                voiceLayout.setVisibility(View.VISIBLE);
                voiceButton.setTextColor(G.context.getResources().getColor(R.color.white));
                textToggle.setTextColor(G.context.getResources().getColor(R.color.sms_black));
                textToggle.setBackgroundResource(R.drawable.toggle_off_left);
                voiceButton.setBackgroundResource(R.drawable.toggle_on);
                checkBoxLayout.setVisibility(View.GONE);
                labelSpinner.setVisibility(View.GONE);
            }
        });
        // A null listener here is replaced further down by the default cleanup listener.
        dialog.setOnDismissListener(dismissListener);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                try {
                    SmsHelper.deleteVoiceFile(G.notesDir + "/" + noteKey + ".m4a");
                } catch (Exception e) {

                }
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioRecordFragment.releaseRecorder();
                String note = "";
                String createdDate = SmsHelper.getTodayDate(), lastModifiedDate = SmsHelper.getTodayDate();
                // check message type
                if (noteType.equals("TEXT")) {
                    note = descriptionText.getText().toString();
                    try {
                        SmsHelper.deleteVoiceFile(G.notesDir + "/" + noteKey + ".m4a");
                    } catch (Exception e) {

                    }
                    // add label if needed
                    if (labelCheck.isChecked()) {
                        DatabaseAccess.addLabel(note);
                    }
                }
                // Limit test
                if (SmsHelper.checkFreeTrialLimit(G.featureNote, true, 10)) {
                    if (noteType.equals("TEXT")) {
                        if (note.length() > 0) {
                            DatabaseAccess.saveNote(noteType, noteKey + "", threadId + "", note,
                                    createdDate, lastModifiedDate);
                        }
                    } else {
                        String voiceAddress = G.notesDir + "/" + noteKey + ".m4a";
                        if (SmsHelper.fileExists(voiceAddress)) {
                            DatabaseAccess.saveNote(noteType, noteKey + "", threadId + "", note, createdDate,
                                    lastModifiedDate);
                        }
                    }
                }
                dialog.dismiss();
            }
        });
        // Default cleanup: hides the keyboard, removes the voice fragment and releases player and
        // recorder. Errors are ignored.
        if (dismissListener == null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface d) {
                    try {
                        SmsHelper.hideKeyboard(G.currentActivity);
                        android.support.v4.app.FragmentManager fragmentManager = G.currentActivity.getSupportFragmentManager();
                        android.support.v4.app.Fragment voiceFragment = fragmentManager.findFragmentById(R.id.fragmentVoice);
                        AudioRecordFragment.removeFragment(voiceFragment);
                        AudioRecordFragment.releasePlayer();
                        AudioRecordFragment.releaseRecorder();
                        ChatActivity.this.notifyAll();
                    } catch (Exception e) {
                    }
                }
            });
        }
        // noteType was reset to "TEXT" at the top, so the text-toggle styling in the else branch
        // applies when the dialog opens.
        if (noteType.equals("voice")) {
            voiceButton.setTextColor(G.context.getResources().getColor(R.color.white));
            textToggle.setTextColor(G.context.getResources().getColor(R.color.sms_black));
            textToggle.setBackgroundResource(R.drawable.toggle_off_left);
            voiceButton.setBackgroundResource(R.drawable.toggle_on);
        } else {
            voiceButton.setTextColor(G.context.getResources().getColor(R.color.sms_black));
            textToggle.setTextColor(G.context.getResources().getColor(R.color.white));
            textToggle.setBackgroundResource(R.drawable.toggle_on_left);
            voiceButton.setBackgroundResource(R.drawable.toggle_off);
        }
        dialog.show();
    }

    @Override
    protected void onStop() {
        // Stops any voice playback and hides the keyboard when the screen is no longer visible.
        super.onStop();
        VoicePlayer.stopPlayback();
        SmsHelper.hideKeyboard(G.currentActivity);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        VoicePlayer.stopPlayback();
        try {
            G.currentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } catch (final Exception c) {
        }
        SmsHelper.hideKeyboard(G.currentActivity);
        // close all activities
        try {
            finishAffinity();
        } catch (final Exception c) {
        }
        SmsHelper.openActivity(MessageListActivity.class);
    }

    /**
     * Static, and tied to the shared cursor fields. A non-numeric last segment leaves the thread
     * id at -1, so the draft query matches nothing. Both non-empty gives a MergeCursor of thread
     * rows then drafts (5 messages and 1 draft give 6 rows, the draft last). Only drafts gives the
     * draft cursor; otherwise the message cursor, which may be empty or null.
     */
    private static Cursor queryMessages(final Uri threadUri) {
        final ContentResolver cr = G.context.getContentResolver();
        final Cursor[] cursors = new Cursor[2];
        int threadId = -1;
        final String[] drafts_sel_args;
        try {
            threadId = Integer.parseInt(threadUri.getLastPathSegment());
        } catch (Exception e) {

        }
        drafts_sel_args = new String[]{String.valueOf(threadId)};
        try {
            if (messageCursor == null) {
                // No sort order is passed, so thread rows come in the provider's default order;
                // drafts are sorted by date ascending.
                messageCursor = cr.query(threadUri, ChatMessage.messageProjection, messageSelection, null, null);
            } else {
                if (!messageCursor.isClosed()) {
                    messageCursor.close();
                }
                messageCursor = cr.query(threadUri, ChatMessage.messageProjection, messageSelection, null, null);
            }
            cursors[0] = messageCursor;
        } catch (final NullPointerException e) {
            Log.e("pppp", "error query: " + threadUri + " / " + messageSelection + e);
            cursors[0] = null;
        } catch (final SQLiteException e) {
            Log.e("pppp", "error getting messages", e);
        }
        try {
            if (draftCursor == null) {
                draftCursor = cr.query(Uri.parse("content://sms/"), ChatMessage.draftProjection,
                        draftSelection, drafts_sel_args, "date ASC");
            } else {
                if (!draftCursor.isClosed()) {
                    draftCursor.close();
                }
                draftCursor = cr.query(Uri.parse("content://sms/"), ChatMessage.draftProjection,
                        draftSelection, drafts_sel_args, "date ASC");
            }
            cursors[1] = draftCursor;
        } catch (final NullPointerException e) {
            Log.e("pppp", "error query: " + threadUri + " / " + draftSelection + " sel: " + drafts_sel_args + e);
            cursors[1] = null;
        } catch (final SQLiteException e) {
            Log.e("pppp", "error getting drafts", e);
        }
        if ((cursors[1] != null) && (cursors[1].getCount() != 0)) {
            if ((cursors[0] != null) && (cursors[0].getCount() != 0)) {
                try {
                    // The previous merged cursor is closed first so that only one stays open.
                    if (mergedCursor != null) {
                        if (!mergedCursor.isClosed()) {
                            mergedCursor.close();
                        }
                        mergedCursor = null;
                    }
                    mergedCursor = new MergeCursor(cursors);
                } catch (Exception e) {
                    mergedCursor = new MergeCursor(cursors);
                }
                return mergedCursor;
            } else {
                return cursors[1];
            }
        } else {
            return cursors[0];
        }
    }

    /**
     * The on/off row writes "active" or "off" with an empty name and URI. The reset row removes
     * the stored entry for the static address. The ringtone row opens the picker. Closing the
     * dialog in any way closes the drawer and redraws the bell icon.
     */
    public void showNotificationDialog(String address) {
        // custom dialog
        final String phoneNumber = address;
        final Dialog dialog = new Dialog(G.currentActivity);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_notification);
        dialog.setCancelable(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        TextView title, onOffText;
        title = dialog.findViewById(R.id.alertTitle);
        Button noButton, okButton;
        LinearLayout onOffLayout, ringtoneLayout, defaultLayout;
        onOffText = dialog.findViewById(R.id.txtOnOff);
        onOffLayout = dialog.findViewById(R.id.layout_on_off);
        ringtoneLayout = dialog.findViewById(R.id.layout_ringtone);
        defaultLayout = dialog.findViewById(R.id.layout_set_default);
        noButton = dialog.findViewById(R.id.btnCancel);
        okButton = dialog.findViewById(R.id.btnOk);
        title.setText(SmsHelper.getString(R.string.notification));
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        title.setText(SmsHelper.getString(R.string.notification));
        // The label offers the opposite of the current state: enabled gives "disable".
        if (updateNotificationIcon(phoneNumber)) {
            onOffText.setText(SmsHelper.getString(R.string.notification_disable));
        } else {
            onOffText.setText(SmsHelper.getString(R.string.notification_enable));
        }
        onOffLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!updateNotificationIcon(phoneNumber)) {
                    DatabaseAccess.saveRingtone(phoneNumber, "", "", "active");
                } else {
                    DatabaseAccess.saveRingtone(phoneNumber, "", "", "off");
                }
                dialog.dismiss();
            }
        });
        defaultLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reset DB address
                DatabaseAccess.removeRingtone(ChatActivity.address);
                dialog.dismiss();
            }
        });
        ringtoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRingtonePicker();
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                drawerLayout.closeDrawers();
                updateNotificationIcon(ChatActivity.address);
            }
        });
        dialog.show();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Returning false means no drawer menu item is handled or shown as selected.
        return false;
    }

    /**
     * Opens the notification-ringtone picker with nothing preselected; request code 5 brings the
     * pick back to onActivityResult.
     */
    private void openRingtonePicker() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                SmsHelper.getString(R.string.notification_ringtone));
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
        ChatActivity.this.startActivityForResult(intent, 5);
    }

    /**
     * Handles three results. Request 5 saves the picked ringtone's title and URI as active; a null
     * pick only clears ringtoneUri. The speech request puts the first recognized phrase into the
     * editor, which also saves it as the draft. Result code 99, with a folder chosen, exports the
     * rows now in the list, so an active search or date filter applies.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == android.app.Activity.RESULT_OK && requestCode == 5) {
            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                this.ringtoneUri = uri.toString();
                Ringtone ringtone = RingtoneManager.getRingtone(G.context, uri);
                String name = ringtone.getTitle(this);
                DatabaseAccess.saveRingtone(address, name,
                        ringtoneUri, "active");
            } else {
                this.ringtoneUri = null;
            }
        } else if (requestCode == speechRequestCode) {
            if (resultCode == android.app.Activity.RESULT_OK && data != null) {
                ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                String spokenText = result.get(0);
                messageEditText.setText(spokenText);
            }
        } else if ((resultCode == 99) & !FolderChooser.selectedFolder.equals("null")) {
            // select folder to export the file
            String[] headers = {
                    SmsHelper.getString(R.string.id),
                    SmsHelper.getString(R.string.reception),
                    SmsHelper.getString(R.string.display_name),
                    SmsHelper.getString(R.string.type),
                    SmsHelper.getString(R.string.date),
                    SmsHelper.getString(R.string.message),
                    SmsHelper.getString(R.string.notes)
            };
            final SmsHelper.ExportTask exportTask = new SmsHelper.ExportTask();
            exportTask.threadName = SmsHelper.getString(R.string.export_excel);
            exportTask.message = SmsHelper.getString(R.string.please_white);
            exportTask.headers = headers;
            exportTask.owner = contactName;
            exportTask.messages = messages;
            // The file name is the app name, the address, "_" and today's date in local form.
            exportTask.fileName = SmsHelper.getString(R.string.app_name)
                    + address + "_" + SmsHelper.toLocalDate("read", SmsHelper.getTodayDate());
            exportTask.folder = FolderChooser.selectedFolder;
            exportTask.execute();
        }
    }

    /**
     * The emoji popup is anchored on the root view and tied to the editor and attachIcon; tapping
     * the icon rebinds it and focuses the editor.
     */
    private void setupEmojiKeyboard() {
        View rootView = findViewById(android.R.id.content);
        final hani.momanii.supernova_emoji_library.EmojiPopup popup =
                new hani.momanii.supernova_emoji_library.EmojiPopup(this, rootView, messageEditText, attachIcon);
        popup.bindIcon();
        popup.setKeyboardListener(new hani.momanii.supernova_emoji_library.EmojiPopup.KeyboardListener() {
            @Override
            public void onKeyboardOpen() {
                popup.bindIcon();
            }

            @Override
            public void onKeyboardClose() {

            }
        });
        attachIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.bindIcon();
                messageEditText.requestFocus();
            }
        });
    }

    private void confirmRemoveNote(final String reference, String mode) {
        // In "one" mode, confirming deletes the note stored under reference; declining does
        // nothing.
        if (mode.equals("one")) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(SmsHelper.getString(R.string.remove_note));
            builder.setMessage(SmsHelper.getString(R.string.remove_note_message));
            builder.setNegativeButton(android.R.string.no, null);
            builder.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            DatabaseAccess.deleteNote(reference + "");
                        }
                    });
            builder.show();
        } else {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setNegativeButton(android.R.string.no, null);
            builder.setPositiveButton(android.R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {

                        }
                    });
            builder.show();
        }
    }

    /**
     * Refills messages and the sent/received counters from the cursor, with an optional filter.
     * type null keeps every row. "date" keeps rows whose day lies within date1..date2, both
     * inclusive. "regex" keeps rows whose body or note contains regex. The adapter and layout
     * manager are replaced on every call. An exception stops the refill where it is, and the views
     * and SIM icons are not updated.
     */
    private void checkMessages(Cursor cursor, String type, String date1, String date2, String regex) {
        try {
            messages.clear();
            sentCount = 0;
            receivedCount = 0;
            // A null cursor leaves the list empty with both counters at 0.
            while ((cursor != null) && cursor.moveToNext()) {
                final ChatMessage message = ChatMessage.fromCursor(G.context, cursor, null);
                if (type != null) {
                    if (type.equals("date")) {
                        // The same time of day is attached to the message and to both bounds, so
                        // only the day decides: "<day> 14:20" is checked as "<day> 14:20:00"
                        // against "<start> 14:20:00" and "<end> 14:20:00". The ":00" completes the
                        // time to the HH:mm:ss form that isDateBetween parses.
                        String[] timeArray = SmsHelper.formatTimestamp(message.getDate() + "").split(" ");
                        String dateStr = timeArray[0];
                        String timeStr = timeArray[1] + ":00";
                        if (isDateBetween(dateStr + " " + (timeStr),
                                date1 + " " + (timeStr), date2 + " " + (timeStr))) {
                            messages.add(message);
                            // Chart data
                            if ((message.getMsgType() == 128) || (message.getMsgType() == TextBasedSmsColumns.MESSAGE_TYPE_SENT)) {
                                sentCount += 1;
                            } else {
                                receivedCount += 1;
                            }
                        }
                    } else if (type.equals("regex")) {
                        String messageBody = message.getBody();
                        String note;
                        // The stored note is looked up only for messages with a body. An
                        // empty body is compared as "NULL" instead.
                        if (messageBody.length() > 0) {
                            note = DatabaseAccess.getNoteContent(message.getKey());
                        } else {
                            note = "NULL";
                        }
                        // Plain substring tests, so an empty regex keeps every row; the close and
                        // export actions rely on this to clear the filter.
                        if ((messageBody.contains(regex)
                                | note.contains(regex))) {
                            messages.add(message);
                            // Chart data
                            if ((message.getMsgType() == 128) || (message.getMsgType() == TextBasedSmsColumns.MESSAGE_TYPE_SENT)) {
                                sentCount += 1;
                            } else {
                                receivedCount += 1;
                            }
                        }
                    }
                } else {
                    messages.add(message);
                    // Chart data
                    if ((message.getMsgType() == 128) || (message.getMsgType() == TextBasedSmsColumns.MESSAGE_TYPE_SENT)) {
                        sentCount += 1;
                    } else {
                        receivedCount += 1;
                    }
                }
            }
            // Tapping the add-note icon opens the note dialog for that message; any other action
            // opens the options menu.
            MessageActionListener listener = new MessageActionListener() {
                @Override
                public void onMessageAction(View view, int pos, ChatMessage message, int actionId) {
                    if (actionId == R.id.imgAddNote) {
                        showAddNoteDialog(message.getKey(), null);
                    } else {
                        showMessageOptions(message);
                    }
                }
            };
            messageAdapter = new ChatAdapter(messages, listener);
            layoutManager.setStackFromEnd(true);
            messageRecyclerView.setLayoutManager(layoutManager);
            messageRecyclerView.setAdapter(messageAdapter);
            messageAdapter.refresh();
            // activeSim follows the SIM slot of the newest kept row. With one subscription it is
            // forced to 1; otherwise values above 2 become 2 and negative values become 1. An
            // empty list leaves it unchanged.
            if (messages.size() > 0) {
                activeSim = messages.get(messages.size() - 1).getSimSlot();
                if (subscriptionIds.size() == 1) {
                    activeSim = 1;
                } else {
                    if (activeSim > 2) {
                        activeSim = 2;
                    }
                    if (activeSim < 0) {
                        activeSim = 1;
                    }
                }
            }
            updateExportButton();
            updateSimOptions();
        } catch (Exception e) {
        }
    }

    /**
     * Two-step picker in one dialog. The first OK stores the first day (in startDate and
     * startDateText) and retitles the dialog. The second OK stores the second day (in endDate
     * and endDateText), closes the dialog and filters with (startDate, endDate), so the first pick
     * is the lower bound. selectingStartDate is static and reset on open and on cancel.
     */
    private void showDateRangePicker(final TextView selectedDateText) {
        selectingStartDate = true;
        // custom dialog
        final Dialog dialog = new Dialog(G.currentActivity);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_select_date);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Unlike the other dialogs, this one is laid out right to left.
            dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }
        Button okButton = dialog.findViewById(R.id.btnOk);
        Button cancelButton = dialog.findViewById(R.id.btnCancel);
        TextView title = dialog.findViewById(R.id.txtTitle);
        title.setText(SmsHelper.getString(R.string.select_start_date));
        final LinearLayout faLayout, enLayout;
        faLayout = dialog.findViewById(R.id.layout_fa);
        enLayout = dialog.findViewById(R.id.layout_en);
        // For "fa" the Persian picker supplies year, month and day; otherwise the platform
        // DatePicker does. Both pass the values through SmsHelper.formatJalaliDate("save", ...)
        // into G.selectedDate, which becomes the bound.
        if (G.language.equals("fa")) {
            faLayout.setVisibility(View.VISIBLE);
            enLayout.setVisibility(View.GONE);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    G.selectedDate = SmsHelper.formatJalaliDate("save", (int) PersianDatpikerA.getSelectedYear(),
                            (int) PersianDatpikerA.getSelectedMonth(), (int) PersianDatpikerA.getSelectedDay());
                    if (selectingStartDate) {
                        startDateText = PersianDatpikerA.getSelectedYear() + "/" + PersianDatpikerA.getSelectedMonth() + "/" + PersianDatpikerA.getSelectedDay();
                        startDate = G.selectedDate;
                        // change title
                        selectingStartDate = false;
                        TextView title = dialog.findViewById(R.id.txtTitle);
                        title.setText(SmsHelper.getString(R.string.select_end_date));
                    } else {
                        endDate = G.selectedDate;
                        selectingStartDate = true;
                        endDateText = PersianDatpikerA.getSelectedYear() + "/" + PersianDatpikerA.getSelectedMonth() + "/" + PersianDatpikerA.getSelectedDay();
                        selectedDateText.setText(SmsHelper.getString(R.string.as) + ' ' + startDateText + ' ' + SmsHelper.getString(R.string.ta) + ' ' +
                                endDateText);
                        dialog.dismiss();
                        searchView.setVisibility(View.GONE);
                        selectedDateText.setVisibility(View.VISIBLE);
                        checkMessages(queryMessages(threadUri), "date", startDate, endDate, null);
                    }
                }
            });
        } else {
            faLayout.setVisibility(View.GONE);
            enLayout.setVisibility(View.VISIBLE);
            final DatePicker datePicker = dialog.findViewById(R.id.datePicker1);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int year = datePicker.getYear();
                    // DatePicker months are zero-based, so an index of 2 becomes month 3.
                    int month = datePicker.getMonth() + 1;
                    int day = datePicker.getDayOfMonth();
                    // The first pick also shows briefly as year-month-day until the second pick
                    // replaces it with the range text.
                    selectedDateText.setText(year + "-" + (month) + "-" + day);
                    G.selectedDate = SmsHelper.formatJalaliDate("save", year, month, day);
                    if (selectingStartDate) {
                        startDateText = year + "/" + (month) + "/" + day;
                        startDate = G.selectedDate;
                        // change title
                        selectingStartDate = false;
                        TextView title = dialog.findViewById(R.id.txtTitle);
                        title.setText(SmsHelper.getString(R.string.select_end_date));
                    } else {
                        endDate = G.selectedDate;
                        selectingStartDate = true;
                        endDateText = year + "/" + (month) + "/" + day;
                        selectedDateText.setText(SmsHelper.getString(R.string.as) + ' ' + startDateText + ' ' + SmsHelper.getString(R.string.ta) + ' ' +
                                endDateText);
                        dialog.dismiss();
                        searchView.setVisibility(View.GONE);
                        selectedDateText.setVisibility(View.VISIBLE);
                        checkMessages(queryMessages(threadUri), "date", startDate, endDate, null);
                    }
                }
            });
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling resets the state, so reopening starts at the start day again.
                selectingStartDate = true;
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
            }
        });
        dialog.show();
    }

    /**
     * The four conditions together mean start <= check <= end, both ends inclusive: a check equal
     * to the end returns true. If start is after end nothing matches, and a parse failure returns
     * false.
     */
    private boolean isDateBetween(String checkTime, String startTime, String endTime) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date checkTimeDate = sdf.parse(checkTime);
            Date startTimeDate = sdf.parse(startTime);
            Date endTimeDate = sdf.parse(endTime);
            if ((checkTimeDate.after(startTimeDate) && checkTimeDate.before(endTimeDate))
                    || (checkTimeDate.equals(startTimeDate) && checkTimeDate.equals(endTimeDate))
                    || (checkTimeDate.equals(startTimeDate) && checkTimeDate.before(endTimeDate))
                    || (checkTimeDate.after(startTimeDate) && checkTimeDate.equals(endTimeDate))) {
                return true;
            } else
                return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The key is "lastDraft" plus the address, so "0912" uses "lastDraft0912". "save" commits at
     * once, "read" returns "" when nothing is stored, and any other action removes the key. Only
     * "read" returns something other than "".
     */
    private String manageDraft(String action, String data_to_save, String address) {
        String read = "";
        if (action.equals("save")) {
            G.prefsEditor.putString("lastDraft" + address, data_to_save);
            G.prefsEditor.commit();
        } else if (action.equals("read")) {
            read = G.prefs.getString("lastDraft" + address, "");
        } else {
            G.prefsEditor.remove("lastDraft" + address);
        }
        return read;
    }

    /**
     * Returns "----" followed by every label_title in the label table; on any error only "----" is
     * left.
     */
    private ArrayList<String> loadLabels() {
        ArrayList<String> list = new ArrayList<>();
        list.clear();
        list.add("----");
        try {
            final SmsDatabase smsDatabase
                    = new SmsDatabase(G.context, "/database.sqlite",
                    G.databaseDir, null, 1);
            Cursor cursor = G.database.rawQuery("SELECT * FROM label "
                    , null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    list.add(cursor.getString(cursor.getColumnIndex("label_title")));
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
            smsDatabase.close();
        } catch (final Exception e) {

        }
        return list;
    }

    /**
     * Delegates to the reflective send and always returns false, whatever happens.
     */
    public static boolean sendMultipartSms(Context context, String phone,
                                           ArrayList<String> parts, ArrayList<PendingIntent> sent,
                                           ArrayList<PendingIntent> deliver, int simId) {
        try {
            sendMultipartViaService(context, simId, phone, null, parts, sent, deliver);
        } catch (Exception e) {
            Log.e("pppp", "Exception:" + e.getMessage());
        }
        return false;
    }

    /**
     * Slot 0 maps to the "isms" service and 1 to "isms_msim"; any other slot throws into the
     * catch. The ISms binder comes from ServiceManager through reflection. Before JELLY_BEAN_MR2
     * sendMultipartText takes five arguments; later it takes the calling package name first.
     * Returns true on success; on failure it runs the fallback and returns false whatever the
     * fallback does.
     */
    public static boolean sendMultipartViaService(Context context, int simId, String phone, String text,
                                                  ArrayList<String> parts, ArrayList<PendingIntent> sent, ArrayList<PendingIntent> deliver) {
        try {
            String serviceName = "";
            if (simId == 0) {
                serviceName = "isms";
            } else if (simId == 1) {
                serviceName = "isms_msim";
            } else {
                throw new Exception("can not get service which for sim '" + simId + "', only 0,1 accepted as values");
            }
            Method declaredMethod = Class.forName("android.os.ServiceManager").getDeclaredMethod("getService", String.class);
            declaredMethod.setAccessible(true);
            Object service = declaredMethod.invoke(null, serviceName);
            Method stubMethod = Class.forName("com.android.internal.telephony.ISms$Stub").getDeclaredMethod("asInterface", IBinder.class);
            stubMethod.setAccessible(true);
            Object stubObj = stubMethod.invoke(null, service);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Method sendMethod = stubObj.getClass().getMethod("sendMultipartText", String.class, String.class, List.class, List.class, List.class);
                sendMethod.invoke(stubObj, phone, text, parts, sent, deliver);
            } else {
                Method sendMethod = stubObj.getClass().getMethod("sendMultipartText", String.class, String.class, String.class, List.class, List.class, List.class);
                sendMethod.invoke(stubObj, context.getPackageName(), phone, text, parts, sent, deliver);
            }
            return true;
        } catch (Exception e) {
            Log.e("pppp", "sendMultipartTextSMS Exception:" + e.getMessage());
        }
        sendMultipartViaIsmsFallback(context, simId, phone, text, parts, sent, deliver);
        return false;
    }

    /**
     * Same reflective send as sendMultipartViaService, except that slot 1 uses the "isms2"
     * service; returns its own success.
     */
    public static boolean sendMultipartViaIsmsFallback(Context context, int simId, String phone, String text,
                                                       ArrayList<String> parts, ArrayList<PendingIntent> sent, ArrayList<PendingIntent> deliver) {
        try {
            String serviceName = "";
            if (simId == 0) {
                serviceName = "isms";
            } else if (simId == 1) {
                serviceName = "isms2";
            } else {
                Log.e("pppp", "can not get service which for sim '" + simId + "', only 0,1 accepted as values");
                throw new Exception("can not get service which for sim '" + simId + "', only 0,1 accepted as values");
            }
            Method declaredMethod = Class.forName("android.os.ServiceManager").getDeclaredMethod("getService", String.class);
            declaredMethod.setAccessible(true);
            Object service = declaredMethod.invoke(null, serviceName);
            Method stubMethod = Class.forName("com.android.internal.telephony.ISms$Stub").getDeclaredMethod("asInterface", IBinder.class);
            stubMethod.setAccessible(true);
            Object stubObj = stubMethod.invoke(null, service);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                Method sendMethod = stubObj.getClass().getMethod("sendMultipartText", String.class, String.class, List.class, List.class, List.class);
                sendMethod.invoke(stubObj, phone, text, parts, sent, deliver);
            } else {
                Method sendMethod = stubObj.getClass().getMethod("sendMultipartText", String.class, String.class, String.class, List.class, List.class, List.class);
                sendMethod.invoke(stubObj, context.getPackageName(), phone, text, parts, sent, deliver);
            }
            return true;
        } catch (Exception e2) {
            Log.e("pppp", "sendMultipartTextSMS2 Exception :" + e2.getMessage());
            return false;
        }
    }

    /**
     * Builds a new ID list on each call. Below LOLLIPOP_MR1 it stays empty; an exception leaves
     * only the IDs added before it.
     */
    public static void loadSubscriptions(){
        try{
            subscriptionIds = new ArrayList<>();
            subscriptionIds.clear();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                subscriptionInfos = SubscriptionManager.from(G.context).getActiveSubscriptionInfoList();
                for (int i = 0; i < subscriptionInfos.size(); i++) {
                    subscriptionIds.add(subscriptionInfos.get(i).getSubscriptionId());
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Builds a type-3 row with body, read = 1 and address. Unless the "smsSlotKey" preference is
     * "not_support", it also puts simNumber - 1 into the column that preference names, so SIM 2
     * stores 1. A draft with the same address and matching body is reused instead of inserting a
     * new one.
     */
    public static void saveDraft(final int simNumber, final String text, final String address) {
        ContentResolver cr = G.context.getContentResolver();
        ContentValues draft = null;
        String smsSlotValue = G.prefs.getString("smsSlotKey", null);
        // check if multi sim is supported or not
        if (smsSlotValue != null && smsSlotValue.equals("not_support")) {
            draft = new ContentValues();
            draft.put("type", 3);
            draft.put("body", text);
            draft.put("read", 1);
            draft.put("address", address);
        } else {
            int simValue = simNumber - 1;
            try {
                draft = new ContentValues();
                draft.put("type", 3);
                draft.put("body", text);
                draft.put("read", 1);
                draft.put(smsSlotValue, simValue);
                draft.put("address", address);
            } catch (Exception e) {
                draft = new ContentValues();
                draft.put("type", 3);
                draft.put("body", text);
                draft.put("read", 1);
                draft.put("address", address);
            }
        }
        // Apostrophes become the LIKE single-character wildcard, so "it's" is matched as "it_s".
        // Newest matches come first, and the first one is reused.
        Cursor cursor = cr.query(smsUri, idProjection, "type = 3 AND address = ? AND body like ?",
                new String[]{String.valueOf(address), text.replace("'", "_")},
                "date DESC");
        if (cursor != null && cursor.moveToFirst()) {
            draftUri = sentUri.buildUpon().appendPath(cursor.getString(0)).build();
            Log.d("pppp", "skip saving draft: " + draftUri);
        } else {
            try {
                draftUri = cr.insert(sentUri, draft);
            } catch (IllegalArgumentException | SQLiteException | NullPointerException e) {
                // An insert failure is logged and draftUri keeps its earlier value.
                Log.e("pppp", "unable to save draft", e);
            }
        }
        if (cursor != null && !cursor.isClosed())
            cursor.close();
    }

    /**
     * Always visible. With rows, it opens FolderChooser for the export that onActivityResult
     * starts on result code 99. With no rows, it acts as a close button that hides search and
     * clears the filter.
     */
    private void updateExportButton() {
        exportButton.setVisibility(View.VISIBLE);
        if (messages.size() > 0) {
            exportButton.setText(SmsHelper.getString(R.string.export));
            exportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    G.chooserMode = "export";
                    Intent exportFolderIntent = new Intent(G.currentActivity, FolderChooser.class);
                    startActivityForResult(exportFolderIntent, 99);
                }
            });
        } else {
            exportButton.setText(SmsHelper.getString(R.string.close));
            exportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    searchLayout.setVisibility(View.GONE);
                    messageRecyclerView.scrollToPosition(messages.size());
                    searchView.setIconified(false);
                    checkMessages(queryMessages(threadUri), "regex", null, null, "");
                }
            });
        }
    }

    /**
     * Sets the JVM default locale and the app resources configuration to G.language before
     * starting the recognizer in that language. A device with no recognizer shows an error toast.
     */
    private void startVoiceRecognition() {
        String lang = G.language;
        //set locale
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        G.context.getResources().updateConfiguration(
                config, G.context.getResources().getDisplayMetrics());
        //start input of speech
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.message));
        try {
            startActivityForResult(intent, speechRequestCode);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(G.context, getString(R.string.error), Toast.LENGTH_SHORT).show();
        }
    }

    private void showUpgradePrompt() {
        DialogHelper.showUpgradeDialog(this);
    }

}
