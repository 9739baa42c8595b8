/*
 * Shows a push notification as a full-screen dialog with its title, body, icon and a list of
 * actions, and closes it on its own after a configured display time. show(PushNotification) arms
 * the auto-hide timer, shows the dialog so the layout exists, stores the notification and fills
 * the views. The actions run the notification's destination, schedule a reminder alarm, or close.
 * The timer lives in closeHandler, and dismiss removes it so that a manual close stops a pending
 * auto-hide.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.PushNotification;
import ag.a24h.api.platform.Configuration;
import ag.a24h.common.EventsFrame;
import ag.a24h.common.EventsHandler;
import ag.a24h.holders.SelectHolder;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.common.widget.ListVertical;
import ag.counters.Metrics;
import ag.service.AutoStartReceiver;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

public class NotificationDialog extends EventDialog {
    private static final String TAG = NotificationDialog.class.getSimpleName();
    private static int notification_count = 0;

    public static int getNotification_count() {
        return notification_count;
    }

    private ApiViewAdapter mApiViewAdapter;
    private ListVertical listVertical;
    private PushNotification notification;
    /**
     * A new handler is created on each show, and the field is set to null when the timer fires or
     * the dialog is dismissed.
     */
    private Handler closeHandler = new Handler();
    public NotificationDialog(EventsHandler activity) {
        super(activity);
    }

    /**
     * Fires on the handler's thread after the display time. closeHandler is nulled first, so the
     * dismiss that cancel() performs skips removeCallbacks.
     */
    protected Runnable autoHide = () -> {
        closeHandler = null;

        Metrics.event("auto_hide", 0);
        cancel();  // если нечего выбирать, то закрываем
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_notification);

        Window w = getWindow();
        if (w != null) {
            w.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            w.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
        }

        listVertical = (ListVertical) findViewById(R.id.listView);

        LinearLayoutManager verticalManager = new LinearLayoutManager(getContext());
        listVertical.setLayoutManager(verticalManager);
    }

    public void show(PushNotification notification) {
        // Timing starts at this show. The display time is in seconds, and multiplying by 1000L
        // does the math in long, so 15 becomes 15000 ms.
        if (closeHandler != null) closeHandler.removeCallbacks(autoHide);
        closeHandler = new Handler();
        Log.i(TAG, "auto_hide: " + Configuration.getPushOnDisplayTime());
        closeHandler.postDelayed(autoHide, Configuration.getPushOnDisplayTime() * 1000L);
        // The dialog is shown before the views are filled, because the first show inflates the
        // layout through onCreate. The notification must not be null, since its id is read
        // immediately.
        show();
        this.notification = notification;

        Metrics.page("notification_show", this.notification.id);

        loadImage();

        if (findViewById(R.id.name) != null && this.notification.title != null) {
            TextView tv = (TextView) findViewById(R.id.name);
            tv.setText(this.notification.title);
        }
        if (findViewById(R.id.description) != null && this.notification.body != null) {
            TextView tv = (TextView) findViewById(R.id.description);
            tv.setText(this.notification.body);
        }
        actions();
    }

    /**
     * Loads a non-empty icon URL asynchronously into the preview, and otherwise shows the centred
     * logo. An IllegalArgumentException from loading is printed and the image is left as it was.
     */
    private void loadImage() {
        try {
            ImageView image = (ImageView) findViewById(R.id.preview);
            if (image != null) {
                if (notification != null && notification.icon!= null && !notification.icon.isEmpty()) {
                    Picasso.get()
                            .load(notification.icon)
                            .into(image);
                } else {
                    image.setImageDrawable(getContext().getResources().getDrawable(R.drawable.logo_dark_bg));
                    image.setScaleType(ImageView.ScaleType.CENTER);
                }
            }
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Schedules a broadcast to AutoStartReceiver remind_min minutes from now, so 10 gives now +
     * 600000 ms. The notification travels as JSON in the "notification" extra. The data URI
     * carries the notification id, so each id gets its own PendingIntent, and a repeat for the
     * same id replaces the earlier alarm. Nothing is scheduled when there is no current activity.
     */
    protected void remind() {
        Activity activity = WinTools.CurrentActivity();

        if(activity != null){
            Intent itn = new Intent(activity, AutoStartReceiver.class);
            itn.setAction("NOTIFICATION");
            itn.setData(Uri.parse("content://" + WinTools.getContext().getPackageName() + "/notification/" + notification.getId()));
            itn.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            Log.i(TAG, "notification:" + new Gson().toJson(notification));
            itn.putExtra("notification", new Gson().toJson(notification));

            AlarmManager alarmManager = (AlarmManager) activity.getSystemService(activity.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(WinTools.CurrentActivity(), 0, itn, 0);
            int sleep = getContext().getResources().getInteger(R.integer.remind_min);
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000L * 60 * sleep, pendingIntent);
        }
    }

    /**
     * Reads the action labels from resources, and the notification's own action text replaces the
     * first label when present. The handler treats id 0 as run, 1 as remind and values.length - 1
     * as close. Metrics events are sent only while the current page is still notification_show.
     */
    private void actions() {
        String[] actions = getContext().getResources().getStringArray(R.array.notification_action);
        if(notification.action != null){
            actions[0] = notification.action;
        }

        final Name[] values = Name.fromStrings(actions);

        // Later calls only swap the labels, while the first build's handler stays in place.
        if (mApiViewAdapter != null) {
            mApiViewAdapter.setDataSet(values);
            return;
        }
        mApiViewAdapter = new ApiViewAdapter<Name>(
                values,
                (v, o, e) -> {
                    // Focus changes are ignored, and only clicks act.
                    if (e != FocusType.click) return;

                    if (o.getId() == values.length - 1) {
                        // close
                        if("notification_show".equals(Metrics.getCurrentPage())){
                            Metrics.event("cancel", notification.id);
                        }
                        cancel();
                    }
                    if (o.getId() == 1) {
                        // Remind
                        if("notification_show".equals(Metrics.getCurrentPage())){
                            Metrics.event("remind", notification.id);
                        }
                        remind();
                        cancel();
                    }
                    if (o.getId() == 0) {
                        // run action
                        if("notification_show".equals(Metrics.getCurrentPage())){
                            Metrics.event("run", notification.id);
                        }
                        run();
                        // Uses dismiss rather than cancel after running the destination, so no
                        // cancel listener fires.
                        dismiss();
                    }
                },
                SelectHolder.class, values[0].getId(), true);
        if (listVertical != null) listVertical.setAdapter(mApiViewAdapter);
    }

    public void dismiss() {
        // Removes the pending auto-hide so the timer cannot cancel the dialog again after a manual
        // close.
        if(closeHandler != null) closeHandler.removeCallbacks(autoHide);
        closeHandler = null;
        super.dismiss();
    }

    /**
     * Runs the destination against the fragment in messageFragment, which must be an EventsFrame.
     * Nothing happens unless the activity is a FragmentActivity.
     */
    private void run() {
        if(activity instanceof FragmentActivity) {
            EventsFrame currentFragment = (EventsFrame) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.messageFragment);
            notification.destination.run(currentFragment);
        }
    }
}
