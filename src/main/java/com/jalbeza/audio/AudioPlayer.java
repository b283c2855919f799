/*
 * Wraps a single MediaPlayer in a lazily made singleton that plays one chapter's audio at a time.
 * AudioView fills the static paramMap with book, chapter, bible code, url and start time, then
 * calls play. play either resumes a paused player of the same url or prepares a new one. Once
 * prepareAsync finishes, onPrepared starts playback, sets the speed, updates the notification and
 * begins a one-second progress loop on the main looper. Each state change goes out as a local
 * broadcast with a status extra. Notification actions return through a receiver that init
 * registers once, and a finished chapter leads to a repeat, the next chapter or a stop for the
 * sleep timer.
 */
package com.jalbeza.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.bible.VerseManager;
import com.jalbeza.dto.AudioInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays one chapter's recorded audio at a time (paramMap tells which), tells the screen through
 * local "com.jalbeza.audio" broadcasts and keeps the playback notification current.
 */
public class AudioPlayer {
    public static final int STATUS_STOPPED = 0;
    public static final int STATUS_PREPARING = 1;
    public static final int STATUS_PLAYING = 2;
    public static final int STATUS_PAUSED = 3;
    /**
     * Shared with AudioView and read by the listeners. bookId and chapterId are boxed Integers
     * that several places unbox, so the static block seeds them with 0 before anything plays.
     */
    public static Map<String, Object> paramMap = new HashMap<>();
    private static AudioPlayer audioPlayer;
    public MediaPlayer mediaPlayer;
    /**
     * isPlaying and pause test this value, and play resumes only from STATUS_PAUSED.
     */
    public int playerStatus = STATUS_STOPPED;
    /**
     * 1 replays the finished chapter; any other value moves on. play reloads it from the
     * audio_repeat preference each time.
     */
    public int repeatMode = 0;
    private Context context;
    /**
     * The source of the current player. play compares it to choose between resuming and reloading,
     * and release clears it.
     */
    private String playingUrl;
    /**
     * Counts the chapters finished since play last prepared fresh audio; the chapter sleep timer
     * reads this count.
     */
    private int playedChapters;
    /**
     * Bound to the main looper, so the progress ticks run on the UI thread whichever thread posted
     * them.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    static {
        paramMap.put("bookId", 0);
        paramMap.put("chapterId", 0);
        paramMap.put("bibleCode", null);
    }

    public static AudioPlayer getInstance() {
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayer();
        }
        return audioPlayer;
    }

    public boolean isPlaying() {
        return mediaPlayer != null && playerStatus == STATUS_PLAYING;
    }

    /**
     * Plays paramMap's url from its startTime (ms); a paused player of the same url resumes.
     */
    public void play(Context context) {
        init(context);
        repeatMode = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getBoolean("audio_repeat", false) ? 1 : 0;
        String url = (String) paramMap.get("url");
        Object startTime = paramMap.get("startTime");
        int start = startTime == null ? 0 : (Integer) startTime;
        // startTime is consumed here. It is reset to 0 so that a later play, such as one from the
        // notification button, does not seek back to the same point.
        paramMap.put("startTime", 0);
        // Resumes only when paused on the same source. A stopped player, a new url or a null url
        // prepares from scratch.
        if (mediaPlayer != null && playerStatus == STATUS_PAUSED && url != null && url.equals(playingUrl)) {
            // A start of 0 keeps the paused position rather than rewinding.
            if (start > 0) {
                mediaPlayer.seekTo(start);
            }
            mediaPlayer.start();
            playerStatus = STATUS_PLAYING;
            sendStatus("onAudioStartPlay");
            MediaNotificationManager.getInstance().updatePlayButton(context, false);
            postProgress();
            return;
        }
        // A fresh start resets the sleep-timer count, so the chapter limit counts from this play.
        playedChapters = 0;
        prepare(url, start);
    }

