package ag.a24h.v5.program;

import ag.a24h.R;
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
 * (ScheduleFragment); a broadcast plays in ActivityManager.playActivity (action PLAYBACK, extra
 * "schedule").
 */
public class ProgramActivity extends EventsActivity {
    private final static String TAG = ProgramActivity.class.getSimpleName();

    protected ScheduleFragment scheduleFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive);
        long programId = getIntent().getLongExtra("program_id", 0);
        Metrics.page("program", programId);
        findViewById(R.id.btnPlay).setVisibility(View.GONE);
        Schedule schedule = getIntent().getSerializableExtra("schedule") instanceof Schedule
                ? (Schedule) getIntent().getSerializableExtra("schedule") : null;
        if (schedule != null && schedule.program != null)
            ((TextView) findViewById(R.id.title)).setText(schedule.program.name);
        scheduleFragment = new ScheduleFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.productList, scheduleFragment)
                .commitNow();
        if (schedule != null) scheduleFragment.select(schedule.program, schedule);
    }

    @Override
    public void call(String event, long value, JObject obj) {
        super.call(event, value, obj);
        if ("play_schedule".equals(event) && obj instanceof Schedule && ActivityManager.playActivity != null) {
            Intent intent = new Intent(this, ActivityManager.playActivity);
            intent.setAction("PLAYBACK");
            intent.putExtra("schedule", ((Schedule) obj).getStrId());
            startActivityForResult(intent, 1);
        }
    }
}
