/*
 * A Leanback row fragment with two horizontal rows of cards. Row 0 holds either the episodes of a
 * parent content or a set of sources, and row 1 holds sources, which are libraries and catch-ups.
 * Each filled row is framed by two WidthEmpty spacers (ids -1 and -2, width 720), so real items
 * start at index 1. After onViewCreated builds mAdapter, callers fill the rows through setContent,
 * setContentCatch and focusCatch. The focus and click listeners turn the card under the cursor
 * into named actions and Metrics events, but only while PlaySourcesDialog.isShow is set. Each
 * row's content description, "content" or "catchUp", records what it holds and drives the
 * alignment offsets.
 */
package ag.a24h._leanback.playback.dialog;

import ag.a24h._leanback.common.AtvFragment;
import ag.a24h._leanback.playback.epg.CardSelector;
import ag.a24h._leanback.playback.epg.presenters.ContentEpisodeSourcePresenter;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.presenters.ScheduleContentListRowPresenter;
import ag.a24h.api.Message;
import ag.a24h.api.models.Library;
import ag.a24h.api.models.contents.CatchUp;
import ag.a24h.api.models.contents.Content;
import ag.a24h.api.models.contents.ScheduleContent;
import ag.a24h.api.models.contents.Sources;
import ag.a24h.api.models.system.WidthEmpty;
import ag.a24h.api.v3.ChannelList;
import ag.common.data.ArrayObjectAdapter;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.leanback.widget.ClassPresenterSelector;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;
import androidx.leanback.widget.VerticalGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaySourceFragment extends AtvFragment {
    protected static final String TAG = "PlaySourceFragment";

    /**
     * Holds exactly two ListRows once onViewCreated has run; the methods below index it directly
     * at 0 and 1.
     */
    protected ArrayObjectAdapter mAdapter;
    /**
     * The card wrapper from the most recent focus or click that passed the listener checks.
     */
    protected DataObjectAdapter.DataView dataView;

    /**
     * Row holder from the last selection event; onEvent uses it to reach the selected card.
     */
    protected RowPresenter.ViewHolder currentRowViewHolder;
    /**
     * The parent whose episodes are being loaded; the load callback compares against it to drop
     * results for an older parent.
     */
    protected Content parentContent;
    /**
     * Set through selectSchedule, it decides which episode setContent preselects and, in live
     * mode, whether episodes are shown at all.
     */
    protected ScheduleContent currentScheduleContent;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onViewCreated(view, savedInstanceState);
        init();
        Activity activity = getActivity();

        // Without an activity the rows are never built and mAdapter stays null, which onEvent
        // checks before reading rows.
        if (activity == null) return;
        getVerticalGridView().setWindowAlignment(VerticalGridView.WINDOW_ALIGN_HIGH_EDGE);

        getVerticalGridView().setVerticalSpacing(GlobalVar.scaleVal(140));
        // Only ListRow items get a presenter, so everything added to mAdapter must be a ListRow.
        ClassPresenterSelector classPresenterSelector = new ClassPresenterSelector();
        classPresenterSelector.addClassPresenter(ListRow.class, new ScheduleContentListRowPresenter());
        mAdapter = new ArrayObjectAdapter(classPresenterSelector);

        DataObjectAdapter adapter;
        HeaderItem header;

        // Both rows start empty with blank headers; their data arrives later from setContent or
        // setContentCatch.
        adapter = new DataObjectAdapter(CardSelector.getPresenter());
        header = new HeaderItem(0, "");
        mAdapter.add(new ListRow(header, adapter));

        adapter = new DataObjectAdapter(CardSelector.getPresenter());
        header = new HeaderItem(0, "");
        mAdapter.add(new ListRow(header, adapter));

        setAdapter(mAdapter);
        // The listeners read mAdapter's rows, so setup runs after the adapter is attached.
        setup();
    }

    protected void setup() {
        // Every selection resets the grid margins and alignment so that the focused row settles at
        // a fixed height that depends on which row it is and what it holds.
        setOnItemViewSelectedListener((holder, item, rowViewHolder, row) -> {
            Log.i(TAG, "getSelectedPosition: " + getSelectedPosition());

            currentRowViewHolder = rowViewHolder;
            if (getVerticalGridView() != null) {
                FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) getVerticalGridView().getLayoutParams());
                params.setMargins(0, GlobalVar.scaleVal(276), 0, GlobalVar.scaleVal(100));
                getVerticalGridView().setLayoutParams(params);

                // Offsets are unscaled units passed through GlobalVar.scaleVal. Focusing row 0
                // gives 46 for episodes ("content"), 50 for catch-ups and 56 otherwise. Row 1
                // gives 50 for catch-ups and 36 otherwise. Position 2 gives 65 and keeps the
                // previous alignment edge.
                int windowAlignmentOffset = 50;
                switch (getSelectedPosition()) {
                    case 1:
                        getVerticalGridView().setWindowAlignment(VerticalGridView.WINDOW_ALIGN_LOW_EDGE);
                        ListRow lr = (ListRow) mAdapter.get(1);
                        windowAlignmentOffset = "catchUp".contentEquals(lr.getContentDescription()) ? 50 : 36;
                        break;
                    case 2:
                        windowAlignmentOffset = 65;
                        break;
                    default:
                        getVerticalGridView().setWindowAlignment(VerticalGridView.WINDOW_ALIGN_HIGH_EDGE);
                        ListRow rl = (ListRow) mAdapter.get(0);
                        Log.i(TAG, "getContentDescription: " + rl.getContentDescription());
                        windowAlignmentOffset = "content".contentEquals(rl.getContentDescription()) ? 46 : "catchUp".contentEquals(rl.getContentDescription()) ? 50 : 56;
                        Log.i(TAG, "setWindowAlignmentOffset: " + windowAlignmentOffset);
                        break;
                }
                Log.i(TAG, "setWindowAlignmentOffset: " + windowAlignmentOffset);
                getVerticalGridView().setWindowAlignmentOffset(GlobalVar.scaleVal(windowAlignmentOffset));

                // Actions fire only when the card's view has focus and the sources dialog is
                // shown. Objects other than Content, CatchUp or Library, such as the spacers,
                // match no branch below.
                if (item != null && holder != null && holder.view.isFocused() && PlaySourcesDialog.isShow && item instanceof DataObjectAdapter.DataView && holder.view.isFocused()) {
                    dataView = (DataObjectAdapter.DataView) item;
                    if (dataView.object instanceof Content) {
                        Content count = (Content) dataView.object;
                        // The Metrics event is counted only on the "schedule_dialog" page; the
                        // action is sent on every page.
                        if ("schedule_dialog".equals(Metrics.getCurrentPage()))
                            Metrics.event("focus_content", count.getId());
                        action("select_content_list", count.getId(), count);
                    }
                    if (dataView.object instanceof CatchUp) {
                        CatchUp count = (CatchUp) dataView.object;
                        if ("schedule_dialog".equals(Metrics.getCurrentPage()))
                            Metrics.event("focus_catchup", count.getId());
                        action("select_content_catch_up", count.getId(), count);
                    }
                    if (dataView.object instanceof Library) {
                        Library count = (Library) dataView.object;
                        if ("schedule_dialog".equals(Metrics.getCurrentPage()))
                            Metrics.event("focus_library", count.getId());
                        action("select_content_library", count.getId(), count);
                    }

                }
            }
        });

        // Clicks follow the same type dispatch as focus, but they send the play_* actions, and
        // they are ignored while the dialog is hidden.
        setOnItemViewClickedListener((holder, item, rowViewHolder, row) -> {
            if (!PlaySourcesDialog.isShow) return;

            if (item != null && item instanceof DataObjectAdapter.DataView) {
                dataView = (DataObjectAdapter.DataView) item;
                if (dataView.object instanceof Content) {
                    Content count = (Content) dataView.object;
                    if ("schedule_dialog".equals(Metrics.getCurrentPage()))
                        Metrics.event("click_content", count.getId());
                    action("play_content_list", count.getId(), count);
                }
                if (dataView.object instanceof CatchUp) {
                    CatchUp count = (CatchUp) dataView.object;
                    if ("schedule_dialog".equals(Metrics.getCurrentPage()))
                        Metrics.event("click_catchup", count.getId());
                    action("play_catch_up_list", count.getId(), count);
                }
                if (dataView.object instanceof Library) {
                    Library count = (Library) dataView.object;
                    if ("schedule_dialog".equals(Metrics.getCurrentPage()))
                        Metrics.event("focus_library", count.getId());
                    action("play_library_list", count.getId(), count);
                }
            }
        });
    }

    /**
     * Only stores the schedule; setContent's loader callback reads it later, so it must be set
     * before that load finishes to affect preselection.
     */
    protected void selectSchedule(ScheduleContent s) {
        currentScheduleContent = s;
    }

    public void setContentCatch(Sources sources) {
        // The single-argument form always fills row 0.
        setContentCatch(sources, 0);
    }

    public void setContentCatch(Sources sources, int position) {
        ListRow lr = (ListRow) mAdapter.get(position);
        DataObjectAdapter adapter = (DataObjectAdapter) lr.getAdapter();

        // Null or empty sources clear the row but still mark it "catchUp", so the alignment
        // offsets treat it as catch-ups. The row index is reported with "empty_sources".
        if (sources == null || sources.isEmpty()) {
            lr.setContentDescription("catchUp");
            adapter.setDataIndex(new DataObject[0]);
            action("empty_sources", position);
            return;
        }

        // Items are ordered as leading spacer, libraries, catch-ups, trailing spacer. For example,
        // 2 libraries and 3 catch-ups give 7 items, with real cards at indices 1 to 5.
        List<DataObject> items = new ArrayList<>();
        items.add(new WidthEmpty(-1, 720));
        if (sources.getLibrariesSize() > 0)
            items.addAll(Arrays.asList(sources.getLibraryes()));

        if (sources.catchUps != null)
            items.addAll(Arrays.asList(sources.catchUps));

        items.add(new WidthEmpty(-2, 720));

        // Read once before the search so that, in live mode, catch-ups can be matched against the
        // current schedule entry.
        ScheduleContent scheduleContent = ScheduleContent.getScheduleContentCurrent();

        Log.i(TAG, "setContentCatch:" + position + " size: " + items.size());
        if (position >= mAdapter.size()) return;
        int p = 0;
        Log.i(TAG, "set setContentCatch: " + position + " size: " + items.size());
        lr.setContentDescription("catchUp");
        adapter.setDataIndex(items.toArray(new DataObject[0]));
        // Only row 0 gets a preselected card here; in row 1 that is done by focusCatch.
        switch (position) {
            case 0:
                boolean found = false;
                // p ends at the match's index in items, counting the leading spacer. In live mode
                // a catch-up matches by string id with the current schedule entry. In VOD a
                // library matches by id with Library.getCurrent().
                for (DataObject at : items) {
                    if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live && scheduleContent != null && at instanceof CatchUp && ((CatchUp) at).getStringId().equals(scheduleContent.getStringId())) {
                        found = true;
                        break;
                    }
                    if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.vod) {
                        Library library = Library.getCurrent();
                        if (library != null && at instanceof Library && ((Library) at).getId() == library.getId()) {
                            found = true;
                            break;
                        }
                    }
                    p++;
                }
                // without a match, the first item after the leading spacer is selected
                if (!found)
                    p = 1;
                Log.i(TAG, "set setContentCatch: " + position + " size: " + items.size() + " position: " + p);
                // Row 0 is selected with card p and no smooth scroll, so the list jumps straight
                // to the matched source.
                ListRowPresenter.SelectItemViewHolderTask task = new ListRowPresenter.SelectItemViewHolderTask(p);
                task.setSmoothScroll(false);
                this.setSelectedPosition(0, false, task);
                break;

        }
    }

    @Override
    protected void onEvent(String name, long param1, Intent param2) {
        super.onEvent(name, param1, param2);
        if ("progress".equals(name) && getSelectedPosition() == 0 && mAdapter != null) {
            ListRow lr = (ListRow) mAdapter.get(0);
            if (lr != null && currentRowViewHolder != null && "content".contentEquals(lr.getContentDescription())) {
                Presenter.ViewHolder c = currentRowViewHolder.getSelectedItemViewHolder();
                if (c instanceof ContentEpisodeSourcePresenter.ContentEpisodeViewHolder)
                    ((ContentEpisodeSourcePresenter.ContentEpisodeViewHolder) c).update();
            }
        }
    }

    /**
     * Selects, in row 1, the first catch-up whose channel_id equals the current channel. The
     * search runs only when a current schedule entry exists; otherwise index 1, the first real
     * card, is chosen. When the row has no data, nothing is selected.
     */
    public void focusCatch() {
        ListRow lr = (ListRow) mAdapter.get(1);
        DataObjectAdapter adapter = (DataObjectAdapter) lr.getAdapter();
        DataObjectAdapter.DataView[] data = (DataObjectAdapter.DataView[]) adapter.getData();
        int p = 0;
        ScheduleContent scheduleContent = ScheduleContent.getScheduleContentCurrent();
        if (data != null) {
            boolean found = false;
            if (scheduleContent != null)
                for (DataObjectAdapter.DataView obj : data) {
                    if (obj.object instanceof CatchUp) {
                        CatchUp catchUp = (CatchUp) obj.object;
                        if (ChannelList.getCurrent() != null && catchUp.channel_id == ChannelList.getCurrent().getId()) {
                            found = true;
                            break;
                        }
                    }
                    // p counts every card passed, spacers included, so on a match it equals the
                    // card's index in the row.
                    p++;
                }
            // without a match, the first item after the leading spacer is selected
            if (!found)
                p = 1;
            Log.i(TAG, "set setContentCatch: " + 1 + " size: " + data.length + " position: " + p);
            ListRowPresenter.SelectItemViewHolderTask task = new ListRowPresenter.SelectItemViewHolderTask(p);
            task.setSmoothScroll(false);
            this.setSelectedPosition(1, false, task);
        }
    }

    /**
     * Row 0 is marked "content" at once, while the episodes load asynchronously. A null parent
     * clears the row without loading.
     */
    public void setContent(Content parent) {
        ListRow lr = (ListRow) mAdapter.get(0);
        lr.setContentDescription("content");
        DataObjectAdapter adapter = (DataObjectAdapter) lr.getAdapter();
        parentContent = parent;
        Log.i(TAG, "setContent: " + (parent == null ? null : parent.name));
        if (parent == null)
            adapter.setData(new DataObject[0]);
        else
            parent.loadEpisodes(new Content.LoaderEpisodesContents() {
                @Override
                public void onLoad(Content[] episodes) {
                    // An empty episode list leaves the row as it was. In live mode nothing is
                    // shown until a schedule entry has been chosen.
                    if (episodes.length == 0) {
                        return;
                    }
                    if (PlaybackObjectType.getPlaybackObjectType() == PlaybackObjectType.live && currentScheduleContent == null)
                        return;
                    // If setContent has since been called for another parent, or the parent was
                    // reset to null, these episodes are dropped and the row keeps what it shows.
                    if (parentContent == null || parentContent.getId() != parent.getId())
                        return;

                    // i is 1-based, so it equals the episode's index after the leading spacer is
                    // added; matching the third episode gives p = 3. With no match, p stays 1, the
                    // first episode.
                    int p = 1;
                    int i = 0;
                    for (Content c : episodes) {
                        i++;
                        // With a schedule selected, the match is by its episode id; otherwise
                        // Content.isCurrent decides. The first match also sends
                        // "select_content_list".
                        if (currentScheduleContent != null) {
                            if (currentScheduleContent.contentEpisode != null && c.getId() == currentScheduleContent.contentEpisode.getId()) {
                                Log.d(TAG, "contentEpisode: " + c.name + " position: " + p);
                                action("select_content_list", c.getId(), c);
                                p = i;
                                break;
                            }
                        } else {
                            if (Content.isCurrent(c.getId())) {
                                Log.d(TAG, "contentEpisode: " + c.name + " position: " + p);
                                action("select_content_list", c.getId(), c);
                                p = i;
                                break;
                            }
                        }
                    }
                    ListRowPresenter.SelectItemViewHolderTask task = new ListRowPresenter.SelectItemViewHolderTask(p);
                    task.setSmoothScroll(false);
                    Log.i(TAG, "episodes: " + episodes.length);
                    List<DataObject> items = new ArrayList<>();
                    items.add(new WidthEmpty(-1, 720));
                    items.addAll(Arrays.asList(episodes));
                    items.add(new WidthEmpty(-2, 720));

                    // The spacers are added only here, after the match, so the positions computed
                    // above already account for the leading one.
                    adapter.setDataIndex(items.toArray(new DataObject[0]));
                    adapter.notifyChangedData();

                    // Selects row 0, and the task then moves to episode p.
                    setSelectedPosition(0, false, task);
                    setSelectedPosition(0, false, task);
                }

                @Override
                public void onError(int code, Message error) {
                    // Load failures are handed to the global error handler; the row keeps whatever
                    // it showed before.
                    GlobalVar.GlobalVars().error(error, 4);
                }
            });
    }

    /**
     * Empties the data of both rows, skipping rows or adapters that are missing; the content
     * descriptions are left as they were.
     */
    protected void restoreState() {
        for (int t = 0; t < 2; t++) {
            ListRow lr = (ListRow) getAdapter().get(t);
            if (lr == null || lr.getAdapter() == null) continue;
            ((DataObjectAdapter) lr.getAdapter()).setDataIndex(new DataObject[0]);
        }
    }
}
