/*
 * Shows stored call recordings as rows of adapter_call_record, one per CallRecord in the list the
 * adapter is given. Each row gets the contact name for the number, the recorded time, an avatar,
 * an incoming or outgoing icon and an unread marker. Tapping a row opens the player dialog and
 * marks the record read both in the database and in the item, so the marker stays hidden when the
 * row is bound again.
 */
package com.briritix.smsmanager.call_recorder.view;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.controller.CircularTextView;
import com.briritix.smsmanager.controller.DialogHelper;
import com.briritix.smsmanager.database.DatabaseAccess;
import com.briritix.smsmanager.global.AppGlobals;

import java.util.ArrayList;

public class CallRecordAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The list passed to the constructor is used as is; getItemCount and bindRecord read it
     * directly.
     */
    private ArrayList<CallRecord> records = new ArrayList<CallRecord>();

    public CallRecordAdapter(ArrayList<CallRecord> records) {
        this.records = records;
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class RecordViewHolder extends RecyclerView.ViewHolder {
        public TextView nameText, descriptionText;
        LinearLayout rootLayout;
        CircularTextView fontIconView;
        ImageView imageView, imgInOut;
        LinearLayout contentLayout, unreadMarkLayout;

        /**
         * Looks up each view once per inflated row so that binding doesn't search the layout
         * again.
         */
        public RecordViewHolder(View view) {
            super(view);
            rootLayout = (LinearLayout) view.findViewById(R.id.layout_root);
            nameText = (TextView) view.findViewById(R.id.txtName);
            descriptionText = (TextView) view.findViewById(R.id.txtDescription);
            contentLayout = (LinearLayout) view.findViewById(R.id.content_main);
            fontIconView = (CircularTextView) view.findViewById(R.id.txtFontIcon);
            imageView = (ImageView) view.findViewById(R.id.imgNavProfile);
            imgInOut = (ImageView) view.findViewById(R.id.imgInOut);
            unreadMarkLayout = (LinearLayout) view.findViewById(R.id.layout_online);
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                            int viewType) {
        // create a new view
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder creates only RecordViewHolder instances.
        bindRecord(((RecordViewHolder) holder), position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return this.records.size();
    }

    public RecordViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_call_record, parent, false);
        return new RecordViewHolder(v);
    }

    public void bindRecord(final RecordViewHolder holder, int position) {
        final CallRecord item = records.get(position);
        // Get phone number
        final String phone = item.phone;
        // The name comes from the contacts lookup for the stored number, and the same name goes to
        // the player dialog.
        final String name = SmsHelper.getContactName(AppGlobals.context, phone);

        holder.nameText.setText(name);
        holder.descriptionText.setText(SmsHelper.getString(R.string.recorded) + " "
                + SmsHelper.formatMessageTime(item.time, true));

        // Both avatar views are reset on every bind because holders are reused, and
        // bindContactAvatar then gets both.
        holder.imageView.setVisibility(View.GONE);
        holder.fontIconView.setVisibility(View.VISIBLE);

        SmsHelper.bindContactAvatar(AppGlobals.context, name, phone, holder.imageView, holder.fontIconView
                , null, null, null);

        // Any type other than INCOMING_CALL shows the outgoing icon.
        if (item.type.equals("INCOMING_CALL")) {
            holder.imgInOut.setImageResource(R.drawable.messages_in);
        } else {
            holder.imgInOut.setImageResource(R.drawable.messages_out);
        }


        // Opening the player writes read=1 only while readFlag is 0, and it hides the unread
        // marker.
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog gets this record's table name, file name, directory and row id.
                DialogHelper.showPlayerDialog("call_record", item.fileName, AppGlobals.callRecordDirectory, name, item.recordId);
                if (item.readFlag == 0) {
                    DatabaseAccess.saveValue("call_record", "read", "id", item.recordId, "1");
                    item.readFlag = 1;
                }
                holder.unreadMarkLayout.setVisibility(View.GONE);
            }
        });

        // Set in both branches because a reused row keeps the marker state of the record it showed
        // before.
        if (item.readFlag == 0) {
            holder.unreadMarkLayout.setVisibility(View.VISIBLE);
        } else {
            holder.unreadMarkLayout.setVisibility(View.GONE);
        }
    }

}
