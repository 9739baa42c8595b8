/*
 * Binds the fragment_row layout to a gridContent FrameLayout, a title text and main, the root
 * itself. Inflation through either inflate overload ends in bind, which can also bind an already
 * inflated view. bind finds grid_content, casts the root, then finds title. It constructs the
 * binding only if all three steps succeed. A missing view raises a NullPointerException naming its
 * id, and a root of another class raises ClassCastException.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentRowBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final FrameLayout gridContent;

  @NonNull
  public final FrameBaseLayout main;

  @NonNull
  public final TextView title;

  private FragmentRowBinding(@NonNull FrameBaseLayout rootView,
      @NonNull FrameLayout gridContent, @NonNull FrameBaseLayout main,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.gridContent = gridContent;
    this.main = main;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the caller gets an unattached root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so this call never adds the root to the parent. The addView below
    // does that, only on request and only with a non-null parent.
    View root = inflater.inflate(R.layout.fragment_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRowBinding bind(@NonNull View rootView) {
    // Each failed lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.grid_content;
      FrameLayout gridContent = ViewBindings.findChildViewById(rootView, id);
      if (gridContent == null) {
        break missingId;
      }

      // Cast comes after grid_content is found, so a missing grid_content is reported even for a
      // wrong root type.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      id = R.id.title;
      // Typed as TextView, so a view with this id of another class gives a ClassCastException
      // instead of a missing-view error.
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      return new FragmentRowBinding((FrameBaseLayout) rootView, gridContent, main,
          title);
    }
    // Resolves the failing id to its resource name so the message names grid_content or title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
