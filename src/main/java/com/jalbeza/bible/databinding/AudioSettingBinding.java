/*
 * Binds the audio settings screen: radio groups and buttons for the audio type and the real-audio
 * options, seek bars with value, minimum and maximum labels for TTS pitch and speed, section
 * containers, captions, and a toolbar, all under a LinearLayout root. inflate always finishes in
 * bind, which resolves the twenty-two children one by one and throws as soon as one id is absent.
 * Each field is final and non-null, set once by the private constructor, and only bind calls that
 * constructor.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalbeza.bible.R;

public final class AudioSettingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView audioType;

  /**
   * bind finds every view by id anywhere below the root and never checks nesting. Whether
   * audioTypeReal and audioTypeTTS actually sit inside this group depends on the layout alone, not
   * on this binding.
   */
  @NonNull
  public final RadioGroup audioTypeGroup;

  @NonNull
  public final LinearLayout audioTypeLayout;

  @NonNull
  public final RadioButton audioTypeReal;

  @NonNull
  public final RadioButton audioTypeTTS;

  @NonNull
  public final RadioButton realAudioDramaRadio;

  /**
   * Like audioTypeGroup, this group is resolved by its own id. Its link to realAudioDramaRadio and
   * realAudioNonDramaRadio comes only from the layout file.
   */
  @NonNull
  public final RadioGroup realAudioGroup;

  @NonNull
  public final LinearLayout realAudioLayout;

  @NonNull
  public final RadioButton realAudioNonDramaRadio;

  @NonNull
  public final TextView realAudioText;

  /**
   * Only the view reference is held here. Its range, progress and listener are left to whoever
   * uses the binding.
   */
  @NonNull
  public final SeekBar sbTtsPitch;

  @NonNull
  public final SeekBar sbTtsSpeed;

  @NonNull
  public final Toolbar toolBar;

  @NonNull
  public final LinearLayout ttsContainerLayout;

  @NonNull
  public final TextView tvTtsPitch;

  @NonNull
  public final TextView tvTtsPitchMax;

  @NonNull
  public final TextView tvTtsPitchMin;

  @NonNull
  public final TextView tvTtsSpeed;

  @NonNull
  public final TextView tvTtsSpeedMax;

  @NonNull
  public final TextView tvTtsSpeedMin;

  @NonNull
  public final TextView voicePitch;

  @NonNull
  public final TextView voiceSpeed;

  /**
   * The parameter order must match the argument order in bind exactly. Many parameters share a
   * type, such as the nine TextViews or the four RadioButtons, so swapping two still compiles and
   * silently binds the wrong views.
   */
  private AudioSettingBinding(@NonNull LinearLayout rootView, @NonNull TextView audioType,
      @NonNull RadioGroup audioTypeGroup, @NonNull LinearLayout audioTypeLayout,
      @NonNull RadioButton audioTypeReal, @NonNull RadioButton audioTypeTTS,
      @NonNull RadioButton realAudioDramaRadio, @NonNull RadioGroup realAudioGroup,
      @NonNull LinearLayout realAudioLayout, @NonNull RadioButton realAudioNonDramaRadio,
      @NonNull TextView realAudioText, @NonNull SeekBar sbTtsPitch, @NonNull SeekBar sbTtsSpeed,
      @NonNull Toolbar toolBar, @NonNull LinearLayout ttsContainerLayout,
      @NonNull TextView tvTtsPitch, @NonNull TextView tvTtsPitchMax,
      @NonNull TextView tvTtsPitchMin, @NonNull TextView tvTtsSpeed,
      @NonNull TextView tvTtsSpeedMax, @NonNull TextView tvTtsSpeedMin,
      @NonNull TextView voicePitch, @NonNull TextView voiceSpeed) {
    this.rootView = rootView;
    this.audioType = audioType;
    this.audioTypeGroup = audioTypeGroup;
    this.audioTypeLayout = audioTypeLayout;
    this.audioTypeReal = audioTypeReal;
    this.audioTypeTTS = audioTypeTTS;
    this.realAudioDramaRadio = realAudioDramaRadio;
    this.realAudioGroup = realAudioGroup;
    this.realAudioLayout = realAudioLayout;
    this.realAudioNonDramaRadio = realAudioNonDramaRadio;
    this.realAudioText = realAudioText;
    this.sbTtsPitch = sbTtsPitch;
    this.sbTtsSpeed = sbTtsSpeed;
    this.toolBar = toolBar;
    this.ttsContainerLayout = ttsContainerLayout;
    this.tvTtsPitch = tvTtsPitch;
    this.tvTtsPitchMax = tvTtsPitchMax;
    this.tvTtsPitchMin = tvTtsPitchMin;
    this.tvTtsSpeed = tvTtsSpeed;
    this.tvTtsSpeedMax = tvTtsSpeedMax;
    this.tvTtsSpeedMin = tvTtsSpeedMin;
    this.voicePitch = voicePitch;
    this.voiceSpeed = voiceSpeed;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AudioSettingBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attach, so the root has no parent-derived layout params
    // until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AudioSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lends layout params while attachToRoot stays false. attachToParent then decides
    // on the manual addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.audio_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The lookups run in field declaration order, and construction starts only after the last one
   * succeeds. A failure therefore never yields a partly filled binding.
   */
  @NonNull
  public static AudioSettingBinding bind(@NonNull View rootView) {
    // The first required view that is absent breaks out with its id.
    int id;
    missingId: {
      id = R.id.audioType;
      // findChildViewById returns a generic type, so the cast to TextView happens at this
      // assignment. A view of an incompatible class under audioType throws ClassCastException
      // rather than counting as missing.
      TextView audioType = ViewBindings.findChildViewById(rootView, id);
      if (audioType == null) {
        break missingId;
      }

      id = R.id.audioTypeGroup;
      RadioGroup audioTypeGroup = ViewBindings.findChildViewById(rootView, id);
      if (audioTypeGroup == null) {
        break missingId;
      }

      id = R.id.audioTypeLayout;
      LinearLayout audioTypeLayout = ViewBindings.findChildViewById(rootView, id);
      if (audioTypeLayout == null) {
        break missingId;
      }

      id = R.id.audioTypeReal;
      RadioButton audioTypeReal = ViewBindings.findChildViewById(rootView, id);
      if (audioTypeReal == null) {
        break missingId;
      }

      id = R.id.audioTypeTTS;
      RadioButton audioTypeTTS = ViewBindings.findChildViewById(rootView, id);
      if (audioTypeTTS == null) {
        break missingId;
      }

      id = R.id.realAudioDramaRadio;
      RadioButton realAudioDramaRadio = ViewBindings.findChildViewById(rootView, id);
      if (realAudioDramaRadio == null) {
        break missingId;
      }

      id = R.id.realAudioGroup;
      RadioGroup realAudioGroup = ViewBindings.findChildViewById(rootView, id);
      if (realAudioGroup == null) {
        break missingId;
      }

      id = R.id.realAudioLayout;
      LinearLayout realAudioLayout = ViewBindings.findChildViewById(rootView, id);
      if (realAudioLayout == null) {
        break missingId;
      }

      id = R.id.realAudioNonDramaRadio;
      RadioButton realAudioNonDramaRadio = ViewBindings.findChildViewById(rootView, id);
      if (realAudioNonDramaRadio == null) {
        break missingId;
      }

      id = R.id.realAudioText;
      TextView realAudioText = ViewBindings.findChildViewById(rootView, id);
      if (realAudioText == null) {
        break missingId;
      }

      // Both seek bars are required. A layout that drops the pitch bar fails here before the speed
      // bar is even checked.
      id = R.id.sb_tts_pitch;
      SeekBar sbTtsPitch = ViewBindings.findChildViewById(rootView, id);
      if (sbTtsPitch == null) {
        break missingId;
      }

      id = R.id.sb_tts_speed;
      SeekBar sbTtsSpeed = ViewBindings.findChildViewById(rootView, id);
      if (sbTtsSpeed == null) {
        break missingId;
      }

      // This screen uses the capitalised toolBar id, as the main screen does, not the lowercase
      // toolbar of the bookmarks, login and user screens.
      id = R.id.toolBar;
      Toolbar toolBar = ViewBindings.findChildViewById(rootView, id);
      if (toolBar == null) {
        break missingId;
      }

      id = R.id.ttsContainerLayout;
      LinearLayout ttsContainerLayout = ViewBindings.findChildViewById(rootView, id);
      if (ttsContainerLayout == null) {
        break missingId;
      }

      // From here the six TTS labels are checked pitch first, then speed, each in the order value,
      // max, min. This sequence decides which id a failure reports.
      id = R.id.tv_tts_pitch;
      TextView tvTtsPitch = ViewBindings.findChildViewById(rootView, id);
      if (tvTtsPitch == null) {
        break missingId;
      }

      id = R.id.tv_tts_pitch_max;
      TextView tvTtsPitchMax = ViewBindings.findChildViewById(rootView, id);
      if (tvTtsPitchMax == null) {
        break missingId;
      }

      id = R.id.tv_tts_pitch_min;
      TextView tvTtsPitchMin = ViewBindings.findChildViewById(rootView, id);
      if (tvTtsPitchMin == null) {
        break missingId;
      }

      id = R.id.tv_tts_speed;
      TextView tvTtsSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvTtsSpeed == null) {
        break missingId;
      }

      id = R.id.tv_tts_speed_max;
      TextView tvTtsSpeedMax = ViewBindings.findChildViewById(rootView, id);
      if (tvTtsSpeedMax == null) {
        break missingId;
      }

      id = R.id.tv_tts_speed_min;
      TextView tvTtsSpeedMin = ViewBindings.findChildViewById(rootView, id);
      if (tvTtsSpeedMin == null) {
        break missingId;
      }

      id = R.id.voice_pitch;
      TextView voicePitch = ViewBindings.findChildViewById(rootView, id);
      if (voicePitch == null) {
        break missingId;
      }

      id = R.id.voice_speed;
      TextView voiceSpeed = ViewBindings.findChildViewById(rootView, id);
      if (voiceSpeed == null) {
        break missingId;
      }

      // Reached only after all twenty-two lookups. The LinearLayout cast of the root is the last
      // check, and a different root class throws ClassCastException here.
      return new AudioSettingBinding((LinearLayout) rootView, audioType, audioTypeGroup,
          audioTypeLayout, audioTypeReal, audioTypeTTS, realAudioDramaRadio, realAudioGroup,
          realAudioLayout, realAudioNonDramaRadio, realAudioText, sbTtsPitch, sbTtsSpeed, toolBar,
          ttsContainerLayout, tvTtsPitch, tvTtsPitchMax, tvTtsPitchMin, tvTtsSpeed, tvTtsSpeedMax,
          tvTtsSpeedMin, voicePitch, voiceSpeed);
    }
    // A break happens at the first null. A layout missing both voice_pitch and voice_speed
    // therefore reports only voice_pitch, and one missing sb_tts_speed and voice_speed reports
    // sb_tts_speed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
