/*
 * Wraps the user account screen: a toolbar, text views for email and username, and three buttons
 * for password, username and sign-out, all inside a LinearLayout root. inflate inflates the layout
 * and delegates to bind. bind looks up the six children in declaration order and either returns a
 * complete binding or throws an exception naming the first id it could not find.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.jalbeza.bible.R;

public final class ActivityUserBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnPassword;

  @NonNull
  public final Button btnSignout;

  @NonNull
  public final Button btnUsername;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView tvEmail;

  @NonNull
  public final TextView tvUsername;

  private ActivityUserBinding(@NonNull LinearLayout rootView, @NonNull Button btnPassword,
      @NonNull Button btnSignout, @NonNull Button btnUsername, @NonNull Toolbar toolbar,
      @NonNull TextView tvEmail, @NonNull TextView tvUsername) {
    this.rootView = rootView;
    this.btnPassword = btnPassword;
    this.btnSignout = btnSignout;
    this.btnUsername = btnUsername;
    this.toolbar = toolbar;
    this.tvEmail = tvEmail;
    this.tvUsername = tvUsername;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUserBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets neither a parent's layout params nor an attachment. Placing it
    // on screen is left to the caller.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUserBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. Attaching happens only through the explicit addView, so a
    // null parent combined with attachToParent true throws NullPointerException there.
    View root = inflater.inflate(R.layout.activity_user, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityUserBinding bind(@NonNull View rootView) {
    // The first required view that is absent breaks out with its id.
    int id;
    missingId: {
      id = R.id.btn_password;
      Button btnPassword = ViewBindings.findChildViewById(rootView, id);
      if (btnPassword == null) {
        break missingId;
      }

      id = R.id.btn_signout;
      Button btnSignout = ViewBindings.findChildViewById(rootView, id);
      if (btnSignout == null) {
        break missingId;
      }

      id = R.id.btn_username;
      Button btnUsername = ViewBindings.findChildViewById(rootView, id);
      if (btnUsername == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tv_email;
      TextView tvEmail = ViewBindings.findChildViewById(rootView, id);
      if (tvEmail == null) {
        break missingId;
      }

      id = R.id.tv_username;
      TextView tvUsername = ViewBindings.findChildViewById(rootView, id);
      if (tvUsername == null) {
        break missingId;
      }

      // Reached only when all six lookups returned views. The root cast still throws
      // ClassCastException if the layout's root is not a LinearLayout.
      return new ActivityUserBinding((LinearLayout) rootView, btnPassword, btnSignout, btnUsername,
          toolbar, tvEmail, tvUsername);
    }
    // For example, a layout that has the four views before tv_email but lacks tv_email leaves id
    // at R.id.tv_email. The exception names only that id, even if tv_username is missing too.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
