/*
 * Binds the include_splash layout, whose FrameLayout root holds one image found by the
 * splash_image id. inflate produces the root and hands it to bind. bind has only a single lookup,
 * so it needs no labelled block and throws straight away when the lookup fails.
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

public final class IncludeSplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView splashImage;

  private IncludeSplashBinding(@NonNull FrameLayout rootView, @NonNull ImageView splashImage) {
    this.rootView = rootView;
    this.splashImage = splashImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeSplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeSplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater attaches nothing; attaching is done afterwards, so bind sees the splash layout
    // root.
    View root = inflater.inflate(R.layout.include_splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeSplashBinding bind(@NonNull View rootView) {
    int id = R.id.splash_image;
    ImageView splashImage = ViewBindings.findChildViewById(rootView, id);
    if (splashImage == null) {
      // Throws with the full resource name of splash_image.
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The root must be a FrameLayout, or this cast fails.
    return new IncludeSplashBinding((FrameLayout) rootView, splashImage);
  }
}
