/*
 * Hosts a two-pane settings screen: a vertical menu grid on the left and a child fragment on the
 * right showing the page for the selected entry. Menu selection stores the current entry, moves a
 * highlight frame and raises "select_item"; onEvent then delays select_item, which picks and swaps
 * in the matching page. Right or Enter hands focus to that page, after a parental-control check
 * for some entries. Left or Back raises "exit_settings". Key handling reads two flags: focus,
 * which is true while the menu owns focus, and isFocus, which is updated from
 * "select_settings_second" events.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.settings.PaymentSystemFragment;
import ag.a24h._leanback.activities.fragments.settings.ProfileFragment;
import ag.a24h._leanback.activities.fragments.settings.PromoCodeFragment;
import ag.a24h._leanback.activities.fragments.settings.SettingsEnterFragment;
import ag.a24h._leanback.activities.fragments.settings.SettingsExitFragment;
import ag.a24h._leanback.activities.fragments.settings.SettingsGeneralFragment;
import ag.a24h._leanback.activities.fragments.settings.SettingsRestrictionsFragment;
import ag.a24h._leanback.activities.fragments.settings.SettingsSupportFragment;
import ag.a24h._leanback.activities.fragments.settings.SubscriptionsFragment;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h.api.Users;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.settings2.SettingsMainFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

public class Settings3Fragment extends Base24hFragment {
    protected static final String TAG = "Settings3Fragment";
    /**
     * Static, so it is shared by every instance; while it is set, Back does not exit, and Left, Up
     * and Down are swallowed whenever isFocus is true.
     */
    public static boolean blockTop;
    protected LinearLayout content;
    protected VerticalGrid verticalGrid;
    protected int startPosition = 0;
    /**
     * Per-page focus counts, keyed by the page's statName; see metricsFocusCurrent.
     */
    protected final HashMap<String, Integer> counters = new HashMap<>();

    protected FrameLayout settingsFocus, settingsContent, menuOver;
    protected Presenter.ViewHolder currentViewHolder;
    protected SettingsTypeMenu settingsTypeMenuCurrent;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings3, container, false);

        // The key filter in dispatchKeyEvent swallows all keys for 1000 ms after startTime; setup
        // resets it again once its 300 ms block ends.
        startTime = System.currentTimeMillis();
        action("show_main_loader", 0);

        settingsContent = mMainView.findViewById(R.id.settings_content);

        content = mMainView.findViewById(R.id.content);
        settingsFocus = mMainView.findViewById(R.id.settings_focus);

        menuOver = mMainView.findViewById(R.id.menu_over);

        init();
        setup();

        content.setTranslationX(GlobalVar.scaleVal(0));

        return mMainView;
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
        Log.i(TAG, "StartPosition:" + startPosition);
    }

    /**
     * Linear search over a freshly generated menu; if no entry has the id, startPosition keeps its
     * old value.
     */
    public void setStartId(long id) {
        settingsTypeMenus = SettingsMainFragment.generateMenu();
        Log.i(TAG, "setStartId: " + id + " count: " + settingsTypeMenus.length);
        int n = 0;
        for (SettingsTypeMenu settingsTypeMenu : settingsTypeMenus) {
            Log.i(TAG, "setStartId: " + settingsTypeMenu.name + " index: " + settingsTypeMenu.getId());
            if (settingsTypeMenu.getId() == id) {
                Log.i(TAG, "setStartId: " + id + " position: " + n);
                setStartPosition(n);
                break;
            }
            n++;
        }
    }

    public void restoreFocus() {
        Log.i(TAG, "focusPosition:" + startPosition);
        // Starts a retry cycle; it has an effect only after the grid has been created in setup.
        focusPosition(startPosition, 0);
    }

    /**
     * Records one focus of the current page. The first visit stores 0 and later visits add one: 0,
     * 1, 2… The event is sent only while the metrics page is "settings".
     */
    private void metricsFocusCurrent() {
        if (settingsTypeMenuCurrent != null) {
            String metric = Settings2Activity.getPage(settingsTypeMenuCurrent.id).statName;
            Integer n = counters.get(metric);
            int count = 0;

            if (n == null) {
                count = 0;
            } else {
                count = n + 1;
            }

            counters.put(metric, count);

            if ("settings".equals(Metrics.getCurrentPage())) {
                Metrics.event("focus_" + metric, count);
            }
        }
    }

    protected boolean focus = true;

    private void setup() {
        // The grid adapter's data comes from the same array that setStartId and restoreMenu
        // rebuild, so positions match between them.
        settingsTypeMenus = SettingsMainFragment.generateMenu();
        verticalGrid = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.menuList);
        if (verticalGrid != null) {
            verticalGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof SettingsTypeMenu) {
                    settingsTypeMenuCurrent = (SettingsTypeMenu) item;
                    if (itemViewHolder != null) {
                        // Rows are 80 unscaled units tall, so the highlight frame moves to
                        // position × 80; e.g. position 3 → scaleVal(240).
                        int position = ((DataObjectAdapter) verticalGrid.getAdapter()).getPosition(settingsTypeMenuCurrent.getId());
                        settingsFocus.animate().translationY(GlobalVar.scaleVal(position * 80)).setDuration(200).start();
                        // Only one row keeps its selected state; the previous holder is cleared
                        // before the new one is marked.
                        if (currentViewHolder != null) {
                            currentViewHolder.view.setSelected(false);
                        }

                        itemViewHolder.view.setSelected(true);

                        currentViewHolder = itemViewHolder;
                    }
                    // The same event name is handled in onEvent, which schedules the page swap.
                    action("select_item", settingsTypeMenuCurrent.getId(), settingsTypeMenuCurrent);
                }
            });
            verticalGrid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            });

            Log.i(TAG, "show_main_loader:dialog > " + settingsTypeMenus.length);
            ((DataObjectAdapter) verticalGrid.getAdapter()).setData(settingsTypeMenus);

            // Keys are blocked for 300 ms while the first focus settles; startTime is then reset,
            // which opens another one-second swallow window in dispatchKeyEvent.
            WinTools.blockKeyEvents(true);
            new Handler().postDelayed(() -> {
                WinTools.blockKeyEvents(false);
                startTime = System.currentTimeMillis();
            }, 300);

            focusPosition(0, 0);

            // The grid and the menu_over frame are sized to exactly all rows; e.g. 8 entries →
            // scaleVal(640). Centering then places the menu in the middle vertically.
            verticalGrid.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal(settingsTypeMenus.length * 80);
            menuOver.getLayoutParams().height = GlobalVar.scaleVal(settingsTypeMenus.length * 80);

            FrameLayout.LayoutParams layoutParamsGrid = (FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams();
            layoutParamsGrid.gravity = Gravity.CENTER_VERTICAL;
            verticalGrid.getVerticalGridView().setLayoutParams(layoutParamsGrid);
        }
        action("hide_main_loader", 0);
    }

    /**
     * Moves the grid selection to position and retries every 10 ms until that row's view exists
     * and holds focus. n counts attempts; it stops after n passes 100, which is at most 101 tries,
     * about one second.
     */
    public void focusPosition(int position, int n) {
        if (n > 100) {
            return;
        }
        Log.i(TAG, "focusPosition: " + position + " n: " + n);

        RecyclerView.ViewHolder vh = verticalGrid.getVerticalGridView().findViewHolderForAdapterPosition(position);

        verticalGrid.getVerticalGridView().setSelectedPosition(position);

        // Retry until the item view exists and takes focus
        if (vh == null || (!vh.itemView.requestFocus() && !vh.itemView.isFocused())) {
            new Handler().postDelayed(() -> focusPosition(position, n + 1), 10);
        }
    }

    /**
     * Same retry cycle as focusPosition, but it finds the row by stable item id instead of adapter
     * position.
     */
    public void focusId(long id, int n) {
        if (n > 100) {
            return;
        }
        RecyclerView.ViewHolder vh = verticalGrid.getVerticalGridView().findViewHolderForItemId(id);
        if (vh == null || (!vh.itemView.requestFocus() && !vh.itemView.isFocused())) {
            new Handler().postDelayed(() -> focusId(id, n + 1), 10);
        }
    }

    protected void selectSecond(long id) {
        action("show_back", id);
    }

    /**
     * Slides the whole content strip left by a fixed step per level: 0 → 0, 1 → -640, 2 → -1280, 3
     * → -1440 scaled units. Any other id leaves it where it is, although any running animation is
     * already cancelled.
     */
    protected void showBack(int id) {
        if (content != null) {

            content.animate().cancel();
            switch (id) {
                case 0:
                    content.animate().translationX(GlobalVar.scaleVal(0)).setDuration(200).start();
                    break;
                case 1:
                    content.animate().translationX(GlobalVar.scaleVal(-640)).setDuration(200).start();
                    break;
                case 2:
                    content.animate().translationX(GlobalVar.scaleVal(-1280)).setDuration(200).start();
                    break;
                case 3:
                    content.animate().translationX(GlobalVar.scaleVal(-1440)).setDuration(200).start();

                    break;
            }
        }
    }

    /**
     * Rebuilds the menu, for example after sign-in state has changed, resizes it the same way
     * setup does, and focuses the last entry.
     */
    protected void restoreMenu() {
        settingsTypeMenus = SettingsMainFragment.generateMenu();
        ((DataObjectAdapter) verticalGrid.getAdapter()).setData(settingsTypeMenus);

        verticalGrid.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal(settingsTypeMenus.length * 80);
        menuOver.getLayoutParams().height = GlobalVar.scaleVal(settingsTypeMenus.length * 80);

        FrameLayout.LayoutParams layoutParamsGrid = (FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams();
        layoutParamsGrid.gravity = Gravity.CENTER_VERTICAL;
        verticalGrid.getVerticalGridView().setLayoutParams(layoutParamsGrid);

        focusPosition(settingsTypeMenus.length - 1, 0);
    }

    @Override
    protected void onEvent(String event, long id, Intent intent) {
        super.onEvent(event, id, intent);

        switch (event) {
            case "restore_exit":
                Log.i(TAG, "restore_exit!");
                // The flags are reset before the Exit page is shown; right() is then called after
                // 100 ms to move focus into that page.
                focus = true;
                settingsFocus.setVisibility(View.VISIBLE);
                restoreMenu();
                showFragment(new SettingsExitFragment());
                new Handler().postDelayed(this::right, 100);

                break;
            case "select_item":
                // The first selection after focus left the menu also resets the second pane and
                // slides the strip back to level 0.
                if (!isFocus) {
                    action("select_settings_second", 0);
                    action("show_back", 0);

                    isFocus = true;
                }
                // The swap waits 200 ms. select_item ignores any id that is no longer the current
                // entry, so quick scrolling only loads the entry the user stops on.
                new Handler().postDelayed(() -> select_item(id), 200);

                break;
            case "select_settings_second":
                // Only id 0 counts as focus being back in the menu level; any other id also slides
                // the strip to that level through show_back.
                this.isFocus = id == 0;
                selectSecond(id);
                break;
            case "return_settings":
                settingsFocus.setVisibility(View.VISIBLE);
                focus = true;
                isFocus = true;
                // Focuses the entry last opened by select_item, using its id, because positions
                // may have changed.
                focusId(currentItem, 0);
                selectSecond(0);
                if (!"settings".equals(Metrics.getCurrentPage())) {
                    Metrics.back("settings");
                }
                break;

            case "main_menu_show":
                if (id == 0) {
                    if (verticalGrid != null && verticalGrid.getVerticalGridView() != null) {
                        verticalGrid.getVerticalGridView().requestFocus();
                        if (currentViewHolder != null) {
                            currentViewHolder.view.requestFocus();
                            currentViewHolder.view.setSelected(true);
                        }
                    }
                }
                break;
            case "show_back":
                showBack((int) id);
                break;

        }
    }

    public void setFocus(boolean focus) {
        isFocus = focus;
    }

    /**
     * Works only while the menu owns focus and an entry is selected. Entry 5 always asks for the
     * check. Entry 8 asks for it only when ParentalSettings.profileAccess() is true. Every other
     * entry passes without a check.
     */
    protected boolean right() {
        if (focus && settingsTypeMenuCurrent != null) {
            switch ((int) settingsTypeMenuCurrent.getId()) {
                case 8:
                    if (ParentalSettings.profileAccess()) {
                        return startRight(true);
                    } else {
                        return startRight(false);
                    }
                case 5:
                    return startRight(true);
                default:
                    return startRight(false);
            }
        } else {
            return false;
        }
    }


    /**
     * Returns true even while the parental-control dialog is still open, so the key counts as
     * handled. Because useCheck is false unless set, no check is made by default.
     */
    protected boolean startRight(boolean check) {
        if (check && useCheck) {
            ParentControl.parentControlCheckSettings(new ParentControlCallback() {
                @Override
                public void success() {
                    // After a successful check, the hand-off runs again with check false, which
                    // skips the dialog.
                    startRight(false);
                }

                @Override
                public void cancel() {
                    // On cancel, focus returns to the selected menu row.
                    if (currentViewHolder != null) {
                        currentViewHolder.view.requestFocus();
                    }
                }

            });
        } else {
            // Both flags go false, the highlight frame is hidden, and "focus_second" is raised to
            // move focus into the page.
            setFocus(false);

            focus = false;
            settingsFocus.setVisibility(View.GONE);
            Log.i(TAG, "Right");
            action("focus_second", 0);
        }
        return true;

    }

    private long clickTime = 0;
    private long startTime = 0;

    protected boolean isFocus = false;
    protected long currentItem = 0;
    protected boolean useCheck = false;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Swallow keys during the first second after start
        if (System.currentTimeMillis() - startTime < 1000) {
            return true;
        }
        boolean keyHandled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "keyCode:" + event.getKeyCode() + " focus: " + focus);

            // Back only exits while isFocus is true, and not while blockTop is set; in both cases
            // the key is still consumed.
            if (GlobalVar.isBack(event) && isFocus) {
                if (!blockTop) {
                    exitSettings();
                }
                keyHandled = true;
            }

            // Enter is treated like Right. The switch below can overwrite keyHandled, but Enter is
            // not one of its cases.
            if (GlobalVar.isEnter(event)) {
                keyHandled = right();
            }

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // With blockTop set, Left is consumed and does nothing.
                    if (isFocus && blockTop) {
                        keyHandled = true;
                        break;
                    }
                    if (focus) {
                        exitSettings();
                        keyHandled = true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    keyHandled = right();
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Up and Down pressed within 200 ms of the last accepted press are consumed,
                    // which throttles fast scrolling. Only accepted presses update clickTime.
                    if (isFocus && blockTop || (System.currentTimeMillis() - clickTime < 200)) {
                        keyHandled = true;
                    } else {
                        clickTime = System.currentTimeMillis();
                    }
                    if (isFocus && verticalGrid != null) {
                        // Up on the first row is consumed, so focus cannot leave the grid upward.
                        if (verticalGrid.getVerticalGridView().getSelectedPosition() == 0) {
                            keyHandled = true;
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (isFocus && blockTop || (System.currentTimeMillis() - clickTime < 200)) {
                        keyHandled = true;
                    } else {
                        clickTime = System.currentTimeMillis();
                    }
                    break;
            }
        }

        // Any key this method does not handle goes on to the base class.
        return (keyHandled || super.dispatchKeyEvent(event));
    }

    protected void exitSettings() {
        action("exit_settings", 0);
    }

    protected void select_item(long id) {
        // Runs when no entry is current yet or when id still matches the current entry; calls from
        // the delayed select_item event for stale ids are dropped.
        if (settingsTypeMenuCurrent == null || (settingsTypeMenuCurrent != null && settingsTypeMenuCurrent.getId() == id)) {
            // Keys are blocked for 100 ms while the page is swapped.
            WinTools.blockKeyEvents(true);
            new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 100);

            metricsFocusCurrent();

            // Remembered so "return_settings" can focus this entry again.
            currentItem = id;

            switch ((int) id) {
                case 1:
                    showFragment(new SettingsGeneralFragment());
                    break;
                case 2:
                    showFragment(new SubscriptionsFragment());
                    break;
                case 3:
                    showFragment(new PaymentSystemFragment());
                    break;
                case 4:
                    showFragment(new PromoCodeFragment());
                    break;
                case 5:
                    showFragment(new SettingsRestrictionsFragment());
                    break;
                case 6:
                    showFragment(new SettingsSupportFragment());
                    break;
                case 7:
                    // Entry 7 shows the sign-in page for guests and the sign-out page for everyone
                    // else.
                    if (Users.isGuest()) {
                        showFragment(new SettingsEnterFragment());
                    } else {
                        showFragment(new SettingsExitFragment());
                    }
                    break;
                case 8:
                    showFragment(new ProfileFragment());
                    break;
                default:
                    // Unknown ids pass null, which showFragment ignores, so the previous page
                    // stays.
                    showFragment(null);
            }
        }
    }

    protected Base24hFragment currentFragment;

    /**
     * Does nothing without an activity or with a null fragment. If the page is the same class as
     * the one shown, the existing instance is kept and "restore_second" is raised instead.
     */
    protected synchronized void showFragment(final Base24hFragment fragment) {
        if (getActivity() != null && fragment != null) {
            if (currentFragment != null && currentFragment.getClass().equals(fragment.getClass())) {
                action("restore_second", 0);
                return;
            }

            ((EventsActivity) getActivity()).initActively(false);
            WinTools.blockKeyEvents(true);
            new Handler().postDelayed(() -> WinTools.blockKeyEvents(false), 100);

            // The new page fades in from alpha 0, sliding from -20 scaled units to 0 over 500 ms.
            settingsContent.setAlpha(0);
            settingsContent.setTranslationX(GlobalVar.scaleVal(-20));

            settingsContent.animate().setDuration(500).alpha(1).translationX(0).start();

            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            if (currentFragment != null) {
                // The first page is added with its class name as tag; later pages replace it. The
                // commit runs at once, so currentFragment matches the container on return.
                transaction.replace(R.id.settings_content, fragment).commitNowAllowingStateLoss();
            } else {
                transaction.add(R.id.settings_content, fragment, fragment.getClass().getName()).commitNowAllowingStateLoss();
            }

            currentFragment = fragment;

        }
    }

    private SettingsTypeMenu[] settingsTypeMenus;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Raises "focus_show" after 10 ms, after attachment has finished.
        new Handler().postDelayed(() -> action("focus_show", 0), 10);
    }

}
