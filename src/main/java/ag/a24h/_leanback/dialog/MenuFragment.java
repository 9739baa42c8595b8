/*
 * Shows the side menu of row-set icons in a child vertical grid and reacts to app-wide events by
 * refreshing, reloading or fading it. onCreateView inflates the view, calls init() and then fills
 * the grid from RowSets.getRowSets() when both the grid and the row sets exist; later reload_data
 * events refill it. isLeft tracks whether the menu side is selected and, outside dialog mode, sets
 * the view's alpha to full or 0.3.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.RowSets;
import ag.a24h.common.Base24hFragment;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MenuFragment extends  Base24hFragment {

    protected static final String TAG = "MenuFragment";
    /**
     * When true, the fading on select_left and show_back is skipped and the view's alpha is left
     * unchanged.
     */
    private boolean isDialog = false;

    public void setIsDialog(boolean isDialog) {
        this.isDialog = isDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menu, container, false);
        mMainView = view;
        init();
        initRowSets();
        return mMainView;
    }

    /**
     * Last state received through select_left, where value 1 means the menu side is selected.
     */
    protected boolean isLeft;
    @Override
    protected void onEvent(String event, long value, final Intent intent) {
        super.onEvent(event, value, intent);
        switch (event) {
            case "showMenu":
                Log.i(TAG, "dialog:"+isDialog+" showMenu");
                break;

            case "main_menu_show":
                Log.i(TAG, "dialog:"+isDialog+" main_menu_show: "+value);
                break;

            case "show_back":
                Log.i(TAG, "dialog:"+isDialog+" show_back");
               // A show_back with value 0 applies the current fade at once, without animation.
               if (value==0 && !isDialog && mMainView!=null) mMainView.setAlpha(isLeft ? 1 : 0.3f);
               break;

            case "will_hide_menu":
                Log.i(TAG, "will_hide_menu: " + isLeft + " value: " + value );
                break;

            case "select_left": {
                // Acts only when the state changes, so repeated select_left events don't restart
                // the 500 ms fade.
                if (isLeft != (value == 1)) {
                    isLeft = value == 1;
                    Log.i(TAG, "isLeft: " + isLeft);
                    if (!isDialog && mMainView!=null) {
                        mMainView.animate().alpha(isLeft ? 1 : 0.3f).setDuration(500).start();
                    }
                }
            }
                break;

            case "change_page":
            case "update_icon_menu": {
                // Refreshes the icons after a page change, or when the cursor moves to another icon.
                if (verticalGrid!=null ) {
                    ((DataObjectAdapter)verticalGrid.getAdapter()).notifyChangedData();
                }
            }
            break;

            case "reload_data":
                // Skipped while no row sets exist, because loadData() reads their length.
                if (RowSets.getRowSets() != null) loadData();
                break;         }
    }

    /**
     * Builds the icon array in row-set order and hands it to the grid, then sizes the grid. Each
     * icon is 32 units high with 24 units between icons, and the spacing shrinks when the total
     * would pass 480.
     */
    private void loadData() {
        Log.i(TAG, ">>loadData: "+ RowSets.getRowSets().length);
        RowSets.RowSetsIcon[] a = new RowSets.RowSetsIcon[RowSets.getRowSets().length];
        int i = 0;
        for (RowSets o: RowSets.getRowSets()) a[i++] = o.getIcon();

        if (verticalGrid != null) {
            ((DataObjectAdapter) verticalGrid.getAdapter()).setData(a);
            float verticalSpac = 24;
            float itemHeight = 32;
            // shrink the spacing so that all icons fit into 480 units
            if ((itemHeight+verticalSpac)*RowSets.getRowSets().length-verticalSpac>480)
                verticalSpac = Math.round(
                        (480-RowSets.getRowSets().length*itemHeight)/(RowSets.getRowSets().length-1.0f));
            // For 10 row sets the default total is 56*10-24 = 536, so the spacing becomes
            // round((480-320)/9) = 18 and the height (32+18)*10-18 = 482. For 8 row sets the total
            // is 424, so the spacing stays 24.
            verticalGrid.getVerticalGridView().setVerticalSpacing(GlobalVar.scaleVal(verticalSpac));
            FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams();
            // The height covers exactly the icons plus the gaps between them, and the grid is
            // centred vertically in its FrameLayout parent.
            p.height = GlobalVar.scaleVal((itemHeight+verticalSpac)*RowSets.getRowSets().length-verticalSpac);
            p.gravity = Gravity.CENTER_VERTICAL;
            verticalGrid.getVerticalGridView().setLayoutParams(p);
        }
    }

    private VerticalGrid verticalGrid;
    /**
     * The grid is a child fragment of the inflated layout. If no row sets are loaded yet, it stays
     * empty until a reload_data event.
     */
    private void initRowSets() {
        verticalGrid = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.rowSetsIconList);
        if (RowSets.getRowSets() == null) return;
        if (verticalGrid!=null) {
            loadData();
        }
    }
}
