/*
 * Opens a program page. It takes the program from the "schedule" extra when that extra carries one
 * and otherwise creates a new Program, then sets the id from "program_id" when that extra is not
 * 0. ScheduleFragment loads the program's broadcasts and reports back through call(). "loadData"
 * fills the title and description from the program of the first loaded schedule, and
 * "play_schedule" starts the player for an available schedule.
 */
package ag.a24h.v5.program;

import ag.a24h.R;
import ag.a24h.api.models.Program;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.EventsActivity;
import ag.common.models.JObject;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * Program page (extra "program_id", optional "schedule"): title, description and the broadcasts
 * (ScheduleFragment); a broadcast that has begun plays in ActivityManager.playActivity (action
 * PLAYBACK, extras "schedule", "channel_id", "timestamp").
 */
public class ProgramActivity extends EventsActivity {
    private final static String TAG = ProgramActivity.class.getSimpleName();

    protected ScheduleFragment scheduleFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive);
        // 0 when the extra is absent; the program id from the schedule, or the default of a new
        // Program, is then kept.
        long programId = getIntent().getLongExtra("program_id", 0);
        Metrics.page("program", programId);
        findViewById(R.id.btnPlay).setVisibility(View.GONE);
        Schedule schedule = getIntent().getSerializableExtra("schedule") instanceof Schedule
                ? (Schedule) getIntent().getSerializableExtra("schedule") : null;
        // When the schedule carries a program, that same object is used and its id may be
        // overwritten just below.
        Program program = schedule != null && schedule.program != null ? schedule.program : new Program();
        if (programId != 0) program.id = programId;
        scheduleFragment = new ScheduleFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.productList, scheduleFragment)
                .commitNow();
        scheduleFragment.select(program, schedule);
    }

    @Override
    public void call(String event, long value, JObject obj) {
        super.call(event, value, obj);
        // The header is filled only after the load, because the extras may give only the program
        // id; it reads the first schedule's program.
        if ("loadData".equals(event) && scheduleFragment.getSchedules().length > 0) {
            Program program = scheduleFragment.getSchedules()[0].program;
            if (program != null) {
                ((TextView) findViewById(R.id.title)).setText(program.name);
                ((TextView) findViewById(R.id.description)).setText(program.description);
            }
        }
        // Unavailable schedules and a missing player activity make the click do nothing.
        if ("play_schedule".equals(event) && obj instanceof Schedule && ((Schedule) obj).isAvailable()
                && ActivityManager.playActivity != null) {
            Schedule schedule = (Schedule) obj;
            Intent intent = new Intent(this, ActivityManager.playActivity);
            intent.setAction("PLAYBACK");
            // The schedule is passed as its string id, not as the object.
            intent.putExtra("schedule", schedule.getStrId());
            intent.putExtra("channel_id", schedule.channel_id);
            intent.putExtra("timestamp", schedule.timestamp);
            startActivityForResult(intent, 1);
        }
    }
}
