/*
 * The EPG over the playing video: categories, the channels of the chosen category, the schedule of
 * the channel under the cursor (EpgSchedulesFragment) and the programme info
 * (EpgScheduleInfoFragment). Left and right walk the panes; OK on a channel starts it, OK on a
 * programme plays it (the schedule pane sends "schedule_play"). PlaybackManagerFragment builds one
 * dialog per screen and shows it again with show(cat, ch).
 */
package ag.a24h._leanback.playback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.playback.PlaybackManager;
import ag.a24h._leanback.playback.epg.EpgScheduleInfoFragment;
import ag.a24h._leanback.playback.epg.EpgSchedulesFragment;
import ag.a24h._leanback.playback.epg.presenters.CategoriesPresenter;
import ag.a24h._leanback.playback.epg.presenters.ChannelsPresenter;
import ag.a24h._leanback.playback.utils.PlayStartStatus;
import ag.a24h._leanback.playback.utils.WillPlay;
import ag.a24h.api.Message;
import ag.a24h.api.v3.CategoryList;
import ag.a24h.api.v3.ChannelList;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.EventDialog;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * As an EventDialog it receives the app's actions in onEvent and sends its own with action(); the
 * schedule pane is driven by show_schedule, clear_channel and focus_schedule and answers with
 * return_channel.
 */
public class EpgPlayDialog extends EventDialog {
    private static final String TAG = EpgPlayDialog.class.getSimpleName();

    /**
     * True while an EPG dialog is on screen; the schedule pane ignores its list events otherwise.
     */
    public static boolean isShow = false;

    /**
     * 1 after each show; PlaybackManagerFragment sets 2 when the EPG was opened without a current
     * channel, so that closing it leaves the player.
     */
    public int showValue = 1;

    /**
     * The pane references are found in onCreate and stay null when the host activity has no
     * fragment of the right type there, so they are checked before use.
     */
    protected VerticalGrid categoriesGrid;
    protected VerticalGrid channelsGrid;
    protected EpgSchedulesFragment schedulesFragment;
    protected EpgScheduleInfoFragment infoFragment;
    protected DataObjectAdapter categoriesAdapter;
    protected DataObjectAdapter channelsAdapter;

    /**
     * The category whose channels fill the list; selectCategory skips the rebuild when it is asked
     * for the same category without a channel.
     */
    protected CategoryList currentCategory;
    /**
     * Channel under the channel cursor; the right key and showSchedule use it.
     */
    protected ChannelList selectedChannel;
    private final Handler handler = new Handler();
    /**
     * A single runnable instance, so each new selection can cancel the previous delayed schedule
     * request and dismiss can cancel the last one.
     */
    private final Runnable showSchedule = this::showSchedule;

    public EpgPlayDialog(EventsActivity activity) {
        super(activity, R.style.full_screen_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before content is added, so this call must stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_epg_play);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
            // The enter and exit animation; dismissQuick turns it off for one dismiss and then
            // restores it.
            window.getAttributes().windowAnimations = R.style.ScheduleTheme;
        }
        init();

        // The panes are <fragment>s of the host activity.
        FragmentManager fm = ((EventsActivity) activity).getSupportFragmentManager();
        // A fragment of another type leaves the field null instead of failing the cast.
        Fragment f = fm.findFragmentById(R.id.epg_categories);
        categoriesGrid = f instanceof VerticalGrid ? (VerticalGrid) f : null;
        f = fm.findFragmentById(R.id.epg_channels);
        channelsGrid = f instanceof VerticalGrid ? (VerticalGrid) f : null;
        f = fm.findFragmentById(R.id.epg_schedules);
        schedulesFragment = f instanceof EpgSchedulesFragment ? (EpgSchedulesFragment) f : null;
        f = fm.findFragmentById(R.id.epg_info);
        infoFragment = f instanceof EpgScheduleInfoFragment ? (EpgScheduleInfoFragment) f : null;

