/*
 * Binds the fragment_promocode_ok layout to typed fields: a message text and a settings_ok button.
 * Layout inflation runs through the inflate overloads, and each of them hands the new root to
 * bind. bind can also be used alone on an existing view. It looks up message and then settings_ok,
 * and builds the binding only when both are present. Otherwise it throws a NullPointerException
 * naming the first absent id.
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

public final class FragmentPromocodeOkBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final FrameBaseLayout main;

  @NonNull
  public final TextView message;

  @NonNull
  public final H24tvButton settingsOk;

  private FragmentPromocodeOkBinding(@NonNull FrameBaseLayout rootView,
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
  public static FragmentPromocodeOkBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the caller receives an unattached
    // root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPromocodeOkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the parent out of the tree step. The conditional
    // addView that follows is the only place the root gets attached, and it requires a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_promocode_ok, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPromocodeOkBinding bind(@NonNull View rootView) {
    // Each failed lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Same object as rootView, just typed. A root of another class fails here with
      // ClassCastException.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      id = R.id.message;
      // The result is assigned to a TextView, so a view with this id of an unrelated class causes
      // a ClassCastException rather than the missing-view path.
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.settings_ok;
      H24tvButton settingsOk = ViewBindings.findChildViewById(rootView, id);
      if (settingsOk == null) {
        break missingId;
      }

      return new FragmentPromocodeOkBinding((FrameBaseLayout) rootView, main, message,
          settingsOk);
    }
    // Reached only through a break, so id still holds the value of the lookup that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
