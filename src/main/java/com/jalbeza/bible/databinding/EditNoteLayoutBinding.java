/*
 * Wraps the note editing layout: a RelativeLayout root holding a title text, an editable content
 * field, and cancel, copy and save buttons. Both inflate methods load the layout and end in bind.
 * Callers with an already inflated view can call bind directly. bind resolves each child by id
 * once and keeps the references in final fields, so later code reads them with no further lookups.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalbeza.bible.R;

public final class EditNoteLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final Button noteCancel;

  @NonNull
  public final EditText noteContent;

  @NonNull
  public final Button noteCopy;

  @NonNull
  public final Button noteSave;

  @NonNull
  public final TextView noteTitle;

  private EditNoteLayoutBinding(@NonNull RelativeLayout rootView, @NonNull Button noteCancel,
      @NonNull EditText noteContent, @NonNull Button noteCopy, @NonNull Button noteSave,
      @NonNull TextView noteTitle) {
    this.rootView = rootView;
    this.noteCancel = noteCancel;
    this.noteContent = noteContent;
    this.noteCopy = noteCopy;
    this.noteSave = noteSave;
    this.noteTitle = noteTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EditNoteLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the root gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EditNoteLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false even when attaching, so the returned view stays the inflated
    // layout rather than the parent. The parent only supplies layout params, and the view is added
    // explicitly below, so parent must be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.edit_note_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EditNoteLayoutBinding bind(@NonNull View rootView) {
    // id always holds the id being looked up, so after a break it names the first view that was
    // not found.
    int id;
    missingId: {
      // Lookups run in a fixed order, and the first one that returns null leaves the labeled
      // block, skipping the rest.
      id = R.id.note_cancel;
      Button noteCancel = ViewBindings.findChildViewById(rootView, id);
      if (noteCancel == null) {
        break missingId;
      }

      id = R.id.note_content;
      EditText noteContent = ViewBindings.findChildViewById(rootView, id);
      if (noteContent == null) {
        break missingId;
      }

      id = R.id.note_copy;
      Button noteCopy = ViewBindings.findChildViewById(rootView, id);
      if (noteCopy == null) {
        break missingId;
      }

      id = R.id.note_save;
      Button noteSave = ViewBindings.findChildViewById(rootView, id);
      if (noteSave == null) {
        break missingId;
      }

      id = R.id.note_title;
      TextView noteTitle = ViewBindings.findChildViewById(rootView, id);
      if (noteTitle == null) {
        break missingId;
      }

      // Reached only when all five views were found; the cast requires rootView to be a
      // RelativeLayout, otherwise a ClassCastException is thrown.
      return new EditNoteLayoutBinding((RelativeLayout) rootView, noteCancel, noteContent,
          noteCopy, noteSave, noteTitle);
    }
    // Turns the numeric id into its resource name for the message; for example, a missing save
    // button reports the note_save entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
