/*
 * Binds the fragment_restart_playback layout to a begin text view and to main, which is the root
 * itself. Both inflate overloads inflate the layout and then call bind. bind looks up begin before
 * it checks the root's type. Without begin it throws a NullPointerException naming that id; with
 * begin but a root of the wrong type, the root cast throws ClassCastException.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentRestartPlaybackBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final TextView begin;

  @NonNull
  public final FrameBaseLayout main;

  private FragmentRestartPlaybackBinding(@NonNull FrameBaseLayout rootView,
      @NonNull TextView begin, @NonNull FrameBaseLayout main) {
    this.rootView = rootView;
    this.begin = begin;
    this.main = main;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRestartPlaybackBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attaching, so the returned root is detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRestartPlaybackBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters at this step. Attaching happens below, and
    // only when attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_restart_playback, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRestartPlaybackBinding bind(@NonNull View rootView) {
    // Each failed lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.begin;
      TextView begin = ViewBindings.findChildViewById(rootView, id);
      if (begin == null) {
        break missingId;
      }

      // Unlike most of these bindings, this cast comes after the begin lookup, so a missing begin
      // is reported even when the root has the wrong type.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      return new FragmentRestartPlaybackBinding((FrameBaseLayout) rootView, begin,
          main);
    }
    // Converts the failing id into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
