/*
 * Builds a list of contacts where several can be picked. loadContacts reads every phone row once
 * into contacts and copies it into shown, which is the list the adapter draws. filter rebuilds
 * shown from contacts on each edit of the filter box. Taps toggle entries of picked, which is
 * keyed by number and so survives filtering. confirm joins picked into the extras and closes the
 * screen.
 */
package com.briritix.smsmanager.selectRecipient;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.chat.ChatActivity;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.global.BaseActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

/**
 * Lists the phone numbers of the contacts, filtered by the text typed above the list. The ticked
 * ones go to ChatActivity as START_MESSAGE: "address" and "incomingSenderName" are parallel comma
 * lists, "thread_id" is the thread of a single picked number (0 when there is none or several).
 * With none picked they are empty and the number is typed there.
 */
public class SelectRecipientActivity extends BaseActivity {
    /**
     * Every phone row that has a number, in display-name order; only loadContacts adds to it.
     */
    private final ArrayList<Recipient> contacts = new ArrayList<>();
    /**
     * This is the adapter's backing list, so filter edits it in place; a new list would never
     * reach the adapter.
     */
    private final ArrayList<Recipient> shown = new ArrayList<>();
    /**
     * Picked recipients by number, in the order they were ticked.
     */
    private final LinkedHashMap<String, Recipient> picked = new LinkedHashMap<>();
    private ArrayAdapter<Recipient> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_recipient);
        EditText filterEdit = findViewById(R.id.recipient_edtFilter);
        ListView listView = findViewById(R.id.recipient_list);
        Button okButton = findViewById(R.id.recipient_btnOk);
        loadContacts();
        adapter = new ArrayAdapter<Recipient>(this, android.R.layout.simple_list_item_multiple_choice, shown) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                CheckedTextView view = (CheckedTextView) super.getView(position, convertView, parent);
                Recipient recipient = getItem(position);
                view.setText(recipient.name + "\n" + recipient.address);
                // Rows are recycled, so the tick is set on every call. Two contacts sharing one
                // number are both ticked by a single tap, since picked is keyed by number.
                view.setChecked(picked.containsKey(recipient.address));
                return view;
            }
        };
        listView.setAdapter(adapter);
        filterEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filter(s.toString());
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position counts within the filtered list, so the row is read from shown, not
                // from contacts.
                Recipient recipient = shown.get(position);
                // remove returns null when the number was not picked, so one tap toggles: it adds
                // an absent number and drops a present one. Ticking a number again later moves it
                // to the end of the order.
                if (picked.remove(recipient.address) == null) {
                    picked.put(recipient.address, recipient);
                }
                adapter.notifyDataSetChanged();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirm();
            }
        });
    }

    private void loadContacts() {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER},
                    null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            // A null cursor skips the loop and leaves the list empty.
            while (cursor != null && cursor.moveToNext()) {
                String number = cursor.getString(1);
                // Rows without a number are dropped. A row with no name uses its number as the
                // name, so "555 0100" with no name shows that number on both lines.
                if (!TextUtils.isEmpty(number)) {
                    String name = cursor.getString(0);
                    contacts.add(new Recipient(number, TextUtils.isEmpty(name) ? number : name));
                }
            }
        } catch (Exception e) {
            // A failed query is only logged; rows read before it are kept.
            SmsHelper.logInfo("contacts query " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Before any filtering, every contact is shown.
        shown.addAll(contacts);
    }

    /**
     * Keeps the contacts whose name or number contains the text, ignoring case.
     */
    private void filter(String text) {
        String query = text.trim().toLowerCase(Locale.getDefault());
        shown.clear();
        for (Recipient recipient : contacts) {
            // An empty query is contained in every string, so clearing the box shows all contacts
            // again. Numbers are matched as stored, so "5550" does not find "555 0100".
            if (recipient.name.toLowerCase(Locale.getDefault()).contains(query) || recipient.address.contains(query)) {
                shown.add(recipient);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void confirm() {
        StringBuilder addresses = new StringBuilder();
        StringBuilder names = new StringBuilder();
        for (Recipient recipient : picked.values()) {
            // A separator goes before every entry but the first.
            if (addresses.length() > 0) {
                addresses.append(',');
                names.append(',');
            }
            addresses.append(recipient.address);
            // Commas in names become spaces, so the name list splits into as many parts as the
            // address list.
            names.append(recipient.name.replace(',', ' '));
        }
        int threadId = 0;
        if (picked.size() == 1) {
            // With one pick, the joined string is that single number; a negative thread id is
            // clamped to 0.
            threadId = Math.max(0, SmsHelper.getThreadIdForAddress(addresses.toString()));
        }
        Intent intent = new Intent(this, ChatActivity.class);
        intent.setAction("START_MESSAGE");
        intent.putExtra("address", addresses.toString());
        intent.putExtra("incomingSenderName", names.toString());
        intent.putExtra("thread_id", threadId);
        startActivity(intent);
        finish();
    }
}
