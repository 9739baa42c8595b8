/*
 * Binds the four ImageViews of the home_promo_channel layout under its FrameLayout root. inflate
 * creates the tree, optionally adds it to a parent, and then calls bind. bind finds each child by
 * id in a fixed order. It either returns a fully filled instance or throws on the first child that
 * is missing.
 */
package ag.a24h.databinding;

import ag.a24h.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class HomePromoChannelBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView hd;

  @NonNull
  public final ImageView image;

  /**
   * Resolved from image_focus, a separate id from the one behind image.
   */
  @NonNull
  public final ImageView imageFocus;

  @NonNull
  public final ImageView state;

  private HomePromoChannelBinding(@NonNull FrameLayout rootView, @NonNull ImageView hd,
      @NonNull ImageView image, @NonNull ImageView imageFocus, @NonNull ImageView state) {
    this.rootView = rootView;
    this.hd = hd;
    this.image = image;
    this.imageFocus = imageFocus;
    this.state = state;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomePromoChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomePromoChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used only to build layout params during inflation; attaching happens below through
    // addView.
    View root = inflater.inflate(R.layout.home_promo_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomePromoChannelBinding bind(@NonNull View rootView) {
    // On a missing child, id holds the id that was not found.
    int id;
    // Order is hd, image, image_focus, state. If only state is missing, three lookups succeed
    // before the break.
    missingId: {
      id = R.id.hd;
      ImageView hd = ViewBindings.findChildViewById(rootView, id);
      if (hd == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.image_focus;
      ImageView imageFocus = ViewBindings.findChildViewById(rootView, id);
      if (imageFocus == null) {
        break missingId;
      }

      id = R.id.state;
      ImageView state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }

      // The cast needs a FrameLayout root and is only checked after every child is found.
      return new HomePromoChannelBinding((FrameLayout) rootView, hd, image, imageFocus, state);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
