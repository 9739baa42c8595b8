/*
 * A small exit menu offering home screen, exit or cancel. Only cancel reports the back-page
 * metric, because the other two buttons dismiss rather than cancel.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.common.EventsHandler;
import ag.counters.Metrics;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;

public class MoreExitDialog extends EventDialog{
    private static final String TAG = "ContinueDialog";

    public MoreExitDialog(EventsHandler activity) {
        super(activity);

        Metrics.pageIndex("more_exit");

        // Runs only on cancel(), from the cancel button or the back key, and not on dismiss().
        setOnCancelListener(dialog -> Metrics.backPage(0));
    }

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_more_exit);
        init();
        Window win= this.getWindow();
        if (win != null) {
            win.setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            win.setBackgroundDrawableResource(R.color.transparent);
        }
        findViewById(R.id.all_button).setOnClickListener(v -> {
            Metrics.event("start_home", 0);
            // The two-argument action sends "start_home" and "show_main" through the handler's
            // callMain, with the dismissal between them.
            action("start_home",0);
            dismiss();
            action("show_main", 0);
        });

        findViewById(R.id.exit_button).setOnClickListener(v -> {
            Metrics.event("exit", 0);
            // After posting exit and dismissing, the host is finished, which needs the handler to
            // be an Activity.
            action("exit",0);
            dismiss();
            ((Activity) activity).finish();
        });

        findViewById(R.id.cancel_button).setOnClickListener(view -> cancel());

    }

}
