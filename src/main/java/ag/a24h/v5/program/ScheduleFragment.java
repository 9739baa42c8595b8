package ag.a24h.v5.program;

import ag.a24h._leanback.common.AtvFragment;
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
 * Broadcasts of one program (ScheduleDialog, ProgramActivity): a row of schedule cards. A click
 * raises "play_schedule" with the schedule.
 */
public class ScheduleFragment extends AtvFragment {
    private final static String TAG = ScheduleFragment.class.getSimpleName();

    protected DataObjectAdapter schedules;
    protected Program program;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        init();
        ArrayObjectAdapter rows = new ArrayObjectAdapter(new ListRowPresenter());
        schedules = new DataObjectAdapter(new CardPresenterSelector());
        rows.add(new ListRow(new HeaderItem(0, ""), schedules));
        setAdapter(rows);
        setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
            if (item instanceof Schedule)
                action("play_schedule", ((Schedule) item).getId(), (Schedule) item);
        });
        return view;
    }

    /**
     * Shows the broadcasts of program (the given one selected).
     */
    public void select(Program program, Schedule schedule) {
        this.program = program;
        setData(schedule == null ? new DataObject[0] : new DataObject[]{schedule});
    }

    public void setData(DataObject[] data) {
        if (schedules != null) schedules.setData(data);
    }
}
