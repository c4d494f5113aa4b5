/*
 * Shows a message's attached note: a pin image chosen by message type, above either a text note or
 * a voice player, or nothing when there is no note. Every constructor inflates the same layout,
 * and setNote switches which parts are visible.
 */
package com.briritix.smsmanager.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.global.AppGlobals;

public class NoteView extends LinearLayout {
    LinearLayout noteContent;
    RelativeLayout noteLayout;
    ImageView pinImage;
    FrameLayout voicePlaceHolder;
    TextView noteText;

    public NoteView(Context context) {
        super(context);
        initViews(context);
    }

    public NoteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public NoteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the layout's children become children of this view and the
        // lookups below search inside it.
        View v = inflater.inflate(R.layout.layout_note, this, true);
        voicePlaceHolder = (FrameLayout) v.findViewById(R.id.notes_place_holder);
        noteLayout = (RelativeLayout) v.findViewById(R.id.layout_note);
        noteText = (TextView) v.findViewById(R.id.txtNote);
        pinImage = (ImageView) v.findViewById(R.id.imgPin);
        noteContent = (LinearLayout) v.findViewById(R.id.layout_note_content);
        invalidate();
    }

    /**
     * messageType 128 selects the blue pin and any other value the green one. note must not be
     * null, because equals is called on it.
     */
    public void setNote(int messageType, final String note, String voicePath) {
        if (messageType == 128) {
            pinImage.setImageResource(R.drawable.chasb_blue);
        } else {
            pinImage.setImageResource(R.drawable.chasb_green);
        }
        // The literal strings NULL and VOICE are markers: NULL hides the whole note, VOICE shows a
        // player, and any other text is shown as the note itself, so Call back gives a visible
        // text note with the player hidden.
        if (note.equals("NULL")) {
            noteLayout.setVisibility(GONE);
        } else if (note.equals("VOICE")){
            noteLayout.setVisibility(VISIBLE);
            voicePlaceHolder.setVisibility(VISIBLE);
            noteText.setVisibility(GONE);
            // The voice file is looked up under AppGlobals.notesDir; string concatenation turns a
            // null voicePath into the text null.
            SmsHelper.setupVoicePlayer("" + voicePath, false, voicePlaceHolder, AppGlobals.notesDir);
        }else{
            noteLayout.setVisibility(VISIBLE);
            voicePlaceHolder.setVisibility(GONE);
            noteText.setVisibility(VISIBLE);
            noteText.setText(note);
        }
        invalidate();
    }
}
