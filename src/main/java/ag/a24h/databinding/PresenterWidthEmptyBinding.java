package ag.a24h.databinding;

import ag.a24h.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * A view binding class for the layout file `R.layout.presenter_width_empty`.
 * <p>
 * This class simplifies accessing UI elements in the layout file without using `findViewById`.
 *
 */
public final class PresenterWidthEmptyBinding implements ViewBinding {
  /**
   * bind() casts the root to FrameLayout, so a layout with another root type throws
   * ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The content FrameLayout.
   */
  @NonNull
  public final FrameLayout content;

  /**
   * Private. Only bind() creates instances, after content has been found.
   */
  private PresenterWidthEmptyBinding(
      @NonNull FrameLayout rootView,
      @NonNull FrameLayout content
  ) {
    this.rootView = rootView;
    this.content = content;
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
  public static PresenterWidthEmptyBinding inflate(@NonNull LayoutInflater inflater) {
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
  public static PresenterWidthEmptyBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent
  ) {
    // The parent only supplies layout params for the root here. Attaching happens separately, and
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.presenter_width_empty, parent, false);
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
  public static PresenterWidthEmptyBinding bind(@NonNull View rootView) {

    int id;
    // The single required child. If it is absent, control jumps past the return to the error
    // below.
    missingId: {
      id = R.id.content;
      FrameLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      return new PresenterWidthEmptyBinding((FrameLayout) rootView, content);
    }
    // The resource name of the missing id becomes part of the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
