/*
 * Gives the activity_info screen typed access to its title, agreements text, back button and two
 * shadow layouts under a RelativeLayout root. Both inflate overloads finish in bind, which
 * validates every child before constructing the holder. A returned instance therefore always has
 * all its fields non-null.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.a24h.widgets.H24tvButton;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ActivityInfoBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView agreements;

  @NonNull
  public final H24tvButton btnBack;

  @NonNull
  public final RelativeLayout shadowDown;

  @NonNull
  public final RelativeLayout shadowUp;

  @NonNull
  public final TextView title;

  private ActivityInfoBinding(@NonNull RelativeLayout rootView, @NonNull TextView agreements,
      @NonNull H24tvButton btnBack, @NonNull RelativeLayout shadowDown,
      @NonNull RelativeLayout shadowUp, @NonNull TextView title) {
    this.rootView = rootView;
    this.agreements = agreements;
    this.btnBack = btnBack;
    this.shadowDown = shadowDown;
    this.shadowUp = shadowUp;
    this.title = title;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated detached. When attachToParent is true the view is added afterwards,
    // so the result is still the inflated root.
    View root = inflater.inflate(R.layout.activity_info, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInfoBinding bind(@NonNull View rootView) {
    int id;
    // A missing child breaks out with id still set to that child. For example, if R.id.shadow_up
    // is absent, shadowDown was already found, but the exception names shadow_up.
    missingId: {
      id = R.id.agreements;
      TextView agreements = ViewBindings.findChildViewById(rootView, id);
      if (agreements == null) {
        break missingId;
      }

      id = R.id.btnBack;
      // findChildViewById is generic, so the H24tvButton type comes from this declaration. A view
      // of another class under this id throws ClassCastException on assignment instead of breaking
      // out.
      H24tvButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.shadow_down;
      RelativeLayout shadowDown = ViewBindings.findChildViewById(rootView, id);
      if (shadowDown == null) {
        break missingId;
      }

      id = R.id.shadow_up;
      RelativeLayout shadowUp = ViewBindings.findChildViewById(rootView, id);
      if (shadowUp == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root's type is first checked here, and a root that is not a RelativeLayout throws
      // ClassCastException.
      return new ActivityInfoBinding((RelativeLayout) rootView, agreements, btnBack, shadowDown,
          shadowUp, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
