/*
 * Lists either the current audio tracks or the subtitle tracks to choose from; the audio flag
 * decides which when onCreate builds the adapter. A choice comes back as a "play_language" or
 * "play_subtitle" event, which logs a metric and closes the dialog. Every dismissal reports a
 * return to "play".
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.adapter.LanguageAdapter;
import ag.a24h.widgets.VerticalList;
import ag.counters.Metrics;
import ag.service.PlaybackOptions;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

public class LanguageFragment extends EventDialog  {
    private static final String TAG = LanguageFragment.class.getSimpleName();
    /**
     * Read once in onCreate, so it must be set before the first show; showSubtitle() clears it and
     * then shows.
     */
    private boolean audio = true;

    LanguageFragment(EventsHandler activity) {
        super(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Metrics.pageIndex("audio_language");
        setContentView(R.layout.dialog_language);
        init();

        Window win = this.getWindow();
        if (win != null) {
            win.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            win.setBackgroundDrawableResource(R.color.transparent);
        }
        VerticalList listView = (VerticalList) findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(activity.getActivity()));
        if (audio) {
            listView.setAdapter(new LanguageAdapter(PlaybackOptions.getAudioTracks()));
        }
        else {
            // Subtitle tracks use the same adapter, with the extra false argument.
            listView.setAdapter(new LanguageAdapter(PlaybackOptions.getSubtitleTracks(), false));
        }

        ((TextView) findViewById(R.id.title)).setText(R.string.dialog_language);
        // The cancel button dismisses rather than cancels, so isCancel stays false.
        findViewById(R.id.btnCancel).setOnClickListener(view -> dismiss());
    }

    public void showSubtitle() {
        audio = false;
        super.show();
    }

    @Override
    protected void onEvent(String event, final long value, Intent data) {
        super.onEvent(event, value, data);

        switch (event) {
            case "play_subtitle":
                Metrics.pageIndex("select_subtitle_language");
                Log.i(TAG, "play_subtitle:" + value);

                dismiss();
                break;
            case "play_language":
                Metrics.pageIndex("select_audio_language");

                Log.i(TAG, "play_language:" + value);
                dismiss();
                 break;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Sent after the base dismiss, on every close path, including a track choice.
        Metrics.back("play");
    }
}
