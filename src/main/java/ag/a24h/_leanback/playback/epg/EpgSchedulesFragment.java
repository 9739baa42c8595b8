/*
 * Shows one channel's programme schedule in a vertical grid next to playback, keeps a focus frame
 * and a play or restart icon lined up with the selected row, and starts playback of a chosen
 * programme. Broadcast actions arrive in onEvent, which calls show_schedule to reuse or reload the
 * channel's schedules through scheduleContentAll, and scrollToFocus then selects the programme
 * running now. The grid's selection listener calls focusPosition and showSchedule, and clicks
 * broadcast "schedule_play", an action name onEvent handles by calling schedulePlay, which deals
 * with pay, age and ok results. All of these share currentChannel, currentScheduleContent,
 * position and the isLoading and isStarting flags, so every path that changes one of them affects
 * the others.
 */
package ag.a24h._leanback.playback.epg;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.dialog.PayDialog;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h._leanback.playback.dialog.EpgPlayDialog;
import ag.a24h._leanback.playback.epg.presenters.EpgCardPresenterSelector;
import ag.a24h._leanback.playback.epg.presenters.SchedulePresenter;
import ag.a24h._leanback.playback.utils.PlayStartStatus;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.Message;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.Base24hFragment;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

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
import android.widget.ImageView;
import android.widget.TextView;

public class EpgSchedulesFragment extends Base24hFragment {
    protected TextView channelTitle, title, emptyEpg;
    protected View schedulesList;
    protected FrameLayout focus;
    protected ImageView iconView;
    protected EpgVerticalGrid verticalGridSupportFragment;
    /**
     * Blocks a second schedulePlay while one is starting; timers clear it after 10 ms and again
     * 500 ms after the playback status arrives.
     */
    private boolean isStarting = false;
    /**
     * Adapter index of the last shown or focused schedule, or -1 after the channel is cleared;
     * dispatchKeyEvent compares it with the list bounds.
     */
    private int position = -1;
    /**
     * True while scheduleContentAll is pending; it makes dispatchKeyEvent swallow every key-down
     * and stops show_schedule from reloading the same channel twice.
     */
    protected boolean isLoading = false;
    /**
     * Holder of the last selected row, kept so showSelect, select_info and return_schedule can
     * switch its highlight without looking the row up again.
     */
    protected SchedulePresenter.ScheduleViewHolder schedulePresenter;
    /**
     * Row pitch in unscaled units; focusPosition multiplies it by a row index and only then passes
     * the total through GlobalVar.scaleVal.
     */
    final int rowHeight = 82;

