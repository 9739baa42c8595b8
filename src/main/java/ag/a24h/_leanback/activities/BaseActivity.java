package ag.a24h._leanback.activities;

import ag.a24h.R;
import ag.a24h._leanback.activities.home.StackItem;
import ag.a24h._leanback.activities.home.StackManager;
import ag.a24h._leanback.common.CommonV3Activity;
import ag.a24h._leanback.dialog.presenter.RowSetsIconPresenter;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.RowSets;
import ag.a24h.api.RowSetsDetail;
import ag.a24h.api.models.system.FocusPosition;
import ag.a24h.common.Common;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * Shell of the home screen (layout activity_base): the page stack in home_view (StackManager),
 * the side menu of row sets on the left, the back hint and the focus frame that the rows move with
 * "focus_position" events. Left from the first card opens the menu; up and down then walk the row
 * sets, and OK or right opens the chosen one.
 */
public class BaseActivity extends CommonV3Activity {
    private final static String TAG = BaseActivity.class.getSimpleName();

    protected static BaseActivity self;

    /**
     * While false, "start_object" events are not turned into playback.
     */
    public static boolean startObject = true;

    /**
     * True when the selected card is the first of its row, so Left goes to the menu.
     */
    protected static boolean selectLeft = false;

    protected StackManager stackManager;

    /** Container of the side menu. */
    protected View MenuFragment;
    /** Back hint, shown while a page is stacked over the main page. */
    protected View Back;
    protected View home;
    protected View homeView;
    protected View focusView;
    protected View logo;

