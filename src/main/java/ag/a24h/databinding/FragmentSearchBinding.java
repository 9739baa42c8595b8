/*
 * Binds the fragment_search layout to ten typed fields: containers, text views, a plain rectangle
 * view and main, which is the root itself. Both inflate overloads inflate the layout and pass the
 * root to bind, which can also bind an existing view. bind casts the root once both border and
 * inputKeyBoard are found, then looks up the remaining seven children in a fixed order. It builds
 * the binding only when none is missing, so every field of a returned instance is non-null.
 */
package ag.a24h.databinding;

import ag.a24h.R;
import ag.common.widget.FrameBaseLayout;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class FragmentSearchBinding implements ViewBinding {
  /**
   * Private and returned through getRoot typed as FrameBaseLayout. It is the same object as the
   * public main field.
   */
  @NonNull
  private final FrameBaseLayout rootView;

  @NonNull
  public final FrameLayout border;

  @NonNull
  public final FrameLayout inputKeyBoard;

  @NonNull
  public final FrameBaseLayout main;

  @NonNull
  public final TextView placeholder;

  /**
   * Typed as plain View, so this field accepts whatever class the layout uses for rectangle_2.
   */
  @NonNull
  public final View rectangle2;

  @NonNull
  public final FrameLayout searchResult;

  @NonNull
  public final LinearLayout searchResultEmpty;

  @NonNull
  public final LinearLayout topSearch;

  @NonNull
  public final TextView topTitle;

  @NonNull
  public final TextView value;

  /**
   * Parameters follow the same order as the field list and the constructor call in bind, so adding
   * a view means changing all three together.
   */
  private FragmentSearchBinding(@NonNull FrameBaseLayout rootView, @NonNull FrameLayout border,
      @NonNull FrameLayout inputKeyBoard, @NonNull FrameBaseLayout main,
      @NonNull TextView placeholder, @NonNull View rectangle2,
      @NonNull FrameLayout searchResult, @NonNull LinearLayout searchResultEmpty,
      @NonNull LinearLayout topSearch, @NonNull TextView topTitle, @NonNull TextView value) {
    this.rootView = rootView;
    this.border = border;
    this.inputKeyBoard = inputKeyBoard;
    this.main = main;
    this.placeholder = placeholder;
    this.rectangle2 = rectangle2;
    this.searchResult = searchResult;
    this.searchResultEmpty = searchResultEmpty;
    this.topSearch = topSearch;
    this.topTitle = topTitle;
    this.value = value;
  }

  @Override
  @NonNull
  public FrameBaseLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and attachToParent false, so the returned root has no parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false means only the explicit addView below attaches the root.
    // That path requires a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchBinding bind(@NonNull View rootView) {
    // Each failed lookup breaks out with the id of the first missing view.
    int id;
    // Lookups run in the order border, inputKeyBoard, placeholder, rectangle_2, searchResult,
    // searchResultEmpty, topSearch, topTitle, value. If both placeholder and value are absent, the
    // exception names placeholder because it is checked first.
    missingId: {
      id = R.id.border;
      FrameLayout border = ViewBindings.findChildViewById(rootView, id);
      if (border == null) {
        break missingId;
      }

      id = R.id.inputKeyBoard;
      FrameLayout inputKeyBoard = ViewBindings.findChildViewById(rootView, id);
      if (inputKeyBoard == null) {
        break missingId;
      }

      // A root that is not a FrameBaseLayout fails here, after border and inputKeyBoard are found
      // but before any later lookup.
      FrameBaseLayout main = (FrameBaseLayout) rootView;

      id = R.id.placeholder;
      TextView placeholder = ViewBindings.findChildViewById(rootView, id);
      if (placeholder == null) {
        break missingId;
      }

      id = R.id.rectangle_2;
      // Any view class is accepted here, so a rectangle_2 of any type passes this step.
      View rectangle2 = ViewBindings.findChildViewById(rootView, id);
      if (rectangle2 == null) {
        break missingId;
      }

      id = R.id.searchResult;
      FrameLayout searchResult = ViewBindings.findChildViewById(rootView, id);
      if (searchResult == null) {
        break missingId;
      }

      id = R.id.searchResultEmpty;
      // Assigned to LinearLayout, so a searchResultEmpty of another class throws
      // ClassCastException rather than counting as missing.
      LinearLayout searchResultEmpty = ViewBindings.findChildViewById(rootView, id);
      if (searchResultEmpty == null) {
        break missingId;
      }

      id = R.id.topSearch;
      LinearLayout topSearch = ViewBindings.findChildViewById(rootView, id);
      if (topSearch == null) {
        break missingId;
      }

      id = R.id.topTitle;
      TextView topTitle = ViewBindings.findChildViewById(rootView, id);
      if (topTitle == null) {
        break missingId;
      }

      id = R.id.value;
      TextView value = ViewBindings.findChildViewById(rootView, id);
      if (value == null) {
        break missingId;
      }

      return new FragmentSearchBinding((FrameBaseLayout) rootView, border, inputKeyBoard, main,
          placeholder, rectangle2, searchResult, searchResultEmpty, topSearch, topTitle,
          value);
    }
    // id holds the id whose lookup last ran before the break, which is the first absent view in
    // the order above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
