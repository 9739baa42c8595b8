/*
 * Runs the support page of the settings screen: a vertical menu of support items on the left and a
 * value panel on the right, filled by a lazily added SettingsValueFragment. Focusing a row moves a
 * highlight bar and raises select_settings_item; onEvent handles that after 200 ms and fills the
 * panel for value ids such as 101–108 and 607. Enter, clicks and the right key run
 * selectSettingItem for ids 601–606, which open document dialogs, a self-update, a speed test or
 * the system settings. The listeners and events share settingsTypeMenuCurrent and
 * currentViewHolder, and each external screen restores the page 6 metrics name when it closes.
 */
package ag.a24h._leanback.activities.fragments.settings;

import ag.a24h.Managers.UpdateManager;
import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsSecondFragment;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsValueFragment;
import ag.a24h.api.Users;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.interfaces.SettingsSelectMenu;
import ag.a24h.api.models.settings.DisplayFormat;
import ag.a24h.api.models.settings.PreviewType;
import ag.a24h.api.models.settings.TimeOut;
import ag.a24h.api.models.system.Info;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.VideoDebugInfo;
import ag.a24h.api.models.system.property.AutoPlayback;
import ag.a24h.api.models.system.property.PlayerType;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.AgreementDialog;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.speedTest.SpeedTestDialog;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.RecyclerView;

public class SettingsSupportFragment extends SettingsSecondFragment {

    /**
     * Filled in initMenu; its length also sets the grid height.
     */
    protected SettingsSelectMenu.SettingsDoubleMenu[] settingsMenu;

    /**
     * Created once by initFragment and reused for every selected row.
     */
    protected SettingsValueFragment settingsValueFragment;

