/*
 * Gives typed access to the RelativeLayout border and the image of the home_promo_video_item
 * layout, which sit under a FrameLayout root. Callers get an instance from inflate, which inflates
 * and may attach to a parent before calling bind. They can also call bind on a root that is
 * already inflated. Either way, every field is non-null once an instance exists.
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

public final class HomePromoVideoItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RelativeLayout border;

  @NonNull
  public final ImageView image;

  private HomePromoVideoItemBinding(@NonNull FrameLayout rootView,
      @NonNull RelativeLayout border, @NonNull ImageView image) {
    this.rootView = rootView;
    this.border = border;
    this.image = image;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomePromoVideoItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for no parent and no attaching; the root comes back unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomePromoVideoItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent true needs a non-null parent, since addView is called on it.
    View root = inflater.inflate(R.layout.home_promo_video_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomePromoVideoItemBinding bind(@NonNull View rootView) {
    // On a missing child, id holds the id that was not found.
    int id;
    // border is searched first, then image; the first null result ends the block.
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

      return new HomePromoVideoItemBinding((FrameLayout) rootView, border, image);
    }
    // Builds the message from the full resource name of the missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
