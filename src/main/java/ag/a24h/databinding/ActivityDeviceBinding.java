/*
 * Holds the views of the activity_device layout: an exit button, a title, a description and a
 * Grid. inflate builds the tree unattached, adds it to the parent only when asked, then calls
 * bind. bind looks up each child by id in field order. The first missing child ends in a
 * NullPointerException naming its id. The root must be a ConstraintLayout or the cast fails.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.a24h.widgets.H24tvButton;
import ag.common.widget.Grid;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ActivityDeviceBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final H24tvButton btnExit;

  /**
   * Looked up by the id device_description, and deviceTitle by device_title.
   */
  @NonNull
  public final TextView deviceDescription;

  @NonNull
  public final TextView deviceTitle;

  @NonNull
  public final Grid deviceView;

  private ActivityDeviceBinding(@NonNull ConstraintLayout rootView, @NonNull H24tvButton btnExit,
      @NonNull TextView deviceDescription, @NonNull TextView deviceTitle,
      @NonNull Grid deviceView) {
    this.rootView = rootView;
    this.btnExit = btnExit;
    this.deviceDescription = deviceDescription;
    this.deviceTitle = deviceTitle;
    this.deviceView = deviceView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the layout root is returned; attachToParent true with a null parent
    // fails at addView.
    View root = inflater.inflate(R.layout.activity_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDeviceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each failed lookup breaks to the throw below, and id still names the view that was not
    // found.
    missingId: {
      id = R.id.btnExit;
      H24tvButton btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.device_description;
      TextView deviceDescription = ViewBindings.findChildViewById(rootView, id);
      if (deviceDescription == null) {
        break missingId;
      }

      id = R.id.device_title;
      TextView deviceTitle = ViewBindings.findChildViewById(rootView, id);
      if (deviceTitle == null) {
        break missingId;
      }

      id = R.id.deviceView;
      Grid deviceView = ViewBindings.findChildViewById(rootView, id);
      if (deviceView == null) {
        break missingId;
      }

      // Reached only when all four lookups succeed; the cast throws ClassCastException if the root
      // is not a ConstraintLayout.
      return new ActivityDeviceBinding((ConstraintLayout) rootView, btnExit, deviceDescription,
          deviceTitle, deviceView);
    }
    // getResourceName gives the full package:id/name form of the failed id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