    void init(Context context) {
        // Runs once; later calls keep the first application context and the single receiver.
        if (this.context != null) {
            return;
        }
        // The application context outlives any activity, so the receiver and the broadcasts keep
        // working after the screen that started playback is gone.
        this.context = context.getApplicationContext();
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_previous");
        filter.addAction("action_play");
        filter.addAction("action_next");
        filter.addAction("action_close");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                controlAudio(intent.getAction());
            }
        };
        // From API 33 the not-exported flag can be passed, which keeps these action broadcasts
        // within this app.
        if (Build.VERSION.SDK_INT >= 33) {
            this.context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(receiver, filter);
        }
    }

    /**
     * The notification's and headset's previous, play/pause, next and close.
     */
    void controlAudio(String action) {
        // Unboxing works even before any play, because the static block seeded both ids with 0.
        int bookId = (Integer) paramMap.get("bookId");
        int chapterId = (Integer) paramMap.get("chapterId");
        switch (action) {
            case "action_previous":
                playChapter(VerseManager.getPreviousBookChapterId(bookId, chapterId), true);
                break;
            case "action_next":
                playChapter(VerseManager.getNextBookChapterId(bookId, chapterId), true);
                break;
            case "action_play":
                // Toggles: pauses when playing, otherwise calls play, which resumes a paused
                // chapter or starts paramMap's url again.
                if (isPlaying()) {
                    pause();
                } else {
                    play(context);
                }
                break;
            case "action_close":
                // Stop releases the player and broadcasts onAudioStop before the notification and
                // media session are torn down; onDestroyApp is broadcast last.
                stop();
                MediaNotificationManager.getInstance().destroyNotification(context);
                MediaNotificationManager.getInstance().destroyMediaSession(context);
                sendStatus("onDestroyApp");
                break;
        }
    }

    /**
     * Plays another chapter of the same bible; showIt also turns the page to it.
     */
    void playChapter(int[] bookChapterId, boolean showIt) {
        // Null means there is no previous or next chapter. A chapter without an audio url likewise
        // leaves the current state as it is.
        if (bookChapterId == null) {
            return;
        }
        String bibleCode = (String) paramMap.get("bibleCode");
        AudioInfo audioInfo = VerseManager.getAudioUrl(context, bookChapterId[0], bookChapterId[1], bibleCode);
        if (audioInfo == null) {
            return;
        }
        // The ids are updated only after a url is found, so an unplayable chapter leaves them
        // unchanged.
        paramMap.put("bookId", bookChapterId[0]);
        paramMap.put("chapterId", bookChapterId[1]);
        File file = new File(AudioLink.getLocalFilePath(context), audioInfo.getFileName());
        if (showIt) {
            Intent intent = new Intent("com.jalbeza.audio");
            intent.putExtra("status", "onSelectChapter");
            intent.putExtra("bookId", bookChapterId[0]);
            intent.putExtra("chapterId", bookChapterId[1]);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
        // A downloaded file under getLocalFilePath wins over streaming, and a chapter change
        // always starts at 0.
        prepare(file.exists() ? file.getPath() : audioInfo.getAudioUrl(), 0);
    }

    void prepare(String url, final int startTime) {
        // Releasing first also stops the progress loop and clears playingUrl before the new url is
        // set.
        release();
        playingUrl = url;
        playerStatus = STATUS_PREPARING;
        sendStatus("onAudioStart");
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The start is applied here because seeking needs a prepared player.
                if (startTime > 0) {
                    mp.seekTo(startTime);
                }
                mp.start();
                // The speed from the audio_speed_key preference is applied after start on every
                // fresh preparation.
                setAudioSpeed(context, mp);
                playerStatus = STATUS_PLAYING;
                sendStatus("onAudioStartPlay");
                int bookId = (Integer) paramMap.get("bookId");
                int chapterId = (Integer) paramMap.get("chapterId");
                String[] bookNames = AudioLink.getBookNameArray((String) paramMap.get("bibleCode"));
                MediaNotificationManager notificationManager = MediaNotificationManager.getInstance();
                // bookId indexes the config's books array from 1, so bookId 1 reads bookNames[0],
                // and the title is that name followed by the chapter number.
                notificationManager.updateNotification(context, bookNames[bookId - 1] + " " + chapterId, false, bookId, chapterId);
                notificationManager.updatePlayButton(context, false);
                notificationManager.buildMediaSession(context);
                postProgress();
            }
        });
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                Intent intent = statusIntent("onBufferProgress");
                intent.putExtra("percent", percent);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                sendError("Audio error:" + what + "," + extra);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener and move to the next chapter.
                return true;
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onChapterCompletion();
            }
        });
        try {
            mediaPlayer.setDataSource(url);
            // prepareAsync returns at once, and onPrepared or onError follows later. A bad source
            // throws here and is reported the same way as a player error.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e("jalbeza", "play " + url, e);
            sendError("Audio error:" + e.getMessage());
        }
    }

    /**
     * Repeat plays the chapter again; otherwise the next chapter follows, unless the chapter
     * sleep timer (pref sleep_timer -1 or -2) has counted its chapters.
     */
    void onChapterCompletion() {
        // Repeat skips the status change and the sleep timer, so a repeating chapter loops until
        // it is paused or stopped.
        if (repeatMode == 1) {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
            return;
        }
        playerStatus = STATUS_STOPPED;
        sendStatus("onAudioCompletion");
        MediaNotificationManager.getInstance().updatePlayButton(context, true);
        playedChapters++;
        int sleepTimer = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getInt("sleep_timer", 0);
        // A negative sleep_timer counts chapters. With -2, the first completion makes
        // playedChapters 1 and the next chapter plays. The second makes it 2, which reaches 2, so
        // playback stops and the count restarts. Zero or positive values never stop playback here.
        if (sleepTimer < 0 && playedChapters >= -sleepTimer) {
            playedChapters = 0;
            return;
        }
        // showIt is false, so the next chapter plays without the screen being told to turn the
        // page.
        playChapter(VerseManager.getNextBookChapterId((Integer) paramMap.get("bookId"), (Integer) paramMap.get("chapterId")), false);
    }

    void postProgress() {
        // Clearing first keeps a single tick loop even when a tick is already pending.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The loop ends itself on pause or stop; play's resume path and onPrepared start
                // it again.
                if (!isPlaying()) {
                    return;
                }
                sendStatus("onAudioProgress");
                int position = mediaPlayer.getCurrentPosition();
                int duration = mediaPlayer.getDuration();
                if (duration > 0) {
                    // For example, position 75000 ms and duration 300000 ms give 25 percent and
                    // the text 1:15/5:0. Seconds are the remainder after whole minutes and are not
                    // zero-padded.
                    MediaNotificationManager.getInstance().updateProgress(context, 100 * position / duration,
                            position / 60000 + ":" + position / 1000 % 60 + "/" + duration / 60000 + ":" + duration / 1000 % 60);
                }
                handler.postDelayed(this, 1000);
            }
        }, 1000);
    }

    public void pause() {
        // Only a playing player pauses, so a call during preparation does nothing.
        if (mediaPlayer != null && playerStatus == STATUS_PLAYING) {
            mediaPlayer.pause();
            playerStatus = STATUS_PAUSED;
            sendStatus("onAudioPause");
            MediaNotificationManager.getInstance().updatePlayButton(context, true);
        }
    }

    public void stop() {
        // The bible code is read before release so the onAudioStop broadcast can carry it. With no
        // context, init never ran and no broadcast is sent.
        String bibleCode = (String) paramMap.get("bibleCode");
        release();
        if (context != null) {
            Intent intent = statusIntent("onAudioStop");
            intent.putExtra("bibleCode", bibleCode);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    void release() {
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        playerStatus = STATUS_STOPPED;
        // Clearing playingUrl makes the next play prepare afresh instead of resuming.
        playingUrl = null;
    }

    /**
     * Applies the saved speed (pref audio_speed_key, "0.75X" to "2X").
     */
    public void setAudioSpeed(Context context, MediaPlayer mediaPlayer) {
        String speed = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getString("audio_speed_key", "1X");
        try {
            // "1.5X" becomes 1.5f. If the value cannot be parsed or the player rejects the params,
            // the failure is logged and the speed stays as it was.
            mediaPlayer.setPlaybackParams(mediaPlayer.getPlaybackParams().setSpeed(Float.parseFloat(speed.replace("X", ""))));
        } catch (Exception e) {
            Log.e("jalbeza", "audio speed " + speed, e);
        }
    }

    Intent statusIntent(String status) {
        Intent intent = new Intent("com.jalbeza.audio");
        intent.putExtra("status", status);
        return intent;
    }

    void sendError(String message) {
        // Marks the player stopped but leaves it allocated; the next prepare or stop releases it.
        playerStatus = STATUS_STOPPED;
        Intent intent = statusIntent("onAudioError");
        intent.putExtra("errorMessage", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    void sendStatus(String status) {
        // Relies on the context that init stored, and play calls init before anything else.
        LocalBroadcastManager.getInstance(context).sendBroadcast(statusIntent(status));
    }
}
