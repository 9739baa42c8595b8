/*
 * Builds the search page. onCreateView adds a keyboard child fragment and a SearchResult child
 * fragment, and the typed text lives in value. Keyboard and voice events reach onEvent, and each
 * one ends in setValue. setValue redraws the text and re-posts search on the shared handler, so
 * only the last change within SEARCH_DELAY sends a query. The results answer with "result_empty"
 * or "result_exist", which switch the empty notice and topSearch. "keyboard_down" and
 * "keyboardFocus" move focus between the keyboard and the results. onDestroyView cancels the
 * pending search and removes the focus listener added in onCreateView.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h.R;
import ag.a24h._leanback.activities.BaseActivity;
import ag.a24h.api.RowSets;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.Base24hFragment;
import ag.a24h.widgets.keyboard.KeyView;
import ag.a24h.widgets.keyboard.KeyboardFragment;
import ag.counters.Metrics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * Search page of the home screen (row set template "search", layout fragment_search): an
 * on-screen keyboard (inputKeyBoard) types the query shown in value, and SearchResult
 * (searchResult) shows the rows found for it. The query is sent 500 ms after the last key. Down
 * from the bottom keys goes to the results, Up from the first result row comes back
 * ("keyboardFocus"); Left from the first column of keys opens the side menu.
 */
public class SearchFragment extends Base24hFragment {
    private final static String TAG = SearchFragment.class.getSimpleName();

    /** Pause after the last key before the query is sent. */
    private final static long SEARCH_DELAY = 500;

    /**
     * Kept so it can be handed to searchResult whether setRowSets runs before or after
     * onCreateView; onAttach uses its id for the metrics page, or 0 while it is null.
     */
    protected RowSets rowSets;
    /**
     * Never null, because setValue turns null into an empty string; it is trimmed only when sent.
     */
    protected String value = "";

    protected TextView valueView;
    protected TextView placeholder;
    protected View searchResultEmpty;
    protected View topSearch;
    protected View keyboardContainer;

    protected KeyboardFragment keyboardFragment;
    protected SearchResult searchResult;

    /**
     * The handler and the Runnable are single instances so that removeCallbacks can find and
     * cancel the search posted earlier.
     */
    private final Handler handler = new Handler();
    private final Runnable searchRunnable = this::search;
    private ViewTreeObserver.OnGlobalFocusChangeListener focusChangeListener;

    public void setRowSets(RowSets rowSets) {
        this.rowSets = rowSets;
        if (searchResult != null)
            searchResult.setRowSets(rowSets);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_search, container, false);
        init();
        valueView = mMainView.findViewById(R.id.value);
        placeholder = mMainView.findViewById(R.id.placeholder);
        searchResultEmpty = mMainView.findViewById(R.id.searchResultEmpty);
        topSearch = mMainView.findViewById(R.id.topSearch);
        keyboardContainer = mMainView.findViewById(R.id.inputKeyBoard);

        keyboardFragment = new KeyboardFragment("", "", false);
        searchResult = new SearchResult();
        searchResult.setRowSets(rowSets);
        // The commit is asynchronous, so searchResult may have no view yet; this is why search and
        // focusResult check getView().
        getChildFragmentManager().beginTransaction()
                .replace(R.id.inputKeyBoard, keyboardFragment)
                .replace(R.id.searchResult, searchResult)
                .commitAllowingStateLoss();

        if (searchResultEmpty != null) searchResultEmpty.setVisibility(View.GONE);
        showValue();

