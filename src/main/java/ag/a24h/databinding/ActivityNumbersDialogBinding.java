/*
 * Binds activity_numbers_dialog, whose root is a FrameBaseLayout, to OK and Cancel buttons, a
 * title and four text views t1 to t4. inflate produces the tree and bind fetches each required
 * child by id. bind throws as soon as one is missing, so a returned holder is always complete.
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

public final class ActivityNumbersDialogBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final H24tvButton btnCancel;

  @NonNull
  public final H24tvButton btnOk;

  /**
   * t1 through t4 are separate TextViews found by separate ids; nothing here orders or links them.
   */
  @NonNull
  public final TextView t1;

  @NonNull
  public final TextView t2;

  @NonNull
  public final TextView t3;

  @NonNull
  public final TextView t4;

  @NonNull
  public final TextView title;

  private ActivityNumbersDialogBinding(@NonNull FrameBaseLayout rootView,
      @NonNull H24tvButton btnCancel, @NonNull H24tvButton btnOk, @NonNull TextView t1,
      @NonNull TextView t2, @NonNull TextView t3, @NonNull TextView t4, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnOk = btnOk;
    this.t1 = t1;
    this.t2 = t2;
    this.t3 = t3;
    this.t4 = t4;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    // The return type is FrameBaseLayout rather than View, so callers can use that class's own
    // methods without a cast.
    return rootView;
  }

  @NonNull
  public static ActivityNumbersDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityNumbersDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The tree is inflated without attaching, which keeps root as the dialog layout itself.
    View root = inflater.inflate(R.layout.activity_numbers_dialog, parent, false);
    if (attachToParent) {
      // This throws NullPointerException when attachToParent is true and parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityNumbersDialogBinding bind(@NonNull View rootView) {
    int id;
    // The lookup order is btnCancel, btnOk, t1, t2, t3, t4, title, and id always names the last
    // one attempted.
    missingId: {
      id = R.id.btnCancel;
      H24tvButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnOk;
      H24tvButton btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.t1;
      TextView t1 = ViewBindings.findChildViewById(rootView, id);
      if (t1 == null) {
        break missingId;
      }

      id = R.id.t2;
      TextView t2 = ViewBindings.findChildViewById(rootView, id);
      if (t2 == null) {
        break missingId;
      }

      id = R.id.t3;
      TextView t3 = ViewBindings.findChildViewById(rootView, id);
      if (t3 == null) {
        break missingId;
      }

      id = R.id.t4;
      TextView t4 = ViewBindings.findChildViewById(rootView, id);
      if (t4 == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root must be a FrameBaseLayout; any other type fails this cast after all children were
      // found.
      return new ActivityNumbersDialogBinding((FrameBaseLayout) rootView, btnCancel, btnOk, t1, t2,
          t3, t4, title);
    }
    // For example, a layout lacking R.id.t3 passes four checks, breaks at t3, and the message
    // names the resource of t3.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
