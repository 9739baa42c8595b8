/*
 * Holds the views of the activity_browser_filter layout: a main view and image, an empty-state
 * text, a genre label, a grid-loading progress bar and two state views. inflate builds the tree
 * unattached, adds it to the parent only when asked, then calls bind. bind looks up each child by
 * id in field order. It throws a NullPointerException naming the first id it cannot find. The root
 * must be a FrameBaseLayout or the final cast fails.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ActivityBrowserFilterBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final FrameLayout closeState;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final ImageView mainImage;

  @NonNull
  public final FrameLayout mainView;

  @NonNull
  public final ProgressBar pbGridLoading;

  @NonNull
  public final ImageView posState;

  /**
   * Looked up by the id select_genre; the other fields share their id names.
   */
  @NonNull
  public final TextView selectGenre;

  private ActivityBrowserFilterBinding(@NonNull FrameBaseLayout rootView,
      @NonNull FrameLayout closeState, @NonNull TextView emptyText, @NonNull ImageView mainImage,
      @NonNull FrameLayout mainView, @NonNull ProgressBar pbGridLoading,
      @NonNull ImageView posState, @NonNull TextView selectGenre) {
    this.rootView = rootView;
    this.closeState = closeState;
    this.emptyText = emptyText;
    this.mainImage = mainImage;
    this.mainView = mainView;
    this.pbGridLoading = pbGridLoading;
    this.posState = posState;
    this.selectGenre = selectGenre;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBrowserFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBrowserFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the layout root is returned; attachToParent true with a null parent
    // fails at addView.
    View root = inflater.inflate(R.layout.activity_browser_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBrowserFilterBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A break from any lookup skips the return and lands on the throw, with id still set to that
    // lookup.
    missingId: {
      id = R.id.closeState;
      FrameLayout closeState = ViewBindings.findChildViewById(rootView, id);
      if (closeState == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.mainImage;
      ImageView mainImage = ViewBindings.findChildViewById(rootView, id);
      if (mainImage == null) {
        break missingId;
      }

      // Searched for below the root, so a root carrying this id would not match; mainView must be
      // a descendant.
      id = R.id.mainView;
      FrameLayout mainView = ViewBindings.findChildViewById(rootView, id);
      if (mainView == null) {
        break missingId;
      }

      id = R.id.pbGridLoading;
      ProgressBar pbGridLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbGridLoading == null) {
        break missingId;
      }

      id = R.id.posState;
      ImageView posState = ViewBindings.findChildViewById(rootView, id);
      if (posState == null) {
        break missingId;
      }

      id = R.id.select_genre;
      TextView selectGenre = ViewBindings.findChildViewById(rootView, id);
      if (selectGenre == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeed; the cast throws ClassCastException if the
      // root is not a FrameBaseLayout.
      return new ActivityBrowserFilterBinding((FrameBaseLayout) rootView, closeState, emptyText,
          mainImage, mainView, pbGridLoading, posState, selectGenre);
    }
    // getResourceName gives the full package:id/name form of the failed id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
