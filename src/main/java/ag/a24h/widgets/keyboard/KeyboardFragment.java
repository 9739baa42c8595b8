/*
 * The on-screen keyboard of the sign-in, profile name, promo code, PIN and payment screens. It
 * shows a layout of KeyboardTypes in a grid (KeyboardAdapter) and turns key presses into bus
 * events that the screen around it handles:
 *   "inputKey"     (value 1 while shift is on, obj = the KeyView) for a character, space or delete;
 *   "longInputKey" (same) for a long press, which screens use to clear the value with delete;
 *   "keyPress"     (value = key position) for every press, used for metrics;
 *   "keyboard_down" when Down is pressed on the bottom row, so the screen can move the focus to its
 *                  buttons.
 * Shift and the layout switch keys are handled here. The screen sets the shift state with
 * setShift or the "shift_up" / "shift_down" events. An inactive keyboard (setActive(false)) ignores
 * keys and events and lets no key take the focus, so two keyboards can live on one screen.
 *
 * It is created in code with the keyboard name, the start layout name and the small-digits flag,
 * or from a layout <fragment>; there the android:tag names the layout ("0123456789" PIN or code
 * pad, "+7" phone pad, "0123456789." amount pad, a chars_type name for a text layout, none for
 * the locale letters). Digit keys of the remote go into a digit pad directly.
 */
