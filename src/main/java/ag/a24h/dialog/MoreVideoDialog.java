/*
 * Shows a full-screen episode list that is hosted by an EpisodeFragment found in the activity's
 * layout. On each show, the video named by the activity intent's "video" extra is loaded again,
 * and each episode's watch history is copied into the matching list item. Pressing up while the
 * first row is selected closes the dialog, and a "hide_mode_video" event cancels it. The fragment
 * is only looked up in onCreate, which runs inside the first super.show(), so the history reload
 * happens only on later shows.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.models.Video;
import ag.a24h.common.EventsHandler;
import ag.a24h.v5.archive.EpisodeFragment;
import ag.common.data.ArrayObjectAdapter;
import ag.common.data.DataObjectAdapter;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.leanback.widget.ListRow;

// Диалог с видео
public class MoreVideoDialog extends EventDialog {
    private static final String TAG = MoreVideoDialog.class.getSimpleName();
    /**
     * Set in onCreate from the activity's fragment manager using the productList id. It stays null
     * until the dialog has been created, and the key handler and reloadData depend on it.
     */
    private EpisodeFragment atvFragment;

    public MoreVideoDialog(EventsHandler activity) {
        super(activity, R.style.full_screen_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, otherwise the
        // call throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_fragment_more_video);

        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            getWindow().getAttributes().windowAnimations = R.style.ScheduleTheme;
            getWindow().setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }

        // The hosting activity must be a FragmentActivity, or this cast fails.
        atvFragment = (EpisodeFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.productList);
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are inspected, and every other action goes straight to default
        // dispatch.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.dispatchKeyEvent(event);
        }
        int keyCode = event.getKeyCode();

        boolean ret = false;
        Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode() +
                " atvFragment position:" + atvFragment.getSelectedPosition() );
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:            // вверх:
                // When up is pressed on the first item, it closes the dialog instead of moving
                // focus. The event is consumed so that default dispatch does not also handle it.
                if (atvFragment.getSelectedPosition() == 0) {
                    dismiss();
                    ret = true;
                }
                break;
        }
        return ret || super.dispatchKeyEvent(event);
    }


    @Override
    public void show() {
        if (atvFragment != null && atvFragment.getAdapter() instanceof ArrayObjectAdapter) {
            Video video = (Video) getActivity().getActivity().getIntent().getSerializableExtra(
                    "video");
            if (video != null) {
                // The load is asynchronous, and onLoad hands the fresh video to reloadData.
                // onError does nothing, so the list keeps its old history.
                Video.one(
                        video.id,
                        new Video.LoaderOne() {
                            public void onLoad(Video video) {
                                reloadData(video);
                            }

                            public void onError(int code, Message message) {

                            }
                        });
            }
        }
        // The dialog is shown whether or not a load was started, and on the first call this is
        // where onCreate runs.
        super.show();
    }

    /**
     * This assumes that row i of the fragment's adapter holds season i. For each episode found by
     * id in its row, the history is replaced only when seconds differ, and only that one item is
     * re-bound. For example, if the item at position 3 has 120 seconds and the loaded episode has
     * 300, the history is copied and notifyItemRangeChanged(3, 1) fires.
     */
    protected void reloadData(Video video) {
        ArrayObjectAdapter arrayObjectAdapter = (ArrayObjectAdapter) this.atvFragment.getAdapter();
        Video.Season[] seasons = video.seasons();
        int i = 0;
        for (Video.Season season : seasons) {
            ListRow listRow = (ListRow) arrayObjectAdapter.get(i);
            DataObjectAdapter dataObjectAdapter = (DataObjectAdapter) listRow.getAdapter();
            for (Video.Episode episode : season.episodes()) {
                // A negative position means the episode is not in this row, and it is skipped.
                int spos = dataObjectAdapter.getPosition(episode.id);
                if (spos >= 0) {
                    Video.Episode episode2 = (Video.Episode) dataObjectAdapter.get(spos);
                    if (episode2 != null) {
                        if (episode2.history.seconds != episode.history.seconds) {
                            episode2.history = episode.history;
                            dataObjectAdapter.notifyItemRangeChanged(spos, 1);
                            Log.i(TAG, "VodPlayerEXOFragment update: " + spos);
                        }
                    }
                }
            }
            i++;
        }
    }

    public void select(Video.Episode episode) {
        atvFragment.select(episode);
    }

    protected void onEvent(String action, long id, Intent data) {
        super.onEvent(action, id, data);
        if ("hide_mode_video".equals(action)) {
            // cancel() runs any cancel listener before dismissing.
            cancel();
        }

    }

}
