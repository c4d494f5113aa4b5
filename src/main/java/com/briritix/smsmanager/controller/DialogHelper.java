/*
 * Builds the app's small dialogs: choosing a message type for a number, playing, sharing or
 * deleting a recording, prompting to upgrade or rate, and picking a SIM. Most helpers inflate a
 * layout, wire click listeners that act and then dismiss, and show the dialog. Results go out
 * through DatabaseAccess, ChatActivity.activeSim, the static recordingListener or a caller's
 * dismiss listener rather than return values.
 */
package com.briritix.smsmanager.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.call_recorder.CallEventListener;
import com.briritix.smsmanager.chat.ChatActivity;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.database.DatabaseAccess;
import com.briritix.smsmanager.donate.DonateActivity;
import com.briritix.smsmanager.global.AppGlobals;
import com.briritix.smsmanager.voice.VoicePlayer;

/**
 * Static helpers that build dialogs on AppGlobals.currentActivity. Showing a Dialog needs a
 * context that can host a window, such as an Activity.
 */
public class DialogHelper {
    /**
     * Given the id of a recording after showPlayerDialog deletes it; while null nothing is
     * notified, and each setRecordingListener call replaces the previous listener.
     */
    static CallEventListener recordingListener;

    /**
     * Stores the chosen type's localized string for the phone number, so the saved value
     * depends on the app language.
     */
    public static void showMessageTypeDialog(final String number) {
        final Dialog dialog = new Dialog(AppGlobals.currentActivity);
        // requestFeature has to run before setContentView, or Android throws once content is set;
        // the other custom dialogs below keep the same order.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_message_typ);
        dialog.setCancelable(true);
        // setLayoutDirection exists only from API 17, so older devices keep their default; on
        // newer ones the dialog stays left-to-right even under a right-to-left locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        TextView textView = (TextView) dialog.findViewById(R.id.alertTitle);
        LinearLayout normalLayout = (LinearLayout) dialog.findViewById(R.id.layout_normal);
        LinearLayout bankLayout = (LinearLayout) dialog.findViewById(R.id.layout_bank);
        LinearLayout otherLayout = (LinearLayout) dialog.findViewById(R.id.layout_other);
        LinearLayout advertisementLayout = (LinearLayout) dialog.findViewById(R.id.layout_ads);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        Button btnOK = (Button) dialog.findViewById(R.id.btnOk);

        textView.setText(SmsHelper.getString(R.string.set_message_typ));

        // OK and Cancel only close the dialog, so no type is saved unless one of the four rows is
        // tapped.
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Each row saves its own type for number and closes the dialog in one tap.
        normalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatabaseAccess.savePhoneType(number, SmsHelper.getString(R.string.message_mim_normal));
                dialog.dismiss();
            }
        });
        bankLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatabaseAccess.savePhoneType(number, SmsHelper.getString(R.string.message_mim_bank));
                dialog.dismiss();
            }
        });
        otherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatabaseAccess.savePhoneType(number, SmsHelper.getString(R.string.message_mim_other));
                dialog.dismiss();
            }
        });
        advertisementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatabaseAccess.savePhoneType(number, SmsHelper.getString(R.string.message_mim_ads));
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        dialog.show();
    }

    /**
     * Plays a recording stored as folder/fileName.m4a and lets the user share or delete it; table
     * and id name the database row removed together with the file.
     */
    public static void showPlayerDialog(final String table, final String fileName, final String folder, final String title, final String id) {
        final Dialog dialog = new Dialog(AppGlobals.currentActivity);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_player);
        dialog.setCancelable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        TextView textView = (TextView) dialog.findViewById(R.id.txtTitle);

        FrameLayout playerView = (FrameLayout) dialog.findViewById(R.id.voice_place_holder);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        Button btnRemove = (Button) dialog.findViewById(R.id.btnRemove);
        Button btnShare = (Button) dialog.findViewById(R.id.btnShare);

        textView.setText("" + title);
        SmsHelper.setupVoicePlayer(fileName, true, playerView, folder);
        btnShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismissing first fires the dismiss listener, which stops playback before
                        // the share screen opens.
                        dialog.dismiss();

                        // The path is rebuilt with the .m4a extension, so fileName rec1 in folder
                        // notes becomes notes/rec1.m4a.
                        SmsHelper.sharePdf(folder + "/" + fileName + ".m4a", AppGlobals.currentActivity);

                    }
                }

        );
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Playback stops before the file is deleted, then the row whose id column equals
                // id is removed, and only after that is recordingListener given the id.
                VoicePlayer.stop();
                SmsHelper.deleteVoiceFile(folder + "/" + fileName + ".m4a");
                DatabaseAccess.deleteRows(table, "id", id);
                if (recordingListener != null) {
                    recordingListener.onCallEvent(id);
                }
                dialog.dismiss();
            }
        });
        // Because the dialog is cancelable, back presses and outside taps also end here, so every
        // way of closing stops playback.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                VoicePlayer.stop();
            }
        });
        dialog.show();
    }

    public static void setRecordingListener(CallEventListener listener) {
        recordingListener = listener;
    }

    /**
     * The upgrade prompt of the message list and the conversation. Its upgrade button opens
     * DonateActivity and finishes the current activity, as the menu's Upgrade does.
     */
    public static void showUpgradeDialog(Activity activity) {
        // Unlike the other helpers this uses the activity passed in, not
        // AppGlobals.currentActivity; Cancel has no listener and only closes the prompt.
        new AlertDialog.Builder(activity)
                .setMessage(R.string.upgrade_prompt)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.action_donate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SmsHelper.openActivity(DonateActivity.class);
                    }
                })
                .show();
    }

    /**
     * Asks for a rating with two icons; the dialog is built on AppGlobals.currentActivity while
     * the store is opened from the activity argument.
     */
    public static void showRatingDialog(final Activity activity) {
        final Dialog dialog = new Dialog(AppGlobals.currentActivity);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_ratting);
        // Not cancelable, so back presses and outside taps are ignored and only the two icons
        // close it.
        dialog.setCancelable(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        ImageView goodIcon = (ImageView) dialog.findViewById(R.id.imgGood);
        ImageView badIcon = (ImageView) dialog.findViewById(R.id.imgBad);

        goodIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The good icon closes the dialog and opens the app store with the tag rating; the
                // bad icon only closes it.
                SmsHelper.openAppStore(activity, "rating");
            }
        });
        badIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Stores the chosen SIM, 1 or 2, in the static ChatActivity.activeSim and closes the dialog;
     * the caller's listener runs on every dismissal, so activeSim already holds the choice when it
     * runs, and after a back press or outside tap the earlier value is kept.
     */
    public static void showSimDialog(DialogInterface.OnDismissListener onDismissListener) {
        final Dialog dialog = new Dialog(AppGlobals.currentActivity);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_select_sim);
        dialog.setCancelable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        }
        TextView textView = (TextView) dialog.findViewById(R.id.alertTitle);
        LinearLayout layoutSim1 = (LinearLayout) dialog.findViewById(R.id.layout_sim_1);
        LinearLayout layoutSim2 = (LinearLayout) dialog.findViewById(R.id.layout_sim_2);
        layoutSim1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActivity.activeSim = 1;
                dialog.dismiss();
            }
        });
        layoutSim2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActivity.activeSim = 2;
                dialog.dismiss();
            }
        });
        textView.setText(SmsHelper.getString(R.string.select_sim));
        dialog.setOnDismissListener(onDismissListener);
        dialog.show();
    }
}
