/*
 * Shows one row of schedule cards for a program. onCreateView builds that row and its adapter.
 * select stores the program and asks Schedule.program for its broadcasts; on success the callback
 * keeps the list, shows it, selects the requested schedule when it is present and raises
 * "loadData" with the count. A failed load or a null program raises "loadDataError" instead.
 */
package ag.a24h.v5.program;

import ag.a24h._leanback.common.AtvFragment;
import ag.a24h.api.Message;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.widgets.CardPresenterSelector;
import ag.common.data.ArrayObjectAdapter;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;

/**
 * Broadcasts of one program (ScheduleDialog, ProgramActivity): a row of schedule cards loaded
 * from programs/<id>/schedules, then "loadData" (or "loadDataError"). A click raises
 * "play_schedule" with the schedule.
 */
public class ScheduleFragment extends AtvFragment {
    private final static String TAG = ScheduleFragment.class.getSimpleName();

    protected DataObjectAdapter schedules;
    protected Program program;
    /**
     * It starts empty rather than null, so callers can check the length before any load has
     * finished.
     */
    protected Schedule[] loaded = new Schedule[0];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        init();
        ArrayObjectAdapter rows = new ArrayObjectAdapter(new ListRowPresenter());
        schedules = new DataObjectAdapter(new CardPresenterSelector());
        // This is the only row, so a selection always targets row 0.
        rows.add(new ListRow(new HeaderItem(0, ""), schedules));
        setAdapter(rows);
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof Schedule)
                action("play_schedule", ((Schedule) item).getId(), (Schedule) item);
        });
        return view;
    }

    public Schedule[] getSchedules() {
        return loaded;
    }

    /**
     * Loads the broadcasts of program and shows them, the given one selected.
     */
    public void select(Program program, Schedule schedule) {
        this.program = program;
        if (program == null) {
            // The value here is 0, while a failed load passes its error code.
            action("loadDataError", 0);
            return;
        }
        Schedule.program(program.id, new Schedule.Loader() {
            @Override
            public void onLoad(Schedule[] list) {
                // loaded is kept even when the adapter doesn't exist yet, so getSchedules is right
                // before the view is made.
                loaded = list;
                setData(list);
                // The position is looked up by id and is -1 when the given schedule is not among
                // those loaded; in that case the selection is left alone.
                if (schedule != null && schedules != null && schedules.getPosition(schedule.getId()) >= 0)
                    setSelectedPosition(0, true, new ListRowPresenter.SelectItemViewHolderTask(schedules.getPosition(schedule.getId())));
                // Raised after the data and selection are set, so handlers reading getSchedules
                // see the new list; the value is the count, e.g. 3 for three broadcasts.
                action("loadData", list.length);
            }

            @Override
            public void onError(int code, Message message) {
                action("loadDataError", code);
            }
        });
    }

    public void setData(DataObject[] data) {
        // Before onCreateView, schedules is null and the data is dropped from the view; only
        // loaded keeps it.
        if (schedules != null) schedules.setData(data);
    }
}