        categoriesAdapter = new DataObjectAdapter(new CategoriesPresenter());
        channelsAdapter = new DataObjectAdapter(new ChannelsPresenter());
        if (categoriesGrid != null) {
            categoriesGrid.setAdapter(categoriesAdapter);
            categoriesGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                // A category under the cursor loads its channels only while the dialog is up and
                // that row really holds focus, so positions set by code while the keys are
                // elsewhere do not reselect.
                if (isShow && item instanceof CategoryList && itemViewHolder != null && itemViewHolder.view.hasFocus())
                    selectCategory((CategoryList) item, null);
            });
            // OK on a category moves the keys to its channel list.
            categoriesGrid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> focusChannels());
        }
        if (channelsGrid != null) {
            channelsGrid.setAdapter(channelsAdapter);
            channelsGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (!(item instanceof ChannelList)) return;
                // The selection is recorded even without focus, so the right key and showSchedule
                // act on the row under the cursor after fill() moves it.
                selectedChannel = (ChannelList) item;
                if (isShow && itemViewHolder != null && itemViewHolder.view.hasFocus()) {
                    Metrics.event("focus_channel", selectedChannel.getId());
                    // The schedule follows the cursor once it rests on a channel.
                    handler.removeCallbacks(showSchedule);
                    // Every move removes the pending request, so running quickly over five
                    // channels sends a single show_schedule, for the channel where the cursor
                    // stops for 300 ms.
                    handler.postDelayed(showSchedule, 300);
                }
            });
            channelsGrid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof ChannelList) playChannel((ChannelList) item);
            });
        }
    }

    /**
     * The plain show() touches neither showValue nor isShow; the EPG setup is done in show(cat,
     * ch).
     */
    @Override
    public void show() {
        super.show();
    }

    /**
     * Opens the EPG. cat: a category id to open (0 = the current one); ch: the channel to put the
     * cursor on (0 = the playing channel). An id that names no channel but a category opens that
     * category.
     */
    public void show(long cat, long ch) {
        Log.i(TAG, "show: cat=" + cat + " ch=" + ch);
        showValue = 1;
        super.show();
        // If the window did not come up, the panes are left as they are and isShow stays false.
        if (!isShowing()) return;
        isShow = true;
        // The page metric is counted once per visit, not again on each show while the EPG is
        // already the current page.
        if (!"play_epg".equals(Metrics.getCurrentPage())) Metrics.pageIndex("play_epg");

        ChannelList channel = ch != 0 ? ChannelList.get(ch) : null;
        CategoryList category = findCategory(cat);
        // A ch that matches no channel but matches a category overrides cat: show(0, 5) with no
        // channel 5 and a category 5 opens category 5.
        if (channel == null && ch != 0 && findCategory(ch) != null) category = findCategory(ch);
        if (channel == null) channel = ChannelList.getCurrent();

        // With no categories cached, the panes are filled now from what is there (every channel)
        // and again after the load; fCh keeps ch only when it named no channel, so the reload can
        // still open that category.
        if (CategoryList.getCategories().length == 0) {
            final ChannelList fChannel = channel;
            final long fCat = cat;
            final long fCh = ch != 0 && ChannelList.get(ch) == null ? ch : 0;
            CategoryList.load(new CategoryList.Loader() {
                @Override
                public void onLoad(CategoryList[] categories) {
                    CategoryList byCh = findCategory(fCh);
                    // A load that finishes after the dialog has closed is ignored; after an error
                    // fill still runs and picks the current or first category.
                    if (isShowing()) fill(byCh != null ? byCh : findCategory(fCat), fChannel);
                }

                @Override
                public void onError(int code, Message message) {
                    if (isShowing()) fill(null, fChannel);
                }
            });
        }
        fill(category, channel);
    }

    protected CategoryList findCategory(long id) {
        // Id 0 means no category; otherwise the cached categories are searched in order.
        if (id == 0) return null;
        for (CategoryList category : CategoryList.getCategories())
            if (category.getId() == id) return category;
        return null;
    }

    /**
     * Fills the panes: the category (given, current, or the first that holds the channel) and its
     * channels with the cursor on the channel.
     */
    protected void fill(CategoryList category, ChannelList channel) {
        CategoryList[] categories = CategoryList.getCategories();
        categoriesAdapter.setData(categories);
        // Category choice order: the given one, then the current one if it holds the channel (or
        // there is no channel), then the first category holding the channel, then the first
        // category, else null.
        if (category == null) {
            CategoryList current = CategoryList.getCurrent();
            if (current != null && (channel == null || current.contains(channel))) category = current;
        }
        if (category == null) {
            for (CategoryList c : categories)
                if (channel != null && c.contains(channel)) {
                    category = c;
                    break;
                }
        }
        if (category == null && categories.length > 0) category = categories[0];
        selectCategory(category, channel);
        // The position is looked up by id in the adapter that was just filled with the same array.
        if (categoriesGrid != null && category != null)
            categoriesGrid.setSelectedPositionQuick(categoriesAdapter.getPosition(category.getId()));
        focusChannels();
    }

    protected void selectCategory(CategoryList category, ChannelList channel) {
        // Same category and no channel to place leaves the list and cursor as they are; a given
        // channel always rebuilds the list so the cursor can move to it.
        if (category != null && currentCategory != null && category.getId() == currentCategory.getId() && channel == null)
            return;
        currentCategory = category;
        CategoryList.setCurrent(category);
        // A null category happens only when no categories exist; the list then holds every
        // channel.
        ChannelList[] channels = category == null ? ChannelList.getAllChannelList() : category.getChannels();
        if (category != null)
            action("show_category", category.getId(), category);
        channelsAdapter.setData(channels);
        ChannelList select = channel;
        // A channel that is not in this category falls back to the first row; an empty category
        // leaves no selection and makes showSchedule send clear_channel.
        if (select == null || channelsAdapter.getPosition(select.getId()) < 0)
            select = channels.length > 0 ? channels[0] : null;
        selectedChannel = select;
        if (channelsGrid != null && select != null)
            channelsGrid.setSelectedPositionQuick(Math.max(0, channelsAdapter.getPosition(select.getId())));
        // Called directly rather than through the delayed runnable, so a category change updates
        // the schedule pane at once.
        showSchedule();
    }

    protected void showSchedule() {
        if (selectedChannel == null) {
            action("clear_channel", 0, null);
            return;
        }
        action("show_schedule", selectedChannel.getId(), selectedChannel);
    }

    protected void playChannel(ChannelList channel) {
        Log.i(TAG, "playChannel: " + channel.getId());
        Metrics.event("click_channel", channel.getId());
        PlaybackManager manager = PlaybackManager.getPlaybackManager();
        // Without a PlaybackManager the start is handed on as a play_channel action.
        if (manager == null) {
            action("play_channel", channel.getId(), channel);
            return;
        }
        WillPlay.set(true);
        channel.setIsLoad(false);
        // The first callback marks the EPG as the start source and sends hide_epg; the second puts
        // the keys back on the channel list.
        manager.playbackChannel(channel, () -> {
            PlayStartStatus.setStatus(PlayStartStatus.epg);
            GlobalVar.GlobalVars().action("hide_epg", 0);
        }, () -> focusChannels());
    }

    /**
     * Puts the keys on the channel list.
     */
    @Override
    public boolean focus() {
        return focusChannels();
    }

    protected boolean focusChannels() {
        // Returns false when the pane or its grid view is missing, otherwise the result of
        // requestFocus.
        if (channelsGrid == null || channelsGrid.getVerticalGridView() == null) return false;
        return channelsGrid.getVerticalGridView().requestFocus();
    }

    protected boolean focusCategories() {
        if (categoriesGrid == null || categoriesGrid.getVerticalGridView() == null) return false;
        return categoriesGrid.getVerticalGridView().requestFocus();
    }

    /**
     * Walks up the parent chain from the focused view to check whether it lies inside the
     * fragment's root view; a null fragment, root view or focused view gives false.
     */
    private static boolean contains(Fragment fragment, View view) {
        if (fragment == null || fragment.getView() == null) return false;
        View root = fragment.getView();
        while (view != null) {
            if (view == root) return true;
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are routed, and none while the host activity reports that it is
        // blocked; everything else goes to the normal dispatch.
        if (event.getAction() == KeyEvent.ACTION_DOWN && !(activity instanceof EventsActivity && ((EventsActivity) activity).getIsBlocked())) {
            View focused = getCurrentFocus();
            int code = event.getKeyCode();
            // The pane holding focus decides: the schedule and info panes see the key first and
            // keep it if they handle it, otherwise the normal focus search follows.
            if (contains(schedulesFragment, focused)) {
                if (schedulesFragment.dispatchKeyEvent(event)) return true;
            } else if (contains(infoFragment, focused)) {
                if (infoFragment.dispatchKeyEvent(event)) return true;
            } else if (contains(channelsGrid, focused)) {
                if (code == KeyEvent.KEYCODE_DPAD_LEFT) {
                    focusCategories();
                    return true;
                }
                // Right does not move focus itself; focus_schedule lets the schedule pane take the
                // keys for that channel, and the key is consumed even when no channel is selected.
                if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    if (selectedChannel != null)
                        action("focus_schedule", selectedChannel.getId(), selectedChannel);
                    return true;
                }
            } else if (contains(categoriesGrid, focused)) {
                if (code == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    focusChannels();
                    return true;
                }
                // Left on the categories is consumed, so the keys stay in the leftmost pane.
                if (code == KeyEvent.KEYCODE_DPAD_LEFT) return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onEvent(String event, long value, Intent data) {
        super.onEvent(event, value, data);
        switch (event) {
            case "return_channel":
                // Left from the schedule: back to the channel it shows.
                if (channelsGrid != null && value != 0) {
                    // Looked up by channel id: a channel that is not in the current category
                    // leaves the cursor where it is, but the list still takes the keys.
                    int pos = channelsAdapter.getPosition(value);
                    if (pos >= 0) channelsGrid.setSelectedPositionQuick(pos);
                }
                focusChannels();
                break;
            case "channel":
            case "current_schedule":
                // The current-channel mark moves with the playing channel.
                if (isShowing() && channelsAdapter != null) channelsAdapter.notifyChangedData();
                break;
        }
    }

    /**
     * Closes the EPG at once, without the window animation.
     */
    public void dismissQuick() {
        Window window = getWindow();
        // With the animation set to zero the dismiss takes effect at once; the style is set back
        // afterwards so the next show animates again.
        if (window != null) window.setWindowAnimations(0);
        dismiss();
        if (window != null) window.getAttributes().windowAnimations = R.style.ScheduleTheme;
    }

    @Override
    public void dismiss() {
        // isShow is cleared before the window goes, so the panes stop reacting to list events, and
        // any pending schedule request is dropped.
        isShow = false;
        handler.removeCallbacks(showSchedule);
        super.dismiss();
    }
}
