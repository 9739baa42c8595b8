/*
 * Binds the fragment_promocode_faild layout to typed fields: a message text and a single
 * settings_ok button. Both inflate overloads end in bind, which can also be called directly on a
 * view that is already inflated. bind returns an instance only after every required view is found,
 * so callers never see a null field. The main field and the value of getRoot are one
 * FrameBaseLayout object.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.a24h.widgets.H24tvButton;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentPromocodeFaildBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final FrameBaseLayout main;

  @NonNull
  public final TextView message;

  @NonNull
  public final H24tvButton settingsOk;

  private FragmentPromocodeFaildBinding(@NonNull FrameBaseLayout rootView,
      @NonNull FrameBaseLayout main, @NonNull TextView message,
      @NonNull H24tvButton settingsOk) {
    this.rootView = rootView;
    this.main = main;
    this.message = message;
    this.settingsOk = settingsOk;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPromocodeFaildBinding inflate(@NonNull LayoutInflater inflater) {
    // Gives a detached root with no parent for layout parameters, because it delegates with a null
    // parent and attachToParent false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPromocodeFaildBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that adding the root is done only by the explicit addView below.
    // Passing true for attachToParent with a null parent therefore fails there.
    View root = inflater.inflate(R.layout.fragment_promocode_faild, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPromocodeFaildBinding bind(@NonNull View rootView) {
    // Each failed lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Casting here means a root of any other type throws ClassCastException even if both child
      // views exist.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      // message is checked first, so when both views are missing the exception names message, not
      // settings_ok.
      id = R.id.settings_ok;
      H24tvButton settingsOk = ViewBindings.findChildViewById(rootView, id);
      if (settingsOk == null) {
        break missingId;
      }

      return new FragmentPromocodeFaildBinding((FrameBaseLayout) rootView, main, message,
          settingsOk);
    }
    // getResourceName needs the id to be a real resource of this layout's resources, which holds
    // for the id values assigned above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
