/*
 * Main screen of the app. It shows SMS conversations split into category tabs (chat, bank, other,
 * ads, spam) plus a call-recordings tab, each backed by a fragment in a custom `ViewPager`.
 * `onCreate` only sets the layout. Every `onResume` rebuilds the menu, search and lock controls,
 * the tab listener and the pager, then reselects the saved tab and redraws the tab badges from
 * per-group unread counters kept in preferences. Static helpers let other screens build a compose
 * intent, mark a thread read and confirm a deletion. After their data changes they call back the
 * one static `ChatListener`. Several views and flags are static fields that other classes read.
 */
package com.briritix.smsmanager.message_list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SearchView;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.about.AboutActivity;
import com.briritix.smsmanager.answering_machine.view.AnsweringMachineSettingActivity;
import com.briritix.smsmanager.back_process.SmsReceiver;
import com.briritix.smsmanager.backup.BackupHomeActivity;
import com.briritix.smsmanager.call_blocker.view.CallBlockerActivity;
import com.briritix.smsmanager.call_recorder.view.CallRecordListFragment;
import com.briritix.smsmanager.call_recorder.view.CallRecorderActivity;
import com.briritix.smsmanager.chat.ChatListener;
import com.briritix.smsmanager.chat.ChatMessage;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.controller.CustomViewPager;
import com.briritix.smsmanager.controller.DialogHelper;
import com.briritix.smsmanager.database.DatabaseAccess;
import com.briritix.smsmanager.divert.DivertActivity;
import com.briritix.smsmanager.donate.DonateActivity;
import com.briritix.smsmanager.global.AppGlobals;
import com.briritix.smsmanager.global.G;
import com.briritix.smsmanager.lock.LockActivity;
import com.briritix.smsmanager.selectRecipient.SelectRecipientActivity;
import com.briritix.smsmanager.setting.PreferencesActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MessageListActivity extends AppCompatActivity {
    /**
     * Conversation threads are addressed by appending a thread id to this URI, as `markAllAsRead`
     * does.
     */
    public static final Uri conversationsUri = Uri.parse("content://mms-sms/conversations/");
    private static final Uri smsUri = Uri.parse("content://sms/");
    /**
     * Computed once when the class loads: the static block below moves it back one day, and it
     * does not change afterwards.
     */
    private static final Calendar yesterday = Calendar.getInstance();
    /**
     * Read by `ContactUpdateTask` and passed through to the recipients' contact update.
     */
    public static boolean forceRefresh = false;
    /**
     * True only between `onStart` and `onStop`, so other classes can check whether this screen is
     * in the started state.
     */
    public static boolean isActivityStarted = false;
    public static ImageView micImage;
    static {
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
    }
    public static CustomViewPager viewPager;
    /**
     * Title of the chosen tab with any unread marker stripped off. `selectPage` matches it against
     * the string resources.
     */
    String selectedGroup = "";
    MessageListFragment chatFragment;
    MessageListFragment bankFragment;
    MessageListFragment adsFragment;
    MessageListFragment spamFragment;
    MessageListFragment otherFragment;
    ImageView lockImage;
    /**
     * Toggled by the lock icon. While true, the back key finishes this screen instead of sending
     * the task to the background.
     */
    boolean isLocked = false;
    TabLayout tabLayout;
    private static ChatListener chatListener;
    public static SearchView searchView;


    /**
     * Views are wired in `onResume` rather than here, so they are rebuilt each time the screen
     * returns to the foreground.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }


    /**
     * Runs on every resume. Each call creates new listeners and a new pager adapter, and it must
     * run before anything in `onResume` touches `searchView` or `tabLayout`.
     */
    private void initViews() {
        setupMenu();

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MessageListActivity.this, SelectRecipientActivity.class);
                startActivity(intent);
            }
        });

        micImage = (ImageView) findViewById(R.id.imgMic);
        lockImage = (ImageView) findViewById(R.id.imgLock);
        // The lock icon appears only when the lock preference is enabled. Its locked state still
        // starts from `isLocked`.
        if (G.prefs.getBoolean(LockActivity.lockKey, false)) {
            lockImage.setVisibility(View.VISIBLE);
        } else {
            lockImage.setVisibility(View.GONE);
        }
        lockImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (isLocked) {
                    isLocked = false;
                } else {
                    isLocked = true;
                }
                updateLockIcon();
            }
        });

        searchView = (SearchView) findViewById(R.id.smsSearchView);

        // Looks up the platform's own search and close button ids inside `SearchView` to tint them
        // gray. If a lookup fails, the view or drawable is null, the exception is swallowed and
        // the default icons stay as they are.
        try {
            int searchButtonId = getResources().getIdentifier("android:id/search_button", null, null);
            int closeButtonId = getResources().getIdentifier("android:id/search_close_btn", null, null);

            ImageView searchButtonImg = (ImageView) searchView.findViewById(searchButtonId);
            ImageView closeButtonImg = (ImageView) searchView.findViewById(closeButtonId);

            Drawable searchIcon = searchButtonImg.getDrawable();
            Drawable closeIcon = closeButtonImg.getDrawable();

            searchIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            closeIcon.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);

            searchButtonImg.setImageDrawable(searchIcon);
            closeButtonImg.setImageDrawable(closeIcon);
        } catch (Exception ee) {
        }


        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // This first listener also handles reselection, because the first tab starts out selected.
        // Choosing it again then fires `onTabReselected` instead of `onTabSelected`.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                selectTab(tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Only the first tab is routed here. After handling it, the listener is swapped
                // for one that ignores reselection, so later taps on the current tab do nothing.
                if (tab.getPosition() == 0) {
                    selectTab(tab);
                    // once the first tab has been handled, a listener that only reacts to selection takes over
                    tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                        @Override
                        public void onTabUnselected(TabLayout.Tab tab) {

                        }

                        @Override
                        public void onTabSelected(TabLayout.Tab tab) {
                            selectTab(tab);
                        }

                        @Override
                        public void onTabReselected(TabLayout.Tab tab) {

                        }
                    });
                }
            }

            // A badged title reads like "Bank (*)". It contains "(", so the text before the first
            // space, "Bank", is used. An unbadged title is used whole.
            private void selectTab(TabLayout.Tab tab) {
                String[] segs = ("" + tab.getText()).split(" ");

                if (tab.getText().toString().contains("(")) {
                    selectedGroup = segs[0];
                } else {
                    selectedGroup = tab.getText().toString();
                }
                selectPage(selectedGroup);
            }
        });
        // Static, so `TabPagerAdapter.getCount` and other classes can reach the pager after
        // `onResume` has assigned it.
        viewPager = (CustomViewPager) findViewById(R.id.viewpager);
        setupPager(viewPager);

    }

    private void setupMenu() {
        ImageView menuButton = (ImageView) findViewById(R.id.imgMenu);

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Creating the instance of PopupMenu
                PopupMenu popup = new PopupMenu(MessageListActivity.this, menuButton);
                //Inflating the Popup using xml file
                popup.getMenuInflater().inflate(R.menu.main, popup.getMenu());
                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    // Shared by every case in the switch and reassigned before each
                    // `startActivity`.
                    Intent intent;

                    public boolean onMenuItemClick(MenuItem item) {

                        switch (item.getItemId()) {
                            case R.id.action_settings:
                                intent = new Intent(MessageListActivity.this, PreferencesActivity.class);
                                startActivity(intent);
                                // Settings, backup and donate also close this screen. The other
                                // entries leave it on the back stack, where it is rebuilt in
                                // `onResume`.
                                finish();
                                break;
                            case R.id.action_backup:
                                intent = new Intent(MessageListActivity.this, BackupHomeActivity.class);
                                startActivity(intent);
                                finish();
                                break;
                            case R.id.action_donate:
                                intent = new Intent(MessageListActivity.this, DonateActivity.class);
                                startActivity(intent);
                                finish();
                                break;
                            case R.id.action_about:
                                intent = new Intent(MessageListActivity.this, AboutActivity.class);
                                startActivity(intent);
                                break;
                            case R.id.action_mark_all_as_read:
                                markAllAsRead();
                                break;
                            case R.id.call_recorder:
                                intent = new Intent(MessageListActivity.this, CallRecorderActivity.class);
                                startActivity(intent);
                                break;
                            case R.id.sms_divert:
                                intent = new Intent(MessageListActivity.this, DivertActivity.class);
                                startActivity(intent);
                                break;
                            case R.id.answering_machine:
                                intent = new Intent(MessageListActivity.this, AnsweringMachineSettingActivity.class);
                                startActivity(intent);
                                break;
                            case R.id.call_blocker:
                                intent = new Intent(MessageListActivity.this, CallBlockerActivity.class);
                                startActivity(intent);
                                break;

                            case R.id.telman:
                                // Tries the store app's `market:` URI first. If starting it
                                // throws, for example because no app handles that scheme, it falls
                                // back to the store's web page.
                                try {
                                    intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse("market://details?id=com.example.telman"));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                } catch (Exception ee) {
                                    Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                                            .setData(Uri.parse("http://play.google.com/store/apps/details?id=com.example.telman"));
                                    startActivity(goToMarket);
                                }
                                break;


                            default:
                                break;
                        }
                        return true;
                    }

                });

                popup.show();//showing popup menu
            }
        });//closing the setOnClickListener method
    }

    /**
     * The back key is never consumed here: the chosen action runs and `super.onKeyDown` still
     * handles the key. `passedTest` counts resumes (see `onResume`). Past 10 resumes, the first
     * back press shows the rating dialog once and records that, and later presses send the task to
     * the background. At 10 or fewer, the first press ever finishes the whole task and sets
     * `completeInstall`, and later presses send it to the background.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isLocked) {
                finish();
            } else {
                if (SmsHelper.intPreference("read", "passedTest", 1) > 10) {
                    if (!SmsHelper.booleanPreference("read", "userSetRatting", false)) {
                        DialogHelper.showRatingDialog(MessageListActivity.this);
                        SmsHelper.booleanPreference("save", "userSetRatting", true);
                    } else {
                        moveTaskToBack(true);
                    }
                } else {
                    if (!SmsHelper.booleanPreference("read", "completeInstall", false)) {
                        SmsHelper.booleanPreference("save", "completeInstall", true);
                        finishAffinity();
                    } else {
                        moveTaskToBack(true);
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Unless `defaultOnly` is set, on KitKat and later it prefers the launch intent of one
     * specific SMS package. If that package is absent or the check is skipped, it falls back to
     * `ACTION_SENDTO`. A null number gives "sms:" with no recipient. Otherwise the number is
     * formatted by `PreferencesActivity` and sent as "smsto:".
     */
    public static Intent getComposeIntent(Context context, String number, boolean defaultOnly) {
        Log.e("main", "getComposeIntent:");
        Intent intent = null;
        if (!defaultOnly) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                PackageManager packMan = context.getPackageManager();
                if (packMan != null) {
                    intent = packMan.getLaunchIntentForPackage("com.example.smsmanager.websms");
                }
            }
        }
        if (intent == null) {
            Log.d("main", "WebSMS is not installed!");
            intent = new Intent(Intent.ACTION_SENDTO);
        }
        // `NEW_TASK` lets the intent be started from a non-activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (number == null) {
            intent.setData(Uri.parse("sms:"));
        } else {
            intent.setData(Uri.parse("smsto:" + PreferencesActivity.formatNumber(context, number)));
        }
        return intent;
    }

    /**
     * Sets the `read` column of every row under `uri` whose current value matches the filter for
     * the requested direction. It does nothing for a null uri. The number of rows updated drives
     * the group's unread counter.
     */
    public static void markThreadRead(Context context, Uri uri, int read, final String address, boolean forceUpdate) {
        if (uri == null) {
            return;
        }
        String[] filter = ChatMessage.markReadArgs;
        if (read == 0)
            filter = ChatMessage.markUnreadArgs;

        final ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(ChatMessage.projection[1], Integer.valueOf(read));
        int changed = 0;
        try {
            // A failed update is logged and `changed` stays 0, so no counters are decremented
            // below.
            changed = resolver.update(uri, values, "read = ?", filter);
        } catch (IllegalArgumentException | SQLiteException e) {
            Log.e("main", "failed update", e);
        }

        if (address != null) {
            // Each message that was unread and is read now takes one from its group's counter.
            String group = DatabaseAccess.getPhoneType(address);
            // Decrements happen only when marking read. For example, three rows switched to read
            // under an address in the bank group decrement the bank counter three times, while
            // marking unread leaves the counters alone. The notification for the address is
            // cancelled either way.
            for (int i = 0; read == 1 && i < changed; i++) {
                MessageListFragment.decrementUnread(group);
            }
            SmsReceiver.cancelNotification(context, null, address);
        }
        // Callers processing many threads pass `forceUpdate` only on the last one, so the listener
        // refreshes once.
        if (forceUpdate && chatListener != null) {
            chatListener.onDataChanged(null, false);
        }
    }

    /**
     * Shows a cancel/confirm dialog, and nothing is deleted until confirm is pressed. On confirm
     * it deletes `uri`, then finishes `active` if that activity is still running. The thread and
     * message caches are cleared and the address notification cancelled only when at least one row
     * was removed. The note for `noteKey` is deleted and the listener notified even if the delete
     * threw.
     */
    public static void confirmDelete(final Context context, final Uri uri, int title, int message, final Activity active, final String address, final String noteKey) {
        Log.i("pppp", "deleteMessages Uri=>" + uri);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(R.string.cancel, null);

        builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    int res = context.getContentResolver().delete(uri, null, null);
                    Log.d("main", "deleted: " + res);
                    if (active != null && !active.isFinishing()) {
                        active.finish();
                    }
                    if (res > 0) {
                        MessageThread.clearCache();
                        ChatMessage.clearCache();
                        SmsReceiver.cancelNotification(context, null, address);
                    }
                } catch (IllegalArgumentException e) {
                    Log.e("main", "Argument Error", e);
                } catch (SQLiteException e) {
                    Log.e("main", "SQL Error", e);
                }

                if (noteKey != null) {
                    DatabaseAccess.deleteNote("" + noteKey);
                }

                if (chatListener != null) {
                    chatListener.onDataChanged(null, false);
                }
            }
        });

        builder.show();
    }

    /**
     * Order matters here: the locale is applied and the globals are set before `initViews` creates
     * the views, and the tab, lock icon and badges are restored afterwards. The resume counter is
     * read before it is incremented, so the upgrade prompt first appears on the resume after the
     * stored count passes 14. It appears only when the stored gold flag, defaulting to
     * `G.goldActiveDefault`, is false.
     */
    @Override
    public void onResume() {
        super.onResume();
        SmsHelper.applyLocale(SmsHelper.stringPreference("read", "local", "" + G.getDefaultLocale(getApplicationContext())));
        AppGlobals.mainActivity = G.currentActivity = this;
        try {
            G.currentActivity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } catch (Exception ee) {
        }

        initViews();
        SmsHelper.applyLocaleLayoutDirection(this);

        SmsHelper.hideKeyboard(G.currentActivity);
        searchView.clearFocus();
        try {
            // Restores the last saved tab position. An index with no tab makes `getTabAt` return
            // null, and the resulting exception is only logged.
            TabLayout.Tab passedTab = tabLayout.getTabAt(SmsHelper.intPreference("read", "tabPosition", 0));
            passedTab.select();
        } catch (Exception e) {
            Log.i("pppp", "onResume line612=>" + e);
        }
        updateLockIcon();
        updateTabTitles();
        int resumeCount = SmsHelper.intPreference("read", "passedTest", 1);
        try {
            if (SmsHelper.booleanPreference("read", "isActive_GOLD_SKU", G.goldActiveDefault) == false && resumeCount > 14) {
                showUpgradePrompt();
            }
        } catch (Exception ee) {
        }

        // The counter grows by one per resume while it is below 2000, so it stops at 2000.
        if(resumeCount<2000){
            SmsHelper.intPreference("save", "passedTest", 1 + resumeCount);
        }
    }

    private void showUpgradePrompt() {
        DialogHelper.showUpgradeDialog(this);
    }

    private void updateLockIcon() {
        if (isLocked) {
            lockImage.setImageResource(R.drawable.baseline_lock_white_24);
            lockImage.setColorFilter(ContextCompat.getColor(G.context, R.color.gray), PorterDuff.Mode.MULTIPLY);
        } else {
            lockImage.setImageResource(R.drawable.baseline_lock_open_white_24);
            lockImage.setColorFilter(ContextCompat.getColor(G.context, R.color.gray), PorterDuff.Mode.MULTIPLY);
        }
    }

    /**
     * Maps a tab title to its pager index. The order chat 0, bank 1, other 2, ads 3, spam 4, call
     * recorder 5 must match both the `addFragment` order in `setupPager` and the indices in
     * `updateTabTitles`. A title that matches none leaves the page unchanged.
     */
    private void selectPage(String pageTitle) {
        if (pageTitle.equals(SmsHelper.getString(R.string.chat_list))) {
            viewPager.setCurrentItem(0);
        } else if (pageTitle.equals(SmsHelper.getString(R.string.bank))) {
            viewPager.setCurrentItem(1);
        } else if (pageTitle.equals(SmsHelper.getString(R.string.other_message_group))) {
            viewPager.setCurrentItem(2);
        } else if (pageTitle.equals(SmsHelper.getString(R.string.ads))) {
            viewPager.setCurrentItem(3);
        } else if (pageTitle.equals(SmsHelper.getString(R.string.spam))) {
            viewPager.setCurrentItem(4);
        } else if (pageTitle.equals(SmsHelper.getString(R.string.call_recorder))) {
            viewPager.setCurrentItem(5);
        }
        updateTabTitles();
    }

    /**
     * Reads one unread counter per message group, stored under keys taken from string resources
     * and defaulting to 0. Each tab whose counter is above zero gets a green "(*)" marker appended
     * through HTML. The call-recorder tab is always plain.
     */
    private void updateTabTitles() {
        int normal = SmsHelper.intPreference("read", SmsHelper.getString(R.string.message_mim_normal), 0);
        int bank = SmsHelper.intPreference("read", SmsHelper.getString(R.string.message_mim_bank), 0);
        int ads = SmsHelper.intPreference("read", SmsHelper.getString(R.string.message_mim_ads), 0);
        int spam = SmsHelper.intPreference("read", SmsHelper.getString(R.string.message_mim_spam), 0);
        int other = SmsHelper.intPreference("read", SmsHelper.getString(R.string.message_mim_other), 0);

        if (normal > 0) {
            // The "(" in this marker is what `selectTab` uses to recognise a badged title and
            // strip it.
            String badgedTitle = SmsHelper.getString(R.string.chat_list) + "<font color=#ff2f8b2a> <B><i>(*)  </font> ";
            tabLayout.getTabAt(0).setText(Html.fromHtml(badgedTitle));
        } else {
            tabLayout.getTabAt(0).setText(SmsHelper.getString(R.string.chat_list));
        }

        if (bank > 0) {
            String badgedTitle = SmsHelper.getString(R.string.bank) + "<font color=#ff2f8b2a> <B><i>(*)  </font> ";
            tabLayout.getTabAt(1).setText(Html.fromHtml(badgedTitle));
        } else {
            tabLayout.getTabAt(1).setText(SmsHelper.getString(R.string.bank));
        }

        if (other > 0) {
            String badgedTitle = SmsHelper.getString(R.string.other_message_group) + "<font color=#ff2f8b2a> <B><i>(*)  </font> ";
            tabLayout.getTabAt(2).setText(Html.fromHtml(badgedTitle));
        } else {
            tabLayout.getTabAt(2).setText(SmsHelper.getString(R.string.other_message_group));
        }

        if (ads > 0) {
            String badgedTitle = SmsHelper.getString(R.string.ads) + "<font color=#ff2f8b2a> <B><i>(*)  </font> ";
            tabLayout.getTabAt(3).setText(Html.fromHtml(badgedTitle));
        } else {
            tabLayout.getTabAt(3).setText(SmsHelper.getString(R.string.ads));
        }

        if (spam > 0) {
            String badgedTitle = SmsHelper.getString(R.string.spam) + "<font color=#ff2f8b2a> <B><i>(*)  </font> ";
            tabLayout.getTabAt(4).setText(Html.fromHtml(badgedTitle));
        } else {
            tabLayout.getTabAt(4).setText(SmsHelper.getString(R.string.spam));
        }

        tabLayout.getTabAt(5).setText(SmsHelper.getString(R.string.call_recorder));

    }



    /**
     * Only one listener is kept, and a later call replaces the earlier one. `markThreadRead` and
     * `confirmDelete` notify it.
     */
    public static void setChatListener(ChatListener listener) {
        chatListener = listener;
    }

    /**
     * Walks every unread SMS, newest first, and marks that message's thread read. Only the last
     * row passes `forceUpdate`: with 3 unread rows, positions 0, 1 and 2, only position 2
     * (`totalSMS` − 1) notifies the listener. Afterwards all five group counters are zeroed, the
     * tab titles redrawn, the pager rebuilt with fresh fragments and the launcher badge removed.
     * Any exception skips the remaining steps and is only logged.
     */
    private void markAllAsRead() {

        try {
            Cursor cursor = G.context.getContentResolver().query(smsUri, ChatMessage.smsProjection, "read=0", null, "date DESC");
            if (cursor != null) {
                int totalSMS = cursor.getCount();
                boolean isLast = false;
                while (cursor.moveToNext()) {
                    String number = cursor.getString(cursor.getColumnIndex("address"));
                    String threadId = cursor.getString(cursor.getColumnIndex("thread_id"));
                    Uri thread = Uri.withAppendedPath(conversationsUri, String.valueOf(threadId));
                    if (totalSMS - 1 == cursor.getPosition()) {
                        isLast = true;
                    }
                    markThreadRead(G.context, thread, 1, number, isLast);
                }
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }

            SmsHelper.intPreference("save", SmsHelper.getString(R.string.message_mim_normal), 0);
            SmsHelper.intPreference("save", SmsHelper.getString(R.string.message_mim_bank), 0);
            SmsHelper.intPreference("save", SmsHelper.getString(R.string.message_mim_ads), 0);
            SmsHelper.intPreference("save", SmsHelper.getString(R.string.message_mim_spam), 0);
            SmsHelper.intPreference("save", SmsHelper.getString(R.string.message_mim_other), 0);
            updateTabTitles();
            setupPager(viewPager);

            ShortcutBadger.removeCount(G.context);
        } catch (Exception e) {
            Log.i("pppp", "Exception=>" + e);
        }
    }


    /**
     * `fragments` and `titles` are parallel lists: index i in each describes the same page, filled
     * in order by `addFragment`.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * Besides returning the page count, each call reselects the tab matching the pager's
         * current page whenever the two disagree. This keeps the tab strip in step with swipes.
         */
        @Override
        public int getCount() {
            if (viewPager.getCurrentItem() != tabLayout.getSelectedTabPosition()) {
                tabLayout.getTabAt(viewPager.getCurrentItem()).select();
            }
            return fragments.size();
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public int getItemPosition(Object object) {

            return super.getItemPosition(object);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    /**
     * Builds a fresh adapter and new fragments on every call. Each list fragment gets an empty
     * "query" and a "group" key from string resources. The chat fragment's group is empty. The
     * `addFragment` order fixes the page indices that `selectPage` and `updateTabTitles` rely on.
     */
    private void setupPager(CustomViewPager pager) {
        final TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());

        chatFragment = new MessageListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("query", "");
        bundle.putString("group", "");
        chatFragment.setArguments(bundle);

        bankFragment = new MessageListFragment();
        Bundle bankBundle = new Bundle();
        bankBundle.putString("query", "");
        bankBundle.putString("group", SmsHelper.getString(R.string.message_mim_bank));
        bankFragment.setArguments(bankBundle);

        adsFragment = new MessageListFragment();
        Bundle adsBundle = new Bundle();
        adsBundle.putString("query", "");
        adsBundle.putString("group", SmsHelper.getString(R.string.message_mim_ads));
        adsFragment.setArguments(adsBundle);

        spamFragment = new MessageListFragment();
        Bundle spamBundle = new Bundle();
        spamBundle.putString("query", "");
        spamBundle.putString("group", SmsHelper.getString(R.string.message_mim_spam));
        spamFragment.setArguments(spamBundle);

        otherFragment = new MessageListFragment();
        Bundle otherBundle = new Bundle();
        otherBundle.putString("query", "");
        otherBundle.putString("group", SmsHelper.getString(R.string.message_mim_other));
        otherFragment.setArguments(otherBundle);

        adapter.addFragment(chatFragment, SmsHelper.getString(R.string.chat_list));
        adapter.addFragment(bankFragment, SmsHelper.getString(R.string.bank));
        adapter.addFragment(otherFragment, SmsHelper.getString(R.string.other_message_group));
        adapter.addFragment(adsFragment, SmsHelper.getString(R.string.ads));
        adapter.addFragment(spamFragment, SmsHelper.getString(R.string.spam));
        adapter.addFragment(new CallRecordListFragment(), SmsHelper.getString(R.string.call_recorder));
        pager.setAdapter(adapter);
    }




    @Override
    public void onStart() {
        super.onStart();
        isActivityStarted = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isActivityStarted = false;
    }

}
