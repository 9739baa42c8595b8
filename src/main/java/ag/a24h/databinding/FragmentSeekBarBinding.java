/*
 * Binds the fragment_seek_bar layout to fourteen typed fields: five image views, each paired with
 * a CardView that has its own id, plus a no_archive text, two FrameLayouts and main, the root
 * itself. Both inflate overloads inflate the layout and call bind, which can also bind an existing
 * view. bind casts the root first and then runs thirteen lookups in a fixed order. It builds the
 * binding only when every lookup succeeds; otherwise it throws a NullPointerException naming the
 * first missing id.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentSeekBarBinding implements ViewBinding {
  /**
   * Returned by getRoot, and the same object that is stored in main.
   */
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final FrameBaseLayout main;

  /**
   * Each image field and its card field come from separate lookups, so the code does not require
   * the image to sit inside its card.
   */
  @NonNull
  public final ImageView mainFirst;

  @NonNull
  public final CardView mainFirstCard;

  @NonNull
  public final ImageView mainImage;

  @NonNull
  public final CardView mainImageCard;

  @NonNull
  public final ImageView mainLast;

  @NonNull
  public final CardView mainLastCard;

  @NonNull
  public final ImageView mainNext;

  @NonNull
  public final CardView mainNextCard;

  @NonNull
  public final ImageView mainPrev;

  @NonNull
  public final CardView mainPrevCard;

  @NonNull
  public final TextView noArchive;

  @NonNull
  public final FrameLayout screenShorts;

  @NonNull
  public final FrameLayout timeLineFocus;

  /**
   * Fifteen parameters in field order. bind's constructor call must pass them in this same order,
   * because several neighbours share a type and a swap would still compile.
   */
  private FragmentSeekBarBinding(@NonNull FrameBaseLayout rootView,
      @NonNull FrameBaseLayout main, @NonNull ImageView mainFirst,
      @NonNull CardView mainFirstCard, @NonNull ImageView mainImage,
      @NonNull CardView mainImageCard, @NonNull ImageView mainLast,
      @NonNull CardView mainLastCard, @NonNull ImageView mainNext,
      @NonNull CardView mainNextCard, @NonNull ImageView mainPrev,
      @NonNull CardView mainPrevCard, @NonNull TextView noArchive,
      @NonNull FrameLayout screenShorts, @NonNull FrameLayout timeLineFocus) {
    this.rootView = rootView;
    this.main = main;
    this.mainFirst = mainFirst;
    this.mainFirstCard = mainFirstCard;
    this.mainImage = mainImage;
    this.mainImageCard = mainImageCard;
    this.mainLast = mainLast;
    this.mainLastCard = mainLastCard;
    this.mainNext = mainNext;
    this.mainNextCard = mainNextCard;
    this.mainPrev = mainPrev;
    this.mainPrevCard = mainPrevCard;
    this.noArchive = noArchive;
    this.screenShorts = screenShorts;
    this.timeLineFocus = timeLineFocus;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSeekBarBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the root is returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSeekBarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so only the explicit addView attaches the root. That needs a non-null
    // parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_seek_bar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSeekBarBinding bind(@NonNull View rootView) {
    // Each failed lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Cast comes before every lookup, so a root of another class throws ClassCastException even
      // when every child exists.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      // Lookups go first, image, last, next and prev, each image before its card, then no_archive,
      // screen_shorts and time_line_focus. If main_last and time_line_focus are both absent, the
      // error names main_last.
      id = R.id.main_first;
      ImageView mainFirst = ViewBindings.findChildViewById(rootView, id);
      if (mainFirst == null) {
        break missingId;
      }

      id = R.id.main_first_card;
      // Assigned to CardView, so a view with this id of another class throws ClassCastException
      // rather than being reported as missing.
      CardView mainFirstCard = ViewBindings.findChildViewById(rootView, id);
      if (mainFirstCard == null) {
        break missingId;
      }

      id = R.id.main_image;
      ImageView mainImage = ViewBindings.findChildViewById(rootView, id);
      if (mainImage == null) {
        break missingId;
      }

      id = R.id.main_image_card;
      CardView mainImageCard = ViewBindings.findChildViewById(rootView, id);
      if (mainImageCard == null) {
        break missingId;
      }

      id = R.id.main_last;
      ImageView mainLast = ViewBindings.findChildViewById(rootView, id);
      if (mainLast == null) {
        break missingId;
      }

      id = R.id.main_last_card;
      CardView mainLastCard = ViewBindings.findChildViewById(rootView, id);
      if (mainLastCard == null) {
        break missingId;
      }

      id = R.id.main_next;
      ImageView mainNext = ViewBindings.findChildViewById(rootView, id);
      if (mainNext == null) {
        break missingId;
      }

      id = R.id.main_next_card;
      CardView mainNextCard = ViewBindings.findChildViewById(rootView, id);
      if (mainNextCard == null) {
        break missingId;
      }

      id = R.id.main_prev;
      ImageView mainPrev = ViewBindings.findChildViewById(rootView, id);
      if (mainPrev == null) {
        break missingId;
      }

      id = R.id.main_prev_card;
      CardView mainPrevCard = ViewBindings.findChildViewById(rootView, id);
      if (mainPrevCard == null) {
        break missingId;
      }

      id = R.id.no_archive;
      // Typed as TextView. Any class deriving from TextView also passes the assignment.
      TextView noArchive = ViewBindings.findChildViewById(rootView, id);
      if (noArchive == null) {
        break missingId;
      }

      id = R.id.screen_shorts;
      FrameLayout screenShorts = ViewBindings.findChildViewById(rootView, id);
      if (screenShorts == null) {
        break missingId;
      }

      id = R.id.time_line_focus;
      // This is the last check, so reaching the constructor call means all thirteen ids were
      // found.
      FrameLayout timeLineFocus = ViewBindings.findChildViewById(rootView, id);
      if (timeLineFocus == null) {
        break missingId;
      }

      // Adjacent ImageView and CardView arguments share types in pairs, so swapping two images or
      // two cards here would compile and bind the wrong views.
      return new FragmentSeekBarBinding((FrameBaseLayout) rootView, main, mainFirst,
          mainFirstCard, mainImage, mainImageCard, mainLast, mainLastCard, mainNext,
          mainNextCard, mainPrev, mainPrevCard, noArchive, screenShorts, timeLineFocus);
    }
    // Uses the id from the failed lookup to build a name such as one ending in id/main_prev for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
