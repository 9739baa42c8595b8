package ag.a24h.databinding;

import ag.a24h.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * A view binding class for the layout file `R.layout.profile_action_presenter`.
 * <p>
 * This class simplifies accessing UI elements in the layout file without using `findViewById`.
 *
 */
public final class ProfileActionPresenterBinding implements ViewBinding {
  /**
   * bind() casts the root to FrameLayout, so any other root type fails with ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * The arrow ImageView.
   */
  @NonNull
  public final ImageView arrow;

  /**
   * The border FrameLayout.
   */
  @NonNull
  public final FrameLayout border;

  /**
   * The name TextView.
   */
  @NonNull
  public final TextView name;

  /**
   * Private. bind() is the only caller, and it has already found all three children.
   */
  private ProfileActionPresenterBinding(
      @NonNull FrameLayout rootView,
      @NonNull ImageView arrow,
      @NonNull FrameLayout border,
      @NonNull TextView name
  ) {
    this.rootView = rootView;
    this.arrow = arrow;
    this.border = border;
    this.name = name;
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
  public static ProfileActionPresenterBinding inflate(@NonNull LayoutInflater inflater) {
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
  public static ProfileActionPresenterBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent
  ) {
    // The parent supplies layout params during inflation, and attaching is done separately below.
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.profile_action_presenter, parent, false);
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
  public static ProfileActionPresenterBinding bind(@NonNull View rootView) {

    int id;
    // Children are checked in the order arrow, border, name. id holds the last id tried, so the
    // exception always reports the first missing view in that order.
    missingId: {
      id = R.id.arrow;
      ImageView arrow = ViewBindings.findChildViewById(rootView, id);
      if (arrow == null) {
        break missingId;
      }

      id = R.id.border;
      FrameLayout border = ViewBindings.findChildViewById(rootView, id);
      if (border == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      return new ProfileActionPresenterBinding((FrameLayout) rootView, arrow, border, name);
    }
    // The numeric id is resolved to its resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
