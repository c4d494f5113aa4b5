package com.briritix.smsmanager.global;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

/**
 * Click listeners for contact avatars (G.clickHelper).
 */
public class ClickHelper {

    /**
     * A tap shows the contact's photo in a dialog, zoom times the size of the tapped avatar, with
     * title above it when one is given. Without a photo the tap does nothing.
     */
    public View.OnClickListener createClickListener(final Context context, final ImageView imageView, final Bitmap photo,
                                                    final int zoom, final String title) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (photo == null) {
                    return;
                }
                // Avatars in lists are bound with the application context, which can't hold a dialog.
                Context dialogContext = context instanceof Activity ? context : G.currentActivity;
                ImageView image = new ImageView(dialogContext);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setImageBitmap(photo);
                int size = Math.max(imageView.getWidth(), view.getWidth()) * zoom;
                Dialog dialog = new Dialog(dialogContext);
                if (title == null) {
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                } else {
                    dialog.setTitle(title);
                }
                dialog.setContentView(image, new ViewGroup.LayoutParams(size, size));
                dialog.show();
            }
        };
    }
}
