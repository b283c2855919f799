/*
 * Builds the audio settings screen, and every choice made on it is written straight into the
 * "BIBLE" shared preferences. At creation it checks whether a TTS settings fragment class can be
 * loaded by name. If it can, the fragment replaces the container's inline controls. If it can't,
 * buildSpeed wires speed and pitch seek bars, and buildRealAudio shows or hides the
 * real-versus-TTS choice and the drama-versus-non-drama choice, depending on configuration flags.
 * In every case the stored value is applied to the widget before its listener is attached, and
 * each later change is committed at once under tts_speed, tts_pitch, audio_type or real_audio.
 */
package com.jalbeza.setting;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.jalbeza.bible.BaseActivity;
import com.jalbeza.bible.R;
import com.jalbeza.util.Util;

public class VoiceSettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_setting);

        Toolbar toolBar = this.findViewById(R.id.toolBar);

        this.setSupportActionBar(toolBar);
        setTitle("Audio Setting");

        // The TTS settings fragment is optional and may not be bundled
        Class<?> ttsSettingClass = null;
        try {
            // Class.forName throws ClassNotFoundException when the class is absent; the empty
            // catch leaves ttsSettingClass null, and that null is what selects the built-in
            // controls below.
            ttsSettingClass = Class.forName("com.jalbeza.setting.TTSSettingFragment");
        }
        catch(ClassNotFoundException e) {
        }

        LinearLayout layout = this.findViewById(R.id.ttsContainerLayout);
        // With no fragment class available, the layout keeps its inline seek bars, and the two
        // builder methods fill them from preferences.
        if (ttsSettingClass == null) {
            buildSpeed(this, layout);
            buildRealAudio();
        }
        else {
            // Clears the inline controls so the fragment becomes the container's only content.
            layout.removeAllViews();

            FragmentManager manager = this.getFragmentManager();
            // After a configuration change the FragmentManager restores a fragment added earlier
            // under this tag, so looking it up first keeps a second copy from being added.
            Fragment ttsFragment = manager.findFragmentByTag("TTSSettingFragmentTag");
            if (ttsFragment == null) {
                // The instance comes from the same class name through Util and is cast to the
                // framework Fragment type that this FragmentManager expects.
                ttsFragment = (Fragment) Util.createNewObject("com.jalbeza.setting.TTSSettingFragment");

                FragmentTransaction transaction = manager.beginTransaction();
                transaction.add(R.id.ttsContainerLayout, ttsFragment, "TTSSettingFragmentTag");
                // commit only schedules the transaction; the fragment is attached later on the
                // main thread, not before onCreate returns.
                transaction.commit();
            }
        }
    }


    // 设置语音合成的语速和音调
    public static void buildSpeed(Context context, View parent) {
        // Static and driven only by the given context and parent view, so it can fill any view
        // tree that holds these seek bar and label ids.
        SharedPreferences preferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);

        // 语速配置
        int speed = preferences.getInt("tts_speed", 0);
        int pitch = preferences.getInt("tts_pitch", 0);

        // A missing key and a stored 0 are treated the same way: for example, getInt returns 0 and
        // the bar and label start at 50.
        if (speed == 0) {
            speed = 50;
        }

        SeekBar speedSB = parent.findViewById(R.id.sb_tts_speed);
        // The progress is set before the listener is attached, so loading the stored value does
        // not write it back to preferences.
        speedSB.setProgress(speed);
        final TextView tvAudioSpeed = parent.findViewById(R.id.tv_tts_speed);
        tvAudioSpeed.setText("" + speed);
        speedSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progress = seekBar.getProgress();
                // Runs on every progress step while dragging; commit writes synchronously, so the
                // stored value always matches the bar when the callback returns.
                SharedPreferences preferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("tts_speed", progress);
                editor.commit();

                tvAudioSpeed.setText("" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Pitch uses the same rule as speed: an unset key or 0 shows as 50.
        if (pitch == 0) {
            pitch = 50;
        }

        SeekBar pitchSB = parent.findViewById(R.id.sb_tts_pitch);
        pitchSB.setProgress(pitch);
        final TextView tvAudioPitch = parent.findViewById(R.id.tv_tts_pitch);
        tvAudioPitch.setText("" + pitch);
        pitchSB.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                progress = seekBar.getProgress();
                SharedPreferences preferences = context.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt("tts_pitch", progress);
                editor.commit();

                tvAudioPitch.setText("" + progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    void buildRealAudio() {
        // Uses the same "BIBLE" preferences file as buildSpeed and the TTS listeners, so all audio
        // settings share one store.
        SharedPreferences pref = this.getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);

        boolean hasAudio = Util.getBoolConfigValue("HAS_AUDIO");
        boolean hasTTS = Util.getBoolConfigValue("HAS_TTS");
        boolean drama = Util.getBoolConfigValue("DRAMA_OR_NOT");

        // 真人 ，TTS 选项。只有两个都支持的时候才设置选项
        View audioTypeLayout = this.findViewById(R.id.audioTypeLayout);

        // The real-or-TTS choice only makes sense when both sources exist; otherwise the row is
        // hidden and any stored audio_type is left untouched.
        if (hasAudio && hasTTS) {
            audioTypeLayout.setVisibility(View.VISIBLE);
            RadioButton realRB = this.findViewById(R.id.audioTypeReal);
            RadioButton ttsRB = this.findViewById(R.id.audioTypeTTS);
            // With no stored value the default is real audio; any value other than AUDIO_TYPE_REAL
            // checks the TTS button.
            int at = pref.getInt("audio_type", BibleConfig.AUDIO_TYPE_REAL);
            if (at == BibleConfig.AUDIO_TYPE_REAL) {
                realRB.setChecked(true);
            }
            else {
                ttsRB.setChecked(true);
            }

            RadioGroup group = this.findViewById(R.id.audioTypeGroup);
            // Attached after the initial check, so only user changes are saved; any checked id
            // other than audioTypeReal is stored as TTS.
            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    int audioType;
                    if (checkedId == R.id.audioTypeReal) {
                        audioType = BibleConfig.AUDIO_TYPE_REAL;
                    }
                    else {
                        audioType = BibleConfig.AUDIO_TYPE_TTS;
                    }

                    SharedPreferences sp = VoiceSettingActivity.this.getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("audio_type", audioType);
                    editor.commit();
                }
            });
        }
        else{
            audioTypeLayout.setVisibility(View.GONE);
        }

        // 戏剧版/非戏剧版真人录音选项，仅在配置支持时显示
        View realAudioLayout = this.findViewById(R.id.realAudioLayout);
        // The drama row is shown only when DRAMA_OR_NOT is set, independent of the audio type row
        // above.
        if (drama) {
            realAudioLayout.setVisibility(View.VISIBLE);

            RadioButton dramaRB = this.findViewById(R.id.realAudioDramaRadio);
            RadioButton nonDramaRB = this.findViewById(R.id.realAudioNonDramaRadio);
            // A missing real_audio value defaults to the drama recording, and any other stored
            // value checks the non-drama button.
            int ra = pref.getInt("real_audio", BibleConfig.REAL_AUDIO_DRAMA);
            if (ra == BibleConfig.REAL_AUDIO_DRAMA) {
                dramaRB.setChecked(true);
            }
            else{
                nonDramaRB.setChecked(true);
            }

            RadioGroup group = this.findViewById(R.id.realAudioGroup);
            group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    int affectValue;

                    // Only the non-drama radio maps to REAL_AUDIO_NONDRAMA; every other checked
                    // id, the drama radio included, is saved as REAL_AUDIO_DRAMA.
                    if (checkedId == R.id.realAudioNonDramaRadio) {
                        affectValue = BibleConfig.REAL_AUDIO_NONDRAMA;
                    }
                    else {
                        affectValue = BibleConfig.REAL_AUDIO_DRAMA;
                    }

                    SharedPreferences sp = getApplicationContext().getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putInt("real_audio", affectValue);
                    editor.commit();
                }
            });
        }
        else {
            realAudioLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated menu, including its back item, visible.
        this.getMenuInflater().inflate(R.menu.menu_setting, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back menu item closes this screen; every other item falls through to the base class.
        if(item.getItemId() == R.id.back) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
