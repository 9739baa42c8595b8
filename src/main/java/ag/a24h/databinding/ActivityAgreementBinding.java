/*
 * Holds the views of the activity_agreement layout: the agreement text, its scroll container, a
 * title, back and OK buttons, and two fide layouts. inflate builds the tree unattached, adds it to
 * the parent only when asked, then calls bind. bind looks up each child by id and wraps them all
 * with the root in one instance. If any child is missing, bind throws a NullPointerException
 * naming that id. The root must be a RelativeLayout.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.a24h.widgets.H24tvButton;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ActivityAgreementBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView agreements;

  @NonNull
  public final H24tvButton btnBack;

  @NonNull
  public final H24tvButton btnOk;

  /**
   * Looked up by the id fide_down, fideUp likewise by fide_up.
   */
  @NonNull
  public final RelativeLayout fideDown;

  @NonNull
  public final RelativeLayout fideUp;

  @NonNull
  public final TextView mainTitle;

  @NonNull
  public final ScrollView scrollContainer;

  private ActivityAgreementBinding(@NonNull RelativeLayout rootView, @NonNull TextView agreements,
      @NonNull H24tvButton btnBack, @NonNull H24tvButton btnOk, @NonNull RelativeLayout fideDown,
      @NonNull RelativeLayout fideUp, @NonNull TextView mainTitle,
      @NonNull ScrollView scrollContainer) {
    this.rootView = rootView;
    this.agreements = agreements;
    this.btnBack = btnBack;
    this.btnOk = btnOk;
    this.fideDown = fideDown;
    this.fideUp = fideUp;
    this.mainTitle = mainTitle;
    this.scrollContainer = scrollContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAgreementBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAgreementBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the layout root comes back; attachToParent true with a null parent
    // fails at addView.
    View root = inflater.inflate(R.layout.activity_agreement, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAgreementBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Lookups run in field order, and the first null ends the block, so only the first missing
    // view is reported even when several are absent.
    missingId: {
      id = R.id.agreements;
      TextView agreements = ViewBindings.findChildViewById(rootView, id);
      if (agreements == null) {
        break missingId;
      }

      id = R.id.btnBack;
      H24tvButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnOk;
      H24tvButton btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.fide_down;
      RelativeLayout fideDown = ViewBindings.findChildViewById(rootView, id);
      if (fideDown == null) {
        break missingId;
      }

      id = R.id.fide_up;
      RelativeLayout fideUp = ViewBindings.findChildViewById(rootView, id);
      if (fideUp == null) {
        break missingId;
      }

      id = R.id.mainTitle;
      TextView mainTitle = ViewBindings.findChildViewById(rootView, id);
      if (mainTitle == null) {
        break missingId;
      }

      id = R.id.scrollContainer;
      ScrollView scrollContainer = ViewBindings.findChildViewById(rootView, id);
      if (scrollContainer == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeed; the cast throws ClassCastException if the
      // layout root is not a RelativeLayout.
      return new ActivityAgreementBinding((RelativeLayout) rootView, agreements, btnBack, btnOk,
          fideDown, fideUp, mainTitle, scrollContainer);
    }
    // id still holds the lookup that failed; getResourceName turns it into the full
    // package:id/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