        // Left from the first column of keys belongs to the side menu (BaseActivity).
        focusChangeListener = (oldFocus, newFocus) -> {
            // Runs on every focus change in the page but acts only when the new focus is inside
            // the keyboard. If FocusFinder finds nothing to its left, setSelectLeft(true) hands
            // Left to the side menu; otherwise Left stays among the keys.
            if (newFocus != null && keyboardContainer instanceof ViewGroup && isInside(newFocus, keyboardContainer)) {
                View left = FocusFinder.getInstance().findNextFocus((ViewGroup) keyboardContainer, newFocus, View.FOCUS_LEFT);
                BaseActivity.setSelectLeft(left == null);
            }
        };
        mMainView.getViewTreeObserver().addOnGlobalFocusChangeListener(focusChangeListener);
        return mMainView;
    }

    @Override
    public void onDestroyView() {
        // Without this, a search posted up to SEARCH_DELAY earlier could still run after the view
        // is gone.
        handler.removeCallbacks(searchRunnable);
        if (mMainView != null && focusChangeListener != null)
            mMainView.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusChangeListener);
        super.onDestroyView();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        Metrics.page("search", rowSets == null ? 0 : rowSets.getId());
    }

    /**
     * Walks up the parent chain and returns false once a parent is not a View, as at the window
     * root.
     */
    private static boolean isInside(View view, View parent) {
        View cur = view;
        while (cur != null) {
            if (cur == parent) return true;
            cur = cur.getParent() instanceof View ? (View) cur.getParent() : null;
        }
        return false;
    }

    protected void showValue() {
        if (valueView != null)
            valueView.setText(value);
        if (placeholder != null) {
            placeholder.setText(value.isEmpty() ? R.string.search_say_bigin : R.string.search_say);
            // The placeholder is visible only while the query is empty.
            placeholder.setVisibility(value.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Every change to the query goes through here. Typing "c", "a" and "t" 200 ms apart cancels
     * the first two posts and sends one search for "cat" 500 ms after the last key.
     */
    protected void setValue(String text) {
        value = text == null ? "" : text;
        showValue();
        handler.removeCallbacks(searchRunnable);
        handler.postDelayed(searchRunnable, SEARCH_DELAY);
    }

    /**
     * A blank query such as "  " clears the results, hides the empty notice and shows topSearch
     * instead of sending a request. Nothing happens while SearchResult has no view.
     */
    protected void search() {
        if (searchResult == null || searchResult.getView() == null) return;
        Log.i(TAG, "search: " + value);
        if (value.trim().isEmpty()) {
            searchResult.clear();
            if (searchResultEmpty != null) searchResultEmpty.setVisibility(View.GONE);
            if (topSearch != null) topSearch.setVisibility(View.VISIBLE);
            return;
        }
        searchResult.search(value.trim());
    }

    protected void focusKeyboard() {
        if (keyboardFragment != null) {
            keyboardFragment.setActive(true);
            keyboardFragment.focus();
        }
    }

    protected boolean focusResult() {
        // False unless the results view exists and its focus succeeds; "keyboard_down" then falls
        // back to the keyboard.
        return searchResult != null && searchResult.getView() != null && searchResult.focus();
    }

    @Override
    public boolean focus() {
        // Always lands on the keyboard and reports success, whatever the keyboard's own focus
        // does.
        focusKeyboard();
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back opens the side menu; other keys are not consumed here.
        if (event.getAction() == KeyEvent.ACTION_DOWN && ag.common.tools.GlobalVar.isBack(event)) {
            action("showMenu", 0L);
            return true;
        }
        return false;
    }

    @Override
    protected void onEvent(String event, long id, Intent intent) {
        super.onEvent(event, id, intent);
        switch (event) {
            case "inputKey": {
                KeyView key = (KeyView) intent.getSerializableExtra("obj");
                if (key == null) break;
                // On an empty query Delete changes nothing and schedules no search.
                if (key.code == KeyEvent.KEYCODE_DEL) {
                    if (value.length() > 0)
                        setValue(value.substring(0, value.length() - 1));
                } else {
                    // A non-zero event id is passed to showValue as true, and the returned text is
                    // appended.
                    setValue(value + key.showValue(id != 0));
                }
                break;
            }
            case "longInputKey": {
                KeyView key = (KeyView) intent.getSerializableExtra("obj");
                // A long press on Delete clears the query; the blank search that follows resets
                // the results.
                if (key != null && key.code == KeyEvent.KEYCODE_DEL)
                    setValue("");
                break;
            }
            case "voice_input_value": {
                // Voice input replaces the query instead of appending to it.
                Name name = (Name) intent.getSerializableExtra("obj");
                if (name != null)
                    setValue(name.name);
                break;
            }
            case "keyboard_down":
                if (!focusResult())
                    focusKeyboard();
                break;
            case "keyboardFocus":
                focusKeyboard();
                break;
            case "result_empty":
                // With no match the notice appears; in both cases topSearch stays hidden until a
                // blank query brings it back.
                if (searchResultEmpty != null) searchResultEmpty.setVisibility(View.VISIBLE);
                if (topSearch != null) topSearch.setVisibility(View.GONE);
                break;
            case "result_exist":
                if (searchResultEmpty != null) searchResultEmpty.setVisibility(View.GONE);
                if (topSearch != null) topSearch.setVisibility(View.GONE);
                break;
        }
    }
}
