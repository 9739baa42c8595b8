/*
 * Holds the views of the activity_continue_dialog layout: a title, a VerticalList and a cancel
 * button. inflate builds the tree unattached, adds it to the parent only when asked, then calls
 * bind. bind looks up the three children in field order, and the first one missing ends in a
 * NullPointerException naming its id. The root must be a FrameBaseLayout.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.a24h.widgets.H24tvButton;
import ag.a24h.widgets.VerticalList;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ActivityContinueDialogBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final H24tvButton btnCancel;

  @NonNull
  public final VerticalList listView;

  @NonNull
  public final TextView title;

  private ActivityContinueDialogBinding(@NonNull FrameBaseLayout rootView,
      @NonNull H24tvButton btnCancel, @NonNull VerticalList listView, @NonNull TextView title) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.listView = listView;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityContinueDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityContinueDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the layout root is returned; attachToParent true with a null parent
    // fails at addView.
    View root = inflater.inflate(R.layout.activity_continue_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityContinueDialogBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Breaking out of this block skips the return and reaches the throw, with id holding the
    // lookup that failed.
    missingId: {
      id = R.id.btnCancel;
      H24tvButton btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.listView;
      VerticalList listView = ViewBindings.findChildViewById(rootView, id);
      if (listView == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all three lookups succeed; a root of another type throws
      // ClassCastException here.
      return new ActivityContinueDialogBinding((FrameBaseLayout) rootView, btnCancel, listView,
          title);
    }
    // getResourceName gives the full package:id/name form of the failed id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
