package com.briritix.smsmanager.call_blocker.view;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.call_recorder.CallStateReceiver;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.database.DatabaseAccess;
import com.briritix.smsmanager.database.SmsDatabase;
import com.briritix.smsmanager.global.AppGlobals;
import com.briritix.smsmanager.global.BaseActivity;

import java.util.ArrayList;

/**
 * The blocked numbers (call_blocker table): add, list and remove. CallStateReceiver rejects a
 * ringing call from any of them.
 */
public class CallBlockerActivity extends BaseActivity {

    EditText numberEdit;
    ListView blockedList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_blocker);

        numberEdit = findViewById(R.id.edtBlockNumber);
        blockedList = findViewById(R.id.listBlocked);
        Button addButton = findViewById(R.id.btnAddBlock);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = numberEdit.getText().toString().trim();
                if (number.length() > 0) {
                    DatabaseAccess.addBlockedNumber(number);
                    numberEdit.setText("");
                    loadList();
                }
            }
        });
        loadList();

        CallStateReceiver.requestCallPermissions(this);
    }

    private void loadList() {
        blockedList.setAdapter(new ArrayAdapter<String>(this, R.layout.call_blocker_item,
                R.id.txtBlockedNumber, loadBlockedNumbers()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                final String number = getItem(position);
                view.findViewById(R.id.btnRemoveBlock).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DatabaseAccess.removeBlockedNumber(number);
                        loadList();
                    }
                });
                return view;
            }
        });
        findViewById(R.id.txtBlockEmpty).setVisibility(blockedList.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * The blocked numbers, newest first; empty when the table can't be read.
     */
    public static ArrayList<String> loadBlockedNumbers() {
        ArrayList<String> numbers = new ArrayList<>();
        try {
            SmsDatabase dbHelper = new SmsDatabase(AppGlobals.context, "/database.sqlite", AppGlobals.databaseDir, null, 1);
            Cursor cursor = AppGlobals.database.rawQuery("SELECT phone FROM call_blocker ORDER BY id DESC", null);
            while (cursor.moveToNext()) {
                numbers.add(cursor.getString(0));
            }
            cursor.close();
            dbHelper.close();
        } catch (Exception e) {
            SmsHelper.logInfo("loadBlockedNumbers Exception=>" + e);
        }
        return numbers;
    }
}
