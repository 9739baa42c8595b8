/*
 * Shows a full-screen gift or subscription notice whose layout and texts depend on the gift task
 * and subscription passed in through the setters. Both setters must run before the dialog is
 * created, because onCreate reads them once to pick the layout and fill the texts; later calls
 * don't change what is shown. Cancelling sets isCancel, while the next button dismisses normally.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.Managers.GiftManager;
import ag.a24h.R;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.common.data.DataObject;
import ag.common.tools.TimeFunc;
import ag.common.tools.Vendor;

import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class GiftDialog extends EventDialog {
    private static final String TAG = "GiftDialog";
    protected Button button;

    private DataObject subscription;

    public void setSubscription(DataObject subscription) {
        this.subscription = subscription;
    }

    private GiftManager.GiftTask giftTask;

    public void setGiftTask(GiftManager.GiftTask giftTask) {
        this.giftTask = giftTask;
    }

    public GiftDialog(EventsHandler context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layout = R.layout.dialog_gift;
        // Without a gift task the default gift layout is used; a task supplies its own layout
        // resource.
        if (giftTask != null) layout = giftTask.getRes();
        setContentView(layout);
        // Cancelling sets isCancel, which a plain dismiss through the button leaves unset.
        setOnCancelListener((dialog) -> isCancel = true );

        Window window = getWindow();
        if (window!=null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setWindowAnimations(R.style.EpgDialogTheme2);
        }
        button = findViewById(R.id.nextButton);

        // A task layout may have no next button, so the dialog still shows without one.
        if (button != null) {
            button.requestFocus();
            button.setOnClickListener(view -> dismiss());
        }

        Log.i(TAG, "Task: "+(giftTask != null ? giftTask.getName() : null));

        if (giftTask != null) {
            // The Xiaomi task swaps the message text unless Vendor.isXiaomi() returns 3, and it
            // never fills the date field.
            if ("Xiaomi".equals(giftTask.getName())) {
                if (Vendor.isXiaomi() != 3) {
                    TextView mesage = (TextView) findViewById(R.id.message);
                    mesage.setText(R.string.xiaome_message_3);
                }
            } else {
                // A Subscription shows its parsed end time, and a Purchase shows the start time of
                // its linked subscription, skipped when that is null. Any other object leaves the
                // date field as the layout has it.
                if (subscription instanceof Subscription) {
                    Subscription sub = (Subscription) subscription;
                    String date = TimeFunc.dayHumanFormat().format(TimeFunc.parse(sub.endAt));
                    ((TextView) findViewById(R.id.stopAt)).setText(date);
                }
                if (subscription instanceof Purchase) {
                    Purchase p = (Purchase) subscription;
                    if (p.getSubscription() != null) {
                        String date = TimeFunc.dayHumanFormat().format(p.getSubscription().startAt);
                        ((TextView) findViewById(R.id.stopAt)).setText(date);
                    }
                }
            }
        }
    }
}
