/*
 * Stand-in for the emoji library's edit text
 * (hani.momanii.supernova_emoji_library.Helper.EmojiconEditText), which no registry serves: the
 * message box that EmojiPopup inserts emoji into. Emoji are plain Unicode text here.
 */
package hani.momanii.supernova_emoji_library.Helper;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

public class EmojiconEditText extends AppCompatEditText {

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
