/*
 * Wraps one bookmark entry: a CardView root holding a text view. inflate delegates to bind. bind
 * exposes the root both through getRoot and as bookmarkItem, and looks up only the text child. A
 * missing text view raises a NullPointerException whose message names that id.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalbeza.bible.R;

public final class BookmarkItemLayoutBinding implements ViewBinding {
  @NonNull
  private final CardView rootView;

  @NonNull
  public final CardView bookmarkItem;

  @NonNull
  public final TextView bookmarkTextView;

  private BookmarkItemLayoutBinding(@NonNull CardView rootView, @NonNull CardView bookmarkItem,
      @NonNull TextView bookmarkTextView) {
    this.rootView = rootView;
    this.bookmarkItem = bookmarkItem;
    this.bookmarkTextView = bookmarkTextView;
  }

  @Override
  @NonNull
  public CardView getRoot() {
    return rootView;
  }

  @NonNull
  public static BookmarkItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the card is neither attached nor given layout params from a container. The
    // three-argument form with a parent and false supplies those params without attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookmarkItemLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bookmark_item_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookmarkItemLayoutBinding bind(@NonNull View rootView) {
    // The first required view that is absent breaks out with its id.
    int id;
    missingId: {
      // The root is the bookmarkItem view itself, so it is cast rather than searched, and a
      // non-CardView root throws ClassCastException. The only break follows the assignment of id
      // below, so id is always set when it is read after the block.
      CardView bookmarkItem = (CardView) rootView;

      id = R.id.bookmark_text_view;
      TextView bookmarkTextView = ViewBindings.findChildViewById(rootView, id);
      if (bookmarkTextView == null) {
        break missingId;
      }

      // bookmarkItem and the root argument are the same object, so both fields refer to one
      // CardView.
      return new BookmarkItemLayoutBinding((CardView) rootView, bookmarkItem, bookmarkTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
