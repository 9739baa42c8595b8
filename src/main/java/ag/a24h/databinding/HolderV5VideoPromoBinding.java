/*
 * Wraps the views of the holder_v5_video_promo layout in one object, so callers reach its children
 * and root through typed fields instead of repeated lookups. Callers either call inflate, which
 * hands the new root to bind, or call bind on a root they already hold. bind looks up each child
 * by id and builds the instance, and it throws at once if a child is absent. The private
 * constructor sets every field once.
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

public final class HolderV5VideoPromoBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RelativeLayout ImgBorder;

  @NonNull
  public final FrameLayout border;

  @NonNull
  public final TextView guideName;

  @NonNull
  public final ImageView igView;

  /**
   * Same object as the root that getRoot returns, taken from a cast in bind and not from an id
   * lookup.
   */
  @NonNull
  public final FrameLayout mainView;

  private HolderV5VideoPromoBinding(@NonNull FrameLayout rootView,
      @NonNull RelativeLayout ImgBorder, @NonNull FrameLayout border,
      @NonNull TextView guideName, @NonNull ImageView igView, @NonNull FrameLayout mainView) {
    this.rootView = rootView;
    this.ImgBorder = ImgBorder;
    this.border = border;
    this.guideName = guideName;
    this.igView = igView;
    this.mainView = mainView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HolderV5VideoPromoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HolderV5VideoPromoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes parent so the inflater can build matching layout params, but never lets it attach.
    // When attachToParent is true, parent must be non-null because addView is called on it.
    View root = inflater.inflate(R.layout.holder_v5_video_promo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HolderV5VideoPromoBinding bind(@NonNull View rootView) {
    // On a missing child, id holds the id that was not found.
    int id;
    // Children are looked up in field order. The first absent one ends the block, and only that id
    // is reported.
    missingId: {
      id = R.id.ImgBorder;
      RelativeLayout ImgBorder = ViewBindings.findChildViewById(rootView, id);
      if (ImgBorder == null) {
        break missingId;
      }

      id = R.id.border;
      FrameLayout border = ViewBindings.findChildViewById(rootView, id);
      if (border == null) {
        break missingId;
      }

      id = R.id.guideName;
      TextView guideName = ViewBindings.findChildViewById(rootView, id);
      if (guideName == null) {
        break missingId;
      }

      id = R.id.igView;
      ImageView igView = ViewBindings.findChildViewById(rootView, id);
      if (igView == null) {
        break missingId;
      }

      // bind needs the root to be a FrameLayout; a root of any other type throws
      // ClassCastException here.
      FrameLayout mainView = (FrameLayout) rootView;

      return new HolderV5VideoPromoBinding((FrameLayout) rootView, ImgBorder, border, guideName,
          igView, mainView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
