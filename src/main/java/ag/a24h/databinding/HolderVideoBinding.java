/*
 * Gives typed access to the logo image and the name text of the holder_video layout, whose root is
 * a LinearLayout. inflate builds the view tree and passes its root to bind, which finds both
 * children by id and wraps them together with the root. bind can also be called on a view that was
 * inflated elsewhere.
 */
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

public final class HolderVideoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView name;

  private HolderVideoBinding(@NonNull LinearLayout rootView, @NonNull ImageView logo,
      @NonNull TextView name) {
    this.rootView = rootView;
    this.logo = logo;
    this.name = name;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HolderVideoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HolderVideoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching even when attachToParent is true, then adds the root itself. With
    // attaching, the inflater returns the parent instead of the layout root, and bind would then
    // search the wrong view.
    View root = inflater.inflate(R.layout.holder_video, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HolderVideoBinding bind(@NonNull View rootView) {
    // On a missing child, id holds the id that was not found.
    int id;
    // If logo is absent, name is never searched and the exception names the logo id.
    missingId: {
      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      return new HolderVideoBinding((LinearLayout) rootView, logo, name);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message carries the full resource name of the missing id, not its raw integer.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
