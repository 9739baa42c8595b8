package ag.a24h.databinding;

import ag.a24h.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

/**
 * A view binding class for the layout file `R.layout.title_view`.
 * <p>
 * This class simplifies accessing UI elements in the layout file without using `findViewById`.
 *
 */
public final class TitleViewBinding implements ViewBinding {
  /**
   * This layout has no bound children. The binding holds only its root, which must be a
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Private. Instances come only from bind().
   */
  private TitleViewBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates a new instance of this binding class by calling
   * {@link LayoutInflater#inflate(int, ViewGroup, boolean)} with the specified layout resource.
   *
   * @param inflater The LayoutInflater object.
   * @return A new instance of this binding class.
   */
  @NonNull
  public static TitleViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates a new instance of this binding class by calling
   * {@link LayoutInflater#inflate(int, ViewGroup, boolean)} with the specified layout resource
   * and parent ViewGroup.
   *
   * @param inflater The LayoutInflater object.
   * @param parent   The parent ViewGroup to attach the inflated layout to.
   * @param attachToParent Whether to attach the inflated layout to the parent ViewGroup.
   * @return A new instance of this binding class.
   */
  @NonNull
  public static TitleViewBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent
  ) {
    // The parent only provides layout params for the root. parent must be non-null when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.title_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Binds the layout file to this binding class.
   *
   * @param rootView The root view of the layout file to be bound.
   * @return A new instance of this binding class.
   */
  @NonNull
  public static TitleViewBinding bind(@NonNull View rootView) {
    // This is the only check, because no children are looked up. Casting null would succeed
    // silently, and getRoot() would then break its @NonNull promise.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a FrameLayout throws ClassCastException here.
    return new TitleViewBinding((FrameLayout) rootView);
  }
}
