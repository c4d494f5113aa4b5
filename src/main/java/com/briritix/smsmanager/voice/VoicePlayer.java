/*
 * Plays one voice file per instance and mirrors its state onto whatever controls were attached
 * through the chained setters. A MediaPlayer is made lazily on the first play and freed by release
 * on completion, on error and through the static stop helpers, so the next play starts from the
 * beginning. The static current marks the instance allowed to play, and play releases any other
 * one first. A shared main-thread handler reruns ticker every 100 ms while playing to move the
 * seek bar, the waveform and the time.
 */
package com.briritix.smsmanager.voice;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.controller.visualizer.MeekBarWaveformView;

import java.util.Locale;

/**
 * Plays one voice file into the controls of a player view (play and pause buttons, waveform with
 * a seek bar over it, elapsed time). Only one player plays at a time.
 */
public class VoicePlayer {
    /**
     * The instance that last started playing; stop clears it.
     */
    private static VoicePlayer current;
    /**
     * Bound to the main looper, so ticker's view updates run on the UI thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private Uri playUri;
    private String voiceFileName;
    private View playButton, pauseButton;
    private MeekBarWaveformView waveform;
    private SeekBar seekBar;
    private TextView timeView;
    /**
     * Null until play and again after release; every method that reads it checks for null first.
     */
    private MediaPlayer player;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once playback ends or pauses.
            if (player != null && player.isPlaying()) {
                showPosition(player.getCurrentPosition());
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * playUri is the file's path; the context and the layout holding the controls are not kept.
     */
    public VoicePlayer init(Context context, Uri playUri, String voiceFileName, FrameLayout layout) {
        this.playUri = playUri;
        this.voiceFileName = voiceFileName;
        return this;
    }

    public VoicePlayer setPlayButton(View view) {
        playButton = view;
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                play();
            }
        });
        // Matches the buttons to the current state, so controls bound during playback show pause.
        showPlaying(player != null && player.isPlaying());
        return this;
    }

    public VoicePlayer setPauseButton(View view) {
        pauseButton = view;
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pause();
            }
        });
        showPlaying(player != null && player.isPlaying());
        return this;
    }

    public VoicePlayer setWaveformAndSeek(MeekBarWaveformView waveform, SeekBar seekBar) {
        this.waveform = waveform;
        this.seekBar = seekBar;
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only the user's drags seek. Progress set by showPosition arrives with fromUser
                // false, so it does not seek the player back. Before the first play there is no
                // player, and a drag is ignored.
                if (fromUser && player != null) {
                    player.seekTo(progress);
                    showPosition(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        return this;
    }

    public VoicePlayer setTimeView(TextView timeView) {
        this.timeView = timeView;
        showPosition(player == null ? 0 : player.getCurrentPosition());
        return this;
    }

    /**
     * Starts, or resumes after a pause; any other playing player is stopped first.
     */
    public void play() {
        if (current != null && current != this) {
            current.release();
        }
        current = this;
        try {
            if (player == null) {
                player = new MediaPlayer();
                // The path string is handed to MediaPlayer, and prepare blocks until the file is
                // ready.
                player.setDataSource(playUri.toString());
                player.prepare();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        release();
                    }
                });
            }
            if (seekBar != null) {
                // The seek bar's range is the duration in milliseconds, the unit that showPosition
                // takes.
                seekBar.setMax(player.getDuration());
            }
            player.start();
            showPlaying(true);
            handler.post(ticker);
        } catch (Exception e) {
            // Any failure to open or start is logged with the file name, and the player is freed,
            // leaving the play button shown.
            SmsHelper.logInfo("play " + voiceFileName + " " + e);
            release();
        }
    }

    private void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        // Removing ticker freezes the display at the paused position; play posts it again.
        handler.removeCallbacks(ticker);
        showPlaying(false);
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Stops the playing player.
     */
    public static void stop() {
        if (current != null) {
            current.release();
            current = null;
        }
    }

    /**
     * Stops playing and frees every player kept for the voice views.
     */
    public static void stopPlayback() {
        stop();
        // SmsHelper.players may be null. Each kept player is released, whether it is playing or
        // not.
        if (SmsHelper.players != null) {
            for (VoicePlayer player : SmsHelper.players.values()) {
                player.release();
            }
        }
    }

    private void release() {
        handler.removeCallbacks(ticker);
        if (player != null) {
            try {
                // stop can throw in some player states, such as after an error; the exception is
                // ignored so that release still runs.
                player.stop();
            } catch (Exception e) {
            }
            player.release();
            player = null;
        }
        // The controls return to the play button and position zero.
        showPlaying(false);
        showPosition(0);
    }

    private void showPlaying(boolean playing) {
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void showPosition(int millis) {
        if (seekBar != null) {
            seekBar.setProgress(millis);
        }
        if (waveform != null) {
            int max = seekBar == null ? 0 : seekBar.getMax();
            // The waveform takes a fraction: 45000 ms of a 90000 ms file gives 0.5. With no seek
            // bar or a zero max, it stays at 0.
            waveform.setProgress(max > 0 ? (float) millis / max : 0f);
        }
        if (timeView != null) {
            int seconds = millis / 1000;
            // Shown as minutes and seconds: 125000 ms gives 125 s, which shows as "02:05"; minutes
            // are not capped at 99.
            timeView.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
        }
    }
}
