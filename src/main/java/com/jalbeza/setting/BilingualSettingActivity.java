/*
 * Lets the user choose which of two English bibles is the second bible. It labels the two radio
 * buttons with names from AudioLink.bibleMap. It pre-checks the one whose code is saved under
 * "second_bible_code" in the "BIBLE" preferences. On a new pick it saves that code, returns
 * RESULT_OK and closes.
 */
package com.jalbeza.setting;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.databinding.NwtEnglishSettingBinding;

/**
 * Chooses which English bible of the config is the second bible.
 */
public class BilingualSettingActivity extends BaseActivity {
    static final String CODE_1984 = "en1984";
    static final String CODE_2013 = "en";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NwtEnglishSettingBinding binding = NwtEnglishSettingBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setTitle("Bible Setting");
        // Both codes must be keys of AudioLink.bibleMap; otherwise get returns null and getName
        // throws.
        binding.nwt1984.setText(AudioLink.bibleMap.get(CODE_1984).getName());
        binding.nwt2013.setText(AudioLink.bibleMap.get(CODE_2013).getName());
        String secondCode = getSharedPreferences("BIBLE", MODE_PRIVATE).getString("second_bible_code", null);
        if (CODE_1984.equals(secondCode)) {
            binding.nwt1984.setChecked(true);
        } else if (CODE_2013.equals(secondCode)) {
            binding.nwt2013.setChecked(true);
        }
        binding.nwtEnglishVersionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the 1984 button maps to the 2013 code.
                String code = checkedId == binding.nwt1984.getId() ? CODE_1984 : CODE_2013;
                // commit writes the preference synchronously, before setResult and finish run.
                getSharedPreferences("BIBLE", MODE_PRIVATE).edit().putString("second_bible_code", code).commit();
                setResult(RESULT_OK);
                finish();
            }
        });
    }
}
