/*
 * Holds the views of the activity_ad_play layout. inflate builds the view tree without attaching
 * it, adds it to the parent only when asked, then calls bind. bind finds the videoHolder child and
 * wraps it together with the root. A missing child ends in a NullPointerException naming the
 * resource, and a root that is not a FrameBaseLayout fails the cast.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ActivityAdPlayBinding implements ViewBinding {
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final RelativeLayout videoHolder;

  private ActivityAdPlayBinding(@NonNull FrameBaseLayout rootView,
      @NonNull RelativeLayout videoHolder) {
    this.rootView = rootView;
    this.videoHolder = videoHolder;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAdPlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAdPlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so the layout root is returned rather than the parent; attaching is done
    // by hand below, and attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_ad_play, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAdPlayBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // A break leaves the labelled block, skips the return and reaches the throw, with id still
    // holding the lookup that failed.
    missingId: {
      id = R.id.videoHolder;
      RelativeLayout videoHolder = ViewBindings.findChildViewById(rootView, id);
      if (videoHolder == null) {
        break missingId;
      }

      return new ActivityAdPlayBinding((FrameBaseLayout) rootView, videoHolder);
    }
    // getResourceName gives the full package:id/name form of the failed id for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
