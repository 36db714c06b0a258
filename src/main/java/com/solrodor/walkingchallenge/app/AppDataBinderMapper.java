/*
 * Maps two layouts, email_connect_fragment and fragment_dashboard, to their binding classes.
 * getDataBinder checks the layout id and the root view's tag before it builds the binding,
 * getLayoutId maps a tag back to its layout, and convertBrIdToString names the binding variables.
 * A new layout needs matching entries in both getDataBinder and getLayoutId.
 */
package com.solrodor.walkingchallenge.app;

import android.view.View;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import com.solrodor.walkingchallenge.app.databinding.EmailConnectFragmentBindingImpl;
import com.solrodor.walkingchallenge.app.databinding.FragmentDashboardBinding;

/**
 * Hand-written form of the per-module mapper the data binding compiler generates: DataBindingUtil asks it for the
 * binding of a data-binding layout, recognised by its layout id and the root tag "layout/NAME_0".
 */
public class AppDataBinderMapper extends DataBinderMapper {
  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    Object tag = view.getTag();
    // The tag must be present for any layout id, even one not handled here; a missing tag throws
    // instead of returning null.
    if (tag == null) {
      throw new RuntimeException("view must have a tag");
    }
    if (layoutId == R.layout.email_connect_fragment) {
      if ("layout/email_connect_fragment_0".equals(tag)) {
        return new EmailConnectFragmentBindingImpl(component, view);
      }
      throw new IllegalArgumentException("The tag for email_connect_fragment is invalid. Received: " + tag);
    }
    if (layoutId == R.layout.fragment_dashboard) {
      if ("layout/fragment_dashboard_0".equals(tag)) {
        return new FragmentDashboardBinding(component, view);
      }
      throw new IllegalArgumentException("The tag for fragment_dashboard is invalid. Received: " + tag);
    }
    // Unknown layout ids yield null rather than an exception, as merge layouts do below.
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    return null; // only for <merge> layouts; none here
  }

  @Override
  public int getLayoutId(String tag) {
    if ("layout/email_connect_fragment_0".equals(tag)) {
      return R.layout.email_connect_fragment;
    }
    if ("layout/fragment_dashboard_0".equals(tag)) {
      return R.layout.fragment_dashboard;
    }
    // 0 stands for an unknown tag.
    return 0;
  }

  @Override
  public String convertBrIdToString(int id) {
    switch (id) {
      case BR._all: return "_all";
      case BR.viewmodel: return "viewmodel";
      default: return null;
    }
  }
}
