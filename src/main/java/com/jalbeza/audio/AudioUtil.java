package com.jalbeza.audio;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalbeza.bible.R;

/**
 * This edition's settings: Chinese with English beside it, and the Chinese recorded audio.
 */
public class AudioUtil {

    /**
     * On the first start, the Chinese bible first and the English one second.
     */
    public static void initConfig(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
        if (preferences.getString("first_bible_code", null) == null) {
            preferences.edit().putString("first_bible_code", "cmn").putString("second_bible_code", "en").commit();
        }
    }

    /**
     * The chapter's mp3 of the "Chinese" audio entry of the config.
     */
    public static String getChineseAudio(Context context, Integer bookId, Integer chapterId) {
        return context.getString(R.string.audio_url, bookId, chapterId);
    }
}
