/*
 * Binds the home_promo_standart_item layout: a FrameLayout root containing a RelativeLayout border
 * and an image. inflate creates the view tree and passes the root to bind, which does the id
 * lookups and builds the instance. A missing child ends in a NullPointerException that names its
 * id.
 */
package ag.a24h.databinding;

import ag.a24h.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class HomePromoStandartItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Resolved from the border_vertical id, not from border as in the other promo item bindings.
   */
  @NonNull
  public final RelativeLayout borderVertical;

  @NonNull
  public final ImageView image;

  private HomePromoStandartItemBinding(@NonNull FrameLayout rootView,
      @NonNull RelativeLayout borderVertical, @NonNull ImageView image) {
    this.rootView = rootView;
    this.borderVertical = borderVertical;
    this.image = image;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomePromoStandartItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomePromoStandartItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater call keeps attach false, so the returned view is the layout root even when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.home_promo_standart_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomePromoStandartItemBinding bind(@NonNull View rootView) {
    // On a missing child, id holds the id that was not found.
    int id;
    // If border_vertical is absent, image is never looked up and border_vertical is the id
    // reported.
    missingId: {
      id = R.id.border_vertical;
      RelativeLayout borderVertical = ViewBindings.findChildViewById(rootView, id);
      if (borderVertical == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      // Needs a FrameLayout root; any other root type throws ClassCastException.
      return new HomePromoStandartItemBinding((FrameLayout) rootView, borderVertical, image);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
