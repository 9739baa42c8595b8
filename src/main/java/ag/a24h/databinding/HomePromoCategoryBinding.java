/*
 * Holds the border FrameLayout and the image of the home_promo_category layout, together with its
 * FrameLayout root. Both inflate overloads create the tree and delegate to bind, which does the id
 * lookups. Every instance therefore passes the same checks, whichever way it is made.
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

public final class HomePromoCategoryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout border;

  @NonNull
  public final ImageView image;

  private HomePromoCategoryBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout border,
      @NonNull ImageView image) {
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
  public static HomePromoCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflating with a null parent and no attaching; the returned root belongs to no
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomePromoCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches. The root is added afterwards, so bind sees the layout root and
    // not the parent.
    View root = inflater.inflate(R.layout.home_promo_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomePromoCategoryBinding bind(@NonNull View rootView) {
    // On a missing child, id holds the id that was not found.
    int id;
    // border is checked before image, so when both are missing the message names border.
    missingId: {
      id = R.id.border;
      FrameLayout border = ViewBindings.findChildViewById(rootView, id);
      if (border == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      return new HomePromoCategoryBinding((FrameLayout) rootView, border, image);
    }
    // getResourceName gives the full package:type/entry name that goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
