package com.jalbeza.bible;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.jalbeza.util.ColorMap;

/**
 * Every screen: the theme chosen in the settings, or a MaterialComponents one for the screens
 * whose layouts need it (isMaterial, set before onCreate).
 */
public class BaseActivity extends AppCompatActivity {
    protected boolean isMaterial = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(isMaterial ? R.style.AppTheme_Material : ColorMap.getInstance(this).getAppThemeResource());
        super.onCreate(savedInstanceState);
    }
}
