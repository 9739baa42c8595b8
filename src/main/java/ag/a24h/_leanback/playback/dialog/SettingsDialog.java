/*
 * Shows a two-column settings panel over playback: a left list (valueList1, reported as "scale")
 * and a right list (valueList2, reported as "quality"). Both are VerticalGrid fragments looked up
 * in the host activity's fragment manager. onCreate inflates the layout, binds the views, wires
 * the list listeners in setup, then calls the init hook. Each column has a highlight frame that
 * marks the active side with alpha 1.0 and follows the selected row through translationY.
 * dispatchKeyEvent uses that alpha to route Enter, and left/right switch columns. show and dismiss
 * fade the root view in and out, and dismiss also removes the list fragments.
 */
package ag.a24h._leanback.playback.dialog;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.widget.FrameBaseLayout;
import ag.counters.Metrics;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

public class SettingsDialog extends EventDialog {

    private static final String TAG = "SettingsDialog";
    /**
     * Root view faded in by show and faded out by dismiss.
     */
    protected FrameBaseLayout main;
    protected FrameLayout settings1;
    protected TextView title1;
    protected ImageView ico1;
    /**
     * Last selected item of the left list, set by its selection listener; null until something is
     * selected.
     */
    protected DataObject dataObject1;
    /**
     * Highlight for the left column. Alpha 1.0 makes it the column that Enter acts on.
     */
    protected FrameLayout settingsFocus1;
    protected FrameLayout settings2;
    protected TextView title2;
    protected ImageView ico2;
    /**
     * Last selected item of the right list; null until something is selected.
     */
    protected DataObject dataObject2;
    protected FrameLayout settingsFocus2;
    protected VerticalGrid valueList1;
    protected VerticalGrid valueList2;
    protected LinearLayout content1, content2;

