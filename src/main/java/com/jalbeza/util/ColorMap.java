/*
 * Maps the "theme" value saved in the "BIBLE" preferences to a style resource. THEME_DARK gives
 * the dark style; any other value, including a missing one, gives the light style. Each
 * getInstance call builds a new object, and the preference is read on every call.
 */
package com.jalbeza.util;

import android.content.Context;

import com.jalbeza.bible.R;

/**
 * The app's theme as chosen in FontColorSettingActivity (pref "theme": 0 light, 1 dark).
 */
public class ColorMap {
    public static final int THEME_LIGHT = 0;
    public static final int THEME_DARK = 1;
    private final Context context;

    private ColorMap(Context context) {
        // Keeps the application context, so holding a ColorMap does not hold on to the activity
        // passed in.
        this.context = context.getApplicationContext();
    }

    public static ColorMap getInstance(Context context) {
        return new ColorMap(context);
    }

    public int getAppThemeResource() {
        int theme = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE).getInt("theme", THEME_LIGHT);
        return theme == THEME_DARK ? R.style.AppTheme_Dark : R.style.AppTheme_Light;
    }
}
