/*
 * Binds the fragment_promocode_confirm layout to typed fields: a message text and accept and
 * decline buttons. Either inflate overload inflates the layout and passes the root to bind, or a
 * caller can run bind on a view it already inflated. bind resolves every required view before
 * calling the private constructor, so each public field of a returned instance is non-null. The
 * root held for getRoot and the main field are the same FrameBaseLayout object.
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

public final class FragmentPromocodeConfirmBinding implements ViewBinding {
  /**
   * Private, and reached only through getRoot, which returns it typed as FrameBaseLayout rather
   * than plain View.
   */
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final FrameBaseLayout main;

  @NonNull
  public final TextView message;

  @NonNull
  public final H24tvButton settingsAccept;

  @NonNull
  public final H24tvButton settingsDecline;

  private FragmentPromocodeConfirmBinding(@NonNull FrameBaseLayout rootView,
      @NonNull FrameBaseLayout main, @NonNull TextView message,
      @NonNull H24tvButton settingsAccept, @NonNull H24tvButton settingsDecline) {
    this.rootView = rootView;
    this.main = main;
    this.message = message;
    this.settingsAccept = settingsAccept;
    this.settingsDecline = settingsDecline;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPromocodeConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument overload with no parent, so the root comes back detached
    // and without parent-derived layout parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPromocodeConfirmBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent goes to the inflater only for layout parameters, because attachToRoot is forced
    // to false. Adding the view happens only in the branch below, so a true attachToParent with a
    // null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_promocode_confirm, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPromocodeConfirmBinding bind(@NonNull View rootView) {
    // Each failed lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // main is rootView itself after a cast, so a root that is not a FrameBaseLayout throws
      // ClassCastException before any id is searched.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.settings_accept;
      H24tvButton settingsAccept = ViewBindings.findChildViewById(rootView, id);
      if (settingsAccept == null) {
        break missingId;
      }

      id = R.id.settings_decline;
      H24tvButton settingsDecline = ViewBindings.findChildViewById(rootView, id);
      if (settingsDecline == null) {
        break missingId;
      }

      return new FragmentPromocodeConfirmBinding((FrameBaseLayout) rootView, main, message,
          settingsAccept, settingsDecline);
    }
    // Turns the int in id into its "package:id/name" resource name, so a missing settings_decline
    // is reported by that name rather than by a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