    // page 6 is the support page of the settings screen
    private final ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result ->{
                // Logs the return only when Metrics has moved to another page, so coming back does
                // not record a back step for a page that is still current.
                if(!Settings2Activity.getPage(6).statName.equals(Metrics.getCurrentPage()))
                    Metrics.back(Settings2Activity.getPage(6).statName);
            });


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Container of the menu; its gravity is set in initMenu.
     */
    FrameLayout supportContainer;
    /**
     * Highlight bar behind the focused row; it moves with the selection and fades with
     * focus_second, return_settings and return_top.
     */
    FrameLayout supportFocus;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)  {
        mMainView = inflater.inflate(R.layout.fragment_settings_support2, container, false);

        supportContainer = mMainView.findViewById(R.id.support_container);
        supportFocus = mMainView.findViewById(R.id.support_focus);
        // Kept invisible until focus_second or return_top shows it.
        supportFocus.setAlpha(0);
        init();
        // Must run after supportContainer and supportFocus are looked up, because the menu
        // listeners and the layout code below use both.
        initMenu();
        return mMainView;
    }



    /**
     * Builds the menu from the settings2 support item list and wires the grid listeners; if the
     * layout has no menuList fragment, nothing is bound or sized.
     */
    protected void initMenu(){
        settingsMenu = SettingsSelectMenu.convert(ag.a24h.settings2.SettingsSupportFragment.getSettingsTypeMenu() );
        verticalGrid = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.menuList);
        if(verticalGrid != null) {
            verticalGrid.setOnItemViewSelectedListener( (itemViewHolder, item, rowViewHolder, row) -> {

                if(item!=null){
                    int position = ((DataObjectAdapter) verticalGrid.getAdapter()).getPosition(((DataObject) item).getId());
                    // The bar moves by the row's adapter position times 104 scaled units, e.g.
                    // position 2 gives scaleVal(208).
                    supportFocus.animate().translationY(GlobalVar.scaleVal(position*(102+2))).setDuration(200).start();
                }

                // Items of any other type leave the previous current item in place.
                if(item instanceof SettingsTypeMenu)
                    settingsTypeMenuCurrent = (SettingsTypeMenu) item;

                // Clears the old row first, so at most one row is marked selected.
                if(currentViewHolder != null) {
                    currentViewHolder.view.setSelected(false);
                }
                currentViewHolder = itemViewHolder;

                // A row that is selected but not focused only updates the current item; the event,
                // focus and highlight happen only for the focused row.
                if(currentViewHolder != null && currentViewHolder.view.isFocused()){

                    // Focus metrics are recorded only while page 6 is the current Metrics page.
                    if(Settings2Activity.getPage(6).statName.equals(Metrics.getCurrentPage()))
                        metricsFocusCurrent();

                    // onEvent below handles this action name and fills the value panel after a
                    // delay.
                    action("select_settings_item", settingsTypeMenuCurrent.getId(), settingsTypeMenuCurrent);
                    focus(true);
                    currentViewHolder.view.setSelected(true);
                }
            } );

            verticalGrid.setOnItemViewClickedListener( (itemViewHolder, item, rowViewHolder, row) -> {

                if(item instanceof SettingsTypeMenu) {
                    SettingsTypeMenu click = (SettingsTypeMenu) item;
                    action("click_settings_item", click.getId(), click);
                }
            });

            Log.i(TAG, "show_main_loader:dialog");
            ((DataObjectAdapter) verticalGrid.getAdapter()).setData(settingsMenu);
            // Each row takes 108 scaled units plus 4, so 5 items give scaleVal(544).
            verticalGrid.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal(settingsMenu.length*(102+6) + 4);

            // The casts expect both views to sit in a FrameLayout parent.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams();
            layoutParams.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            verticalGrid.getVerticalGridView().setLayoutParams(layoutParams);

            layoutParams = (FrameLayout.LayoutParams) supportContainer.getLayoutParams();
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            supportContainer.setLayoutParams(layoutParams);
        }
    }

    /**
     * Acts on key-down only: Enter runs the current item's action, and the right key does so only
     * for ids 601–603.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean stop;
        boolean use = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "dispatchKeyEvent keyCode: "+event.getKeyCode());
            if (GlobalVar.isEnter(event)) {
                selectSettingItem(settingsTypeMenuCurrent.id, settingsTypeMenuCurrent);
                use = true;
            }

            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if ( 601 == settingsTypeMenuCurrent.id  ||  602 == settingsTypeMenuCurrent.id  ||  603 == settingsTypeMenuCurrent.id ) {
                    selectSettingItem(settingsTypeMenuCurrent.id, settingsTypeMenuCurrent);
                }
                // The right key is consumed for every item, so it never reaches super.
                use = true;
            }
        }
        // Key-up events and keys not handled above go to the parent class.
        stop = use || super.dispatchKeyEvent(event);
        return stop;
    }

    /**
     * State 0 slides the page back to 0; states 1 and 2 shift it by 74 scaled units; any other
     * state only stops the running animation.
     */
    protected void showBack(int state) {
        if(mMainView == null)
            return;

        // Cancelling first lets the new slide start from wherever the previous one stopped.
        mMainView.animate().cancel();
        switch (state) {
            case 0:
                mMainView.animate().translationX(GlobalVar.scaleVal(0)).setDuration(100).start();
                break;
            case 1:
            case 2:
                mMainView.animate().translationX(GlobalVar.scaleVal(74)).setDuration(100).start();
                break;
        }
    }

    @Override
    protected void onEvent(String action, long idx, Intent arg) {
        super.onEvent(action, idx, arg);
        switch (action){
            case "show_back":
                showBack((int)idx);
                break;
            case "select_settings_item":

                SettingsTypeMenu typeMenu = (SettingsTypeMenu) arg.getSerializableExtra("obj");
                if(typeMenu != null) {
                    // The 200 ms delay and the id check mean that while the user scrolls fast,
                    // only the row where the selection stops fills the panel.
                    new Handler().postDelayed(() -> {
                        if(settingsTypeMenuCurrent != null && typeMenu.id == settingsTypeMenuCurrent.id) {
                            Log.i(TAG, "selectSettingsItem:"+typeMenu.id);
                            selectSettingsItem(typeMenu);
                        }
                    }, 200);
                }
                break;
            case "focus_item":
                DataObject obj = (DataObject) arg.getSerializableExtra("obj");
                if (obj != null)
                    focus((settingsTypeMenuCurrent == null || settingsTypeMenuCurrent.equals(obj)));
                break;
            case "focus_second":
                // Entering the page from the top level: show the bar, focus the grid on row 0,
                // fill the panel and record the page view.
                if (verticalGrid != null) {

                    supportFocus.animate().alpha(1f).setDuration(200).start();

                    verticalGrid.getVerticalGridView().requestFocus();
                    verticalGrid.setSelectedPosition(0);
                    focus(true);
                    selectSettingsItem(settingsTypeMenuCurrent);

                    Metrics.pageIndex(Settings2Activity.getPage(6).statName);
                    metricsFocusCurrent();
                }
                break;
            case "return_settings":
                supportFocus.animate().alpha(0f).setDuration(200).start();
                break;
            case "return_top":
                supportFocus.animate().alpha(1f).setDuration(200).start();
                break;

            case "click_settings_item":
                SettingsTypeMenu item = (SettingsTypeMenu) arg.getSerializableExtra("obj");
                // The event index is used as the item id here.
                selectSettingItem((int)idx, item);
                break;
            case "select_second":
                // Only index 1 moves focus to the first row.
                if (idx ==1){
                    focusPosition(0, 0);
                    metricsFocusCurrent();
                }
                break;
        }
    }

    /**
     * Fills the value panel with the option list and current value for the item. Ids not listed
     * give an empty list with id 0, which clears the panel. For 102, the panel keeps its old
     * content when there is no current stream type.
     */
    public void selectSettingsItem(SettingsTypeMenu item) {
        if(getActivity() == null)
            return;

        initFragment();
        switch (item.id){
            case 101:
                settingsValueFragment.setData(item.id, item.key, AutoPlayback.getAutoPlaybackList(), AutoPlayback.currentObject().getId());
                break;
            case 102:
                if(Stream.StreamType.current() != null) {
                    settingsValueFragment.setData(item.id, item.key, Stream.StreamType.getStreamList(), Stream.StreamType.currentType());
                }
                break;
            case 103:
                settingsValueFragment.setData(item.id, item.key, DisplayFormat.getList(), DisplayFormat.displayType().getId());
                break;
            case 104:
                settingsValueFragment.setData(item.id, item.key, TimeOut.getTimeoutList(), TimeOut.current());
                break;
            case 105:
                settingsValueFragment.setData(item.id, item.key, PlayerType.getStateList(), PlayerType.currentObject().getId());
                break;
            case 107:
                settingsValueFragment.setData(item.id, item.key, PreviewType.getStateList(), PreviewType.currentObject().getId());
                break;
            case 108:
                settingsValueFragment.setData(item.id, item.key, VideoDebugInfo.getStateList(),VideoDebugInfo.currentObject().getId());
                break;
            case 607:
                settingsValueFragment.setData(item.id, item.key, Info.getList(), Info.current().getId());
                break;

            default:
                settingsValueFragment.setData(0L,"", new Name[] {},0L);
                break;
        }
    }

    /**
     * The synchronized null check makes sure only one value fragment is created.
     */
    protected void initFragment() {
        synchronized (this) {
            if (settingsValueFragment == null) {
                settingsValueFragment = new SettingsValueFragment();
                if (getActivity() != null) {
                    Log.i(TAG, "initFragment");
                    getChildFragmentManager().beginTransaction()
                            .add(R.id.generalValueContent, settingsValueFragment)
                            .commitNowAllowingStateLoss();
                }
            }
        }
    }

    /**
     * Runs the action for ids 601–606; any other id does nothing. Items 601–603 open the network
     * agreement, terms or privacy page, titled with the item name. They return silently when the
     * network or that field is null or empty.
     */
    protected void selectSettingItem(int id, SettingsTypeMenu typeMenu) {
        switch (id) {
            case 601:
                if (Users.network == null || Users.network.agreement == null || Users.network.agreement.isEmpty())
                    return;
                agreement(Users.network.agreement, typeMenu.name);
                break;
            case 602:
                if (Users.network == null || Users.network.terms == null || Users.network.terms.isEmpty())
                    return;
                agreement(Users.network.terms, typeMenu.name);
                break;
            case 603:
                if (Users.network == null || Users.network.privacy == null || Users.network.privacy.isEmpty())
                    return;
                agreement(Users.network.privacy, typeMenu.name);
                break;
            case 604:
                selfUpdateStart();
                break;
            case 605:
                speedTest();
                break;
            case 606:
                systemSettings();
                break;
        }
    }

    /**
     * Records the system_settings page, then opens the system settings through resultLauncher, so
     * the metrics callback above runs when the user comes back.
     */
    protected void systemSettings() {
        Metrics.pageIndex("system_settings");
        Context context = this.getContext();
        if (context != null) {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            resultLauncher.launch(intent, ActivityOptionsCompat.makeCustomAnimation(context, -1, -2));
        }
    }

    /**
     * Opens the document at url in an AgreementDialog and returns metrics to page 6 when the
     * dialog is dismissed.
     */
    protected void agreement(String url, String title){
        AgreementDialog dialog = new AgreementDialog((EventsActivity) getActivity());
        dialog.setOnDismissListener(dialogInterface -> {
            if(!Settings2Activity.getPage(6).statName.equals(Metrics.getCurrentPage()))
                Metrics.back(Settings2Activity.getPage(6).statName);
        });
        dialog.setUrl(url);
        dialog.setTitle(title);
        dialog.show();
        dialog.setCancelable(true);
    }

    /**
     * Shows the speed test dialog; dismissing it calls Metrics.backPage(0L).
     */
    private void speedTest(){
        SpeedTestDialog dialog = new SpeedTestDialog((EventsActivity) getActivity());
        dialog.show();
        dialog.setOnDismissListener(dialogInterface -> {
            Metrics.backPage(0L);
        });
    }

    /**
     * When the user comes back while a self-update is still flagged, the update flow is restarted;
     * its callback clears the flag.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        if(isUpdate)
            UpdateManager.restart((EventsActivity) WinTools.getActivity(), () -> {
                isUpdate = false;
            });
    }

    /**
     * Set by selfUpdateStart and cleared only by the UpdateManager callbacks.
     */
    private boolean isUpdate = false;

    /**
     * Sets the flag before the check, so that onResume can restart the update after an update
     * screen closes.
     */
    private void selfUpdateStart(){
        isUpdate = true;
        UpdateManager.check((EventsActivity) WinTools.getActivity(), false, () -> {
            isUpdate = false;
        });
    }

    @Override
    public void focusPosition(int position, int retry) {
        // Tries again every 10 ms; with retry starting at 0, it gives up after 101 attempts, about
        // one second.
        if (retry > 100) return;
        if (verticalGrid != null) {
            if (verticalGrid.getVerticalGridView() != null) {
                RecyclerView.ViewHolder vhStart = verticalGrid.getVerticalGridView().findViewHolderForAdapterPosition(position);
                // view holder may not be laid out yet: retry shortly
                if (vhStart == null || (!vhStart.itemView.requestFocus() && !vhStart.itemView.isFocused()))
                    new Handler().postDelayed(() -> focusPosition(position, retry + 1), 10);
            }
        }
    }

}
