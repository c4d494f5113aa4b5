/*
 * Binds each cursor row of the message list to a row view that shows the contact name, snippet,
 * time, an unread mark and an avatar. Display settings are read once from preferences in the
 * constructor. bindView turns the row into a cached MessageThread through
 * MessageThread.getOrCreate and fills the holder's views from it. Row clicks and long clicks go to
 * the MessageItemListener with the bind-time cursor position and that thread.
 */
package com.briritix.smsmanager.message_list;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.command.HtmlEntityDecoder;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.contact.ContactInfo;
import com.briritix.smsmanager.controller.CircularTextView;
import com.briritix.smsmanager.controller.CursorRecyclerAdapter;
import com.briritix.smsmanager.global.AppGlobals;
import com.briritix.smsmanager.setting.PreferencesActivity;

public class MessageListAdapter extends CursorRecyclerAdapter<MessageListAdapter.MessageViewHolder> {
    private final Activity activity;
    private MessageItemListener listener;
    private boolean transformText = false;
    private int fontSize, avatarSize;

    public MessageListAdapter(Context context, Cursor cursor, String group, String query, MessageItemListener messageItemListener, Activity activity) {
        super(context, cursor, group, query);
        listener = messageItemListener;
        // The static field is overwritten by every new adapter, so it always refers to the one
        // built last; the fragment builds a new adapter on each reload.
        ContactUpdateTask.adapter = this;
        this.activity = activity;
        // Without an Activity the settings stay at false and 0, so snippets are shown as stored
        // and the layout's font size is kept.
        if (this.activity != null) {
            this.transformText = PreferencesActivity.isTransformTextEnabled(this.activity);
            this.fontSize = PreferencesActivity.getFontSize(this.activity);
            this.avatarSize = PreferencesActivity.getAvatarSize(this.activity);
        }
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new MessageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_message, viewGroup, false));
    }

    @Override
    public void bindView(MessageViewHolder messageViewHolder, Cursor cursor, String group, String query) {
        // This position is captured once for the click listeners below, so they report where the
        // row was at bind time, not the holder's later adapter position.
        final int position = cursor.getPosition();
        // With isSummary false the cache key is column 1 (thread_id) and the date is read from
        // column 3, which holds max(date) in grouped rows. A thread already cached only has its
        // date, snippet and read flag refreshed.
        final MessageThread thread = MessageThread.getOrCreate(AppGlobals.context, cursor, false, false);
        ContactInfo contactInfo = thread.getRecipients();
        final String contactName = thread.getContactName();
        final String address = thread.getAddress();


        // A size of 0 means no preference was read, so the layout's own text size stays.
        if (this.fontSize > 0) {
            messageViewHolder.descriptionView.setTextSize(this.fontSize);
        }


        messageViewHolder.imageView.setVisibility(View.VISIBLE);

        int read = thread.getRead();
        messageViewHolder.nameView.setText(contactName);
        // Only read == 1 gives the gray name and only read == 0 shows the unread mark. Any other
        // value gives a black name with the mark hidden.
        if (read == 1) {
            messageViewHolder.nameView.setTextColor(AppGlobals.context.getResources().getColor(R.color.color_font_gray));
        } else {
            messageViewHolder.nameView.setTextColor(AppGlobals.context.getResources().getColor(R.color.sms_black));
        }

        if (read == 0) {
            messageViewHolder.unreadMarkLayout.setVisibility(View.VISIBLE);
        } else {
            messageViewHolder.unreadMarkLayout.setVisibility(View.INVISIBLE);
        }


        CharSequence snippet = thread.getSnippet();
        // A row with no body shows the MMS conversation label instead.
        if (snippet == null) {
            snippet = AppGlobals.context.getString(R.string.mms_conversation);
        }
        if (this.transformText == true) {
            snippet = HtmlEntityDecoder.decodeNumericEntities(snippet);
        }
        messageViewHolder.descriptionView.setText(snippet);

        long date = thread.getDate();
        // The date is handed over as its decimal string.
        messageViewHolder.dateView.setText(SmsHelper.formatMessageTime("" + date, false));

        // A positive avatar index picks a bundled image. Otherwise the font icon is shown, and
        // bindContactAvatar receives both views and the recipient ids as text so it can fill them.
        if (contactInfo.getAvatarIndex() > 0) {
            messageViewHolder.imageView.setImageResource(ContactInfo.getAvatarResource(contactInfo.getAvatarIndex()));
            messageViewHolder.imageView.setVisibility(View.VISIBLE);
            messageViewHolder.fontIconView.setVisibility(View.GONE);
        } else {
            messageViewHolder.imageView.setVisibility(View.GONE);
            messageViewHolder.fontIconView.setVisibility(View.VISIBLE);
            SmsHelper.bindContactAvatar(AppGlobals.context, contactName, address, messageViewHolder.imageView, messageViewHolder.fontIconView, contactInfo, null, "" + thread.getRecipientIds());
        }


        // Listeners are replaced on every bind, so a recycled row reports its new thread and
        // position.
        messageViewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClick(view, position, thread);
            }
        });

        messageViewHolder.rootLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onItemLongClick(v, position, thread);
                // Consumed, so the release does not also click the row.
                return true;
            }
        });
    }


    /**
     * Child views are looked up once when the row is inflated and reused on every bind.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView nameView;
        public TextView dateView;
        public TextView descriptionView;
        ImageView imageView;
        LinearLayout contentLayout;
        LinearLayout unreadMarkLayout;
        LinearLayout rootLayout;
        CircularTextView fontIconView;

        public MessageViewHolder(View view) {
            super(view);
            this.nameView = view.findViewById(R.id.txtName);
            this.dateView = view.findViewById(R.id.txtDateTime);
            this.descriptionView = view.findViewById(R.id.txtDescription);
            this.rootLayout = view.findViewById(R.id.layout_root);
            this.contentLayout = view.findViewById(R.id.content_main);
            this.fontIconView = view.findViewById(R.id.txtFontIcon);
            this.imageView = view.findViewById(R.id.imgNavProfile);
            this.unreadMarkLayout = view.findViewById(R.id.layout_online);
        }

        @Override
        public void onClick(View view) {
        }
    }
}
