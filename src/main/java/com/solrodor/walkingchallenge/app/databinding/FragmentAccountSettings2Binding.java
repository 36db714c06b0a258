/*
 * Gives typed access to the views of the fragment_account_settings2 layout: text inputs with their
 * TextInputLayouts, buttons, labels, separators and a branding view. Either inflate overload
 * inflates the layout and passes the root to bind, which looks up each child by id and builds the
 * instance only when all 28 are found; otherwise it throws a NullPointerException naming the first
 * missing id. The object holds nothing but final view references, and getRoot returns the root
 * LinearLayout.
 */
package com.solrodor.walkingchallenge.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solrodor.walkingchallenge.app.R;
import com.solrodor.walkingchallenge.app.branding.HekaBrandView;

public final class FragmentAccountSettings2Binding implements ViewBinding {
  /**
   * The view handed to bind, cast to LinearLayout; getRoot returns it as is.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView accepttermandprivacy;

  @NonNull
  public final Button alreadyregistered;

  @NonNull
  public final Button attend;

  @NonNull
  public final TextView attending;

  @NonNull
  public final HekaBrandView branding;

  @NonNull
  public final TextInputEditText confirmpassword;

  @NonNull
  public final TextInputLayout confirmpasswordLayout;

  @NonNull
  public final TextInputEditText email;

  @NonNull
  public final TextInputLayout emailLayout;

  @NonNull
  public final TextInputEditText firstname;

  @NonNull
  public final TextInputLayout firstnameLayout;

  @NonNull
  public final TextInputEditText lastname;

  @NonNull
  public final TextInputLayout lastnameLayout;

  @NonNull
  public final TextInputEditText password;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final Button policy;

  @NonNull
  public final Button register;

  @NonNull
  public final TextView scansuploaded;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final View separator2;

  @NonNull
  public final View separator3;

  @NonNull
  public final View separator4;

  @NonNull
  public final TextView stepsuploaded;

  @NonNull
  public final Button terms;

  @NonNull
  public final LinearLayout toplinear;

  @NonNull
  public final TextView tracker;

  @NonNull
  public final Button unpair;

  @NonNull
  public final TextView version;

  /**
   * Private so bind is the only way to build an instance, which is what keeps every field
   * non-null.
   */
  private FragmentAccountSettings2Binding(@NonNull LinearLayout rootView,
      @NonNull TextView accepttermandprivacy, @NonNull Button alreadyregistered,
      @NonNull Button attend, @NonNull TextView attending, @NonNull HekaBrandView branding,
      @NonNull TextInputEditText confirmpassword, @NonNull TextInputLayout confirmpasswordLayout,
      @NonNull TextInputEditText email, @NonNull TextInputLayout emailLayout,
      @NonNull TextInputEditText firstname, @NonNull TextInputLayout firstnameLayout,
      @NonNull TextInputEditText lastname, @NonNull TextInputLayout lastnameLayout,
      @NonNull TextInputEditText password, @NonNull TextInputLayout passwordLayout,
      @NonNull Button policy, @NonNull Button register, @NonNull TextView scansuploaded,
      @NonNull ScrollView scrollView, @NonNull View separator2, @NonNull View separator3,
      @NonNull View separator4, @NonNull TextView stepsuploaded, @NonNull Button terms,
      @NonNull LinearLayout toplinear, @NonNull TextView tracker, @NonNull Button unpair,
      @NonNull TextView version) {
    this.rootView = rootView;
    this.accepttermandprivacy = accepttermandprivacy;
    this.alreadyregistered = alreadyregistered;
    this.attend = attend;
    this.attending = attending;
    this.branding = branding;
    this.confirmpassword = confirmpassword;
    this.confirmpasswordLayout = confirmpasswordLayout;
    this.email = email;
    this.emailLayout = emailLayout;
    this.firstname = firstname;
    this.firstnameLayout = firstnameLayout;
    this.lastname = lastname;
    this.lastnameLayout = lastnameLayout;
    this.password = password;
    this.passwordLayout = passwordLayout;
    this.policy = policy;
    this.register = register;
    this.scansuploaded = scansuploaded;
    this.scrollView = scrollView;
    this.separator2 = separator2;
    this.separator3 = separator3;
    this.separator4 = separator4;
    this.stepsuploaded = stepsuploaded;
    this.terms = terms;
    this.toplinear = toplinear;
    this.tracker = tracker;
    this.unpair = unpair;
    this.version = version;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAccountSettings2Binding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's layout_ attributes from the XML get no LayoutParams, so a
    // caller adding the view later must supply them; the three-argument form with a parent has
    // them generated.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAccountSettings2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach always false and adds the root afterwards, so parent only supplies
    // LayoutParams here; attachToParent true needs a non-null parent, since parent.addView is then
    // called directly.
    View root = inflater.inflate(R.layout.fragment_account_settings2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAccountSettings2Binding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be named in the exception.
    int id;
    // Any break leaves this block with id still holding the id just tried, skipping the return and
    // reaching the throw; lookups run in a fixed order, so when several views are missing the
    // first one in this order is the one reported.
    missingId: {
      id = R.id.accepttermandprivacy;
      // findViewById searches the whole subtree under rootView, and a cast like this one throws
      // ClassCastException if the layout puts this id on a different view type.
      TextView accepttermandprivacy = (TextView) rootView.findViewById(id);
      if (accepttermandprivacy == null) {
        break missingId;
      }

      id = R.id.alreadyregistered;
      Button alreadyregistered = (Button) rootView.findViewById(id);
      if (alreadyregistered == null) {
        break missingId;
      }

      id = R.id.attend;
      Button attend = (Button) rootView.findViewById(id);
      if (attend == null) {
        break missingId;
      }

      id = R.id.attending;
      TextView attending = (TextView) rootView.findViewById(id);
      if (attending == null) {
        break missingId;
      }

      id = R.id.branding;
      HekaBrandView branding = (HekaBrandView) rootView.findViewById(id);
      if (branding == null) {
        break missingId;
      }

      id = R.id.confirmpassword;
      TextInputEditText confirmpassword = (TextInputEditText) rootView.findViewById(id);
      if (confirmpassword == null) {
        break missingId;
      }

      id = R.id.confirmpassword_layout;
      TextInputLayout confirmpasswordLayout = (TextInputLayout) rootView.findViewById(id);
      if (confirmpasswordLayout == null) {
        break missingId;
      }

      id = R.id.email;
      TextInputEditText email = (TextInputEditText) rootView.findViewById(id);
      if (email == null) {
        break missingId;
      }

      id = R.id.email_layout;
      TextInputLayout emailLayout = (TextInputLayout) rootView.findViewById(id);
      if (emailLayout == null) {
        break missingId;
      }

      id = R.id.firstname;
      TextInputEditText firstname = (TextInputEditText) rootView.findViewById(id);
      if (firstname == null) {
        break missingId;
      }

      id = R.id.firstname_layout;
      TextInputLayout firstnameLayout = (TextInputLayout) rootView.findViewById(id);
      if (firstnameLayout == null) {
        break missingId;
      }

      id = R.id.lastname;
      TextInputEditText lastname = (TextInputEditText) rootView.findViewById(id);
      if (lastname == null) {
        break missingId;
      }

      id = R.id.lastname_layout;
      TextInputLayout lastnameLayout = (TextInputLayout) rootView.findViewById(id);
      if (lastnameLayout == null) {
        break missingId;
      }

      id = R.id.password;
      TextInputEditText password = (TextInputEditText) rootView.findViewById(id);
      if (password == null) {
        break missingId;
      }

      id = R.id.password_layout;
      TextInputLayout passwordLayout = (TextInputLayout) rootView.findViewById(id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.policy;
      Button policy = (Button) rootView.findViewById(id);
      if (policy == null) {
        break missingId;
      }

      id = R.id.register;
      Button register = (Button) rootView.findViewById(id);
      if (register == null) {
        break missingId;
      }

      id = R.id.scansuploaded;
      TextView scansuploaded = (TextView) rootView.findViewById(id);
      if (scansuploaded == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = (ScrollView) rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.separator2;
      // The separators are kept as plain View, so no cast can fail for them.
      View separator2 = rootView.findViewById(id);
      if (separator2 == null) {
        break missingId;
      }

      id = R.id.separator3;
      View separator3 = rootView.findViewById(id);
      if (separator3 == null) {
        break missingId;
      }

      id = R.id.separator4;
      View separator4 = rootView.findViewById(id);
      if (separator4 == null) {
        break missingId;
      }

      id = R.id.stepsuploaded;
      TextView stepsuploaded = (TextView) rootView.findViewById(id);
      if (stepsuploaded == null) {
        break missingId;
      }

      id = R.id.terms;
      Button terms = (Button) rootView.findViewById(id);
      if (terms == null) {
        break missingId;
      }

      id = R.id.toplinear;
      LinearLayout toplinear = (LinearLayout) rootView.findViewById(id);
      if (toplinear == null) {
        break missingId;
      }

      id = R.id.tracker;
      TextView tracker = (TextView) rootView.findViewById(id);
      if (tracker == null) {
        break missingId;
      }

      id = R.id.unpair;
      Button unpair = (Button) rootView.findViewById(id);
      if (unpair == null) {
        break missingId;
      }

      id = R.id.version;
      TextView version = (TextView) rootView.findViewById(id);
      if (version == null) {
        break missingId;
      }

      // The root itself must be a LinearLayout or this cast throws ClassCastException.
      return new FragmentAccountSettings2Binding((LinearLayout) rootView, accepttermandprivacy,
          alreadyregistered, attend, attending, branding, confirmpassword, confirmpasswordLayout,
          email, emailLayout, firstname, firstnameLayout, lastname, lastnameLayout, password,
          passwordLayout, policy, register, scansuploaded, scrollView, separator2, separator3,
          separator4, stepsuploaded, terms, toplinear, tracker, unpair, version);
    }
    // getResourceName turns the numeric id into its package:type/entry form, e.g. a missing
    // version view gives a message ending in id/version.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