package ag.a24h.widgets.keyboard;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.FocusFinder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class KeyboardFragment extends Base24hFragment {
    private final static String TAG = KeyboardFragment.class.getSimpleName();

    private final static String ARG_KEYBOARD = "keyboard";
    private final static String ARG_START = "start_layout";
    private final static String ARG_SMALL = "number_small";

    /** Name of the keyboard (its base layout). */
    protected String keyboard;
    /** Name of the layout shown now. */
    protected String layoutName;
    protected boolean numberSmall = false;
    protected boolean shift = false;
    protected boolean active = true;
    protected String title;

    protected KeyboardTypes.KeyboardChars chars;
    protected KeyboardAdapter adapter;
    protected RecyclerView grid;
    protected GridLayoutManager layoutManager;
    protected TextView titleView;

    public KeyboardFragment() {
        super();
    }

    public KeyboardFragment(String keyboard, String startLayout, boolean numberSmall) {
        super();
        this.keyboard = keyboard;
        this.layoutName = startLayout == null ? keyboard : startLayout;
        this.numberSmall = numberSmall;
        // Kept in the arguments too, so a fragment rebuilt by the system gets the same layout.
        Bundle args = new Bundle();
        args.putString(ARG_KEYBOARD, keyboard);
        args.putString(ARG_START, layoutName);
        args.putBoolean(ARG_SMALL, numberSmall);
        setArguments(args);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (keyboard == null && args != null) {
            keyboard = args.getString(ARG_KEYBOARD);
            layoutName = args.getString(ARG_START, keyboard);
            numberSmall = args.getBoolean(ARG_SMALL, numberSmall);
        }
        // A <fragment> names its layout with android:tag.
        if (keyboard == null && layoutName == null && getTag() != null) {
            keyboard = getTag();
            layoutName = keyboard;
        }
        if (chars == null) chars = KeyboardTypes.get(layoutName);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_keyboard, container, false);
        init();
        titleView = mMainView.findViewById(R.id.keyboard_title);
        grid = mMainView.findViewById(R.id.gridKeyboard);

        if (chars == null) chars = KeyboardTypes.get(layoutName);
        KeyView.setKeyBoard(chars);

        layoutManager = new GridLayoutManager(inflater.getContext(), chars.getColumns());
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return Math.min(chars.getSpan(position), layoutManager.getSpanCount());
            }
        });
        grid.setLayoutManager(layoutManager);
        grid.setItemAnimator(null);
        adapter = new KeyboardAdapter(this);
        adapter.setData(chars.list(numberSmall));
        grid.setAdapter(adapter);

        // Down on the bottom row tells the screen, which may move the focus to its buttons.
        grid.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                view.setOnKeyListener(KeyboardFragment.this::onKeyOfKey);
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
                view.setOnKeyListener(null);
            }
        });

        showTitle();
        applyActive();
        return mMainView;
    }

    @Override
    public void onDestroyView() {
        if (grid != null) grid.setAdapter(null);
        grid = null;
        titleView = null;
        super.onDestroyView();
    }

    private boolean onKeyOfKey(View view, int keyCode, KeyEvent event) {
        // The remote's digits and delete type on the focused keyboard as its keys would.
        if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN) return dispatchKeyEvent(event);
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (grid == null || !active) return false;
        View next = FocusFinder.getInstance().findNextFocus(grid, view, View.FOCUS_DOWN);
        if (next != null) return false;
        Log.i(TAG, "keyboard_down");
        action("keyboard_down", 0L);
        // Taken only when the screen moved the focus away; otherwise the normal search runs.
        return grid != null && !grid.hasFocus();
    }

    /**
     * Presses come from KeyboardAdapter: "keyPress" with the key position and "longKeyPress" with
     * the key code. They are handled here and still go out on the bus.
     */
    @Override
    public void action(String action, long id) {
        if (active && adapter != null) {
            if ("keyPress".equals(action)) {
                KeyView key = adapter.get((int) id);
                super.action(action, id);
                if (key != null) press(key);
                return;
            }
            if ("longKeyPress".equals(action)) {
                KeyView key = findByCode((int) id);
                super.action(action, id);
                if (key != null && key.code != KeyboardTypes.KEYCODE_SWITCH && key.code != KeyEvent.KEYCODE_SHIFT_LEFT)
                    action("longInputKey", shift ? 1 : 0, key);
                return;
            }
        }
        super.action(action, id);
    }

    /**
     * One press of a key: shift and layout keys act here, the others go out as "inputKey".
     */
    protected void press(KeyView key) {
        Log.i(TAG, "press: " + key.title + " code: " + key.code);
        switch (key.code) {
            case KeyEvent.KEYCODE_SHIFT_LEFT:
                setShift(!shift);
                break;
            case KeyboardTypes.KEYCODE_SWITCH:
                setKeyboard(key.title);
                break;
            default:
                if (key.type == KeyType.EMPTY || key.type == KeyType.NONE) break;
                action("inputKey", shift ? 1 : 0, key);
                break;
        }
    }

    private KeyView findByCode(int code) {
        if (adapter == null || adapter.get() == null) return null;
        for (KeyView key : adapter.get()) {
            if (key.code == code) return key;
        }
        return null;
    }

    private KeyView findByTitle(String title) {
        if (adapter == null || adapter.get() == null) return null;
        for (KeyView key : adapter.get()) {
            if (title.equals(key.title)) return key;
        }
        return null;
    }

    @Override
    protected void onEvent(String event, long value, Intent intent) {
        super.onEvent(event, value, intent);
        if (!active) return;
        switch (event) {
            case "shift_up":
                setShift(true);
                break;
            case "shift_down":
                setShift(false);
                break;
        }
    }

    /**
     * Keys handed over by the screen (NumbersDialog): digits and delete of the remote type into
     * the keyboard as if their key was pressed. True when the key was used.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!active || adapter == null || mMainView == null || !mMainView.isShown()) return false;
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        int code = event.getKeyCode();
        KeyView key = null;
        if (code >= KeyEvent.KEYCODE_0 && code <= KeyEvent.KEYCODE_9) {
            key = findByTitle(String.valueOf((char) ('0' + code - KeyEvent.KEYCODE_0)));
        } else if (code >= KeyEvent.KEYCODE_NUMPAD_0 && code <= KeyEvent.KEYCODE_NUMPAD_9) {
            key = findByTitle(String.valueOf((char) ('0' + code - KeyEvent.KEYCODE_NUMPAD_0)));
        } else if (code == KeyEvent.KEYCODE_DEL) {
            key = findByCode(KeyEvent.KEYCODE_DEL);
        }
        if (key == null) return false;
        super.action("keyPress", adapter.getPosition(key.getId()));
        press(key);
        return true;
    }

    /**
     * Gives the focus to the first key (or keeps it on a key that has it). False when there is no
     * key to focus yet.
     */
    @Override
    public boolean focus() {
        if (grid == null || !active) return false;
        if (grid.hasFocus()) return true;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && child.isFocusable() && child.requestFocus())
                return true;
        }
        // Keys not laid out yet: try again once the layout has run.
        focusLater(10);
        return false;
    }

    private void focusLater(int tries) {
        if (grid == null) return;
        grid.postDelayed(() -> {
            if (grid == null || !active || grid.hasFocus()) return;
            for (int i = 0; i < grid.getChildCount(); i++) {
                View child = grid.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && child.isFocusable() && child.requestFocus())
                    return;
            }
            if (tries > 1) focusLater(tries - 1);
        }, 50);
    }

    public void setActive(boolean active) {
        this.active = active;
        applyActive();
    }

    /**
     * setActive and, when both are true, the focus to the keys.
     */
    public void setActive(boolean active, boolean focus) {
        setActive(active);
        if (active && focus) focus();
    }

    public boolean isActive() {
        return active;
    }

    private void applyActive() {
        if (grid == null) return;
        grid.setDescendantFocusability(active ? ViewGroup.FOCUS_AFTER_DESCENDANTS : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        if (!active && grid.hasFocus()) grid.clearFocus();
    }

    public boolean getShift() {
        return shift;
    }

    /**
     * Sets the shift state and redraws the labels and the shift icon.
     */
    public void setShift(boolean shift) {
        if (this.shift == shift) return;
        this.shift = shift;
        if (adapter != null) adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    public void setTitle(String title) {
        this.title = title;
        showTitle();
    }

    private void showTitle() {
        if (titleView == null) return;
        titleView.setText(title == null ? "" : title);
        titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the layout with this name (see KeyboardTypes.get); the focus stays on the key at the
     * same place when the keys had it.
     */
    public void setKeyboard(String name) {
        layoutName = name;
        if (keyboard == null) keyboard = name;
        chars = KeyboardTypes.get(name);
        KeyView.setKeyBoard(chars);
        reload();
    }

    public String getKeyboard() {
        return layoutName;
    }

    public void setNumberSmall(boolean numberSmall) {
        if (this.numberSmall == numberSmall) return;
        this.numberSmall = numberSmall;
        reload();
    }

    private void reload() {
        if (grid == null || adapter == null || chars == null) return;
        int focused = -1;
        View focus = grid.getFocusedChild();
        if (focus != null) focused = grid.getChildAdapterPosition(focus);
        layoutManager.setSpanCount(chars.getColumns());
        adapter.setData(chars.list(numberSmall));
        if (focused >= 0) {
            final int position = Math.min(focused, adapter.getItemCount() - 1);
            grid.post(() -> {
                if (grid == null) return;
                RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(position);
                if (holder != null && holder.itemView.isFocusable() && holder.itemView.requestFocus()) return;
                focus();
            });
        }
    }
}
