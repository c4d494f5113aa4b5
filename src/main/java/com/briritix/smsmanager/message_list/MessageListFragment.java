package com.briritix.smsmanager.message_list;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.back_process.SmsReceiver;
import com.briritix.smsmanager.chat.ChatActivity;
import com.briritix.smsmanager.chat.ChatListener;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.controller.DialogHelper;
import com.briritix.smsmanager.database.DatabaseAccess;
import com.briritix.smsmanager.database.SmsDatabase;
import com.briritix.smsmanager.global.AppGlobals;
import com.briritix.smsmanager.global.BaseFragment;

import java.util.List;
import java.util.Locale;

public class MessageListFragment extends BaseFragment {

    /**
     * Static, so it outlives this fragment: openThread sets it to the type of the opened address
     * before the activities finish.
     */
    public static String lastMessageType = "";
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;

    TextView emptyText;
    LinearLayout emptyLayout, loadingLayout;
    /**
     * Both default to "" when the arguments lack the key; loadMessages needs non-null values,
     * since it calls query.length() and group.equals().
     */
    String query, group;

    /**
     * These are final with constant initializers, so they are compile-time constants that the
     * switch in showItemMenu can use as case labels. Each option value is also the index of its
     * label in menuItems, which must match the order the dialog lists them.
     */
    private final int speechRequestCode = 100;
    private final int optionCount = 4;
    private final int optionCall = 0;
    private final int optionDelete = 1;
    private final int optionFilterSpam = 2;
    private final int optionSetType = 3;

    private String[] menuItems = null;
    /**
     * Set by a voice search result so that onResume does not reload with the stored query and wipe
     * the voice results; cleared ten seconds later.
     */
    private boolean suppressRefresh = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();

        if (arguments != null) {
            query = arguments.getString("query", "");
            group = arguments.getString("group", "");
        }

