/*
 * Lists playback history entries for a video and reports the one the user picks. show() stores the
 * listener, the video and a copy of the list with one default History appended. It then shows the
 * dialog and fills in the title and list. A pick arrives as a play_history event, which calls the
 * listener and dismisses the dialog.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.models.Video;
import ag.a24h.api.models.system.History;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.adapter.ContinueAdapter;
import ag.a24h.widgets.VerticalList;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

public class ContinueDialog extends EventDialog {
    private static final String TAG = "ContinueDialog";

    public interface OnSelectListener{
        void onSelect(History history);
    }

    private OnSelectListener onSelectListener;
    private Video video;
    private History[] list;

    public ContinueDialog(EventsHandler context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_continue_dialog);
        init();

        Window window = getWindow();
        if( window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(R.color.transparent);
        }

        findViewById(R.id.btnCancel).setOnClickListener((View view)->
                cancel()
        );
    }

    /**
     * Runs after super.show(), because the views exist only once onCreate has set the content;
     * each call builds a new ContinueAdapter over list.
     */
    private void showDataVideo(){
        if( video != null){
            if( findViewById(R.id.title) != null){
                ((TextView) findViewById(R.id.title)).setText(video.name);
            }
        }
        VerticalList listVertical = findViewById(R.id.listView);
        if( activity != null && listVertical != null) {
            listVertical.setLayoutManager(new LinearLayoutManager((Context) activity));
            ContinueAdapter mApiViewAdapter = new ContinueAdapter(list);
            listVertical.setAdapter(mApiViewAdapter);
        }

    }

    @Override
    protected void onEvent(String action, long value, Intent intent) {
        super.onEvent(action, value, intent);
        if ("play_history".equals(action)){
            // The History comes from the intent's obj extra; the dialog dismisses even when no
            // listener is set.
            if( onSelectListener != null) onSelectListener.onSelect((History) intent.getSerializableExtra("obj"));
            dismiss();
        }
    }

    public void show(Video video, History[] list, OnSelectListener onSelectListener){
        this.onSelectListener = onSelectListener;
        this.video = video;
        // Copies into an array one element longer and puts a default-constructed History last, so
        // three entries become four rows.
        this.list = new History[list.length + 1];
        System.arraycopy(list, 0, this.list, 0, list.length);
        this.list[list.length] = new History();
        super.show();
        showDataVideo();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only logs the id of the focused view; key handling itself is left to the default.
        View view = getCurrentFocus();
        if( view != null){
            Log.i(TAG,"focus:"+view.getId());
        }
        return super.dispatchKeyEvent(event);
    }
}
