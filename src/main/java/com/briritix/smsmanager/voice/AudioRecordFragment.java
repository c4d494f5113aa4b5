/*
 * Records a voice note from the microphone to an .m4a file in AppGlobals.notesDir, named after the
 * static fileName, and plays it back. The recorder, player, handler and file path are static, so
 * they are shared by every instance and by the static release methods. One Runnable on the shared
 * handler drives the elapsed-time display for both recording and playback, and it ends a recording
 * at 3 minutes. Each record tap configures a fresh recorder and each play tap builds a fresh
 * player, because stop, pause and completion release them.
 */
package com.briritix.smsmanager.voice;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.global.AppGlobals;
import com.briritix.smsmanager.global.BaseFragment;

import java.io.File;
import java.io.IOException;

public class AudioRecordFragment extends BaseFragment {

    /**
     * Shared with the static releasePlayer, so playback started here can be stopped from outside
     * this fragment.
     */
    public static MediaPlayer player;

    /**
     * Must be set before onCreateView, which builds filePath from it. For example, "note1" gives
     * notesDir + "/note1.m4a".
     */
    public static String fileName;
    /**
     * Static so that the static setupRecorder can point each new recorder at the current note.
     */
    private static String filePath;
    /**
     * True only between a successful recorder.start() and stopRecording. stopRecording does
     * nothing while it is false.
     */
    private boolean recording;
    /**
     * True while a player started by the play button is running. onStop uses it to decide whether
     * to stop that player.
     */
    private boolean playing;

    //  on-activity vars...
    ImageView recordButton;
    ImageView playButton;
    ImageView stopButton;
    ImageView recIcon;
    ImageView pauseButton;

    TextView timeText;
    TextView descriptionText;
    View rootView;

    private static MediaRecorder recorder;
    /**
     * One handler serves all instances. The timer clears every callback on it before posting
     * itself again, so ticks do not pile up.
     */
    private static Handler handler = new Handler();
    /**
     * Wall-clock time of the last startTimer call; the display shows the time elapsed since then.
     */
    long startTime = 0;

    LinearLayout timeLayout;


    Runnable timer = new Runnable() {
        @Override
        public void run() {
            long millis = System.currentTimeMillis() - startTime;
            int seconds = (int) (millis / 1000);
            int minutes = seconds / 60;
            seconds = seconds % 60;
            // For example, 65432 ms elapsed gives 1 minute, 5 seconds and 43 hundredths, shown as
            // 01:05:43 after SmsHelper.latinToPersianDigits.
            millis = millis % 1000 / 10;


            timeText.setText(SmsHelper.latinToPersianDigits(String.format("%02d:%02d:%02d", minutes, seconds, millis)));
            // At 3 minutes this tick calls stopRecording and does not post itself again, so the
            // display stops. During playback stopRecording does nothing, yet the timer still stops
            // here.
            if(minutes >= 3) {
                try {
                    stopRecording(recorder);
                    return;
                } catch (Exception e) {
                    Log.i("pppp", "error on stop recorder=>" + e);
                }
            }
            // Clears everything queued on the shared handler, not just this Runnable, before
            // scheduling the next tick 100 ms later.
            handler.removeCallbacksAndMessages(null);
            handler.removeCallbacks(null);
            handler.postDelayed(this, 100);
        }
    };

    public AudioRecordFragment() {
    }

    /**
     * Goes through setupRecorder, which releases any existing recorder before configuring the new
     * one on filePath.
     */
    static void resetRecorder() {
        setupRecorder();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.activity_recording, container, false);

        recordButton = (ImageView) rootView.findViewById(R.id.imgRecord);
        playButton = (ImageView) rootView.findViewById(R.id.imgPlay);
        pauseButton = (ImageView) rootView.findViewById(R.id.imgPause);
        stopButton = (ImageView) rootView.findViewById(R.id.imgStop);
        recIcon = (ImageView) rootView.findViewById(R.id.imgRecIcon);

        timeText = (TextView) rootView.findViewById(R.id.txtShowTime);
        descriptionText = (TextView) rootView.findViewById(R.id.txtDescription);

