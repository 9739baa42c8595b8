/*
 * Shows a one-entry settings menu whose single row opens the promo-code dialog. The dialog can be
 * opened by a click, by the row being selected while focused, by the right arrow key, or by the
 * "focus_item", "enter_promo_code" and "focus_second" events. onCreateView inflates the layout,
 * and then initMenu fills the grid from getMenu and attaches the listeners. When the dialog is
 * dismissed, the fragment sends "return_settings" and sets disable for 500 ms. The disable flag is
 * checked only in onEvent, so the click and right-arrow routes open the dialog regardless.
 */
package ag.a24h._leanback.activities.fragments.settings;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsSecondFragment;
import ag.a24h.api.models.interfaces.SettingsSelectMenu;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.PromoCodeDialog;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.app.Activity;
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

import java.util.ArrayList;

public class PromoCodeFragment extends SettingsSecondFragment {

    protected VerticalGrid verticalGrid;
    protected DataObject[] settingsMenu;
    protected SettingsTypeMenu settingsTypeMenuCurrent;

    // Blocks reopening the dialog for a short time after it was dismissed
    protected boolean disable = false;

    public PromoCodeFragment() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings_promo_code, container, false);
        init();
        initMenu();
        isFocus=true;
        defFocus=true;
        return mMainView;
    }

    /**
     * Builds the menu with one entry, id 401, labelled from a string resource, when a current
     * activity exists. Otherwise it returns an empty array. The id 401 is the value the
     * "focus_item" case in onEvent matches.
     */
    protected DataObject[] getMenu() {
        ArrayList<DataObject> l = new ArrayList<>();
        Activity activity = WinTools.CurrentActivity();
        if (activity != null) {
            l.add(new SettingsSelectMenu(401, "add_profile",
                    activity.getString(R.string.settings_add_promo_code), "", SettingsTypeMenu.MenuType.SELECT));
        }

        return l.toArray(new DataObject[]{});
    }

    protected void initMenu() {
        settingsMenu = getMenu();
        Log.i(TAG, "show_main_loader:dialog");

        // The grid is a child fragment looked up by id in the inflated layout. If it is missing,
        // no listeners or data are set.
        verticalGrid = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.menuList);
        if (verticalGrid != null) {
            verticalGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                        if (item instanceof SettingsTypeMenu) {
                            settingsTypeMenuCurrent = (SettingsTypeMenu) item;
                            if (itemViewHolder != null && itemViewHolder.view != null) {
                                // The dialog is requested only when the selected row view already
                                // holds focus, using the same "enter_promo_code" key that onEvent
                                // handles.
                                if (itemViewHolder.view.isFocused())
                                    action("enter_promo_code", settingsTypeMenuCurrent.getId(), settingsTypeMenuCurrent);
                            }
                        }

                    }
            );
            verticalGrid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                enterPromoCode();
            });
            ((DataObjectAdapter) verticalGrid.getAdapter()).setData(settingsMenu);
            if (verticalGrid.getVerticalGridView() != null) {
                // Height is scaled from 96 per row plus 4. With the single entry that is
                // scaleVal(100); with an empty menu it is scaleVal(4).
                verticalGrid.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal((settingsMenu.length) * 96 + 4);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams();
                lp.gravity = Gravity.CENTER_VERTICAL;
                verticalGrid.getVerticalGridView().setLayoutParams(lp);
            }
        }
    }

    /**
     * Each call builds and shows a new dialog. On dismiss, disable is set before "return_settings"
     * is sent and is cleared 500 ms later through a Handler on the current thread.
     */
    protected void enterPromoCode() {
        PromoCodeDialog enter = new PromoCodeDialog((EventsActivity) getActivity());
        enter.show();
        enter.setOnDismissListener(dialogInterface -> {
            disable = true;
            action("return_settings", 0);
            new Handler().postDelayed(()-> disable = false,500);
        });
    }

    @Override
    protected void onEvent(String key, long value, Intent data) {
        super.onEvent(key, value, data);
        switch (key) {
            case "focus_item":
                // 401 is the id given to the only menu entry in getMenu.
                if(value==401 && !disable)
                    enterPromoCode();
                break;
            case "enter_promo_code":
            case "focus_second":
                if(!disable)
                    enterPromoCode();
                break;
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res=false;
        // Only ACTION_DOWN of the right arrow is consumed here, and it opens the dialog. Every
        // other event goes to the base class.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    res=true;
                    enterPromoCode();
                    break;
            }

        if (!res) res = super.dispatchKeyEvent(event);
        return res;
    }

}
