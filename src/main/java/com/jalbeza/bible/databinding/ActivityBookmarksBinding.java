/*
 * Holds typed references to the bookmarks screen's views: a LinearLayout root with an expandable
 * list and a toolbar under it. Callers either go through inflate, which always ends in bind, or
 * pass an already inflated root to bind. bind looks up each child by id and calls the private
 * constructor only after every lookup succeeds, so no instance is ever built with a null field.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalbeza.bible.R;

public final class ActivityBookmarksBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ExpandableListView bookmarkListview;

  @NonNull
  public final Toolbar toolbar;

  private ActivityBookmarksBinding(@NonNull LinearLayout rootView,
      @NonNull ExpandableListView bookmarkListview, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.bookmarkListview = bookmarkListview;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBookmarksBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBookmarksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToRoot false, so the inflater can take layout params from it
    // without attaching the view. Attaching is done by hand just below, which means a true
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_bookmarks, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBookmarksBinding bind(@NonNull View rootView) {
    // The first required view that is absent breaks out with its id.
    int id;
    missingId: {
      id = R.id.bookmark_listview;
      ExpandableListView bookmarkListview = ViewBindings.findChildViewById(rootView, id);
      if (bookmarkListview == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast needs the layout's root to be a LinearLayout; any other root class throws
      // ClassCastException here rather than the missing-view exception.
      return new ActivityBookmarksBinding((LinearLayout) rootView, bookmarkListview, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
