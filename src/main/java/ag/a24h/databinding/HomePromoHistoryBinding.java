/*
 * Wraps the home_promo_history layout, a RelativeLayout root with four required children, so
 * callers use typed fields instead of findViewById. An instance comes either from inflate, which
 * hands the new root to bind, or from bind called on an existing root. bind resolves the children
 * by id, stops at the first missing one and throws. Otherwise it passes everything to the private
 * constructor.
 */
package ag.a24h.databinding;

import ag.a24h.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class HomePromoHistoryBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * This border is a RelativeLayout, unlike the FrameLayout border in HomeHistoryBinding and
   * HomePromoCategoryBinding, so code that moves between these bindings must use the matching
   * type.
   */
  @NonNull
  public final RelativeLayout border;

  @NonNull
  public final FrameLayout contentItem;

  @NonNull
  public final ImageView image;

  @NonNull
  public final TextView name;

  private HomePromoHistoryBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout border, @NonNull FrameLayout contentItem,
      @NonNull ImageView image, @NonNull TextView name) {
    this.rootView = rootView;
    this.border = border;
    this.contentItem = contentItem;
    this.image = image;
    this.name = name;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomePromoHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomePromoHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching only after inflation keeps the returned view the layout's own root, which bind
    // then casts to RelativeLayout.
    View root = inflater.inflate(R.layout.home_promo_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomePromoHistoryBinding bind(@NonNull View rootView) {
    // On a missing child, id holds the id that was not found.
    int id;
    // Lookups run border, contentItem, image, name. The id of the first null result is kept for
    // the message.
    missingId: {
      id = R.id.border;
      RelativeLayout border = ViewBindings.findChildViewById(rootView, id);
      if (border == null) {
        break missingId;
      }

      id = R.id.contentItem;
      FrameLayout contentItem = ViewBindings.findChildViewById(rootView, id);
      if (contentItem == null) {
        break missingId;
      }

      id = R.id.image;
      ImageView image = ViewBindings.findChildViewById(rootView, id);
      if (image == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      // Needs a RelativeLayout root; any other root type throws ClassCastException here.
      return new HomePromoHistoryBinding((RelativeLayout) rootView, border, contentItem, image,
          name);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
