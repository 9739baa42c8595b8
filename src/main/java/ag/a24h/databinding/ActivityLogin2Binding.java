/*
 * Wraps the activity_login2 layout, a FrameLayout root holding nested frames and text views named
 * ip, ver, versionTop, loadInfo and supportInfo. inflate passes the tree to bind, which resolves
 * nine descendants by id and uses the root itself as the main field. Every field is final and
 * non-null once construction returns, so callers may read them without checks.
 */
package ag.a24h.databinding;

import ag.a24h.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ActivityLogin2Binding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Capitalised like its id, R.id.MainView, this is a descendant view and a different object from
   * main.
   */
  @NonNull
  public final FrameLayout MainView;

  @NonNull
  public final FrameLayout info;

  @NonNull
  public final TextView ip;

  @NonNull
  public final TextView loadInfo;

  @NonNull
  public final FrameLayout logomain;

  /**
   * This is the same object that getRoot returns.
   */
  @NonNull
  public final FrameLayout main;

  @NonNull
  public final FrameLayout splash;

  @NonNull
  public final TextView supportInfo;

  @NonNull
  public final TextView ver;

  @NonNull
  public final TextView versionTop;

  private ActivityLogin2Binding(@NonNull FrameLayout rootView, @NonNull FrameLayout MainView,
      @NonNull FrameLayout info, @NonNull TextView ip, @NonNull TextView loadInfo,
      @NonNull FrameLayout logomain, @NonNull FrameLayout main, @NonNull FrameLayout splash,
      @NonNull TextView supportInfo, @NonNull TextView ver, @NonNull TextView versionTop) {
    this.rootView = rootView;
    this.MainView = MainView;
    this.info = info;
    this.ip = ip;
    this.loadInfo = loadInfo;
    this.logomain = logomain;
    this.main = main;
    this.splash = splash;
    this.supportInfo = supportInfo;
    this.ver = ver;
    this.versionTop = versionTop;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLogin2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLogin2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so the returned view is the layout root even when a parent is
    // given.
    View root = inflater.inflate(R.layout.activity_login2, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true fails here with NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLogin2Binding bind(@NonNull View rootView) {
    int id;
    // Each lookup sets id first, so a break reports exactly which view is missing.
    missingId: {
      id = R.id.MainView;
      FrameLayout MainView = ViewBindings.findChildViewById(rootView, id);
      if (MainView == null) {
        break missingId;
      }

      id = R.id.info;
      FrameLayout info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.ip;
      TextView ip = ViewBindings.findChildViewById(rootView, id);
      if (ip == null) {
        break missingId;
      }

      id = R.id.loadInfo;
      TextView loadInfo = ViewBindings.findChildViewById(rootView, id);
      if (loadInfo == null) {
        break missingId;
      }

      id = R.id.logomain;
      FrameLayout logomain = ViewBindings.findChildViewById(rootView, id);
      if (logomain == null) {
        break missingId;
      }

      // main needs no lookup, because findChildViewById searches only the descendants of rootView.
      // The root is cast and stored directly, so it can never be the id reported as missing.
      FrameLayout main = (FrameLayout) rootView;

      id = R.id.splash;
      FrameLayout splash = ViewBindings.findChildViewById(rootView, id);
      if (splash == null) {
        break missingId;
      }

      id = R.id.support_info;
      TextView supportInfo = ViewBindings.findChildViewById(rootView, id);
      if (supportInfo == null) {
        break missingId;
      }

      id = R.id.ver;
      TextView ver = ViewBindings.findChildViewById(rootView, id);
      if (ver == null) {
        break missingId;
      }

      id = R.id.versionTop;
      TextView versionTop = ViewBindings.findChildViewById(rootView, id);
      if (versionTop == null) {
        break missingId;
      }

      // rootView is cast twice, once for main and once here. For a root that is not a FrameLayout,
      // the first cast throws ClassCastException before splash is even looked up.
      return new ActivityLogin2Binding((FrameLayout) rootView, MainView, info, ip, loadInfo,
          logomain, main, splash, supportInfo, ver, versionTop);
    }
    // For example, a tree without R.id.ver passes seven checks, stops at ver, and the message
    // names the resource of ver.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
