/*
 * Binds the activity_home layout, whose root is a ConstraintLayout, to typed fields for five
 * required descendants. inflate builds the tree and passes it to bind, which looks up each child
 * by id and fails fast if any is absent. The resulting holder never changes afterwards, and
 * getRoot returns the ConstraintLayout for the caller to install.
 */
package ag.a24h.databinding;

import ag.a24h.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ActivityHomeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The field keeps the capital S of its id, R.id.Shadow.
   */
  @NonNull
  public final LinearLayout Shadow;

  @NonNull
  public final RelativeLayout closeState;

  @NonNull
  public final RelativeLayout closeState2;

  @NonNull
  public final FrameLayout mainContainer;

  @NonNull
  public final ImageView posState;

  private ActivityHomeBinding(@NonNull ConstraintLayout rootView, @NonNull LinearLayout Shadow,
      @NonNull RelativeLayout closeState, @NonNull RelativeLayout closeState2,
      @NonNull FrameLayout mainContainer, @NonNull ImageView posState) {
    this.rootView = rootView;
    this.Shadow = Shadow;
    this.closeState = closeState;
    this.closeState2 = closeState2;
    this.mainContainer = mainContainer;
    this.posState = posState;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the call returns the inflated view itself; parent only supplies
    // layout params here.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      // This throws NullPointerException when attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order and stop at the first null. That leaves id at the missing view's
    // identifier for the message below.
    missingId: {
      id = R.id.Shadow;
      LinearLayout Shadow = ViewBindings.findChildViewById(rootView, id);
      if (Shadow == null) {
        break missingId;
      }

      id = R.id.closeState;
      RelativeLayout closeState = ViewBindings.findChildViewById(rootView, id);
      if (closeState == null) {
        break missingId;
      }

      id = R.id.closeState2;
      RelativeLayout closeState2 = ViewBindings.findChildViewById(rootView, id);
      if (closeState2 == null) {
        break missingId;
      }

      // The field name mainContainer differs from the id main_container; only the id matters for
      // the lookup.
      id = R.id.main_container;
      FrameLayout mainContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainContainer == null) {
        break missingId;
      }

      id = R.id.posState;
      ImageView posState = ViewBindings.findChildViewById(rootView, id);
      if (posState == null) {
        break missingId;
      }

      // A root of any other type fails this cast with ClassCastException, but only after all five
      // children have been found.
      return new ActivityHomeBinding((ConstraintLayout) rootView, Shadow, closeState, closeState2,
          mainContainer, posState);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
