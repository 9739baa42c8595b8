/*
 * Holds typed references to the views of the activity_fail_over layout so callers need no repeated
 * id lookups. Callers either go through inflate, which builds the tree and then calls bind, or
 * pass an already inflated tree straight to bind. bind checks that every required child exists
 * before it builds the holder, whose fields never change afterwards. getRoot returns the top
 * FrameLayout for the caller to install as content.
 */
package ag.a24h.databinding;

import ag.a24h.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ActivityFailOverBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout back;

  @NonNull
  public final TextView date;

  @NonNull
  public final TextView price;

  @NonNull
  public final ImageView purchase;

  @NonNull
  public final ImageView qrcode;

  @NonNull
  public final ImageView qrcodeSbol;

  @NonNull
  public final FrameLayout sbol;

  @NonNull
  public final TextView tariff;

  private ActivityFailOverBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout back,
      @NonNull TextView date, @NonNull TextView price, @NonNull ImageView purchase,
      @NonNull ImageView qrcode, @NonNull ImageView qrcodeSbol, @NonNull FrameLayout sbol,
      @NonNull TextView tariff) {
    this.rootView = rootView;
    this.back = back;
    this.date = date;
    this.price = price;
    this.purchase = purchase;
    this.qrcode = qrcode;
    this.qrcodeSbol = qrcodeSbol;
    this.sbol = sbol;
    this.tariff = tariff;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityFailOverBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityFailOverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so the call returns the inflated view itself, and a
    // non-null parent only supplies layout params. Attaching is done by hand below, which keeps
    // root pointing at the inflated tree rather than at the parent.
    View root = inflater.inflate(R.layout.activity_fail_over, parent, false);
    if (attachToParent) {
      // When attachToParent is true and parent is null, this line throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityFailOverBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the last identifier tried. A break out of this block therefore leaves it at
    // the first required view that was not found, in the order back, date, price, purchase,
    // qrcode, qrcode_sbol, sbol, tariff.
    missingId: {
      id = R.id.back;
      FrameLayout back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.price;
      TextView price = ViewBindings.findChildViewById(rootView, id);
      if (price == null) {
        break missingId;
      }

      id = R.id.purchase;
      ImageView purchase = ViewBindings.findChildViewById(rootView, id);
      if (purchase == null) {
        break missingId;
      }

      id = R.id.qrcode;
      ImageView qrcode = ViewBindings.findChildViewById(rootView, id);
      if (qrcode == null) {
        break missingId;
      }

      id = R.id.qrcode_sbol;
      ImageView qrcodeSbol = ViewBindings.findChildViewById(rootView, id);
      if (qrcodeSbol == null) {
        break missingId;
      }

      id = R.id.sbol;
      FrameLayout sbol = ViewBindings.findChildViewById(rootView, id);
      if (sbol == null) {
        break missingId;
      }

      id = R.id.tariff;
      TextView tariff = ViewBindings.findChildViewById(rootView, id);
      if (tariff == null) {
        break missingId;
      }

      // The cast runs only after every lookup has succeeded, and it throws ClassCastException if
      // the root is not a FrameLayout.
      return new ActivityFailOverBinding((FrameLayout) rootView, back, date, price, purchase,
          qrcode, qrcodeSbol, sbol, tariff);
    }
    // This is reached only through a break. For example, a tree lacking R.id.price stops at that
    // check, and the message ends with the resource name of price.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
