package ag.a24h.databinding;

import ag.a24h.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * A view binding class for the layout file `R.layout.toast_layout`.
 * <p>
 * This class simplifies accessing UI elements in the layout file without using `findViewById`.
 *
 */
public final class ToastLayoutBinding implements ViewBinding {
  /**
   * The root is a LinearLayout, unlike the FrameLayout roots of the other presenter bindings.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The ImageView for the toast icon.
   */
  @NonNull
  public final ImageView toastIcon;

  /**
   * The root LinearLayout of the toast layout.
   */
  @NonNull
  public final LinearLayout toastRoot;

  /**
   * The TextView for the toast text.
   */
  @NonNull
  public final TextView toastText;

  /**
   * toastRoot and rootView always refer to the same view object.
   */
  private ToastLayoutBinding(
      @NonNull LinearLayout rootView,
      @NonNull ImageView toastIcon,
      @NonNull LinearLayout toastRoot,
      @NonNull TextView toastText
  ) {
    this.rootView = rootView;
    this.toastIcon = toastIcon;
    this.toastRoot = toastRoot;
    this.toastText = toastText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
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
  public static ToastLayoutBinding inflate(@NonNull LayoutInflater inflater) {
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
  public static ToastLayoutBinding inflate(
      @NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent,
      boolean attachToParent
  ) {
    // The parent supplies layout params for the root. parent must be non-null when attachToParent
    // is true.
    View root = inflater.inflate(R.layout.toast_layout, parent, false);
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
  public static ToastLayoutBinding bind(@NonNull View rootView) {

    int id;
    // Two children are checked, toast_icon then toast_text. The first one absent is the id
    // reported.
    missingId: {
      id = R.id.toast_icon;
      ImageView toastIcon = ViewBindings.findChildViewById(rootView, id);
      if (toastIcon == null) {
        break missingId;
      }

      // toast_root is the layout's root itself, not a child, so it is taken from rootView instead
      // of being searched for among the children.
      LinearLayout toastRoot = (LinearLayout) rootView;

      id = R.id.toast_text;
      TextView toastText = ViewBindings.findChildViewById(rootView, id);
      if (toastText == null) {
        break missingId;
      }

      return new ToastLayoutBinding((LinearLayout) rootView, toastIcon, toastRoot, toastText);
    }
    // The resource name of the first missing id goes into the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
