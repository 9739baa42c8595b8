package ag.a24h.databinding;

import ag.a24h.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * A view binding class for the layout file `R.layout.presenter_view_name`.
 * <p>
 * This class simplifies accessing UI elements in the layout file without using `findViewById`.
 *
 */
public final class PresenterViewNameBinding implements ViewBinding {
  /**
   * Root of the inflated layout. bind() casts it to FrameLayout, so a layout with any other root
   * type fails there with a ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The border FrameLayout.
   */
  @NonNull
  public final FrameLayout border;

  /**
   * The title TextView.
   */
  @NonNull
  public final TextView title;

  /**
   * Private so that instances come only from bind(), which has already found every child view.
   */
  private PresenterViewNameBinding(
      @NonNull FrameLayout rootView,
      @NonNull FrameLayout border,
      @NonNull TextView title
  ) {
    this.rootView = rootView;
    this.border = border;
    this.title = title;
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
  public static PresenterViewNameBinding inflate(@NonNull LayoutInflater inflater) {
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
  public static PresenterViewNameBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent
  ) {
    // Passing parent lets the inflater build layout params for the root, while false leaves
    // attaching to the next step. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.presenter_view_name, parent, false);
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
  public static PresenterViewNameBinding bind(@NonNull View rootView) {

    int id;
    // Views are looked up in layout order, and the first absent one ends the search. If both are
    // missing, border is the id reported.
    missingId: {
      id = R.id.border;
      FrameLayout border = ViewBindings.findChildViewById(rootView, id);
      if (border == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new PresenterViewNameBinding((FrameLayout) rootView, border, title);
    }
    // Turns the numeric id into its full resource name so the exception names the view that is
    // missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
