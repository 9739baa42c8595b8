/*
 * Shows a schedule's program with Play and More buttons. newInstance puts id and type in the
 * arguments, which onCreateView reads before inflating the layout. The "showProductDetail" event
 * then calls load, which fetches the schedule by id and writes the program name into the title.
 * Play works only once a schedule has loaded, while More raises "show_main" with the id at any
 * time.
 */
package ag.a24h.preview;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Schedule;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsHandler;
import ag.common.data.DataLongObject;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * The broadcast opened from the launcher's preview channel (PreviewActivity): on
 * "showProductDetail" it loads the schedule (GET schedules/<id>) and shows its program; "Play"
 * raises "playGuide" with it, "Open the application" raises "show_main".
 */
public class ProgramFragment extends Base24hFragment {
    private final static String TAG = ProgramFragment.class.getSimpleName();

    /**
     * Schedule id, taken from the arguments and replaced by any nonzero event value.
     */
    protected long id;
    protected int type;
    /**
     * Null until a load succeeds; Play does nothing while it is null.
     */
    protected Schedule schedule;
    protected TextView title;
    protected TextView description;

    public static ProgramFragment newInstance(long id, int type) {
        ProgramFragment fragment = new ProgramFragment();
        Bundle args = new Bundle();
        args.putLong("id", id);
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            id = getArguments().getLong("id");
            type = getArguments().getInt("type");
        }
        mMainView = inflater.inflate(R.layout.fragment_program_preview, container, false);
        init();
        title = mMainView.findViewById(R.id.title);
        description = mMainView.findViewById(R.id.description);
        View play = mMainView.findViewById(R.id.btnPlay);
        // The activity must be an EventsHandler to receive "playGuide"; otherwise the click is
        // ignored.
        play.setOnClickListener(v -> {
            if (schedule != null && getActivity() instanceof EventsHandler)
                ((EventsHandler) getActivity()).callMain("playGuide", schedule.getId(), schedule);
        });
        mMainView.findViewById(R.id.btnMore).setOnClickListener(v -> action("show_main", id));
        mMainView.findViewById(R.id.productList).setVisibility(View.GONE);
        play.requestFocus();
        return mMainView;
    }

    protected void load() {
        // The id goes into the path as an unsigned decimal, so a negative long is sent as its
        // unsigned value rather than with a minus sign.
        DataSource.call(new String[]{"schedules", DataLongObject.toUnsignedString(id)}, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(String body) {
                try {
                    // On bad JSON the assignment never happens, so any schedule loaded earlier
                    // stays and the title is not changed.
                    schedule = new Gson().fromJson(body, Schedule.class);
                } catch (JsonSyntaxException e) {
                    Log.i(TAG, "schedule: " + e);
                    return;
                }
                if (schedule != null && schedule.program != null && title != null) {
                    title.setText(schedule.program.name);
                }
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2L);
            }
        }, null);
    }

    @Override
    public boolean focus() {
        // False before the view exists or when the Play button cannot take focus.
        return mMainView != null && mMainView.findViewById(R.id.btnPlay).requestFocus();
    }

    @Override
    protected void onEvent(String event, long value, Intent intent) {
        super.onEvent(event, value, intent);
        if ("showProductDetail".equals(event)) {
            // A zero value reloads the id already held.
            if (value != 0) id = value;
            load();
        }
    }
}
