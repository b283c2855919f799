/*
 * Maps the main screen's views under a DrawerLayout root: main and menu frames, an expandable menu
 * list, a toolbar, a version label, a NestedScrollWebView for verses, and an audio layout with a
 * floating action button. inflate always finishes in bind. bind checks each child id in turn and
 * throws on the first missing one, so every field of a constructed binding is non-null. The root
 * is reachable twice, through getRoot and through the drawer field.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jalbeza.bible.R;
import com.jalbeza.util.NestedScrollWebView;

public final class ActivityMainNewBinding implements ViewBinding {
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final LinearLayout audioLayout;

  /**
   * Same object as rootView. bind casts the root into it instead of searching the children for it.
   */
  @NonNull
  public final DrawerLayout drawer;

  @NonNull
  public final FloatingActionButton fabAudioView;

  @NonNull
  public final LinearLayout mainFrame;

  @NonNull
  public final LinearLayout menuFrame;

  @NonNull
  public final ExpandableListView menuList;

  @NonNull
  public final Toolbar toolBar;

  @NonNull
  public final TextView tvVersion;

  @NonNull
  public final NestedScrollWebView verseWebView;

  private ActivityMainNewBinding(@NonNull DrawerLayout rootView, @NonNull LinearLayout audioLayout,
      @NonNull DrawerLayout drawer, @NonNull FloatingActionButton fabAudioView,
      @NonNull LinearLayout mainFrame, @NonNull LinearLayout menuFrame,
      @NonNull ExpandableListView menuList, @NonNull Toolbar toolBar, @NonNull TextView tvVersion,
      @NonNull NestedScrollWebView verseWebView) {
    this.rootView = rootView;
    this.audioLayout = audioLayout;
    this.drawer = drawer;
    this.fabAudioView = fabAudioView;
    this.mainFrame = mainFrame;
    this.menuFrame = menuFrame;
    this.menuList = menuList;
    this.toolBar = toolBar;
    this.tvVersion = tvVersion;
    this.verseWebView = verseWebView;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainNewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent here only shapes the root's layout params. Whether the root joins the
    // parent is decided by attachToParent and the addView call that follows.
    View root = inflater.inflate(R.layout.activity_main_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainNewBinding bind(@NonNull View rootView) {
    // The first required view that is absent breaks out with its id.
    int id;
    missingId: {
      id = R.id.audioLayout;
      LinearLayout audioLayout = ViewBindings.findChildViewById(rootView, id);
      if (audioLayout == null) {
        break missingId;
      }

      // If the layout's root is not a DrawerLayout, this cast throws ClassCastException. No id is
      // set for this step because the root is not one of the children being searched.
      DrawerLayout drawer = (DrawerLayout) rootView;

      id = R.id.fab_audio_view;
      FloatingActionButton fabAudioView = ViewBindings.findChildViewById(rootView, id);
      if (fabAudioView == null) {
        break missingId;
      }

      id = R.id.main_frame;
      LinearLayout mainFrame = ViewBindings.findChildViewById(rootView, id);
      if (mainFrame == null) {
        break missingId;
      }

      id = R.id.menu_frame;
      LinearLayout menuFrame = ViewBindings.findChildViewById(rootView, id);
      if (menuFrame == null) {
        break missingId;
      }

      id = R.id.menu_list;
      ExpandableListView menuList = ViewBindings.findChildViewById(rootView, id);
      if (menuList == null) {
        break missingId;
      }

      // This id is toolBar with a capital B, unlike the toolbar id used by the bookmarks, login
      // and user screens. A layout that uses the other spelling fails here with a missing-view
      // exception naming toolBar.
      id = R.id.toolBar;
      Toolbar toolBar = ViewBindings.findChildViewById(rootView, id);
      if (toolBar == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      id = R.id.verse_web_view;
      // The lookup matches on id alone. If the view under verse_web_view is a plain WebView rather
      // than this app type, the assignment cast fails with ClassCastException.
      NestedScrollWebView verseWebView = ViewBindings.findChildViewById(rootView, id);
      if (verseWebView == null) {
        break missingId;
      }

      return new ActivityMainNewBinding((DrawerLayout) rootView, audioLayout, drawer,
          fabAudioView, mainFrame, menuFrame, menuList, toolBar, tvVersion, verseWebView);
    }
    // For example, if every view through menu_list exists but toolBar does not, the break leaves
    // id at R.id.toolBar. The message then names that id even if tvVersion or verse_web_view is
    // also absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
