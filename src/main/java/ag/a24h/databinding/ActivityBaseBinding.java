/*
 * Holds the views of the activity_base layout: back, focus, home, home view, logo and the main
 * view container, plus the root itself. inflate builds the tree unattached, adds it to the parent
 * only when asked, then calls bind. bind looks up each child by id and reports the first missing
 * one with a NullPointerException. The root must be a FrameLayout, and it is exposed twice,
 * through getRoot and as baseMainView.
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

public final class ActivityBaseBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout back;

  /**
   * Same object as the root view returned by getRoot.
   */
  @NonNull
  public final FrameLayout baseMainView;

  @NonNull
  public final FrameLayout focus;

  @NonNull
  public final FrameLayout home;

  @NonNull
  public final FrameLayout homeView;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final FrameLayout mainViewContainer;

  private ActivityBaseBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout back,
      @NonNull FrameLayout baseMainView, @NonNull FrameLayout focus, @NonNull FrameLayout home,
      @NonNull FrameLayout homeView, @NonNull ImageView logo,
      @NonNull FrameLayout mainViewContainer) {
    this.rootView = rootView;
    this.back = back;
    this.baseMainView = baseMainView;
    this.focus = focus;
    this.home = home;
    this.homeView = homeView;
    this.logo = logo;
    this.mainViewContainer = mainViewContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBaseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBaseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the layout root comes back; attachToParent true with a null parent
    // fails at addView.
    View root = inflater.inflate(R.layout.activity_base, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBaseBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each failed lookup breaks out of this block to the throw below, with id naming the view that
    // was not found.
    missingId: {
      id = R.id.back;
      FrameLayout back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      // The child lookup searches below the root, so the root view itself is used as baseMainView
      // with no check; a failed cast here throws ClassCastException.
      FrameLayout baseMainView = (FrameLayout) rootView;

      id = R.id.focus;
      FrameLayout focus = ViewBindings.findChildViewById(rootView, id);
      if (focus == null) {
        break missingId;
      }

      id = R.id.home;
      FrameLayout home = ViewBindings.findChildViewById(rootView, id);
      if (home == null) {
        break missingId;
      }

      // The id home_view fills the homeView field, and main_view_container fills mainViewContainer
      // further down.
      id = R.id.home_view;
      FrameLayout homeView = ViewBindings.findChildViewById(rootView, id);
      if (homeView == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.main_view_container;
      FrameLayout mainViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainViewContainer == null) {
        break missingId;
      }

      return new ActivityBaseBinding((FrameLayout) rootView, back, baseMainView, focus, home,
          homeView, logo, mainViewContainer);
    }
    // getResourceName gives the full package:id/name form of the failed id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
