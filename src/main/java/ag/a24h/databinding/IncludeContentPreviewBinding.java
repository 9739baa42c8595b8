/*
 * Binds the include_content_preview layout, a LinearLayout root with nine required views found by
 * id beneath it: texts, an image, a RecyclerView of ratings and nested LinearLayouts. inflate
 * creates the tree, optionally adds it to a parent, and hands the root to bind. bind resolves each
 * view by id in a fixed order. It stops at the first missing one and throws with its resource
 * name. A successful bind yields an instance whose fields are all non-null. contentView is the
 * root itself, not a separate child.
 */
package ag.a24h.databinding;

import ag.a24h.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class IncludeContentPreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView age;

  @NonNull
  public final LinearLayout allProperty;

  @NonNull
  public final TextView contentTitle;

  /**
   * Refers to the same LinearLayout as getRoot; no id lookup backs it.
   */
  @NonNull
  public final LinearLayout contentView;

  @NonNull
  public final TextView description;

  @NonNull
  public final ImageView logoPromo;

  @NonNull
  public final TextView property;

  /**
   * bind only finds this RecyclerView. It sets neither an adapter nor a layout manager.
   */
  @NonNull
  public final RecyclerView ratings;

  @NonNull
  public final TextView subTitle;

  @NonNull
  public final LinearLayout titleContainer;

  private IncludeContentPreviewBinding(@NonNull LinearLayout rootView, @NonNull TextView age,
      @NonNull LinearLayout allProperty, @NonNull TextView contentTitle,
      @NonNull LinearLayout contentView, @NonNull TextView description,
      @NonNull ImageView logoPromo, @NonNull TextView property, @NonNull RecyclerView ratings,
      @NonNull TextView subTitle, @NonNull LinearLayout titleContainer) {
    this.rootView = rootView;
    this.age = age;
    this.allProperty = allProperty;
    this.contentTitle = contentTitle;
    this.contentView = contentView;
    this.description = description;
    this.logoPromo = logoPromo;
    this.property = property;
    this.ratings = ratings;
    this.subTitle = subTitle;
    this.titleContainer = titleContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static IncludeContentPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static IncludeContentPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so bind receives the layout root. With attachToParent true, parent
    // must be non-null.
    View root = inflater.inflate(R.layout.include_content_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static IncludeContentPreviewBinding bind(@NonNull View rootView) {
    // On a missing child, id holds the id that was not found.
    int id;
    // Order is age, all_property, content_title, description, logo_promo, property, ratings,
    // sub_title, title_container. For example, a layout that lacks both logo_promo and ratings
    // reports only logo_promo.
    missingId: {
      id = R.id.age;
      TextView age = ViewBindings.findChildViewById(rootView, id);
      if (age == null) {
        break missingId;
      }

      id = R.id.all_property;
      LinearLayout allProperty = ViewBindings.findChildViewById(rootView, id);
      if (allProperty == null) {
        break missingId;
      }

      id = R.id.content_title;
      TextView contentTitle = ViewBindings.findChildViewById(rootView, id);
      if (contentTitle == null) {
        break missingId;
      }

      // The root needs no lookup because contentView is the root. A root that is not a
      // LinearLayout throws ClassCastException here, before the remaining lookups run.
      LinearLayout contentView = (LinearLayout) rootView;

      id = R.id.description;
      TextView description = ViewBindings.findChildViewById(rootView, id);
      if (description == null) {
        break missingId;
      }

      id = R.id.logo_promo;
      ImageView logoPromo = ViewBindings.findChildViewById(rootView, id);
      if (logoPromo == null) {
        break missingId;
      }

      id = R.id.property;
      TextView property = ViewBindings.findChildViewById(rootView, id);
      if (property == null) {
        break missingId;
      }

      id = R.id.ratings;
      // findChildViewById is generic, so the cast to RecyclerView happens at this assignment. A
      // different widget type under this id throws ClassCastException rather than returning null.
      RecyclerView ratings = ViewBindings.findChildViewById(rootView, id);
      if (ratings == null) {
        break missingId;
      }

      id = R.id.sub_title;
      TextView subTitle = ViewBindings.findChildViewById(rootView, id);
      if (subTitle == null) {
        break missingId;
      }

      id = R.id.title_container;
      LinearLayout titleContainer = ViewBindings.findChildViewById(rootView, id);
      if (titleContainer == null) {
        break missingId;
      }

      // Casts rootView again; it is the same object already stored as contentView.
      return new IncludeContentPreviewBinding((LinearLayout) rootView, age, allProperty,
          contentTitle, contentView, description, logoPromo, property, ratings, subTitle,
          titleContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
