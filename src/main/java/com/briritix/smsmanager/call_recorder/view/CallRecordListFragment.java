/*
 * Lists stored call recordings newest first, with a header that shows the current recording mode
 * and opens CallRecorderActivity. Records are read from the call_record table into CallRecord
 * items and handed to a fresh CallRecordAdapter on every resume. They are also reloaded whenever
 * the callback registered with DialogHelper is invoked. The header reads the mode from
 * CallRecorderManager.getRecordMode, so changes made in the settings screen show when the fragment
 * resumes, and playback stops when the fragment stops.
 */
package com.briritix.smsmanager.call_recorder.view;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.call_recorder.CallEventListener;
import com.briritix.smsmanager.call_recorder.recording.CallRecorderManager;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.controller.DialogHelper;
import com.briritix.smsmanager.database.SmsDatabase;
import com.briritix.smsmanager.global.AppGlobals;
import com.briritix.smsmanager.global.BaseFragment;
import com.briritix.smsmanager.voice.VoicePlayer;

import java.util.ArrayList;

public class CallRecordListFragment extends BaseFragment {
    RecyclerView recyclerView;
    LinearLayoutManager layoutManager;
    LinearLayout layoutNoData, layoutLoading,layoutSwitch;
    TextView switchDescription;


    public CallRecordListFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_call_record_list, container, false);
        initViews(rootView);
        return rootView;
    }

    private void initViews(View rootView) {
        layoutManager = new LinearLayoutManager(AppGlobals.context);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        layoutNoData = (LinearLayout) rootView.findViewById(R.id.layout_no_data);
        layoutLoading = (LinearLayout) rootView.findViewById(R.id.layout_loading_a);
        layoutSwitch = (LinearLayout) rootView.findViewById(R.id.layout_switch);
        switchDescription = (TextView) rootView.findViewById(R.id.txtSwitchDescription);

        recyclerView.setLayoutManager(layoutManager);
        // The header opens the mode settings, and onResume refreshes its text on return.
        layoutSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), CallRecorderActivity.class);
                getActivity().startActivity(i);
            }
        });
    }

    /**
     * Builds a new list on each call and replaces the adapter, so a reload reflects inserts,
     * deletes and read flags. Column typ fills type, and column read fills readFlag.
     */
    private void loadRecords() {
        ArrayList<CallRecord> recordList = new ArrayList<CallRecord>();
        try {
            SmsDatabase dbHelper = new SmsDatabase(AppGlobals.context, "/database.sqlite",
                    AppGlobals.databaseDir, null, 1);

            // Sorted by id descending, so the highest id comes first.
            String stringQuery = "SELECT * FROM " + "call_record" + " ORDER BY " + "id" + " DESC";
            Cursor cursor = AppGlobals.database.rawQuery(stringQuery, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    {
                        CallRecord item = new CallRecord();
                        item.recordId = cursor.getString(cursor.getColumnIndex("id"));
                        item.fileName = cursor.getString(cursor.getColumnIndex("fileName"));
                        item.phone = cursor.getString(cursor.getColumnIndex("phone"));
                        item.time = cursor.getString(cursor.getColumnIndex("time"));
                        item.type = cursor.getString(cursor.getColumnIndex("typ"));
                        item.readFlag = cursor.getInt(cursor.getColumnIndex("read"));
                        recordList.add(item);
                    }
                }
                // close cursor inside
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }

            CallRecordAdapter adapter = new CallRecordAdapter(recordList);
            recyclerView.setAdapter(adapter);

            dbHelper.close();
        } catch (Exception ex) {
        }

        // Runs even after an exception, with the no-data text and the count of rows read before
        // it.
        SmsHelper.toggleEmptyState(layoutNoData
                , recyclerView
                , SmsHelper.getString(R.string.no_data)
                , recordList.size());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume so that records saved while away appear.
        loadRecords();
        SmsHelper.saveTabPosition(SmsHelper.getString(R.string.call_recorder));
        // Registered again on each resume; any event passed to it reloads the list, whatever its
        // type.
        DialogHelper.setRecordingListener(new CallEventListener() {
            @Override
            public void onCallEvent(String eventType) {
                loadRecords();
            }
        });
        // NO gives the disabled text in red, and automatic and manual each get their own text.
        String recordMode= CallRecorderManager.getRecordMode();
        String description="";
        if(recordMode.equals("NO")){
            description=SmsHelper.getString(R.string.call_recorder)+" "+SmsHelper.getString(R.string.disable);
            switchDescription.setTextColor(Color.RED);
        }else{
            if(recordMode.equals("AUTO_RECORD_CALL")){
                description=SmsHelper.getString(R.string.call_recorder_automatic);
            }else{
                description=SmsHelper.getString(R.string.call_recorder_manual);
            }
        }

        switchDescription.setText(description);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops any recording still playing when the fragment leaves the screen.
        VoicePlayer.stopPlayback();
    }



}
