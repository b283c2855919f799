/*
 * Gives typed access to the login screen's views: email and password text fields, login and
 * password-reset buttons, a progress bar, a Google sign-in button inside its own layout, and a
 * toolbar, all under a LinearLayout root. inflate builds the layout and always hands it to bind.
 * bind resolves the children in a fixed order and throws on the first one that is missing. Every
 * field is final and set once by the private constructor, so a binding keeps pointing at the same
 * views for its whole life.
 */
package com.jalbeza.bible.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.common.SignInButton;
import com.google.android.material.textfield.TextInputEditText;
import com.jalbeza.bible.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SignInButton defaultGoogleSignInButton;

  @NonNull
  public final TextInputEditText email;

  @NonNull
  public final Button fogotPassword;

  @NonNull
  public final LinearLayout googleLayout;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final Button login;

  /**
   * This is the same object as rootView: bind fills it by casting the root, not by a child lookup.
   */
  @NonNull
  public final LinearLayout loginLayout;

  @NonNull
  public final TextInputEditText password;

  @NonNull
  public final Toolbar toolbar;

  private ActivityLoginBinding(@NonNull LinearLayout rootView,
      @NonNull SignInButton defaultGoogleSignInButton, @NonNull TextInputEditText email,
      @NonNull Button fogotPassword, @NonNull LinearLayout googleLayout,
      @NonNull ProgressBar loading, @NonNull Button login, @NonNull LinearLayout loginLayout,
      @NonNull TextInputEditText password, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.defaultGoogleSignInButton = defaultGoogleSignInButton;
    this.email = email;
    this.fogotPassword = fogotPassword;
    this.googleLayout = googleLayout;
    this.loading = loading;
    this.login = login;
    this.loginLayout = loginLayout;
    this.password = password;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. The actual attach is the manual addView below, which
    // requires a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The first required view that is absent breaks out with its id.
    int id;
    missingId: {
      id = R.id.default_google_sign_in_button;
      // findChildViewById is generic, so its result is cast to SignInButton at this assignment. A
      // view of another class under this id throws ClassCastException instead of being reported as
      // missing.
      SignInButton defaultGoogleSignInButton = ViewBindings.findChildViewById(rootView, id);
      if (defaultGoogleSignInButton == null) {
        break missingId;
      }

      id = R.id.email;
      TextInputEditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.fogot_password;
      Button fogotPassword = ViewBindings.findChildViewById(rootView, id);
      if (fogotPassword == null) {
        break missingId;
      }

      id = R.id.google_layout;
      LinearLayout googleLayout = ViewBindings.findChildViewById(rootView, id);
      if (googleLayout == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.login;
      Button login = ViewBindings.findChildViewById(rootView, id);
      if (login == null) {
        break missingId;
      }

      // The root doubles as loginLayout, so it is cast rather than looked up. id keeps its
      // previous value, which is harmless because no break follows this step.
      LinearLayout loginLayout = (LinearLayout) rootView;

      id = R.id.password;
      TextInputEditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityLoginBinding((LinearLayout) rootView, defaultGoogleSignInButton, email,
          fogotPassword, googleLayout, loading, login, loginLayout, password, toolbar);
    }
    // id holds the last value assigned before the break. If the views up to login exist but the
    // password field does not, id is R.id.password and the message ends in the form
    // package:id/password. An id unknown to the resources makes getResourceName throw
    // Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
