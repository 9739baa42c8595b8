/*
 * Exposes the activity_offer screen's views: every field of the fail-over layout, plus a phone
 * button, a LoadingSpinner, a QR description text and baseMainView. inflate builds the tree and
 * hands it to bind, which resolves eleven descendants and takes the root itself as baseMainView
 * before constructing the holder. A failed lookup raises NullPointerException naming the missing
 * id, so no partly filled instance is ever returned.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.LoadingSpinner;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ActivityOfferBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout back;

  /**
   * This is always the same object as rootView and the value returned by getRoot.
   */
  @NonNull
  public final FrameLayout baseMainView;

  @NonNull
  public final Button buttonPhone;

  @NonNull
  public final TextView date;

  @NonNull
  public final LoadingSpinner loader;

  @NonNull
  public final TextView price;

  @NonNull
  public final ImageView purchase;

  @NonNull
  public final ImageView qrcode;

  @NonNull
  public final TextView qrcodeDescription;

  @NonNull
  public final ImageView qrcodeSbol;

  @NonNull
  public final FrameLayout sbol;

  @NonNull
  public final TextView tariff;

  private ActivityOfferBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout back,
      @NonNull FrameLayout baseMainView, @NonNull Button buttonPhone, @NonNull TextView date,
      @NonNull LoadingSpinner loader, @NonNull TextView price, @NonNull ImageView purchase,
      @NonNull ImageView qrcode, @NonNull TextView qrcodeDescription,
      @NonNull ImageView qrcodeSbol, @NonNull FrameLayout sbol, @NonNull TextView tariff) {
    this.rootView = rootView;
    this.back = back;
    this.baseMainView = baseMainView;
    this.buttonPhone = buttonPhone;
    this.date = date;
    this.loader = loader;
    this.price = price;
    this.purchase = purchase;
    this.qrcode = qrcode;
    this.qrcodeDescription = qrcodeDescription;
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
  public static ActivityOfferBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOfferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the returned view is the offer layout root and parent only lends
    // layout params.
    View root = inflater.inflate(R.layout.activity_offer, parent, false);
    if (attachToParent) {
      // A null parent combined with attachToParent true throws NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOfferBinding bind(@NonNull View rootView) {
    int id;
    // The checks run back, button_phone, date, loader, price, purchase, qrcode,
    // qrcode_description, qrcode_sbol, sbol, tariff, and the first absent one ends the block.
    missingId: {
      id = R.id.back;
      FrameLayout back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      // The root is taken directly because findChildViewById looks only at descendants. This cast
      // comes before the remaining lookups, so a root that is not a FrameLayout throws
      // ClassCastException here even if later children are also missing.
      FrameLayout baseMainView = (FrameLayout) rootView;

      id = R.id.button_phone;
      // The generic lookup casts to Button on assignment, so a view of another class under this id
      // throws ClassCastException rather than breaking out.
      Button buttonPhone = ViewBindings.findChildViewById(rootView, id);
      if (buttonPhone == null) {
        break missingId;
      }

      id = R.id.date;
      TextView date = ViewBindings.findChildViewById(rootView, id);
      if (date == null) {
        break missingId;
      }

      id = R.id.loader;
      // A missing loader is fatal like any other child. A hidden spinner still counts, since the
      // id lookup ignores visibility.
      LoadingSpinner loader = ViewBindings.findChildViewById(rootView, id);
      if (loader == null) {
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

      id = R.id.qrcode_description;
      TextView qrcodeDescription = ViewBindings.findChildViewById(rootView, id);
      if (qrcodeDescription == null) {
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

      return new ActivityOfferBinding((FrameLayout) rootView, back, baseMainView, buttonPhone, date,
          loader, price, purchase, qrcode, qrcodeDescription, qrcodeSbol, sbol, tariff);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // For example, a layout without R.id.qrcode_description passes eight checks, breaks there, and
    // the message names that resource.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