        timeLayout = (LinearLayout) rootView.findViewById(R.id.layout_show_time);

        //  create directory for notes if not exists...
        File file = new File(AppGlobals.notesDir);
        // mkdirs also creates any missing parent folders.
        if(!file.exists())
            file.mkdirs();

        // filePath is static, so the last fragment to create its view sets the path used by every
        // recorder configured afterwards.
        filePath = file + "/" + fileName + ".m4a";

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //  stop previous playing recording...
                try {
                    // Any playback is stopped and its player released before recording starts.
                    if(player != null) {
                        playing = false;
                        player.stop();
                        player.release();
                        resetRecorder();
                    }
                } catch (Exception e) {   }


                // Without RECORD_AUDIO this tap only asks for permission. Nothing is recorded
                // until the user taps again after granting it.
                if(!hasRecordPermission()) {
                    requestRecordPermission();
                } else {
                    // A fresh recorder is needed for each recording, because a stopped or released
                    // MediaRecorder must be configured again before prepare.
                    resetRecorder();
                    try {
                        descriptionText.setText(SmsHelper.getString(R.string.voice_record_recording));
                        recIcon.setVisibility(View.VISIBLE);
                        recordButton.setVisibility(View.GONE);
                        stopButton.setVisibility(View.VISIBLE);
                        playButton.setVisibility(View.INVISIBLE);
                        pauseButton.setVisibility(View.GONE);

                        // prepare must succeed before start can be called. Its failures are
                        // handled by the two catches below.
                        recorder.prepare();
                        try {
                            recorder.start();
                        } catch (Exception exc) {
                            // A failed start leaves the controls idle, with no timer.
                            stopButton.setVisibility(View.GONE);
                            recordButton.setVisibility(View.VISIBLE);
                            recIcon.setVisibility(View.INVISIBLE);
                            updateControls();
                            return;
                        }

                        // The flag and the timer are set only after start succeeds, so a failed
                        // start leaves stopRecording with nothing to do.
                        recording = true;
                        startTimer();

                        recIcon.setVisibility(View.VISIBLE);
                    } catch (IllegalStateException e) {
                        // prepare throws IllegalStateException when the recorder is not in a state
                        // that allows it. The description then returns to its idle text.
                        descriptionText.setText(SmsHelper.getString(R.string.voice_record_description));
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopRecording(recorder);
            }
        });

        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(player != null) {
                    // Playback is stopped and released rather than paused, so the next play tap
                    // starts from the beginning with a new player.
                    handler.removeCallbacks(timer);
                    player.stop();
                    player.release();
                    playing = false;
                    resetRecorder();
                }

                pauseButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Refreshes the controls from whether the file exists before playback starts.
                updateControls();

                // A new player for each tap; if prepare fails, it is released and nothing plays.
                player = new MediaPlayer();
                try {
                    player.setDataSource(filePath);
                    player.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    player.release();
                    return;
                }

                player.start();
                playing = true;
                playButton.setVisibility(View.GONE);
                pauseButton.setVisibility(View.VISIBLE);
                // The timer restarts from zero and shows playback time until completion or the
                // pause tap removes it.
                startTimer();

                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        // On completion the player is released, the timer stops and the controls
                        // return to their ready-to-play state.
                        handler.removeCallbacks(timer);
                        mediaPlayer.release();
                        playing = false;
                        pauseButton.setVisibility(View.GONE);
                        playButton.setVisibility(View.VISIBLE);
                    }
                });
            }
        });

        return rootView;
    }

    /**
     * Acts only while recording. Releases the recorder and configures a new one so the next record
     * tap can prepare it; a stop that fails drops the unusable file.
     */
    private void stopRecording(MediaRecorder recorder) {

        try {
            if(recording) {
                stopButton.setVisibility(View.GONE);
                recordButton.setVisibility(View.VISIBLE);

                // Cleared before stop, so a later call from the timer or onStop returns without
                // touching the released recorder.
                recording = false;
                try {
                    recorder.stop();
                } catch (RuntimeException e) {
                    // Stopped right after the start: nothing usable was recorded.
                    SmsHelper.deleteVoiceFile(filePath);
                }
                recorder.release();
                AudioRecordFragment.setupRecorder();

                handler.removeCallbacks(timer);
                // Play is shown only if a file remains, which is not the case after a failed stop
                // deleted it.
                updateControls();
            }
        } catch (Exception e) {   }
    }

    /**
     * Sets the idle controls from whether a file exists at filePath: either play with the recorded
     * text, or no play with the instructions.
     */
    private void updateControls() {
        if(SmsHelper.fileExists(filePath)) {
            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
            recIcon.setVisibility(View.INVISIBLE);

            descriptionText.setText(SmsHelper.getString(R.string.voice_record_recorded));
            rootView.invalidate();
        } else {
            playButton.setVisibility(View.INVISIBLE);
            pauseButton.setVisibility(View.GONE);
            descriptionText.setText(SmsHelper.getString(R.string.voice_record_description));
        }
    }


    /**
     * Mono AAC in an MPEG-4 container at 44.1 kHz and 96 kbps; 180000 ms is 3 minutes. filePath
     * must be set first. The recorder it replaces is released.
     */
    private static void setupRecorder() {
        if(recorder != null)
            recorder.release();
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setAudioChannels(1);
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioEncodingBitRate(96000);
        recorder.setOutputFile(filePath);
        recorder.setMaxDuration(180000); // (ms) = (s) *1000
    }


    /**
     * Asks for storage and microphone together with request code 1, which is the code
     * onRequestPermissionsResult checks.
     */
    private void requestRecordPermission() {
        ActivityCompat.requestPermissions(this.getActivity(), new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Results follow the order of the request: index 0 is storage and index 1 is the
        // microphone. Both branches are empty, so a grant changes nothing until the next record
        // tap.
        if(requestCode == 1 && grantResults.length > 0) {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            }
            if(grantResults[1] == PackageManager.PERMISSION_GRANTED) {

            }
        }
    }

    /**
     * Checks RECORD_AUDIO only, against the application context.
     */
    public boolean hasRecordPermission() {
        if(ContextCompat.checkSelfPermission(AppGlobals.context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED)
            return true;
        else
            return false;
    }

    /**
     * Posts the first tick at once; later ticks post themselves again every 100 ms.
     */
    private void startTimer() {
        startTime = System.currentTimeMillis();
        handler.postDelayed(timer, 0);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Leaving the screen ends a recording through stopRecording, which keeps the file, and
        // stops and releases a running player.
        if(recording || playing) {
            handler.removeCallbacks(timer);
            stopRecording(recorder);
            if(playing) {
                player.stop();
                player.release();
                playing = false;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume shows the idle controls. onStop has already ended any recording, so this
        // matches the recorder's state.
        stopButton.setVisibility(View.GONE);
        recordButton.setVisibility(View.VISIBLE);

        updateControls();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    /**
     * Removes the fragment through the current activity's support fragment manager. commit throws
     * IllegalStateException once the activity has saved its state, and such errors are only
     * logged.
     */
    public static void removeFragment(Fragment fragment) {
        if(fragment != null) {
            try {
                AppGlobals.currentActivity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            } catch (Exception exc) {
                Log.i("pppp", "onDestroyView Exception=>" + exc);
            }
        }
    }

    //  stops and releases a running recorder
    public static void releaseRecorder() {
        try {

            // Setting the field to null afterwards lets the next setupRecorder skip releasing a
            // recorder that is already released.
            if(recorder != null) {
                try {
                    recorder.stop();
                } catch (RuntimeException e) {
                    // Only set up, or stopped right after the start: still released below.
                }
                recorder.release();
                recorder = null;

                // Also cancels the shared display timer, along with any other callback on the
                // handler.
                handler.removeCallbacksAndMessages(null);
                handler.removeCallbacks(null);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Stops and releases the player, configures a fresh recorder on the current filePath, and
     * clears the shared handler, which cancels the display timer.
     */
    public static void releasePlayer() {
        try {
            if(player != null) {
                player.stop();
                player.release();
                setupRecorder();

                handler.removeCallbacksAndMessages(null);
                handler.removeCallbacks(null);
            }
        } catch (Exception e) {
        }
    }
}