        // Labels are built once. showItemMenu clones the array before changing a label, so this
        // copy keeps the defaults.
        menuItems = new String[optionCount];
        menuItems[optionCall] = getString(R.string.call);
        menuItems[optionDelete] = getString(R.string.delete_thread);
        menuItems[optionFilterSpam] = getString(R.string.filter_spam);
        menuItems[optionSetType] = getString(R.string.set_message_typ);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_global, container, false);
        bindViews(view);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The shown tab takes over the shared search view and listeners, and reloads.
        if (isVisibleToUser && getView() != null) {
            bindSearch();
            loadMessages(query, group);
            registerListeners();
        }
    }

    private void bindViews(View view) {
        emptyLayout = view.findViewById(R.id.layout_no_data);
        loadingLayout = view.findViewById(R.id.layout_loading_a);
        emptyText = view.findViewById(R.id.txtNoData);

        recyclerView = view.findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(AppGlobals.context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // Only the visible tab binds the shared search view here; other tabs bind it later in
        // setUserVisibleHint.
        if (getUserVisibleHint()) bindSearch();
    }

    private void bindSearch() {
        // The search view and mic are static members of MessageListActivity, so each call replaces
        // the previous tab's listeners.
        MessageListActivity.searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageListActivity.searchView.setIconified(false);
            }
        });
        MessageListActivity.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String str) {
                // Both submit and each text change reload the list with the typed text, and the
                // tab's group is kept. Returning false leaves the search view's default handling
                // in place.
                loadMessages(str, group);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String str) {
                loadMessages(str, group);
                return false;
            }
        });

        MessageListActivity.micImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startVoiceSearch();
            }
        });


    }

    private void loadMessages(String query, String group) {
        // Only the shown tab is remembered; the pager also loads its neighbours.
        if (getUserVisibleHint()) SmsHelper.saveTabPosition(group);
        String selection;
        Uri base_uri = Uri.parse("content://sms");
        Cursor cursor;
        // Two or more characters search every message, with no group filter and no grouping by
        // thread. For example, "ab" gives the arguments "%ab%" and "% ab%", matched against both
        // address and body. An empty or one-character query shows the group's thread list instead.
        if (query.length() > 1) {
            selection = "address  LIKE ? OR body LIKE  ?  ";
            String[] selectionArgs = new String[]{"%" + query + "%", "% " + query + "%"};
            cursor = AppGlobals.context.getContentResolver().query(base_uri, MessageThread.messageProjection, selection, selectionArgs, "date DESC");

        } else {
            // The group name is compared with the string resources, and each group adds its own
            // address patterns from buildAddressFilter. The trailing ") GROUP BY (thread_id"
            // closes and reopens the parentheses the provider puts around the selection, so GROUP
            // BY thread_id lands in the query and gives one row per thread.
            if (group.equals(SmsHelper.getString(R.string.message_mim_bank))) {
                selection = "address IS NOT NULL " + buildAddressFilter(SmsHelper.getString(R.string.message_mim_bank)) + ") GROUP BY (thread_id";
            } else if (group.equals(SmsHelper.getString(R.string.message_mim_other))) {
                selection = "address IS NOT NULL " + buildAddressFilter(SmsHelper.getString(R.string.message_mim_other)) + ") GROUP BY (thread_id";
            } else if (group.equals(SmsHelper.getString(R.string.message_mim_ads))) {
                selection = "address IS NOT NULL " + buildAddressFilter(SmsHelper.getString(R.string.message_mim_ads)) + ") GROUP BY (thread_id";
            } else if (group.equals(SmsHelper.getString(R.string.message_mim_spam))) {
                // SQLite reads "address NOT NULL" the same as "address IS NOT NULL".
                selection = "address  NOT NULL " + buildAddressFilter(SmsHelper.getString(R.string.message_mim_spam)) + ") GROUP BY (thread_id";
            } else {

                // Any other group, the main tab, drops every address listed under spam, ads, bank
                // or other. A null list becomes "()". SQLite accepts that empty list, so it
                // excludes nothing.
                String spamNumbers = DatabaseAccess.getPhoneNumbersByType(SmsHelper.getString(R.string.message_mim_spam), "array");
                String adsNumbers = DatabaseAccess.getPhoneNumbersByType(SmsHelper.getString(R.string.message_mim_ads), "array");
                String bankNumbers = DatabaseAccess.getPhoneNumbersByType(SmsHelper.getString(R.string.message_mim_bank), "array");
                String otherNumbers = DatabaseAccess.getPhoneNumbersByType(SmsHelper.getString(R.string.message_mim_other), "array");
                selection = "address  NOT IN " + (spamNumbers == null ? "()" : spamNumbers) + " AND address  NOT IN " + (adsNumbers == null ? "()" : adsNumbers) + " AND address  NOT IN " + (bankNumbers == null ? "()" : bankNumbers) + " AND address  NOT IN " + (otherNumbers == null ? "()" : otherNumbers) + ") GROUP BY (thread_id";
            }
            // threadSummaryProjection asks for max(date), so each grouped row carries its thread's
            // latest date, which the adapter shows and the "date DESC" order sorts on.
            cursor = AppGlobals.context.getContentResolver().query(base_uri, MessageThread.threadSummaryProjection, selection, null, "date DESC");
        }

        MessageItemListener listener = new MessageItemListener() {

            @Override
            public void onItemClick(View view, int position, MessageThread messageThread) {
                openThread(messageThread);
            }

            @Override
            public void onItemLongClick(View view, int position, MessageThread messageThread) {
                showItemMenu(messageThread);
            }
        };

        // Each reload builds a new adapter on the new cursor and swaps it into the RecyclerView.
        MessageListAdapter adapter = new MessageListAdapter(AppGlobals.context, cursor, group, query, listener, getActivity());
        adapter.notifyDataSetChanged();
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // A null cursor counts as 0 rows, so the empty-state layout is shown.
        int countMessage = 0;
        if (cursor != null) {
            countMessage = cursor.getCount();
        }
        SmsHelper.toggleEmptyState(emptyLayout, recyclerView, SmsHelper.getString(R.string.no_data), countMessage);
    }

    /**
     * Returns an SQL fragment that goes right after "address IS NOT NULL ". The group's patterns
     * come as one comma-separated string, and normal-type numbers come as an SQL list. When no
     * patterns are stored, the initial clause is returned unchanged.
     */
    private static String buildAddressFilter(String group) {
        String normalNumbers = DatabaseAccess.getPhoneNumbersByType(SmsHelper.getString(R.string.message_mim_normal), "array");
        String patterns = DatabaseAccess.getPhoneNumbersByType(group, "string");
        String filter = "AND address LIKE '%hjhhjhjhgjhgjhg%' ";

        if (patterns != null) {
            // Stored patterns are comma-separated. The first gets AND ( and the rest get OR, each
            // trimmed, escaped and wrapped in %. For example, "bank, pay" gives "AND (address LIKE
            // '%bank%' OR address LIKE '%pay%' ) ". An empty setting splits into one empty
            // pattern, "%%", which matches every address.
            String[] values = patterns.split(",");
            filter = "";
            if (values.length > 0) {
                for (String pattern : values) {

                    if (filter.length() < 1) {
                        filter += "AND (address LIKE " + DatabaseUtils.sqlEscapeString("%" + pattern.trim() + "%") + " ";
                    } else {
                        filter += "OR address LIKE " + DatabaseUtils.sqlEscapeString("%" + pattern.trim() + "%") + " ";
                    }
                }
                filter += ") ";

                // Numbers marked normal are kept out of every pattern-based group, even when a
                // pattern matches them.
                if (normalNumbers != null && filter.length() > 1) {
                    filter += " AND address  NOT IN " + normalNumbers;
                }
            }
        }
        return filter;
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Opens a message thread.
     *
     * @param thread MessageThread
     */
    public void openThread(MessageThread thread) {
        // The type is taken before the activities finish, so the tab saved below is the one the
        // thread belongs to.
        lastMessageType = MessageThread.getMessageType(thread.getAddress());
        Uri threadUri = thread.getThreadUri();
        Intent chatIntent = new Intent(getActivity(), ChatActivity.class);
        chatIntent.setData(threadUri);
        try {
            startActivity(chatIntent);
            // Both this activity and the main activity close after the chat opens. If
            // startActivity throws, none of the steps after it run, and only a log line remains.
            getActivity().finish();
            AppGlobals.mainActivity.finish();
            SmsHelper.saveTabPosition(lastMessageType);
        } catch (final ActivityNotFoundException e) {
            Log.e("pppp", "error launching intent: " + chatIntent.getAction() + ", " + chatIntent.getData());
        }
    }

    /**
     * Reads all five unread counters, then lowers only the counter for the given group. A null
     * group counts as normal. For example, bank 3 becomes 2, and a counter at 0 stays 0. Spam is
     * reset to 0 rather than decremented. An unknown group changes nothing.
     */
    public static void decrementUnread(String group) {

        int totalUnreadNormal = SmsHelper.intPreference("read", SmsHelper.getString(R.string.message_mim_normal), 0);
        int totalUnReadBank = SmsHelper.intPreference("read", SmsHelper.getString(R.string.message_mim_bank), 0);
        int totalUnReadOther = SmsHelper.intPreference("read", SmsHelper.getString(R.string.message_mim_other), 0);
        int totalUnReadAds = SmsHelper.intPreference("read", SmsHelper.getString(R.string.message_mim_ads), 0);
        int totalUnReadSpam = SmsHelper.intPreference("read", SmsHelper.getString(R.string.message_mim_spam), 0);

        if (group == null) {
            group = SmsHelper.getString(R.string.message_mim_normal);
        }

        if ((group.equals(SmsHelper.getString(R.string.message_mim_normal)))) {
            int val = totalUnreadNormal;
            if (val > 0) {
                val--;
            }
            SmsHelper.intPreference("save", SmsHelper.getString(R.string.message_mim_normal), val);
        } else if ((group.equals(SmsHelper.getString(R.string.message_mim_bank)))) {
            int val = totalUnReadBank;
            if (val > 0) {
                val--;
            }
            SmsHelper.intPreference("save", SmsHelper.getString(R.string.message_mim_bank), val);
        } else if ((group.equals(SmsHelper.getString(R.string.message_mim_other)))) {
            int val = totalUnReadOther;
            if (val > 0) {
                val--;
            }
            SmsHelper.intPreference("save", SmsHelper.getString(R.string.message_mim_other), val);
        } else if ((group.equals(SmsHelper.getString(R.string.message_mim_ads)))) {
            int val = totalUnReadAds;
            if (val > 0) {
                val--;
            }
            SmsHelper.intPreference("save", SmsHelper.getString(R.string.message_mim_ads), val);
        } else if ((group.equals(SmsHelper.getString(R.string.message_mim_spam)))) {
            SmsHelper.intPreference("save", SmsHelper.getString(R.string.message_mim_spam), 0);
        }
    }

    /**
     * Shows an AlertDialog with options for a selected message thread.
     */
    public boolean showItemMenu(MessageThread messageThread) {
        final Uri messageUri = messageThread.getThreadUri();

        // A negative thread id ends here without a dialog, yet still returns true like the normal
        // path.
        if (ContentUris.parseId(messageUri) < 0) {
            return true;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String[] options = menuItems;
        final String address = messageThread.getAddress();
        final String name = messageThread.getContactName();
        if (TextUtils.isEmpty(name)) {
            // Use the address if we have no name.
            builder.setTitle(address);
            // Make a copy of the options so we don't overwrite the menu.
            options = menuItems.clone();
        } else {
            builder.setTitle(name);
        }


        // For an address already marked spam, the filter option reads "don't filter" instead. The
        // clone keeps the shared labels unchanged.
        if (DatabaseAccess.isSpam(AppGlobals.context, messageThread.getAddress()) == true) {
            options = menuItems.clone();
            options[optionFilterSpam] = getString(R.string.dont_filter_spam);
        }


        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the index of the tapped label, so it maps directly onto the option
                // constants.
                switch (which) {
                    case optionCall:
                        try {
                            Intent dialIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + address));
                            getActivity().startActivity(dialIntent);
                        } catch (final ActivityNotFoundException e) {
                            Log.e("pppp", "unable to launch activity:", e);
                        }
                        break;
                    case optionDelete:
                        try {
                            MessageListActivity.confirmDelete(getActivity(),
                                    messageUri, R.string.delete_thread, R.string.delete_thread_question,
                                    null, messageThread.getAddress(), "0");
                        } catch (final ActivityNotFoundException e) {
                            Log.e("pppp", "unable to launch activity:", e);
                        }
                        break;
                    case optionFilterSpam:
                        try {
                            // The spam mark on the address is toggled, so the same option both
                            // adds and removes it.
                            DatabaseAccess.toggleSpam(AppGlobals.context, messageThread.getAddress());
                        } catch (final ActivityNotFoundException e) {
                            Log.e("pppp", "unable to launch activity:", e);
                        }
                        break;
                    case optionSetType:
                        try {
                            // The options dialog is dismissed before the type dialog is shown for
                            // this address.
                            dialog.dismiss();
                            DialogHelper.showMessageTypeDialog(messageThread.getAddress());
                        } catch (final ActivityNotFoundException e) {
                            Log.e("pppp", "unable to launch activity:", e);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        builder.create().show();

        return true;
    }

    /**
     * The listeners are static slots in SmsReceiver, SmsDatabase and MessageListActivity, so each
     * call replaces the previous tab's listener.
     */
    private void registerListeners() {

        // The shown tab installs these listeners on resume and when shown. Each one reloads
        // with the fragment's stored query and group, not the text currently in the search view.
        SmsReceiver.setListener(new ChatListener() {
            @Override
            public void onDataChanged(String address, boolean success) {
                loadMessages(query, group);
            }
        });


        SmsDatabase.setListener(new ChatListener() {
            @Override
            public void onDataChanged(String address, boolean success) {
                loadMessages(query, group);
            }
        });

        MessageListActivity.setChatListener(new ChatListener() {
            @Override
            public void onDataChanged(String address, boolean success) {
                loadMessages(query, group);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads unless a voice result has just arrived. Only the visible tab takes
        // over the shared listeners.
        if (!suppressRefresh) loadMessages(query, group);
        if (getUserVisibleHint()) registerListeners();
    }

    private void startVoiceSearch() {
        // The app language becomes the default locale and the resource configuration before the
        // recognizer starts, and the same language is passed as EXTRA_LANGUAGE.
        Locale locale = new Locale(AppGlobals.language);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        AppGlobals.context.getResources().updateConfiguration(config, AppGlobals.context.getResources().getDisplayMetrics());
        Intent voiceSearchIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        voiceSearchIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        voiceSearchIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, AppGlobals.language);
        voiceSearchIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.who_message_you_looking_for));
        try {
            // With no speech recognizer installed, the error toast is shown instead.
            startActivityForResult(voiceSearchIntent, speechRequestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(AppGlobals.context, getString(R.string.error),
                    Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for this request code that carries data is used. The first
        // entry of EXTRA_RESULTS is taken as the query.
        if (requestCode == speechRequestCode && resultCode == Activity.RESULT_OK && data != null) {
            // This is set before the query goes into the search view, because onResume comes after
            // this callback and would otherwise reload with the stored query.
            suppressRefresh = true;
            List<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String voiceQuery = result.get(0);
            MessageListActivity.searchView.setIconified(false);
            // setQuery with false does not submit, but the text change still runs
            // onQueryTextChange, which reloads the list with the spoken text.
            MessageListActivity.searchView.setQuery(voiceQuery, false);
            // After 10000 ms, onResume reloads normally again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    suppressRefresh = false;
                }
            }, 10000);
        }
    }
}
