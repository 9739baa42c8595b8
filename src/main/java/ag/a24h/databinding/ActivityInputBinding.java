/*
 * Typed view holder for activity_input, covering two H24tvButton instances, a RelativeLayout named
 * cursor and a TextView named value inside a ConstraintLayout root. inflate creates the tree and
 * bind verifies and collects the four children. The holder keeps those references for as long as
 * the caller keeps it.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.a24h.widgets.H24tvButton;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ActivityInputBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final H24tvButton btnExit;

  @NonNull
  public final H24tvButton btnNext;

  @NonNull
  public final RelativeLayout cursor;

  @NonNull
  public final TextView value;

  private ActivityInputBinding(@NonNull ConstraintLayout rootView, @NonNull H24tvButton btnExit,
      @NonNull H24tvButton btnNext, @NonNull RelativeLayout cursor, @NonNull TextView value) {
    this.rootView = rootView;
    this.btnExit = btnExit;
    this.btnNext = btnNext;
    this.cursor = cursor;
    this.value = value;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInputBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false means the call returns the inflated root; attaching happens below only when
    // asked.
    View root = inflater.inflate(R.layout.activity_input, parent, false);
    if (attachToParent) {
      // This throws NullPointerException if attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInputBinding bind(@NonNull View rootView) {
    int id;
    // The four lookups run in a fixed order, and the first absent id ends the block and is the one
    // named in the exception.
    missingId: {
      id = R.id.btnExit;
      H24tvButton btnExit = ViewBindings.findChildViewById(rootView, id);
      if (btnExit == null) {
        break missingId;
      }

      id = R.id.btnNext;
      H24tvButton btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.cursor;
      RelativeLayout cursor = ViewBindings.findChildViewById(rootView, id);
      if (cursor == null) {
        break missingId;
      }

      id = R.id.value;
      TextView value = ViewBindings.findChildViewById(rootView, id);
      if (value == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout, or this cast throws ClassCastException after all
      // children were found.
      return new ActivityInputBinding((ConstraintLayout) rootView, btnExit, btnNext, cursor, value);
    }
    // getResourceName turns the int id into its package:type/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