    public SettingsDialog(EventsHandler activity) {
        super(activity, R.style.main_menu_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "create: " + getClass().getCanonicalName());


        setContentView(R.layout.dialog_play_settings);
        main = findViewById(R.id.main1);
        settings1 = findViewById(R.id.settings1);
        settings2 = findViewById(R.id.settings2);
        settingsFocus1 = findViewById(R.id.settings_focus1);
        settingsFocus2 = findViewById(R.id.settings_focus2);
        title1 = findViewById(R.id.title1);
        title2 = findViewById(R.id.title2);
        ico1 = findViewById(R.id.icon_add);
        ico2 = findViewById(R.id.icon_remove);
        content1 = findViewById(R.id.content1);
        content2 = findViewById(R.id.content2);
        // The lists are fragments found through the activity, which must be a FragmentActivity.
        // Either one may be null, and the rest of the class checks for that.
        valueList1 = (VerticalGrid) ((FragmentActivity)activity).getSupportFragmentManager().findFragmentById(R.id.valueList1);
        valueList2 = (VerticalGrid) ((FragmentActivity)activity).getSupportFragmentManager().findFragmentById(R.id.valueList2);

        // setup needs the views and lists bound above. init runs after it and is empty here.
        setup();
        init();

        Window window = getWindow();
        if (null != window) {
            // Full-screen transparent window, so only the layout's own views cover playback.
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.transparent);
            window.setWindowAnimations(R.style.PlayDialogAnimation);
        }

    }

    protected void focus1(){
        // Both highlights fade over 400 ms, so the active side's alpha reaches exactly 1.0 only
        // when the animation ends.
        settingsFocus1.animate().setDuration(400).alpha(1.0f).start();
        settingsFocus2.animate().setDuration(400).alpha(0.0f).start();
        if (dataObject1 != null) {
            if("player_settings".equals(Metrics.getCurrentPage())){
                Metrics.event("focus_scale",dataObject1.getId());
            }
        }

    }
    protected void focus2(){
        if (dataObject2 != null) {
            if("player_settings".equals(Metrics.getCurrentPage())){
                Metrics.event("focus_quality",dataObject2.getId());
            }
        }
        settingsFocus1.animate().setDuration(400).alpha(0.0f).start();
        settingsFocus2.animate().setDuration(400).alpha(1.0f).start();
    }

    protected void setup() {

        // When there is no left list, the listeners are skipped and the right panel's side margins
        // are cleared instead.
        if (valueList1 != null) {

            valueList1.setOnItemViewSelectedListener((Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) -> {
                if (item != null) {
                    dataObject1 = (DataObject) item;
                    Log.i(TAG, "select1: "+ dataObject1.getId());
                    int pos = ((DataObjectAdapter) valueList1.getAdapter()).getPosition(dataObject1.getId());
                    int show_pos = pos;
                    // Picks the highlight row: row 1 inside the list, the actual row near the top,
                    // and row 2 for the last item. With 5 items, positions 0 to 4 map to 0, 1, 1,
                    // 1, 2; with 3 items, position 2 maps to 2.
                    if (pos > 1 && pos < valueList1.getAdapter().size() - 1) show_pos = 1;
                    else if (pos <= 2) show_pos = pos;
                    else show_pos =2;

                    Log.i(TAG, "pos: " + pos + " show_pos: " + show_pos + " id: " + dataObject1.getId() + " size: " + valueList1.getAdapter().size());
                    // The offset is 60 scaled units per row, the same row height updateHeight
                    // uses.
                    settingsFocus1.animate().translationY(GlobalVar.scaleVal( show_pos * 60)).setDuration(200).start();
                }
                // The column becomes active only when the selected row's view actually has focus.
                if (itemViewHolder != null && itemViewHolder.view.isFocused()) {
                    focus1();
                }
            });

            valueList1.setOnItemViewClickedListener((Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) -> {
                // Clicks are forwarded only for Name items.
                if (item instanceof Name) select1((Name) item);
            });
            updateHeight();
        } else{
            ((FrameLayout.LayoutParams)settings2.getLayoutParams()).setMarginStart(0);
            ((FrameLayout.LayoutParams)settings2.getLayoutParams()).setMarginEnd(0);
        }
        if (valueList2 != null) {

            valueList2.setOnItemViewSelectedListener((Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) -> {
                if (item != null) {
                    dataObject2 = (DataObject) item;
                    Log.i(TAG, "select2: "+ dataObject2.getId());
                    int pos = ((DataObjectAdapter) valueList2.getAdapter()).getPosition(dataObject2.getId());
                    int show_pos = pos;
                    // Same row mapping as the left list.
                    if (pos > 1 && pos < valueList2.getAdapter().size() - 1) show_pos = 1;
                    else if (pos <= 2) show_pos = pos;
                    else show_pos =2;

                    Log.i(TAG, "pos: " + pos + " show_pos: " + show_pos + " id: " + dataObject2.getId() + " size: " + valueList2.getAdapter().size());
                    settingsFocus2.animate().translationY(GlobalVar.scaleVal( show_pos * 60)).setDuration(200).start();
                }
                if (itemViewHolder != null && itemViewHolder.view.isFocused()) {
                    focus2();
                }
            });

            valueList2.setOnItemViewClickedListener((Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) -> {
                if (item instanceof Name) select2((Name) item);
            });
        }

    }
    @Override
    protected void init(){

    }

    /**
     * Requires the left list to be non-null; the right list may be null.
     */
    protected void updateHeight() {
        // The number of visible rows is clamped to 2 to 4: 1 item gives 2, 3 give 3, 7 give 4. The
        // height is 60 scaled units per row.
        int scrollSize = Math.min(Math.max(valueList1.getAdapter().size(),2),4);
        Log.i(TAG, "scrollSize: " + scrollSize);

        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) valueList1.getVerticalGridView().getLayoutParams();
        p.height = GlobalVar.scaleVal(scrollSize * 60);
        p.gravity = Gravity.CENTER_HORIZONTAL;
        valueList1.getVerticalGridView().setLayoutParams(p);

        if (valueList2 != null) {
            scrollSize = Math.min(Math.max(valueList2.getAdapter().size(),2),4);
            Log.i(TAG, "scrollSize2: " + scrollSize);

            p = (FrameLayout.LayoutParams) valueList2.getVerticalGridView().getLayoutParams();
            p.height = GlobalVar.scaleVal(scrollSize * 60);
            p.gravity = Gravity.CENTER_HORIZONTAL;
            valueList2.getVerticalGridView().setLayoutParams(p);
        }

    }
    /**
     * Activates the left column only if the list exists and has items. The result tells
     * dispatchKeyEvent whether the key was used.
     */
    private boolean setSelect1() {
        if (valueList1 != null && valueList1.getAdapter().size() > 0) {
            focus1();
            return true;
        }
        return false;
    }
    private boolean setSelect2() {
        if (valueList2 != null && valueList2.getAdapter().size() > 0) {
            focus2();
            return true;
        }
        return false;
    }
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean res = false;
        // Only key-down events are handled. Key-up always returns false without reaching super.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "KeyEvent: " + event.getKeyCode());
            if (GlobalVar.isEnter(event)) {
                // Enter acts on whichever column's highlight is fully shown, so neither matches
                // while a fade is running. The stored item is cast to Name and may be null.
                if(settingsFocus1.getAlpha() == 1.0f) {
                    select1((Name) dataObject1);
                    res = true;
                }
                if(settingsFocus2.getAlpha() == 1.0f) {
                    select2((Name) dataObject2);
                    res = true;
                }
            }

            // Back is always consumed and cancels the dialog.
            if (GlobalVar.isBack(event)) {
                res = true;
                cancel();
            }

            // Left/right replace res with whether that column could be activated, so moving toward
            // a missing or empty column is not passed on.
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    res = setSelect1();
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    res = setSelect2();
            }
        }
        // Only events marked handled reach super; every other event returns false here.
        if (res)
            return super.dispatchKeyEvent(event);
        return false;
    }

    /**
     * Records a click_scale event for the stored left item, only on the player_settings page.
     */
    protected void select1(Name item){
        if (dataObject1 != null) {
            if("player_settings".equals(Metrics.getCurrentPage())){
                Metrics.event("click_scale",dataObject1.getId());
            }
        }
    }
    /**
     * Records a click_quality event for the stored right item, only on the player_settings page.
     */
    protected void select2(Name item){
        if (dataObject2 != null) {
            if("player_settings".equals(Metrics.getCurrentPage())){
                Metrics.event("click_quality",dataObject2.getId());
            }
        }
    }

    @Override
    public void dismiss() {
        // The list fragments live in the activity's fragment manager, so they are removed there.
        // commitAllowingStateLoss lets the removal run even after state is saved, and a null in
        // the activity chain is caught.
        try {
            EventsActivity activity = (EventsActivity) getActivity().getActivity();
            if (activity != null) {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                if (valueList1 != null) transaction.remove(valueList1);
                if (valueList2 != null) transaction.remove(valueList2);
                transaction.commitAllowingStateLoss();
            }
        }catch (NullPointerException e){e.printStackTrace();}
        if(main == null) return;
        // The real dismiss runs only after the 500 ms fade-out ends.
        main.animate().setDuration(500).alpha(0.0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                SettingsDialog.super.dismiss();
            }
        }).start();
    }

    @Override
    public void show() {
        super.show();
        if(main != null) {
            // The root starts transparent and fades in over 500 ms.
            main.setAlpha(0);
            main.animate().setDuration(500).alpha(1.0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            }).start();
        }
        // Both highlights start hidden, so no column is active until select() runs.
        if(settingsFocus2!=null)
            settingsFocus2.setAlpha(0);
        if(settingsFocus1!=null)
        settingsFocus1.setAlpha(0);

        // After 400 ms, the left column is activated, or the right one if the left is missing or
        // empty.
        new Handler().postDelayed(this::select, 400);

    }
    protected void select(){
        if(!setSelect1())
            setSelect2();
    }

}