    protected static final String TAG = "EpgSchedulesFragment";
    /**
     * Programme the focus frame and info panel refer to; focusSchedule, scrollToFocus,
     * showSchedule and the return_schedule event all overwrite it.
     */
    protected ScheduleContent currentScheduleContent;
    /**
     * Channel whose schedules the adapter holds; setting it to null forces the next show_schedule
     * to reload instead of reusing the adapter.
     */
    protected ChannelList currentChannel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_epg_schedules, container, false);

        channelTitle = mMainView.findViewById(R.id.channel_title);

        iconView = mMainView.findViewById(R.id.focus_icon);
        title = mMainView.findViewById(R.id.title);
        emptyEpg = mMainView.findViewById(R.id.emptyEpg);
        schedulesList = mMainView.findViewById(R.id.schedulesList);
        focus = mMainView.findViewById(R.id.focus_schedule);
        // setup finds the grid as a child fragment by the schedulesList id, so it must run after
        // the layout has been inflated.
        init();
        setup();
        return mMainView;
    }

    /**
     * Converts a schedule id into its row index through the DataObjectAdapter now set on the grid.
     */
    private int getPosition(long i) {
        return ((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).getPosition(i);
    }

    // Counts day separators among the last four schedule rows
    protected int hasDays() {
        // Before the grid view exists there is nothing to measure, so the count is 0.
        if (verticalGridSupportFragment.getVerticalGridView() == null) return 0;
        int count = 0;
        DataObjectAdapter adapter = (DataObjectAdapter) verticalGridSupportFragment.getAdapter();
        ScheduleContent[] data = (ScheduleContent[]) adapter.getData();
        // With fewer than four items startTo is negative and the i >= 0 check skips those indexes;
        // for two items the loop runs i = -2..1 and only checks rows 0 and 1.
        int startTo = data.length - 4;
        for (int i = startTo; i < data.length; i++) {
            if (i >= 0 && data[i].newDay) {
                count++;
            }
        }
        return count;
    }

    private void setup() {
        // If the child fragment or its grid view is missing, no listeners or layout settings are
        // applied and the fields stay as they are.
        verticalGridSupportFragment = (EpgVerticalGrid) getChildFragmentManager().findFragmentById(R.id.schedulesList);
        if (verticalGridSupportFragment != null && verticalGridSupportFragment.getVerticalGridView() != null) {

            verticalGridSupportFragment.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if(!(item instanceof ScheduleContent)) return;

                // Selection changes are ignored unless EpgPlayDialog.isShow is set, so the frame
                // and metrics don't move while that dialog is hidden.
                if (!EpgPlayDialog.isShow)
                    return;
                if (itemViewHolder instanceof SchedulePresenter.ScheduleViewHolder)
                    schedulePresenter = (SchedulePresenter.ScheduleViewHolder) itemViewHolder;

                ScheduleContent scheduleContent = (ScheduleContent) item;
                Log.i(TAG, "setOnItemViewSelectedListener:" + TimeFunc.dayFormatHuman2().format(scheduleContent.timestamp * 1000L));

                // The row index comes from the item's id, not from the grid, so focusPosition gets
                // the position as the adapter knows it.
                int row_pos = getPosition(scheduleContent.getId());
                focusPosition(row_pos, scheduleContent);

                if (itemViewHolder != null) {
                    // A focus metric is sent only for a row that really holds focus while the
                    // current metrics page is the schedule list.
                    if (itemViewHolder.view.isFocused() && "play_epg_schedules".equals(Metrics.getCurrentPage()))
                        Metrics.event("focus_schedule", scheduleContent.getId());
                    currentScheduleContent = scheduleContent;

                    // True when the row is within the last four; for 20 items, row 17 gives 21 >
                    // 20 and takes this branch.
                    if (row_pos + 4 > verticalGridSupportFragment.getAdapter().size()) {
                        Log.i(TAG, "position end:  " + (verticalGridSupportFragment.getAdapter().size() - row_pos));
                        // Day separators in the tail add height, so the list is moved up 28 scaled
                        // units and given a larger bottom padding.
                        if (hasDays() > 0) {
                            Log.i(TAG, "hasDays:  " + hasDays());

                            schedulesList.setTranslationY(-GlobalVar.scaleVal(28));

                            verticalGridSupportFragment.getVerticalGridView().setPadding(0, GlobalVar.scaleVal(74), 0, GlobalVar.scaleVal(266));
                        } else {
                            verticalGridSupportFragment.getVerticalGridView().setPadding(0, GlobalVar.scaleVal(74), 0, GlobalVar.scaleVal(80));
                            schedulesList.setTranslationY(0);

                        }
                        verticalGridSupportFragment.getVerticalGridView().setPadding(0, GlobalVar.scaleVal(74), 0, GlobalVar.scaleVal(74));

                    } else {
                        // Away from the end, a row that starts a new day lifts the list 28 scaled
                        // units so its separator stays in view; any other row resets the shift.
                        if (currentScheduleContent.newDay) {
                            schedulesList.setTranslationY(-GlobalVar.scaleVal(28));
                        }
                        else {
                            schedulesList.setTranslationY(-GlobalVar.scaleVal(0));
                        }
                        Log.i(TAG, "Scroll: default ");
                        verticalGridSupportFragment.getVerticalGridView().setPadding(0, GlobalVar.scaleVal(74), 0, GlobalVar.scaleVal(80));
                    }

                    // showSchedule gets isCurrent true only here, so clear_schedule and
                    // select_schedule are broadcast only for a row that holds focus.
                    if (itemViewHolder.view.isFocused())
                        showSchedule(scheduleContent, itemViewHolder.view.isFocused());
                }
            });
            verticalGridSupportFragment.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if(!(item instanceof ScheduleContent)) return;

                // A click broadcasts schedule_play with the programme only while the dialog is
                // shown; playback itself starts from onEvent.
                if (EpgPlayDialog.isShow) {
                    ScheduleContent scheduleContent = (ScheduleContent) item;
                    Metrics.event("click_schedule", scheduleContent.getId());
                    GlobalVar.GlobalVars().action("schedule_play", scheduleContent.getId(), scheduleContent);
                }
            });
            // Base spacing and a 74-unit top and bottom padding; the selection listener later
            // changes the padding as the list end gets near.
            verticalGridSupportFragment.getVerticalGridView().setVerticalSpacing(GlobalVar.scaleVal(8));
            verticalGridSupportFragment.getVerticalGridView().setPadding(0, GlobalVar.scaleVal(74), 0, GlobalVar.scaleVal(74));

            // The cast assumes the grid view sits in a FrameLayout, so its gravity can centre it
            // vertically.
            FrameLayout.LayoutParams view_params = (FrameLayout.LayoutParams) verticalGridSupportFragment.getVerticalGridView().getLayoutParams();
            view_params.gravity = Gravity.CENTER_VERTICAL;
            verticalGridSupportFragment.getVerticalGridView().setLayoutParams(view_params);
        }
    }
    /**
     * Finds the programme on air, makes it current, focuses the grid and selects its row; returns
     * true only when a programme was chosen and the grid view exists.
     */
    public boolean focusSchedule(){
        DataObjectAdapter adapter = (DataObjectAdapter) verticalGridSupportFragment.getAdapter();
        // Returns false when no adapter is set or the adapter holds something other than
        // schedules.
        if(adapter==null || !(adapter.getData() instanceof ScheduleContent[])) return false;

        ScheduleContent[] list = (ScheduleContent[]) adapter.getData();
        long currentTimeStamp = System.currentTimeMillis() / 1000;
        if(list!=null) {
            // A programme ScheduleContent.isCurrent accepts ends the search; otherwise each
            // started programme replaces the candidate until one whose end is not yet past stops
            // the loop.
            for (ScheduleContent s : list) {
                if (ScheduleContent.isCurrent(s)) {
                    currentScheduleContent = s;
                    break;
                }else
                if(s.timestamp <= currentTimeStamp){
                    currentScheduleContent = s;
                    if(s.etm() >= currentTimeStamp){
                        currentScheduleContent = s;
                        break;
                    }

                }
            }


            // If no programme has started, currentScheduleContent keeps whatever an earlier
            // selection left in it, and that row is used.
            if (currentScheduleContent != null) {
                position = adapter.getPosition(currentScheduleContent.getId());
                showSchedule(currentScheduleContent, true);
                if (verticalGridSupportFragment.getVerticalGridView() != null) {

                    verticalGridSupportFragment.getVerticalGridView().requestFocus();

                    verticalGridSupportFragment.getVerticalGridView().setSelectedPosition(position);
                    return true;
                }
            }
        }
        return false;

    }
    /**
     * Switches the highlight of the last selected row on or off; does nothing if no row has been
     * selected yet.
     */
    public void showSelect(boolean state) {
        Log.i(TAG, "showSelect: " + schedulePresenter + "id:"+ currentScheduleContent +" state: " + state);
        Log.i(TAG, "showSelect name: " + (currentScheduleContent != null? currentScheduleContent.name(): currentScheduleContent));
        if (schedulePresenter != null) {
            schedulePresenter.selected(state);
        }
    }

    @Override
    protected void onEvent(String action, long current_id, Intent data){
        super.onEvent(action, current_id, data);
        String nullString = "null";
        switch (action) {
            // Does nothing but log when the event carries no channel or the channel already shown;
            // otherwise the list is made visible and the new channel is loaded.
            case "show_schedule":
                ChannelList channelList = (ChannelList) data.getSerializableExtra("obj");
                if (currentChannel!=null && (channelList == null || channelList.getId() == currentChannel.getId())) {
                    Log.i(TAG, "=>show_schedule:" + (channelList!=null? channelList.getId() + " name:"+ channelList.name: nullString));
                } else if (channelList != null) {

                    Log.i(TAG, "show_schedule load:" + (channelList!=null? channelList.getId() + " name:"+ channelList.name: nullString));
                    schedulesList.setVisibility(View.VISIBLE);
                    emptyEpg.setVisibility(View.GONE);
                    show_schedule(channelList);
                }
                break;
            case "clear_channel":
                channelList = (ChannelList) data.getSerializableExtra("obj");
                Log.i(TAG, "clear_channel:"+ (channelList!=null? channelList.getId() + " name:"+ channelList.name: nullString));
                // Clears only when there is no current channel or the event names a different one;
                // the list is hidden and the selection and position are reset.
                if(!(currentChannel!=null && (channelList == null || currentChannel.getId() == channelList.getId()))) {
                    schedulesList.setVisibility(View.GONE);
                    emptyEpg.setVisibility(View.VISIBLE);
                    currentScheduleContent = null;
                    position = -1;
                }
                break;
            case "hide_epg":
                break;
            case "update_schedule":
                break;
            // Coming back from the info panel: the highlight is dropped and focus and selection
            // are restored to the programme passed back.
            case "return_schedule":
                if(schedulePresenter!=null)
                    schedulePresenter.selected(false);
                currentScheduleContent = (ScheduleContent) data.getSerializableExtra("obj");
                if(currentChannel!=null && "play_epg_info".equals(Metrics.getCurrentPage()))
                    Metrics.back("play_epg_schedules", currentChannel.getId());

                // Assumes the grid view exists; setSelectedPositionQuick is given the index the
                // adapter reports for the returned id.
                verticalGridSupportFragment.getVerticalGridView().requestFocus();
                if(currentScheduleContent!=null)
                {
                    position = ((DataObjectAdapter)verticalGridSupportFragment.getAdapter()).getPosition(currentScheduleContent.getId());

                    verticalGridSupportFragment.setSelectedPositionQuick(position);
                }

                break;
            case "focus_schedule":
                // While the list is hidden there is nothing to focus, so the event is dropped.
                if(schedulesList.getVisibility() == View.GONE)
                    return;
                // Acts only when the event id is the shown channel; show_schedule with focus then
                // reuses the loaded data and calls focusSchedule.
                if (currentChannel!=null && currentChannel.getId() == current_id) {
                    channelList = (ChannelList) data.getSerializableExtra("obj");
                    Log.i(TAG, "focus_schedule: " + currentChannel.getId());
                    verticalGridSupportFragment.getVerticalGridView().requestFocus();
                    show_schedule(channelList, true);
                    if(currentScheduleContent!=null) {
                        if(!("play_epg_schedules".equals(Metrics.getCurrentPage())))
                            Metrics.page("play_epg_schedules",currentChannel.getId());
                        // Both actions send the programme focusSchedule chose, so other views
                        // update to it.
                        action("select_schedule",currentScheduleContent.getId(),currentScheduleContent);
                        action("schedule_view",currentScheduleContent.getId(),currentScheduleContent);
                    }
                } else {
                    Log.i(TAG, "currentChannel:" + (currentChannel!=null?currentChannel.name:nullString));
                }
                break;
            case "update_channel_epg":
                if(currentChannel!=null && currentChannel.getId()==current_id){
                    channelList = (ChannelList) data.getSerializableExtra("obj");
                    // Clearing currentChannel makes show_schedule reload; a focus frame at full
                    // alpha means the list was focused, so focus is requested again after loading.
                    currentChannel = null;
                    show_schedule(channelList, focus.getAlpha() == 1);
                }
                break;
            case "show_category":
            case "select_category":
                // Leaving for a category list hides the schedules and forgets the channel, so
                // coming back always reloads.
                currentChannel = null;
                schedulesList.setVisibility(View.GONE);
                break;
            case "select_schedule":
                break;
            case "select_info":
                if(schedulePresenter!=null) schedulePresenter.selected(true);
                break;
            case "current_schedule":
                // Asks the adapter to refresh its items, if one is set, so rows can pick up a
                // change of the running programme.
                DataObjectAdapter adapter = (DataObjectAdapter) verticalGridSupportFragment.getAdapter();
                if (adapter != null)
                    adapter.notifyChangedData();
                break;
            case "schedule_play":
                ScheduleContent scheduleContent = (ScheduleContent) data.getSerializableExtra("obj");
                // schedulePlay runs 10 ms later on a new Handler, not inside the event dispatch.
                Handler play = new Handler();
                play.postDelayed(() -> {
                    schedulePlay(scheduleContent);
                }, 10);
            break;
        }
    }
    /**
     * Starts playback of a programme and handles the three status results; pay and age results
     * call it again after the user completes the dialog.
     */
    private void schedulePlay(ScheduleContent scheduleContent){
        if(isStarting) return;

        isStarting = true;
        if (scheduleContent != null) {

            // A programme whose isAvailablePay check fails is skipped and the guard is released at
            // once.
            if(!scheduleContent.isAvailablePay()){
                isStarting = false;
                return;
            }

            WillPlay.set(true);
            Handler timeout = new Handler();
            // 10 ms later the guard is released and key events are unblocked, whether or not
            // playback status has arrived.
            timeout.postDelayed(() -> {
                isStarting = false;
                WinTools.blockKeyEvents(false);
            }, 10);

            scheduleContent.startPlayBack((status)->{
                switch (status) {
                    // Pay dialog opens only with a live activity and when payAvailable is set; on
                    // dismiss the UI is restored and, unless cancelled, playback is tried again.
                    case access:
                        if (WinTools.getActivity() != null && PlaybackManagerFragment.payAvailable) {
                            PayDialog payDialog = new PayDialog(WinTools.getActivity());
                            payDialog.setChannelList(currentChannel, scheduleContent.timestamp);
                            payDialog.setShowContent(true);
                            payDialog.show();
                            payDialog.setOnDismissListener(dialog -> {
                                action("all_property_visible", 1L);
                                action("focus_show", 1L);
                                if (payDialog.isCancel()) {
                                    if (!("play_epg_schedules".equals(Metrics.getCurrentPage())))
                                        Metrics.back("play_epg_schedules");
                                } else {
                                    schedulePlay(scheduleContent);
                                }
                            });
                        }
                        break;
                    case ok:
                        // Records the EPG as the start source and hides the EPG.
                        PlayStartStatus.setStatus(PlayStartStatus.epg);
                        action("hide_epg", 0L);
                   break;
                   case age:
                        // The PIN check runs 100 ms later; success stores the access time and
                        // retries, cancel blocks keys for 100 ms.
                        Handler finalT = new Handler();
                        finalT.postDelayed(() -> {
                            ParentControl.parentControlCheck(true, "schedule_password_dialog",
                                    WinTools.getContext().getString(R.string.age_access),
                                    WinTools.getContext().getString(R.string.pincode_access_channel_description),
                                    new ParentControlCallback() {
                                        @Override
                                        public void success() {
                                            AgeTime.setAccessTime();
                                            schedulePlay(scheduleContent);
                                        }

                                        @Override
                                        public void cancel() {
                                            WinTools.blockKeyEvents(true);
                                            finalT.postDelayed(()->{
                                                WinTools.blockKeyEvents(false);
                                            },100);
                                        }
                                    }
                            );
                        }, 100);
                       break;
                }

                // Runs for every status, including ones the switch does not name, so the guard is
                // always released 500 ms after the callback.
                new Handler().postDelayed(()->{isStarting=false;},500);
            });
        }else isStarting = false;
    }

    /**
     * Makes the programme current, updates position when an adapter exists and shows its day in
     * the title; time, time1 and time2 (one day later and earlier) are only logged.
     */
    private void showSchedule(ScheduleContent scheduleContent, boolean isCurrent) {
        currentScheduleContent = scheduleContent;
        if (verticalGridSupportFragment.getAdapter() != null)
            position = ((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).getPosition(scheduleContent.getId());
        String time = TimeFunc.dayFormatHumanEPG().format(scheduleContent.timestamp * 1000L);
        String time1 = TimeFunc.dayFormatHumanEPG().format(scheduleContent.timestamp * 1000L + (24*60*60*1000));
        String time2 = TimeFunc.dayFormatHumanEPG().format(scheduleContent.timestamp * 1000L - (24*60*60*1000));
        Log.i(TAG, "time: " + time+ " time1: " + time1 +" time2: " + time2+ " = time:" + time);
        title.setText(scheduleContent.humanDay());

        if (isCurrent) {
            action("clear_schedule", scheduleContent.getId());
            action("select_schedule", scheduleContent.getId());
        }
        // The 500 ms delay sends schedule_view only if the same programme is still current, so
        // fast scrolling over rows sends it just for the row the user stops on.
        if (isCurrent) {
            Handler schedule = new Handler();
            schedule.postDelayed(() -> {
                if (currentScheduleContent != null && scheduleContent.getId() == currentScheduleContent.getId())
                    action("schedule_view", currentScheduleContent.getId(), scheduleContent);
            }, 500);
        }
    }

    public void show_schedule(ChannelList channelList) {//переключение канала
        // show_schedule_channel is broadcast before any check, so it goes out even when the
        // channel is unchanged.
        action("show_schedule_channel", channelList.getId(), channelList);
        // For the channel already loaded, the adapter's data is reused and only the running
        // programme is selected again.
        if(currentChannel!=null && currentChannel.getId() == channelList.getId()) {
            Log.i(TAG, "current channel: " + currentChannel.name);
            schedulesList.setVisibility(View.VISIBLE);
            emptyEpg.setVisibility(View.GONE);
            scrollToFocus((ScheduleContent[]) ((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).getData());
        } else{
            // Another channel: loading text is shown and the data is fetched without taking focus.
            schedulesList.setVisibility(View.GONE);
            Log.i(TAG, "show_schedule: " + channelList.name);
            emptyEpg.setText(R.string.loading_epg);
            emptyEpg.setVisibility(View.VISIBLE);
            show_schedule(channelList, false);
        }
    }
    public void show_schedule(ChannelList channelList, boolean isFocus) {
        if(channelList==null)
            return;
        // A repeated request for the channel being loaded returns early, so only one
        // scheduleContentAll call runs for it.
        if (isLoading && currentChannel!=null && currentChannel.getId() == channelList.getId()) {
            return;
        }
        if(isFocus && !("play_epg_schedules".equals(Metrics.getCurrentPage())))
            Metrics.page("play_epg_schedules",channelList.getId());

        // Reuse path: same channel, channelList.exit() true and an adapter set; if focusSchedule
        // fails, currentChannel is cleared and the recursive call skips this path and reloads.
        if (currentChannel!=null && currentChannel.getId() == channelList.getId()) {
            if(channelList.exit()) {
                DataObjectAdapter adapter = (DataObjectAdapter) verticalGridSupportFragment.getAdapter();
                if (adapter != null) {
                    schedulesList.setVisibility(View.VISIBLE);
                    emptyEpg.setVisibility(View.GONE);
                    if (isFocus) {
                        verticalGridSupportFragment.getVerticalGridView().requestFocus();
                        if(!focusSchedule()) {
                            currentChannel = null;
                            show_schedule(channelList, true);
                        }
                    } else {
                        scrollToFocus((ScheduleContent[]) adapter.getData());
                    }
                    return;
                }
            }

        }
        // Load path: a new empty adapter replaces the old one at once, so the previous channel's
        // rows vanish before the data arrives.
        isLoading = true;
        currentChannel = channelList;
        channelTitle.setText(channelList.name);
        emptyEpg.setVisibility(View.VISIBLE);
        DataObjectAdapter adapter = new DataObjectAdapter(EpgCardPresenterSelector.getPresenter());
        verticalGridSupportFragment.setAdapter(adapter);
        currentChannel.scheduleContentAll(new ScheduleContent.Loader() {
            @Override
            public void onLoad(ScheduleContent[] objects) {
                // Results for a channel that is no longer current are dropped, but isLoading is
                // still cleared after the check.
                if (currentChannel != null && currentChannel.getId() == channelList.getId()) {

                    adapter.setData(objects);
                    if (objects.length == 0) {
                        emptyEpg.setText(R.string.empty_epg);
                        emptyEpg.setVisibility(View.VISIBLE);
                    }
                    else {
                        emptyEpg.setVisibility(View.GONE);
                        schedulesList.setVisibility(View.VISIBLE);
                        scrollToFocus(objects);
                        // With focus requested, focusSchedule runs 100 ms after scrollToFocus has
                        // made the quick selection.
                        Handler schedule = new Handler();
                        schedule.postDelayed(() -> {
                            if (isFocus) {
                                focusSchedule();
                            }
                        }, 100);
                    }
                }
                isLoading = false;
            }

            @Override
            public void onError(int error, Message errorMessage) {
                // On error the list is emptied and the message goes to the global error handler;
                // there is no check of which channel failed.
                emptyEpg.setText(R.string.empty_epg);
                GlobalVar.GlobalVars().error(errorMessage, 4L);
                isLoading = false;
                DataObjectAdapter adapter =(DataObjectAdapter) verticalGridSupportFragment.getAdapter();
                adapter.setData(new DataObject[0]);
            }
        });
    }

    // Selects the running programme, or the last one already started if none is running
    protected void scrollToFocus(ScheduleContent[] objects) {
        long currentTimeStamp = System.currentTimeMillis() / 1000;
        // Starts from null so a list with no started programme leaves nothing selected and sends
        // no schedule_view.
        currentScheduleContent = null;
        int row_pos = 0;
        int i = 0;
        // i keeps the index of the last started programme, and a loop reaching one still running
        // stops there. With now = 1000 and rows (900–950), (960–1100), (1100–…), row 0 sets i = 0,
        // row 1 sets i = 1 and stops, so row 1 is selected.
        for (ScheduleContent s : objects) {
            if(s.timestamp <= currentTimeStamp){
                currentScheduleContent = s;
                i = row_pos;
                if(s.etm() >= currentTimeStamp){
                    break;
                }
            }
            row_pos++;
        }
        // schedule_view is only broadcast while the fragment's main view is visible.
        if (currentScheduleContent != null && mMainView.getVisibility() == View.VISIBLE) {
            action("schedule_view", currentScheduleContent.getId(), currentScheduleContent);
        }

        // If nothing has started, i is still 0 and the first row is selected.
        verticalGridSupportFragment.setSelectedPositionQuick(i);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Every key-down is consumed while loading, so no navigation acts on a half-filled
            // list.
            if (isLoading) {
                return true;
            }
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    Log.i(TAG, "return_channel");
                    // Left sends focus back to the channel list; with no channel the id is 0L and
                    // no object is attached.
                    if (currentChannel != null) {
                        GlobalVar.GlobalVars().action("return_channel", currentChannel.getId(), currentChannel);
                        handled = true;
                    } else {
                        GlobalVar.GlobalVars().action("return_channel", 0L);
                        handled = true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Down and up only hide the play icon when the move stays inside the list; the
                    // key is not consumed, so the grid still moves.
                    if (position < verticalGridSupportFragment.getAdapter().size() - 1) {
                        iconView.animate().cancel();
                        iconView.setAlpha(0);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (position > 0) {
                        iconView.animate().cancel();
                        iconView.setAlpha(0);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Right opens the info for the current programme and is always consumed, even
                    // with no programme.
                    if (currentScheduleContent != null) {
                        action("select_info", currentScheduleContent.getId(), currentScheduleContent);
                    }
                    handled = true;
                    break;
            }
        }
        if (handled) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Fades the focus frame in or out over 150 ms; the update_channel_epg event reads its alpha to
     * decide whether to refocus.
     */
    public void focusVisible(boolean state) {
        focus.animate().alpha(state ? 1 : 0).setDuration(150).start();
    }

    // Extra height taken by day separators up to the given row near the list end
    protected int getPos(int pos) {
        if (verticalGridSupportFragment.getVerticalGridView() == null) {
            return 0;
        }
        if (hasDays() == 0) {
            return 0;
        }
        int daysHeight = 0;

        DataObjectAdapter adapter = (DataObjectAdapter) verticalGridSupportFragment.getAdapter();
        ScheduleContent[] data = (ScheduleContent[]) adapter.getData();

        // Scanning starts one row before last, which is size − 4 + hasDays; for 20 rows and one
        // separator, last is 17 and, for pos 19, rows 16 to 19 are checked.
        int last = adapter.size() - 4 + hasDays();
        for (int i = last - 1; i <= pos; i++) {
            if (data[i].newDay) {
                // Each separator in that range adds 56 unscaled units.
                daysHeight += 56;
                Log.i(TAG, "Add: " + i);
            }
        }
        Log.i(TAG, "daysHeight: " + daysHeight);
        return daysHeight;
    }

    /**
     * Works out the unscaled top offset of the row being focused, moves the focus frame there, and
     * shows a restart or play icon depending on whether the programme is on air or over.
     */
    protected void focusPosition(int pos, ScheduleContent scheduleContent) {


        int o;

        if (verticalGridSupportFragment.getVerticalGridView().getAdapter() != null) {
            // In the first four rows the list has not scrolled, so the frame follows the row: pos
            // × 82 + 70.
            if (pos < 4) {
                o = pos * rowHeight + 74 - 4;

                ScheduleContent[] data = (ScheduleContent[]) ((DataObjectAdapter) verticalGridSupportFragment.getAdapter()).getData();
                // Rows 1 and 2 also pass earlier day separators; for pos 2 with separators at rows
                // 1 and 2, o = 234 + 52 + 32 = 318.
                if (pos < 3) {
                    for (int i = 1; i <= pos; i++) {
                        if (data[i].newDay) {
                            if (pos == 1)
                                o += 32;
                            if (pos == 2) {
                                if (i == 2)
                                    o += 32;
                                if (i == 1)
                                    o += 52;
                            }
                        }
                    }
                }
            } else if ((pos + 4 - hasDays()) >= verticalGridSupportFragment.getVerticalGridView().getAdapter().getItemCount()) {
                int row = ((7 - hasDays()) - verticalGridSupportFragment.getVerticalGridView().getAdapter().getItemCount()) + pos;
                Log.i(TAG, "row: " + row);
                o = 74 + row * rowHeight + getPos(pos);
            } else o = 74 + 3 * rowHeight;
        } else o = 74 + 3 * rowHeight;
        Log.i(TAG, "top:" + o + " position: " + pos + " total: " + verticalGridSupportFragment.getVerticalGridView().getAdapter().getItemCount());

        // The offset is scaled only here, so every constant above is in unscaled units.
        focus.animate().translationY(GlobalVar.scaleVal(o)).setDuration(150).start();

        long currentTimeStamp = System.currentTimeMillis() / 1000;
        // Programme on air: a restart icon fades in after 200 ms, but only when the channel's
        // NotAvailable check for the start time is false.
        if (scheduleContent.timestamp <= currentTimeStamp && scheduleContent.etm() >= currentTimeStamp) {
            if (currentChannel != null && !currentChannel.NotAvailable(scheduleContent.timestamp)) {
                Handler focusAnim = new Handler();
                focusAnim.postDelayed(() -> iconView.animate().alpha(1).setDuration(500).start(), 200);
                if (getContext() != null)
                    iconView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.restart_icon));
            }
        } else if (scheduleContent.timestamp < currentTimeStamp) {
            if (currentChannel != null && !currentChannel.NotAvailable(scheduleContent.timestamp)) {
                Handler focusAnim = new Handler();
                focusAnim.postDelayed(() -> iconView.animate().alpha(1).setDuration(500).start(), 200);
                if (getContext() != null)
                    iconView.setImageDrawable(getContext().getResources().getDrawable(R.drawable.play_icon));
            }
        } else {
            iconView.setAlpha(0);
            iconView.setImageDrawable(null);
        }

    }
}
