/*
 * Drives the general settings column of a leanback settings screen: a vertical list of setting
 * rows, a highlight overlay that slides to the focused row, and a child value fragment that lists
 * the choices for that row. setup() fills the list and wires the selection listener, which moves
 * the highlight and posts a "select_settings_item" action. That action comes back through onEvent,
 * which opens the values after a 200 ms delay via selectSettingsItem and initFragment. Events from
 * the other columns drive focus, highlight visibility and saving a chosen value through setValue.
 * The current row and its view holder (settingsTypeMenuCurrent, currentViewHolder) are shared by
 * all these paths.
 */
package ag.a24h._leanback.activities.fragments.settings;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsSecondFragment;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsValueFragment;
import ag.a24h.api.models.interfaces.SettingsMenu;
import ag.a24h.api.models.settings.DisplayFormat;
import ag.a24h.api.models.settings.PreviewType;
import ag.a24h.api.models.settings.TimeOut;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.VideoDebugInfo;
import ag.a24h.api.models.system.property.AutoPlayback;
import ag.a24h.api.models.system.property.PlayerType;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.TimeZoneDialog;
import ag.a24h.settings2.GeneralFragment;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

public class SettingsGeneralFragment extends SettingsSecondFragment {

    protected static final String TAG = "SettingsGeneralFragment";

    FrameLayout generalContent;
    /**
     * Highlight overlay behind the focused row; it starts fully transparent and is shown once a
     * row actually takes focus.
     */
    FrameLayout generalFocus;

    /**
     * Rows of the list, taken from GeneralFragment with their descriptions blanked in setup().
     */
    protected ArrayList<SettingsMenu> settingsMenu;
    protected VerticalGrid verticalGrid;

    /**
     * Child fragment showing the choices of the current row; null whenever no values are on
     * screen, so initFragment can tell it must create and add a new one.
     */
    protected SettingsValueFragment settingsValueFragment;

    /**
     * True when the list holds six or more rows and only five are shown, so the highlight must
     * stay near the middle while the list scrolls under it.
     */
    private boolean scrolling = false;

