package com.briritix.smsmanager.chat;

import android.provider.Telephony.TextBasedSmsColumns;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.controller.NoteView;
import com.briritix.smsmanager.database.DatabaseAccess;

import java.util.ArrayList;

/**
 * The messages of one conversation as bubbles: received ones on the left, sent ones and drafts on
 * the right, each with its date, its note (NoteView) and the add-note icon. Holds the given list
 * by reference.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.MessageHolder> {
    private static final int TYPE_RECEIVED = 1;
    private static final int TYPE_SENT = 2;

    private final ArrayList<ChatMessage> messages;
    private final MessageActionListener listener;

    public ChatAdapter(ArrayList<ChatMessage> messages, MessageActionListener listener) {
        this.messages = messages;
        this.listener = listener;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public int getItemViewType(int position) {
        return messages.get(position).getDirection() == 1 ? TYPE_RECEIVED : TYPE_SENT;
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_RECEIVED ? R.layout.chat_item_received : R.layout.chat_item_sent;
        return new MessageHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(final MessageHolder holder, int position) {
        final ChatMessage message = messages.get(position);
        if (message.isMms() && message.getBody().length() == 0) {
            holder.bodyText.setText(R.string.mms_conversation);
        } else {
            holder.bodyText.setText(message.getBody());
        }
        String date = SmsHelper.formatMessageTime("" + message.getDate(), false);
        if (message.getMsgType() == TextBasedSmsColumns.MESSAGE_TYPE_DRAFT) {
            date = holder.itemView.getContext().getString(R.string.chat_draft) + " " + date;
        }
        holder.dateText.setText(date);
        // The note is read by the message key; its voice file is <notes folder>/<key>.m4a.
        holder.noteView.setNote(message.getDirection() == 2 ? 128 : 0,
                DatabaseAccess.getNoteContent(message.getKey()), message.getKey());
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onMessageAction(view, holder.getAdapterPosition(), message, view.getId());
            }
        };
        holder.addNoteImage.setOnClickListener(click);
        holder.bubble.setOnClickListener(click);
    }

    public static class MessageHolder extends RecyclerView.ViewHolder {
        TextView bodyText, dateText;
        NoteView noteView;
        ImageView addNoteImage;
        View bubble;

        public MessageHolder(View view) {
            super(view);
            bubble = view.findViewById(R.id.chat_layoutBubble);
            bodyText = view.findViewById(R.id.chat_txtBody);
            dateText = view.findViewById(R.id.chat_txtDate);
            noteView = view.findViewById(R.id.chat_noteView);
            addNoteImage = view.findViewById(R.id.imgAddNote);
        }
    }
}