    /** True while the side menu has the keys. */
    protected boolean menuActive = false;
    /** Row set under the menu cursor. */
    protected int menuIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        self = this;
        setContentView(R.layout.activity_base);
        home = findViewById(R.id.home);
        homeView = findViewById(R.id.home_view);
        focusView = findViewById(R.id.focus);
        logo = findViewById(R.id.logo);
        Back = findViewById(R.id.back);
        MenuFragment = findViewById(R.id.menu_view);
        if (Back != null) Back.setVisibility(View.GONE);
        if (focusView != null) focusView.setVisibility(View.GONE);
        stackManager = new StackManager(this);
        createMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        self = this;
    }

    @Override
    protected void onDestroy() {
        if (self == this) self = null;
        super.onDestroy();
    }

    /**
     * Puts the row-set icons into the menu container.
     */
    protected void createMenu() {
        if (MenuFragment == null) return;
        ag.a24h._leanback.dialog.MenuFragment menu = new ag.a24h._leanback.dialog.MenuFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.menu_view, menu, menu.getClass().getName())
                .commitAllowingStateLoss();
    }

    public static StackManager getStackManager() {
        return self == null ? null : self.stackManager;
    }

    public static void setSelectLeft(boolean left) {
        selectLeft = left;
    }

    // <editor-fold desc="menu">

    protected RowSets[] getRowSets() {
        RowSets[] rowSets = RowSets.getRowSets();
        return rowSets == null ? new RowSets[0] : rowSets;
    }

    protected int currentRowSetIndex() {
        RowSets[] rowSets = getRowSets();
        for (int i = 0; i < rowSets.length; i++)
            if (rowSets[i].getId() == RowSets.getCurrentRowSetID()) return i;
        return 0;
    }

    /**
     * Gives the keys to the side menu, with the cursor on the current row set.
     */
    protected void showMenu() {
        if (MenuFragment == null || MenuFragment.getVisibility() != View.VISIBLE || getRowSets().length == 0)
            return;
        menuActive = true;
        menuIndex = currentRowSetIndex();
        RowSetsIconPresenter.setSelectID(getRowSets()[menuIndex].getStringId());
        action("select_left", 1);
        action("focus_show", 0);
    }

    /**
     * Gives the keys back to the page; with open set, the row set under the cursor is opened.
     */
    protected void hideMenu(boolean open) {
        menuActive = false;
        action("select_left", 0);
        RowSets[] rowSets = getRowSets();
        if (open && menuIndex >= 0 && menuIndex < rowSets.length && rowSets[menuIndex].getId() != RowSets.getCurrentRowSetID()) {
            openRowSet(rowSets[menuIndex]);
        } else {
            RowSetsIconPresenter.setSelectID("");
            focusPage();
        }
    }

    protected void openRowSet(RowSets rowSets) {
        Log.i(TAG, "openRowSet: " + rowSets.getId());
        RowSetsIconPresenter.setSelectID("");
        if (Back != null) Back.setVisibility(View.GONE);
        RowSets.setCurrentRowSet(rowSets);
        stackManager.changePage(rowSets.getId(), rowSets);
        action("change_page", rowSets.getId());
    }

    protected boolean menuKey(KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
        RowSets[] rowSets = getRowSets();
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (menuIndex > 0) menuIndex--;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (menuIndex < rowSets.length - 1) menuIndex++;
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                hideMenu(true);
                return true;
            case KeyEvent.KEYCODE_BACK:
                // Back from the menu asks whether to leave the application.
                WinTools.exitConfirm();
                return true;
            default:
                return true;
        }
        if (menuIndex < rowSets.length)
            RowSetsIconPresenter.setSelectID(rowSets[menuIndex].getStringId());
        return true;
    }

    // </editor-fold>

    /**
     * Focuses the top page of the stack.
     */
    protected void focusPage() {
        if (stackManager == null) return;
        Fragment fragment = stackManager.getCurrentFragment();
        if (fragment instanceof StackItem) {
            ((StackItem) fragment).restoreFocus();
        } else if (fragment instanceof Common) {
            ((Common) fragment).focus();
        }
    }

    /**
     * Removes the top page and gives the focus back to the one below it.
     */
    protected void hideSecond() {
        if (stackManager == null || stackManager.getCount() <= 1) return;
        stackManager.removeTopFragment();
        if (stackManager.getCount() <= 1 && Back != null)
            Back.setVisibility(View.GONE);
        Fragment fragment = stackManager.getCurrentFragment();
        if (fragment instanceof StackItem) {
            ((StackItem) fragment).setActive(true);
        }
        new Handler().postDelayed(this::focusPage, 100);
    }

    /**
     * The home layer and the focus frame give way to the full-screen player; when it shrinks to the
     * preview they come back and the top page takes the focus.
     */
    protected void showHome(boolean show) {
        if (home == null || show == (home.getVisibility() == View.VISIBLE)) return;
        home.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show)
            focusPage();
        else if (focusView != null)
            focusView.setVisibility(View.GONE);
    }

    protected void moveFocus(FocusPosition position) {
        if (focusView == null || position == null) return;
        FrameLayout.LayoutParams params = focusView.getLayoutParams() instanceof FrameLayout.LayoutParams
                ? (FrameLayout.LayoutParams) focusView.getLayoutParams()
                : new FrameLayout.LayoutParams(position.width, position.height);
        params.width = position.width;
        params.height = position.height;
        params.leftMargin = position.left;
        params.topMargin = position.top;
        focusView.setLayoutParams(params);
    }

    @Override
    public void call(String action, long id, JObject obj) {
        super.call(action, id, obj);
        switch (action) {
            case "show_back":
                if (Back != null) Back.setVisibility(id == 1 ? View.VISIBLE : View.GONE);
                break;
            case "hide_second":
                hideSecond();
                break;
            case "show_rowset": {
                // The deep links send the loaded RowSetsDetail; the menu entry of that id is
                // stacked.
                RowSets rowSets = obj instanceof RowSets ? (RowSets) obj : RowSets.getRowSet(id);
                if (rowSets != null) {
                    if (Back != null) Back.setVisibility(View.VISIBLE);
                    stackManager.addRowSet(rowSets);
                }
                break;
            }
            case "show_row":
                if (obj instanceof RowSetsDetail.Row) {
                    if (Back != null) Back.setVisibility(View.VISIBLE);
                    stackManager.row((RowSetsDetail.Row) obj);
                }
                break;
            case "focus_position":
            case "focus_position_grid":
                if (obj instanceof FocusPosition)
                    moveFocus((FocusPosition) obj);
                break;
            case "focus_show":
                if (focusView != null)
                    focusView.setVisibility(id == 1 && !menuActive ? View.VISIBLE : View.GONE);
                break;
            case "showMenu":
                showMenu();
                break;
            case "update_player_property":
                // Sent by the player after each change of ScreenState (PlaybackManagerFragment.previewSize).
                showHome(!ScreenState.isFullScreen());
                break;
            case "show_epg_main":
                // The guide belongs to the player: a "tvchannels" page or the live deep link opens it there.
                startActivity(new Intent(this, ActivityManager.playActivity).setAction(action));
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (getIsBlocked() && event.getAction() == KeyEvent.ACTION_DOWN)
            return true;
        if (menuActive)
            return menuKey(event);
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT && selectLeft
                && stackManager != null && stackManager.getCount() <= 1 && home.isShown()) {
            Common frame = getFocusedFrame();
            // The page may still use Left itself (for example inside its own lists).
            if (frame == null || !frame.dispatchKeyEvent(event)) {
                showMenu();
                return true;
            }
            return true;
        }
        // OK on the full-screen player goes to its frames, as in PlayActivity (the home's views take
        // it as a click).
        if (GlobalVar.isEnter(event) && home != null && home.getVisibility() != View.VISIBLE) {
            Common frame = getFocusedFrame();
            if (frame != null && frame.dispatchKeyEvent(event)) return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back that no page used: a stacked page closes; on the main page the menu opens (Back there
     * asks to leave the application).
     */
    @Override
    public void onBackPressed() {
        if (stackManager != null && stackManager.getCount() > 1) {
            hideSecond();
            return;
        }
        showMenu();
        if (!menuActive)
            WinTools.exitConfirm();
    }
}
