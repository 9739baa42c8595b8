/*
 * Binds the fragment_restrictions layout to a description text, a mainList RecyclerView and main,
 * the root itself. Each inflate overload inflates the layout and routes the root through bind,
 * which also works on an already inflated view. bind checks description first, then casts the
 * root, then finds mainList. The first failure decides the error: a NullPointerException naming
 * the missing id, or a ClassCastException from the root cast.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentRestrictionsBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final TextView description;

  @NonNull
  public final FrameBaseLayout main;

  @NonNull
  public final RecyclerView mainList;

  private FragmentRestrictionsBinding(@NonNull FrameBaseLayout rootView,
      @NonNull TextView description, @NonNull FrameBaseLayout main,
      @NonNull RecyclerView mainList) {
    this.rootView = rootView;
    this.description = description;
    this.main = main;
    this.mainList = mainList;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRestrictionsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, leaving the root unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRestrictionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is never attached here because attachToRoot is false. A true attachToParent makes
    // the next branch call addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_restrictions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRestrictionsBinding bind(@NonNull View rootView) {
    // Each failed lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      // Cast sits between the two lookups: a missing description is reported before a wrong root
      // type, and a wrong root type before a missing mainList.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      id = R.id.mainList;
      // The generic return is assigned to RecyclerView, so a view with this id of another class
      // throws ClassCastException rather than being treated as missing.
      RecyclerView mainList = ViewBindings.findChildViewById(rootView, id);
      if (mainList == null) {
        break missingId;
      }

      return new FragmentRestrictionsBinding((FrameBaseLayout) rootView, description, main,
          mainList);
    }
    // id holds whichever of description or mainList failed last, since each lookup sets id before
    // it runs.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
