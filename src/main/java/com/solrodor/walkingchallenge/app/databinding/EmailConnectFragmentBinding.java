/*
 * Declares the typed view references and the viewmodel slot that the layout's binding exposes, and
 * leaves the binding logic to a subclass. The constructor stores each view it is handed and passes
 * the component, root and observed-field count up to ViewDataBinding. setViewmodel is the only
 * abstract step, and getViewmodel reads back what that subclass stored.
 */
package com.solrodor.walkingchallenge.app.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solrodor.walkingchallenge.app.features.emailconnect.ui.emailconnect.EmailConnectViewModel;

/**
 * Hand-written form of the base class the data binding compiler generates for res/layout/email_connect_fragment.xml
 * (variable viewmodel: EmailConnectViewModel): one field per view with an id, in the order of the constructor's
 * parameters. EmailConnectFragmentBindingImpl does the binding.
 */
public abstract class EmailConnectFragmentBinding extends ViewDataBinding {
  /**
   * Final and set once by the constructor, so these references stay tied to the views of one
   * inflated root for the binding's whole life.
   */
  @NonNull public final EditText body;
  @NonNull public final LinearLayout emailConnect;
  @NonNull public final LinearLayout emailConnectBody;
  @NonNull public final TextInputEditText from;
  @NonNull public final TextInputLayout fromLayout;
  @NonNull public final TextView instructions;
  @NonNull public final ScrollView scrollView;
  @NonNull public final Button sendButton;
  @NonNull public final TextInputEditText subject;
  @NonNull public final TextInputLayout subjectLayout;
  @NonNull public final TextInputEditText to;
  @NonNull public final TextInputLayout toLayout;

  @Bindable protected EmailConnectViewModel mViewmodel;

  protected EmailConnectFragmentBinding(DataBindingComponent _bindingComponent, View _root, int _localFieldCount,
      EditText body, LinearLayout emailConnect, LinearLayout emailConnectBody, TextInputEditText from,
      TextInputLayout fromLayout, TextView instructions, ScrollView scrollView, Button sendButton,
      TextInputEditText subject, TextInputLayout subjectLayout, TextInputEditText to, TextInputLayout toLayout) {
    // _localFieldCount tells ViewDataBinding how many observable fields the subclass may register
    // listeners for.
    super(_bindingComponent, _root, _localFieldCount);
    this.body = body;
    this.emailConnect = emailConnect;
    this.emailConnectBody = emailConnectBody;
    this.from = from;
    this.fromLayout = fromLayout;
    this.instructions = instructions;
    this.scrollView = scrollView;
    this.sendButton = sendButton;
    this.subject = subject;
    this.subjectLayout = subjectLayout;
    this.to = to;
    this.toLayout = toLayout;
  }

  /**
   * Null is allowed and clears the viewmodel that the layout's expressions read from.
   */
  public abstract void setViewmodel(@Nullable EmailConnectViewModel viewmodel);

  @Nullable
  public EmailConnectViewModel getViewmodel() {
    // Null until setViewmodel is first called.
    return mViewmodel;
  }
}
