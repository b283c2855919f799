/*
 * Binds a small settings panel that offers a choice between two versions through a radio group of
 * two buttons and a text label. inflate loads the layout and passes it to bind, which finds the
 * four children by id. The root LinearLayout itself serves as the version-layout field, so that
 * reference needs no lookup and can never be reported missing.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalbeza.bible.R;

public final class NwtEnglishSettingBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RadioButton nwt1984;

  @NonNull
  public final RadioButton nwt2013;

  @NonNull
  public final RadioGroup nwtEnglishVersionGroup;

  @NonNull
  public final TextView nwtEnglishVersionLabel;

  /**
   * Refers to the same object as rootView; bind assigns the root here instead of searching for it.
   */
  @NonNull
  public final LinearLayout nwtEnglishVersionLayout;

  private NwtEnglishSettingBinding(@NonNull LinearLayout rootView, @NonNull RadioButton nwt1984,
      @NonNull RadioButton nwt2013, @NonNull RadioGroup nwtEnglishVersionGroup,
      @NonNull TextView nwtEnglishVersionLabel, @NonNull LinearLayout nwtEnglishVersionLayout) {
    this.rootView = rootView;
    this.nwt1984 = nwt1984;
    this.nwt2013 = nwt2013;
    this.nwtEnglishVersionGroup = nwtEnglishVersionGroup;
    this.nwtEnglishVersionLabel = nwtEnglishVersionLabel;
    this.nwtEnglishVersionLayout = nwtEnglishVersionLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NwtEnglishSettingBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the root gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NwtEnglishSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false so the returned view stays the inflated layout rather than
    // the parent. The parent only supplies layout params and the view is added below, so parent
    // must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.nwt_english_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NwtEnglishSettingBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in a fixed order; the first one that returns null breaks out with id still set
      // to that view's id.
      id = R.id.nwt1984;
      RadioButton nwt1984 = ViewBindings.findChildViewById(rootView, id);
      if (nwt1984 == null) {
        break missingId;
      }

      id = R.id.nwt2013;
      RadioButton nwt2013 = ViewBindings.findChildViewById(rootView, id);
      if (nwt2013 == null) {
        break missingId;
      }

      id = R.id.nwtEnglishVersionGroup;
      RadioGroup nwtEnglishVersionGroup = ViewBindings.findChildViewById(rootView, id);
      if (nwtEnglishVersionGroup == null) {
        break missingId;
      }

      id = R.id.nwt_english_version_label;
      TextView nwtEnglishVersionLabel = ViewBindings.findChildViewById(rootView, id);
      if (nwtEnglishVersionLabel == null) {
        break missingId;
      }

      // The root doubles as this layout, so no lookup or null check applies. A root that is not a
      // LinearLayout fails here with a ClassCastException, before the constructor is called.
      LinearLayout nwtEnglishVersionLayout = (LinearLayout) rootView;

      return new NwtEnglishSettingBinding((LinearLayout) rootView, nwt1984, nwt2013,
          nwtEnglishVersionGroup, nwtEnglishVersionLabel, nwtEnglishVersionLayout);
    }
    // Converts the missing numeric id to its resource name; for example, an absent label reports
    // the nwt_english_version_label entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
