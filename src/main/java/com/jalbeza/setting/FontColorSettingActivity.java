/*
 * Edits four display settings stored in the "BIBLE" preferences: font size, theme, page background
 * and whether scrolling hides the toolbar. Each control is first set from the stored value, and
 * only then is its listener attached, so the initial setup writes nothing back. After that, every
 * change is saved at once with commit. RESULT_OK is set at the end of onCreate, so the caller
 * receives it however the screen is left. The menu's back item just finishes.
 */
package com.jalbeza.setting;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.R;
import com.jalbeza.bible.databinding.FontColorSettingBinding;
import com.jalbeza.util.ColorMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Font size, theme, the page's background and whether scrolling hides the toolbar.
 */
public class FontColorSettingActivity extends BaseActivity {
    /**
     * The seven background radio ids in order. The value saved under "background" is an id's index
     * in this array, so the order must match the stored values 0 to 6.
     */
    static final int[] BACKGROUND_IDS = {R.id.background1, R.id.background2, R.id.background3, R.id.background4,
            R.id.background5, R.id.background6, R.id.background7};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FontColorSettingBinding binding = FontColorSettingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolBar);
        setTitle("Background");
        final SharedPreferences preferences = getSharedPreferences("BIBLE", MODE_PRIVATE);

        int fontSize = preferences.getInt("font_size", 18);
        // The seek bar runs 10 below the font size. The default of 18 sets progress 8, and a
        // progress of p is saved as size p + 10.
        binding.sbFontSize.setProgress(fontSize - 10);
        binding.textViewFontSize.setText(String.valueOf(fontSize));
        binding.sbFontSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Saves on every progress change, whether or not it came from the user, and
                // updates the label to match.
                preferences.edit().putInt("font_size", progress + 10).commit();
                binding.textViewFontSize.setText(String.valueOf(progress + 10));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        List<AppSpinnerAdapter.ThemeItem> themes = new ArrayList<>();
        // A theme's position in this list is the value saved as "theme". Light at 0 and Dark at 1
        // must therefore stay in step with ColorMap.THEME_LIGHT and THEME_DARK.
        themes.add(new AppSpinnerAdapter.ThemeItem("Light", getResources().getColor(R.color.theme_light), R.color.text_primary_light, 0));
        themes.add(new AppSpinnerAdapter.ThemeItem("Dark", getResources().getColor(R.color.theme_dark), R.color.text_primary_dark, 0));
        binding.themeColor.setAdapter(new AppSpinnerAdapter(this, R.layout.list_item_spinner, R.id.txtItem, themes, 0));
        // The stored theme is used directly as the spinner position, defaulting to the light
        // theme's 0.
        binding.themeColor.setSelection(preferences.getInt("theme", ColorMap.THEME_LIGHT));
        binding.themeColor.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                preferences.edit().putInt("theme", position).commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // A stored index outside 0 to 6 would throw here, since it indexes BACKGROUND_IDS
        // directly.
        binding.backgroundGroup.check(BACKGROUND_IDS[preferences.getInt("background", 0)]);
        binding.backgroundGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A linear search maps the checked id back to its index. An id not in the array
                // saves nothing.
                for (int i = 0; i < BACKGROUND_IDS.length; i++) {
                    if (BACKGROUND_IDS[i] == checkedId) {
                        preferences.edit().putInt("background", i).commit();
                    }
                }
            }
        });

        // The toolbar-hiding option defaults to on when it has never been set.
        binding.toobarScroll.setChecked(preferences.getBoolean("toolbar_scroll", true));
        binding.toobarScroll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("toolbar_scroll", isChecked).commit();
            }
        });
        // Set while the screen is being created rather than on a save action, because every change
        // is already stored the moment it happens.
        setResult(RESULT_OK);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_setting, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.back) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
