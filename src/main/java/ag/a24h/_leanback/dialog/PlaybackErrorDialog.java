/*
 * Shows a full-screen playback error screen with three action buttons and turns the chosen button
 * into action events. onCreate inflates the layout, marks "playback_error" as the metrics page and
 * fills the error and support texts. It then loads the button labels into the ButtonsScrollList
 * fragment found through the host activity, calls setup to wire the listeners, and calls focus to
 * put focus on the first button. dismiss removes that fragment before closing, and onEvent closes
 * the dialog on several app events.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.ButtonsScrollList;
import ag.a24h._leanback.dialog.presenter.ButtonPresenter;
import ag.a24h._leanback.playback.PlaybackManagerFragment;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.dialog.EventDialog;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

public class PlaybackErrorDialog extends EventDialog {
    private static final String TAG = "ErrorDialog";
    protected TextView error;
    protected TextView support;
    protected ImageView icon;
    protected FrameLayout focus;
    protected ButtonsScrollList buttonsList;
    private Name message;
    private String page;

    public PlaybackErrorDialog(EventsHandler context) {
        super(context);
    }

    /**
     * Must be called before the dialog is created, because onCreate copies the name into the error
     * text, and only when it is not null.
     */
    public void setMessage(Name m) {
        message = m;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_playback_error);
        Log.i(TAG, "onCreate:");
        page = Metrics.getCurrentPage();
        // Later checks compare the current page with "playback_error", so the focus metrics in
        // setup and the page restore in onEvent depend on this call.
        Metrics.pageIndex("playback_error");
        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getWindow().setBackgroundDrawableResource(R.color.MenuDialogThemeColor );
        }
        // The list fragment is looked up through the host activity's fragment manager, and dismiss
        // removes it from that same manager.
        buttonsList = (ButtonsScrollList) ((FragmentActivity) activity)
                .getSupportFragmentManager()
                .findFragmentById(R.id.buttonList);

        icon = findViewById(R.id.error_icon);
        focus = findViewById(R.id.focus);
        support = findViewById(R.id.support);
        error = findViewById(R.id.error);
        support.setText(icon.getResources().getString(R.string.support_playback_error, Users.Network.support()));
        if (message != null)
            error.setText(message.name);

        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);

        // Each string of R.array.playback_error_action becomes one button. Both handlers read the
        // button's id as 0 for restart, 1 for main and 2 for finish.
        Name[] errors = Name.fromStrings(getContext().getResources().getStringArray(R.array.playback_error_action));
        DataObjectAdapter adapter = new DataObjectAdapter(new ButtonPresenter());
        adapter.setData(errors);
        buttonsList.setAdapter(adapter);
        // 159 scaled units is three rows of the 53-unit step that the focus frame moves by in
        // setup.
        buttonsList.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal(159);
        setup();
        focus(0);
    }

    protected void focus(int k) {
        // Retries at most 100 times, 10 ms apart (about one second in all), until the first
        // button's view holder exists and already holds or can take focus. For example, if the
        // holder is laid out by the fourth try, focus lands after about 30 ms.
        if (k < 100) {
            if (buttonsList != null) {
                RecyclerView.ViewHolder holder = buttonsList.getVerticalGridView().findViewHolderForAdapterPosition(0);
                if (holder != null && (holder.itemView.isFocused() || holder.itemView.requestFocus()))
                    return;
            }
            new Handler().postDelayed(() -> focus(k + 1), 10);
        }
    }

    protected void setup() {
        if (buttonsList != null) {
            buttonsList.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof Name) {
                    // The focus frame follows the selected button at 53 scaled units per id, so id
                    // 2 moves it to scaleVal(106) over 300 ms.
                    focus.animate()
                            .translationY(GlobalVar.scaleVal(((Name) item).getId() * 53L))
                            .setDuration(300)
                            .start();

                    if ("playback_error".equals(Metrics.getCurrentPage()))
                        switch ((int) ((Name) item).getId()) {
                            case 0:
                                Metrics.event("focus_restart");
                                break;
                            case 1:
                                Metrics.event("focus_main");
                                break;
                            case 2:
                                Metrics.event("focus_finish");
                                break;
                        }
                }
            });
            buttonsList.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof Name) {
                    switch ((int) ((Name) item).getId()) {
                        case 0:
                            Metrics.event("click_restart");
                            action("restart_playback_error", 0);
                            dismiss();
                            break;
                        case 1:
                            Metrics.event("click_main");
                            // When exit is allowed the player is hidden, and otherwise playback is
                            // restarted.
                            if (PlaybackManagerFragment.allowExit)
                                action("hide_playback", 0);
                            else
                                action("restart_playback", 0);
                            dismiss();
                            break;
                        case 2:
                            Metrics.event("click_finish");
                            // The dialog closes first. Only when exit is allowed does the activity
                            // finish, 100 ms later, with the exit_app result code; otherwise
                            // playback restarts.
                            dismiss();
                            if (PlaybackManagerFragment.allowExit) {
                                new Handler().postDelayed(() -> {
                                    activity.getActivity().setResult(ActivityResult.exit_app.index());
                                    activity.getActivity().finish();
                                }, 100);
                            } else
                                action("restart_playback", 0);
                            break;
                    }
                }
            });
            buttonsList.getVerticalGridView().requestFocus();
        }
    }

    @Override
    protected void onEvent(String event, long dummy, Intent data) {
        super.onEvent(event, dummy, data);
        switch (event) {
            case "hidePreview":
                // A hidden preview counts as a start of play only while the dialog has not been
                // cancelled.
                if (isCancel() == false) {
                    Metrics.event("start_play");
                    dismiss();
                }
                break;
            case "start_play":
                dismiss();
                break;
            case "open_deeplink":
            case "cancel_error":
                cancel();
                break;
            case "on_activity_result":
                if (isShowing()) {
                    // Restores "playback_error" as the metrics page when another screen returned a
                    // result while this dialog is still showing.
                    if ("playback_error".equals(Metrics.getCurrentPage()) == false)
                        Metrics.back("playback_error");
                }
                break;
            case "full_screen":
                // Only a full_screen event with value 0 cancels the dialog.
                if (dummy == 0)
                    cancel();
                break;
        }
    }

    @Override
    public void dismiss() {
        if (getActivity() != null)
            try {
                if ((FragmentActivity) getActivity() != null) {
                    FragmentManager fragmentManager = ((FragmentActivity) getActivity()).getSupportFragmentManager();
                    buttonsList = (ButtonsScrollList) fragmentManager.findFragmentById(R.id.buttonList);
                    fragmentManager.beginTransaction().remove(buttonsList).commitAllowingStateLoss();
                }
            } catch (NullPointerException | ClassCastException exception) {
                exception.printStackTrace();
            }
        super.dismiss();
    }
}
