/*
 * Holds app-wide static settings: a book-number flag read from config at class load, and integer
 * codes for audio type and real-audio variant.
 */
package com.jalbeza.setting;

import com.jalbeza.util.Util;

public class BibleConfig {

    public static boolean useBookNumber = Util.getBoolConfigValue("USE_BOOK_NUMBER");

    /**
     * Real Audio Type.
     */
    public static int AUDIO_TYPE_REAL = 0;
    public static int AUDIO_TYPE_TTS = 1;
    public static int AUDIO_TYPE_NONE = 2;

    public static int REAL_AUDIO_DRAMA = 0;
    public static int REAL_AUDIO_NONDRAMA = 1;
}