    /**
     * Time of the last accepted selectSettingsItem call, used to drop calls that arrive within 100
     * ms of it.
     */
    long blockTime = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "CreateView");
        // The highlight is hidden here and revealed by the selection listener on the first focused
        // row, so no stray highlight shows before the user reaches this column.
        mMainView = inflater.inflate(R.layout.fragment_settings_general, container, false);
        generalContent = mMainView.findViewById(R.id.general_container);
        generalFocus = mMainView.findViewById(R.id.general_focus);
        generalFocus.setAlpha(0f);
        init();
        setup();
        return mMainView;
    }


    @Override
    protected void focus(boolean focus) {
        super.focus(focus);
        // Losing focus removes the value fragment; getHost() guards against touching the child
        // fragment manager after the fragment has been detached.
        if (!focus && settingsValueFragment != null && getHost() != null) {
            getChildFragmentManager().beginTransaction()
                    .remove(settingsValueFragment)
                    .commitNowAllowingStateLoss();
            settingsValueFragment = null;
        }
    }


    @Override
    protected boolean right() {
        // Row 106 has no value list; moving right on it opens the time zone dialog instead of the
        // default handling.
        if (settingsTypeMenuCurrent != null && settingsTypeMenuCurrent.getId() == 106L) {
            timeZone();
            return true;
        }

        return super.right();
    }


    protected void setup() {
        settingsMenu = new ArrayList<>();
        settingsMenu.addAll(Arrays.asList(GeneralFragment.getSettingsTypeMenu()));

        // The cast assumes every entry from GeneralFragment is a SettingsTypeMenu; blanking
        // descriptions changes the objects held in the array it returned.
        for (SettingsMenu item : settingsMenu) {
            ((SettingsTypeMenu) item).description = "";
        }

        // Captured once because the listener lambda below needs an effectively final count.
        final int size = settingsMenu.size();

        verticalGrid = (VerticalGrid) getChildFragmentManager()
                .findFragmentById(R.id.menuList);

        if (verticalGrid != null) {

            if (verticalGrid.getVerticalGridView() != null) {
                verticalGrid.getVerticalGridView().setOnFocusChangeListener((v, hasFocus) -> focus(hasFocus));
            }

            verticalGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                int pos;
                if (itemViewHolder.view != null && itemViewHolder.view.isFocused()) {
                    if (item != null) {
                        pos = ((DataObjectAdapter) verticalGrid.getAdapter()).getPosition(((DataObject) item).getId());
                        // Rows are 106 units tall (scaled by GlobalVar.scaleVal), so dx is the
                        // highlight offset in whole rows from the top of the visible window.
                        int dx = 106;

                        // With scrolling on, five rows are visible: the first two rows and the
                        // last two rows move the highlight, and every row between keeps it in the
                        // middle slot. Example with 8 rows: pos 1 gives 106, pos 4 gives 212, pos
                        // 6 gives 106*(5+6-8)=318, pos 7 gives 424, the bottom slot.
                        if (scrolling && size > 5) {
                            if (pos < 2) {
                                dx = 106 * pos; // translation
                            } else {
                                if ((pos + 2) >= size) {
                                    dx = 106 * (5 + pos - size);
                                } else {
                                    dx = 106 * 2;
                                }
                            }
                        } else {
                            dx = 106 * pos;
                        }

                        generalFocus.animate()
                                .translationY(GlobalVar.scaleVal(dx))
                                .setDuration(200).start();
                    }

                    // Only one row is marked selected at a time: the previous holder is cleared
                    // before the new one is stored.
                    if (this.currentViewHolder != null) {
                        this.currentViewHolder.view.setSelected(false);
                    }
                    this.currentViewHolder = itemViewHolder;
                    if (this.currentViewHolder.view.isFocused()) {
                        focus(true);

                        if (generalFocus.getAlpha() == 0) generalFocus.setAlpha(1);

                        this.currentViewHolder.view.setSelected(true);
                    }
                }
                if (item instanceof SettingsTypeMenu) {
                    if (this.currentViewHolder == null)
                        this.currentViewHolder = itemViewHolder;

                    // Stored as the current row before the deferred action runs, so the check
                    // inside the posted runnable can tell whether focus has already moved on.
                    SettingsTypeMenu menu = settingsTypeMenuCurrent = (SettingsTypeMenu) item;

                    if (itemViewHolder.view != null && itemViewHolder.view.isFocused()) {
                        metricsFocusCurrent();
                        enterNext = true;
                        // Posting with zero delay lets this selection callback finish first; if
                        // another row became current in the meantime, the action for this row is
                        // dropped.
                        new Handler().postDelayed(() -> {
                            if (settingsTypeMenuCurrent.getId() == menu.getId()){
                                Log.i(TAG, "select_settings_item: " + menu.getId());
                                action("select_settings_item", menu.getId(), menu);
                            }
                        }, 0);
                    }
                }
            });


            verticalGrid.setOnItemViewClickedListener((itemViewHolder, o, rowViewHolder, row) -> {});

            Log.i(TAG, "show_main_loader:dialog");
            ((DataObjectAdapter) verticalGrid.getAdapter()).setData(settingsMenu.toArray(new SettingsMenu[0]));

            scrolling = false;
            // At most five rows are shown. Example: 4 rows give a height of 424 with no scrolling;
            // 8 rows give 6, which drops to 5 rows (530) and turns scrolling on.
            int visibleItem = Math.min(size, 6);

            // чуть проскроллю вниз
            if (visibleItem == 6) {
                scrolling = true;
                visibleItem = 5;
            }

            // lp and llpVerticalGrid are the same params object read from the grid view, so this
            // height takes effect when setLayoutParams is called on it below.
            ViewGroup.LayoutParams lp = verticalGrid.getVerticalGridView().getLayoutParams();
            lp.height = GlobalVar.scaleVal(106 * visibleItem);
            FrameLayout.LayoutParams llp = (FrameLayout.LayoutParams) generalContent.getLayoutParams();
            llp.height = GlobalVar.scaleVal(106 * visibleItem);
            llp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            generalContent.setLayoutParams(llp);

            FrameLayout.LayoutParams llpVerticalGrid = (FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams();

            llpVerticalGrid.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            verticalGrid.getVerticalGridView().setLayoutParams(llpVerticalGrid);
        }
    }


    /**
     * Slides the whole column sideways: 0 puts it back in place, 1 or 2 shifts it by 74 scaled
     * units; any other count only cancels the running animation and leaves the column where it
     * stopped.
     */
    protected void showBack(int count) {
        if (mMainView != null) {
            mMainView.animate().cancel();
            switch (count) {
                case 0:
                    mMainView.animate()
                            .translationX(GlobalVar.scaleVal(0))
                            .setDuration(100)
                            .start();
                    break;
                case 1:
                case 2:
                    mMainView.animate()
                            .translationX(GlobalVar.scaleVal(370 - 296))
                            .setDuration(100)
                            .start();
                    break;
            }

        }
    }


    protected void timeZone() {
        TimeZoneDialog timeZoneDialog = new TimeZoneDialog((EventsActivity) getActivity());
        timeZoneDialog.setKey("settings_time_zone_dialog");
        // After the dialog closes, focus is handed back to the stored row 100 ms later so the
        // request comes after the dialog window has gone.
        timeZoneDialog.setOnDismissListener(dialog -> {
            isFocus = true;
            if (currentViewHolder != null && currentViewHolder.view != null) {
                new Handler().postDelayed(() -> {
                    if (currentViewHolder != null) currentViewHolder.view.requestFocus();
                }, 100);
            }
        });
        timeZoneDialog.show();
    }


    @Override
    protected void metricsFocusCurrent() {
        // Focus metrics are reported only while the metrics page is this column's page (page 1),
        // so focus changes made while another column is active are not counted.
        if (Settings2Activity.getPage(1).statName.equals(Metrics.getCurrentPage())) {
            super.metricsFocusCurrent();
        }
    }

    @Override
    protected void onEvent(String type, long id, Intent intent) {
        // The superclass handles each event first; the cases below add this column's behaviour on
        // top.
        super.onEvent(type, id, intent);

        switch (type) {
            case "show_back":
                showBack((int) id);
                break;

            // Arrives from the selection listener. The 200 ms delay plus the identity check mean
            // the values open only if focus is still on the same row, so fast scrolling through
            // rows does not rebuild the value list for each one.
            case "select_settings_item":
                if ((intent.getSerializableExtra("obj") instanceof SettingsTypeMenu)) {
                    final SettingsTypeMenu menu = (SettingsTypeMenu) intent.getSerializableExtra("obj");
                    if (menu != null) {
                        new Handler().postDelayed(() -> {
                            if(settingsTypeMenuCurrent != null && menu.id == settingsTypeMenuCurrent.id) {
                                Log.i(TAG, "selectSettingsItem:" + menu.id);
                                selectSettingsItem(menu);
                            }
                        }, 200);
                    }   }
                break;

            // Keeps the focus state on when no row is current yet or when the event names the
            // current row, and turns it off for any other row.
            case "focus_item":
                final DataObject obj = (DataObject) intent.getSerializableExtra("obj");
                if (obj != null) {
                    focus(settingsTypeMenuCurrent == null || settingsTypeMenuCurrent.equals(obj));
                }
                break;

            case "next_settings_value":
                if (currentViewHolder != null && currentViewHolder.view != null) {
                    // The time zone row opens its dialog and returns at once, so the highlight
                    // stays visible and the row is not marked selected.
                    if (settingsTypeMenuCurrent.getId() == 106L) {
                        timeZone();
                        return;
                    }
                    // Moving into the value list: the highlight fades out while the row stays
                    // marked selected to show which setting is being edited.
                    generalFocus.animate().alpha(0).setDuration(200).start();
                    currentViewHolder.view.setSelected(true);
                }
                break;

            // Entering this column from elsewhere always starts at the first row, reports the
            // page, then reports the focused item 100 ms later once focus has settled.
            case "focus_second":
                if (verticalGrid != null) {
                    generalFocus.animate()
                            .alpha(1)
                            .setDuration(200).start();
                    verticalGrid.getVerticalGridView().requestFocus();
                    verticalGrid.setSelectedPosition(0);
                    if (currentViewHolder != null && currentViewHolder.view != null) {
                        currentViewHolder.view.setSelected(false);
                    }
                    Metrics.pageIndex(Settings2Activity.getPage(1).statName);
                    focus(true);
                    new Handler().postDelayed(this::metricsFocusCurrent, 100);
                }
                break;

            // Focus moved to the first column, so this column drops its focus flag and row
            // selection.
            case "select_first":
                isFocus = false;
                if (currentViewHolder != null && currentViewHolder.view != null) {
                    currentViewHolder.view.setSelected(false);
                }
                break;

            case "select_second":
                focusPosition(0, 0);
                break;

            case "set_value":
                setValue((int) id, (Name) intent.getSerializableExtra("obj"));
                break;

            // Coming back from the value list: metrics step back to this page only if another page
            // is current, then focus returns to the row whose key is id.
            case "return_top":
                if (!Metrics.getCurrentPage().equals(Settings2Activity.getPage(1).statName))
                    Metrics.back(Settings2Activity.getPage(1).statName);
                generalFocus
                        .animate()
                        .alpha(1)
                        .setDuration(200)
                        .start();
                returnTop(id);
                break;

            // Leaving the settings column entirely: the highlight is hidden, the value fragment is
            // removed and the list is reset to the first row. The selection flag is cleared again
            // after 100 ms because the reset can select a row.
            case "return_settings":
                generalFocus
                        .animate()
                        .alpha(0)
                        .setDuration(200)
                        .start();
                Log.i(TAG, "return_settings: " + id);
                if (currentViewHolder != null)
                    currentViewHolder.view.setSelected(false);
                new Handler().postDelayed(() -> {
                    if (verticalGrid != null)
                        verticalGrid.setSelectedPositionQuick(0);
                    if (currentViewHolder != null && currentViewHolder.view != null) {
                        currentViewHolder.view.setSelected(false);
                    }
                }, 100);
                hideValues();
                break;

            // An id of 0 means focus went elsewhere; any other id reopens the values of the
            // current row after 200 ms.
            case "select_settings_second":
                if (id == 0) {
                    isFocus = false;
                    break;
                }
                if (verticalGrid != null && settingsTypeMenuCurrent != null) {
                    new Handler().postDelayed(() -> {
                        selectSettingsItem(settingsTypeMenuCurrent);
                    }, 200);
                }
                break;
        }

    }


    /**
     * Saves the chosen value for the row whose menu id is key. Boolean settings (105, 107, 108)
     * treat value id 0 as true. Key 105 also posts "update_player" after saving.
     */
    public void setValue(int key, Name value) {
        if (getActivity() == null) {
            return;
        }
        // The position is looked up before saving so only that one row is redrawn afterwards with
        // its new value.
        int position = ((DataObjectAdapter) verticalGrid.getAdapter()).getPosition(key);

        switch (key) {
            case 102:
                ag.a24h.api.models.Stream.setStreamType(value.getId());
                break;

            case 105:
                ag.a24h.api.models.system.property.PlayerType.set(value.getId() == 0);
                action("update_player", 0L);
                break;

            case 104:
                TimeOut.setValue(value.getId());
                break;

            case 101:
                AutoPlayback.set((int) value.getId());
                break;

            case 103:
                DisplayFormat.setDisplayFormat(value.getId());
                break;

            case 107:
                ag.a24h.api.models.settings.PreviewType.set(value.getId() == 0);
                break;

            case 108:
                VideoDebugInfo.set(value.getId() == 0);
                break;
        }

        verticalGrid.getAdapter().notifyItemRangeChanged(position, 1);
    }


    protected void returnTop(long key) {
        if (verticalGrid == null)
            return;

        int position = ((DataObjectAdapter) verticalGrid.getAdapter()).getPosition(key);
        if (position != -1) {
            focus(true);
            focusPosition(position, 0);
        }
    }


    /**
     * Fills the value fragment with the choice list and current value for the row's id. Calls
     * within 100 ms of the last accepted one are ignored. Example: calls at 1000 ms and 1050 ms
     * run only the first; a call at 1100 ms runs again.
     */
    synchronized public void selectSettingsItem(SettingsTypeMenu item) {
        if (getActivity() == null) {
            return;
        }

        if (System.currentTimeMillis() - blockTime < 100) {
            return;
        }

        blockTime = System.currentTimeMillis();

        // Creates and adds the value fragment if it is absent, so every case below can call
        // setData on it.
        initFragment();

        switch (item.id) {

            case 104:
                settingsValueFragment.setData(item.id, item.key, TimeOut.getTimeoutList(), TimeOut.current());
                break;

            case 101:
                settingsValueFragment.setData(item.id, item.key, AutoPlayback.getAutoPlaybackList(), AutoPlayback.currentObject().getId());
                break;

            case 103:
                settingsValueFragment.setData(item.id, item.key, DisplayFormat.getList(), DisplayFormat.displayType().getId());
                break;

            case 107:
                settingsValueFragment.setData(item.id, item.key, PreviewType.getStateList(), PreviewType.currentObject().getId());
                break;

            case 102:
                // When there is no current stream type the fragment keeps whatever data it already
                // had.
                if (ag.a24h.api.models.Stream.StreamType.current() != null) {
                    settingsValueFragment.setData(item.id, item.key, ag.a24h.api.models.Stream.StreamType.getStreamList(), ag.a24h.api.models.Stream.StreamType.currentType());
                }
                break;

            case 105:
                settingsValueFragment.setData(item.id, item.key, PlayerType.getStateList(), PlayerType.currentObject().getId());
                break;

            case 108:
                settingsValueFragment.setData(item.id, item.key, VideoDebugInfo.getStateList(), VideoDebugInfo.currentObject().getId());
                break;

            // Rows without a value list get an empty list with id 0 and a null key.
            default:
                settingsValueFragment.setData(0L, null, new Name[]{}, 0L);
                break;
        }

    }


    protected void initFragment() {
        // Locks the same monitor as the synchronized selectSettingsItem, which calls this while
        // already holding it; the lock is reentrant.
        synchronized (SettingsGeneralFragment.this) {
            if (settingsValueFragment == null) {
                settingsValueFragment = new SettingsValueFragment();
                // The new fragment is stored in any case but is added to the container only while
                // an activity is attached.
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
     * The field is cleared in finally, so even when the removal throws, the next initFragment
     * builds a fresh fragment instead of reusing one that was never removed.
     */
    protected void hideValues() {
        if (settingsValueFragment != null) {
            try {
                if (getActivity() != null) {
                    getChildFragmentManager().beginTransaction()
                            .remove(settingsValueFragment)
                            .commitNowAllowingStateLoss();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } finally {
                settingsValueFragment = null;
            }
            Log.i(TAG, "hideValues");
        }
    }


    @Override
    public void focusPosition(int position, int i) {
        if (i > 100) { // если уже 100 раз не вышло, то чего-то не так
            return;
        }

        if (verticalGrid != null && verticalGrid.getVerticalGridView() != null) {

            verticalGrid.setSelectedPosition(position);
            RecyclerView.ViewHolder holder = verticalGrid.getVerticalGridView().findViewHolderForAdapterPosition(position);

            // A holder may not exist yet right after setSelectedPosition because the grid lays its
            // rows out later; a holder whose view neither accepts focus nor already has it is
            // retried as well.
            if (holder == null || (!holder.itemView.requestFocus() && !holder.itemView.isFocused())) {
                new Handler().postDelayed(() -> {
                    focusPosition(position, i + 1);
                }, 10);
            }
        }
    }

}
