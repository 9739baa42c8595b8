/*
 * Acts as the base for a second-level settings list: it tracks whether the list holds focus, and
 * turns right or Enter into "next_settings_value" and left, back or escape into "return_settings".
 * It also counts focus metrics per menu key and retries focusing a list position until the row's
 * view exists.
 */
package ag.a24h._leanback.activities.fragments.settings.extend;

import ag.a24h.common.Base24hFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.widgets.VerticalGrid;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;

import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

public class SettingsSecondFragment extends Base24hFragment {

    final protected static String TAG = "SettingsSecondFragment";
    /**
     * Per-key count of focus events; the first event for a key reports 0, then 1, 2 and so on.
     */
    final protected HashMap<String, Integer> counters = new HashMap<>();

    protected SettingsTypeMenu settingsTypeMenuCurrent;
    protected VerticalGrid verticalGrid;
    protected Presenter.ViewHolder currentViewHolder;
    protected boolean enterNext = true;
    protected boolean defFocus = false;
    protected boolean isFocus = false;

    protected void metricsFocusCurrent() {
        if (settingsTypeMenuCurrent != null) {
            metricsFocusCurrent(settingsTypeMenuCurrent.key);
        }
    }

    /**
     * A null key is ignored. Otherwise the key's count is increased and sent as the "focus_" + key
     * metric, so the third focus on "audio" sends focus_audio with 2.
     */
    protected void metricsFocusCurrent(String key) {
        if (key != null) {
            Integer idx = counters.get(key);
            idx = idx == null ? 0 : idx + 1;

            counters.put(key, idx);
            Metrics.event("focus_" + key, idx);
        }
    }

    /**
     * When focused, sends "next_settings_value" and returns true to consume the key; isFocus
     * becomes defFocus, so focus is kept only if defFocus is true. Returns false when not focused.
     */
    protected boolean right() {
        Log.i(TAG, "right:" + isFocus);
        if (isFocus) {
            this.isFocus = defFocus;
            action("next_settings_value", (long) 0);
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean DispatchKeyEvent = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            boolean handled = false;
            // Enter counts as right only when enterNext is true.
            if (enterNext && GlobalVar.isEnter(event)) {
                // событие enter, обрабатываем отдельно
                handled = right();
            }

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Acts only when the list holds focus. It leaves focus, drops the held row and
                    // jumps to row 0, then posts "return_settings" 10 ms later, after this key
                    // press has been handled.
                    if (isFocus) {
                        focus(false);
                        if (currentViewHolder != null) {
                            currentViewHolder.view.setSelected(false);
                            currentViewHolder = null;
                        }
                        if (verticalGrid != null) verticalGrid.setSelectedPositionQuick(0);
                        new Handler().postDelayed(
                                () -> action("return_settings", (long) 0), 10);
                        handled = true;
                    }
                    break;

                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    handled = right();
                    break;

            }
            if (handled) {
                DispatchKeyEvent = true;
            }
        }
        if (DispatchKeyEvent) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }


    public void setFocus(boolean focus) {
        this.isFocus = focus;
    }

    /**
     * Gaining focus sends "select_settings_second" only on a change from unfocused, so repeated
     * calls do not repeat it. Losing focus marks the last row as selected.
     */
    synchronized protected void focus(boolean focus) {
        if (focus) {
            if (!isFocus) {
                setFocus(true);
                action("select_settings_second", (long) 1);
            }
        } else {
            isFocus = false;
            if ((currentViewHolder != null) && (currentViewHolder.view != null)) {
                currentViewHolder.view.setSelected(true);
            }

        }
    }


    /**
     * Looks for the row view at idx and, if it is not yet laid out or refuses focus, tries again
     * every 10 ms. Attempts stop after count passes 100, so a call starting at 0 gives up after
     * 101 attempts, about one second.
     */
    public void focusPosition(int idx, int count) {
        if (count > 100) return;
        RecyclerView.ViewHolder holder = verticalGrid.getVerticalGridView().findViewHolderForAdapterPosition(idx);
        if (holder == null) {
            new Handler().postDelayed(
                    () -> focusPosition(idx, count + 1), 10);
        } else {
            if (!holder.itemView.requestFocus())
                if (!holder.itemView.isFocused())
                    new Handler().postDelayed(
                            () -> focusPosition(idx, count + 1), 10);
        }
    }
}
