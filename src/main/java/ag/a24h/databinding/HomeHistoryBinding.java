/*
 * Binds the home_history layout: a FrameLayout root that holds a border, an image and two
 * FrameLayouts tied to progress. bind resolves all four children in a fixed order and throws if
 * any is missing, so an instance never holds a null field. inflate feeds a freshly inflated root
 * into bind.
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

public final class HomeHistoryBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout border;

  @NonNull
  public final ImageView image;

  @NonNull
  public final FrameLayout progress;

  /**
   * Resolved from the progress_value id; the field name is its camel-case form.
   */
  @NonNull
  public final FrameLayout progressValue;

  private HomeHistoryBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout border,
      @NonNull ImageView image, @NonNull FrameLayout progress,
      @NonNull FrameLayout progressValue) {
    this.rootView = rootView;
    this.border = border;
    this.image = image;
    this.progress = progress;
    this.progressValue = progressValue;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HomeHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HomeHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // When attachToParent is true, parent must not be null, since addView is called on it below.
    View root = inflater.inflate(R.layout.home_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HomeHistoryBinding bind(@NonNull View rootView) {
    // On a missing child, id holds the id that was not found.
    int id;
    // Lookups run border, image, progress, progress_value. For example, a layout that lacks both
    // image and progress reports only image.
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

      id = R.id.progress;
      FrameLayout progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.progress_value;
      FrameLayout progressValue = ViewBindings.findChildViewById(rootView, id);
      if (progressValue == null) {
        break missingId;
      }

      // Casts the root to FrameLayout. A root of another type fails here with ClassCastException,
      // after all children were already found.
      return new HomeHistoryBinding((FrameLayout) rootView, border, image, progress, progressValue);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
