/*
 * Binds the home_promo_wide_item layout, keeping its root as a plain View and exposing a
 * RelativeLayout border and an image. inflate creates the tree and delegates to bind. bind looks
 * up both children by id and throws if either is missing.
 */
package ag.a24h.databinding;

import ag.a24h.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class HomePromoWideItemBinding implements ViewBinding {
  /**
   * Typed as View, so getRoot returns View and bind accepts a root of any type without a cast.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final RelativeLayout border;

  @NonNull
  public final ImageView image;

  private HomePromoWideItemBinding(@NonNull View rootView, @NonNull RelativeLayout border,
      @NonNull ImageView image) {
    this.rootView = rootView;
    this.border = border;
    this.image = image;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static HomePromoWideItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomePromoWideItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only shapes the layout params here. Attaching, when asked for, happens afterwards, so
    // bind gets the layout root.
    View root = inflater.inflate(R.layout.home_promo_wide_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomePromoWideItemBinding bind(@NonNull View rootView) {
    // On a missing child, id holds the id that was not found.
    int id;
    // border is checked before image; with neither present, the border id is reported.
    missingId: {
      id = R.id.border;
      RelativeLayout border = ViewBindings.findChildViewById(rootView, id);
      if (border == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      // The root is passed as it is, with no cast, unlike the other bindings here.
      return new HomePromoWideItemBinding(rootView, border, image);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
