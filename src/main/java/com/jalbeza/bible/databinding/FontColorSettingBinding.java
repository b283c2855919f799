/*
 * Binds the font and colour settings screen. Its LinearLayout root holds a toolbar, a
 * toolbar-scroll checkbox, a theme spinner, a font-size seek bar with current, label, minimum and
 * maximum texts, and a radio group of seven background choices. inflate loads the layout and hands
 * it to bind, which looks up all eighteen child views in one pass. bind stores them in public
 * final fields that the screen code reads directly. Each call to bind builds a new instance, and
 * instances share no state.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalbeza.bible.R;

public final class FontColorSettingBinding implements ViewBinding {
  /**
   * The root is exposed only through getRoot, while every child view is a public field.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton background1;

  @NonNull
  public final RadioButton background2;

  @NonNull
  public final RadioButton background3;

  @NonNull
  public final RadioButton background4;

  @NonNull
  public final RadioButton background5;

  @NonNull
  public final RadioButton background6;

  @NonNull
  public final RadioButton background7;

  @NonNull
  public final RadioGroup backgroundGroup;

  @NonNull
  public final LinearLayout fontLayout;

  @NonNull
  public final SeekBar sbFontSize;

  @NonNull
  public final TextView textViewFontSize;

  @NonNull
  public final Spinner themeColor;

  @NonNull
  public final CheckBox toobarScroll;

  /**
   * This is the appcompat Toolbar, so the view declared under toolBar in the layout must be of
   * that class for the assignment in bind to succeed.
   */
  @NonNull
  public final Toolbar toolBar;

  @NonNull
  public final TextView tvFontSizeLabel;

  @NonNull
  public final TextView tvFontSizeMax;

  @NonNull
  public final TextView tvFontSizeMin;

  @NonNull
  public final TextView verseBackground;

  private FontColorSettingBinding(@NonNull LinearLayout rootView, @NonNull RadioButton background1,
      @NonNull RadioButton background2, @NonNull RadioButton background3,
      @NonNull RadioButton background4, @NonNull RadioButton background5,
      @NonNull RadioButton background6, @NonNull RadioButton background7,
      @NonNull RadioGroup backgroundGroup, @NonNull LinearLayout fontLayout,
      @NonNull SeekBar sbFontSize, @NonNull TextView textViewFontSize, @NonNull Spinner themeColor,
      @NonNull CheckBox toobarScroll, @NonNull Toolbar toolBar, @NonNull TextView tvFontSizeLabel,
      @NonNull TextView tvFontSizeMax, @NonNull TextView tvFontSizeMin,
      @NonNull TextView verseBackground) {
    this.rootView = rootView;
    this.background1 = background1;
    this.background2 = background2;
    this.background3 = background3;
    this.background4 = background4;
    this.background5 = background5;
    this.background6 = background6;
    this.background7 = background7;
    this.backgroundGroup = backgroundGroup;
    this.fontLayout = fontLayout;
    this.sbFontSize = sbFontSize;
    this.textViewFontSize = textViewFontSize;
    this.themeColor = themeColor;
    this.toobarScroll = toobarScroll;
    this.toolBar = toolBar;
    this.tvFontSizeLabel = tvFontSizeLabel;
    this.tvFontSizeMax = tvFontSizeMax;
    this.tvFontSizeMin = tvFontSizeMin;
    this.verseBackground = verseBackground;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FontColorSettingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the root gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FontColorSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false so the returned view stays the inflated layout rather than
    // the parent. The parent only supplies layout params and the view is added below, so parent
    // must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.font_color_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FontColorSettingBinding bind(@NonNull View rootView) {
    // id is updated before every lookup, so after a break it still holds the id of the view that
    // was not found.
    int id;
    missingId: {
      // Eighteen lookups follow in a fixed order, background1 first and verse_background last; if
      // several views are missing, only the first in this order is reported. Each result is
      // assigned to a typed local, so a view of the wrong class fails with a ClassCastException
      // rather than yielding null.
      id = R.id.background1;
      RadioButton background1 = ViewBindings.findChildViewById(rootView, id);
      if (background1 == null) {
        break missingId;
      }

      id = R.id.background2;
      RadioButton background2 = ViewBindings.findChildViewById(rootView, id);
      if (background2 == null) {
        break missingId;
      }

      id = R.id.background3;
      RadioButton background3 = ViewBindings.findChildViewById(rootView, id);
      if (background3 == null) {
        break missingId;
      }

      id = R.id.background4;
      RadioButton background4 = ViewBindings.findChildViewById(rootView, id);
      if (background4 == null) {
        break missingId;
      }

      id = R.id.background5;
      RadioButton background5 = ViewBindings.findChildViewById(rootView, id);
      if (background5 == null) {
        break missingId;
      }

      id = R.id.background6;
      RadioButton background6 = ViewBindings.findChildViewById(rootView, id);
      if (background6 == null) {
        break missingId;
      }

      id = R.id.background7;
      RadioButton background7 = ViewBindings.findChildViewById(rootView, id);
      if (background7 == null) {
        break missingId;
      }

      // The group is found by id alone, after all seven buttons, so bind does not confirm that the
      // buttons actually sit inside this group.
      id = R.id.backgroundGroup;
      RadioGroup backgroundGroup = ViewBindings.findChildViewById(rootView, id);
      if (backgroundGroup == null) {
        break missingId;
      }

      id = R.id.fontLayout;
      LinearLayout fontLayout = ViewBindings.findChildViewById(rootView, id);
      if (fontLayout == null) {
        break missingId;
      }

      id = R.id.sb_font_size;
      SeekBar sbFontSize = ViewBindings.findChildViewById(rootView, id);
      if (sbFontSize == null) {
        break missingId;
      }

      id = R.id.text_view_font_size;
      TextView textViewFontSize = ViewBindings.findChildViewById(rootView, id);
      if (textViewFontSize == null) {
        break missingId;
      }

      id = R.id.themeColor;
      Spinner themeColor = ViewBindings.findChildViewById(rootView, id);
      if (themeColor == null) {
        break missingId;
      }

      id = R.id.toobar_scroll;
      CheckBox toobarScroll = ViewBindings.findChildViewById(rootView, id);
      if (toobarScroll == null) {
        break missingId;
      }

      id = R.id.toolBar;
      Toolbar toolBar = ViewBindings.findChildViewById(rootView, id);
      if (toolBar == null) {
        break missingId;
      }

      id = R.id.tv_font_size_label;
      TextView tvFontSizeLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvFontSizeLabel == null) {
        break missingId;
      }

      id = R.id.tv_font_size_max;
      TextView tvFontSizeMax = ViewBindings.findChildViewById(rootView, id);
      if (tvFontSizeMax == null) {
        break missingId;
      }

      id = R.id.tv_font_size_min;
      TextView tvFontSizeMin = ViewBindings.findChildViewById(rootView, id);
      if (tvFontSizeMin == null) {
        break missingId;
      }

      id = R.id.verse_background;
      TextView verseBackground = ViewBindings.findChildViewById(rootView, id);
      if (verseBackground == null) {
        break missingId;
      }

      // Reached only after all eighteen views were found; rootView must be a LinearLayout, or this
      // cast throws a ClassCastException.
      return new FontColorSettingBinding((LinearLayout) rootView, background1, background2,
          background3, background4, background5, background6, background7, backgroundGroup,
          fontLayout, sbFontSize, textViewFontSize, themeColor, toobarScroll, toolBar,
          tvFontSizeLabel, tvFontSizeMax, tvFontSizeMin, verseBackground);
    }
    // Only the id assigned just before the break is reported. For example, if themeColor is
    // absent, the message names the themeColor entry, and later views such as toolBar are never
    // looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
