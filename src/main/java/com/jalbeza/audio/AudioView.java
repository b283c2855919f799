/*
 * A panel for one bible chapter's audio, whose public fields the caller fills before use. For
 * recorded audio, it writes its chapter, bible code and source into AudioPlayer's shared paramMap
 * and calls play. It pauses when its chapter is the one playing, lets the seek bar move the player
 * while the player holds this chapter, and starts a DownloadTask whose progress it rebroadcasts as
 * onDownloadStatus. For read-aloud, it only broadcasts onClickSpeakPlay.
 */
package com.jalbeza.audio;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.bible.R;
import com.jalbeza.setting.BibleConfig;

import java.io.File;

/**
 * One bible's audio panel: recorded audio (play, progress, download) or read-aloud (play).
 */
public class AudioView extends LinearLayout {
    public String bibleCode;
    public int bookId;
    public int chapterId;
    public String filePath;
    public String downloadUrl;
    public String fileName;
    /**
     * Where the next play starts, in ms.
     */
    public int startPlayTime;
    /**
     * The type passed to buildView. Any value other than AUDIO_TYPE_REAL is handled as read-aloud.
     */
    private int audioType;

    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void buildView(int audioType) {
        this.audioType = audioType;
        LayoutInflater.from(getContext()).inflate(R.layout.audio_view, this, true);
        findViewById(R.id.audioPlay).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlayAudio();
            }
        });
        // Read-aloud hides progress, duration and download and leaves only the play button. The
        // seek and download listeners are then never set.
        if (audioType != BibleConfig.AUDIO_TYPE_REAL) {
            findViewById(R.id.music_progress).setVisibility(GONE);
            findViewById(R.id.music_duration).setVisibility(GONE);
            findViewById(R.id.audioDownload).setVisibility(GONE);
            return;
        }
        ((SeekBar) findViewById(R.id.music_progress)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                AudioPlayer audioPlayer = AudioPlayer.getInstance();
                if (fromUser && isPlayingThis() && audioPlayer.mediaPlayer != null) {
                    // Progress maps linearly onto the length: max 100, progress 50 and a 200000 ms
                    // duration seek to 100000 ms. The fromUser check keeps progress set from code
                    // from seeking.
                    audioPlayer.mediaPlayer.seekTo(audioPlayer.mediaPlayer.getDuration() * progress / seekBar.getMax());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        findViewById(R.id.audioDownload).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                download();
            }
        });
    }

    public int getAudioType() {
        return audioType;
    }

    boolean isPlayingThis() {
        // The boxed ids from paramMap compare by value against this panel's ints, which equals
        // autoboxes.
        return bibleCode != null && bibleCode.equals(AudioPlayer.paramMap.get("bibleCode"))
                && AudioPlayer.paramMap.get("bookId").equals(bookId) && AudioPlayer.paramMap.get("chapterId").equals(chapterId);
    }

    /**
     * Plays this panel's chapter, from the downloaded file when there is one; a tap while it plays
     * pauses it.
     */
    public void startPlayAudio() {
        if (audioType != BibleConfig.AUDIO_TYPE_REAL) {
            Intent intent = new Intent("com.jalbeza.audio");
            intent.putExtra("status", "onClickSpeakPlay");
            intent.putExtra("bibleCode", bibleCode);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            return;
        }
        AudioPlayer audioPlayer = AudioPlayer.getInstance();
        // A tap on the chapter that is playing pauses it. A tap on another panel starts that
        // panel's chapter in place of the current one.
        if (audioPlayer.isPlaying() && isPlayingThis()) {
            audioPlayer.pause();
            return;
        }
        File file = new File(filePath, fileName);
        AudioPlayer.paramMap.put("bookId", bookId);
        AudioPlayer.paramMap.put("chapterId", chapterId);
        AudioPlayer.paramMap.put("bibleCode", bibleCode);
        // A downloaded file in filePath wins over downloadUrl.
        AudioPlayer.paramMap.put("url", file.exists() ? file.getPath() : downloadUrl);
        AudioPlayer.paramMap.put("startTime", startPlayTime);
        // Cleared so that only the first play after it was set starts mid-chapter.
        startPlayTime = 0;
        audioPlayer.play(getContext());
    }

    void download() {
        // The ids and code are copied when the download starts, so its status broadcasts name that
        // chapter even if the panel later shows another.
        final int taskBookId = bookId;
        final int taskChapterId = chapterId;
        final String taskBibleCode = bibleCode;
        DownloadTask downloadTask = new DownloadTask();
        downloadTask.downloadUrl = downloadUrl;
        downloadTask.filePath = filePath;
        downloadTask.fileName = fileName;
        DownloadTask.paramMap.put("bibleCode", taskBibleCode);
        downloadTask.downloadListener = new DownloadListener() {
            @Override
            public void onDownloadStatus(Object... values) {
                Intent intent = new Intent("com.jalbeza.audio");
                intent.putExtra("status", "onDownloadStatus");
                intent.putExtra("param", values);
                intent.putExtra("bookId", taskBookId);
                intent.putExtra("chapterId", taskChapterId);
                intent.putExtra("bibleCode", taskBibleCode);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
            }
        };
        downloadTask.execute();
    }
}
