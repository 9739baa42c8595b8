/*
 * Full-screen dialog that compares the device time zone with the account's and offers three
 * actions: store the device zone on the account, open the system date settings, or close. showTime
 * describes both zones and, when they already agree by id or by UTC offset, posts timeZoneOk. A
 * "restart" event reruns that check, for example after the user returns from the settings screen.
 * Metrics records the page with the device's raw offset in seconds, and logs the user's choices.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsHandler;
import ag.a24h.holders.SelectHolder;
import ag.a24h.widgets.VerticalList;
import ag.common.models.JObject;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.TimeZone;

public class TimeZoneDialog extends EventDialog {
    /**
     * Static, so it is shared by every instance; timeZoneOk clears it.
     */
    private static boolean firstStart = true;
    private ApiViewAdapter<?> mApiViewAdapter;
    private TimeZone timeZone;
    /**
     * Remembers the metrics page that was current before this dialog's page replaced it.
     */
    private String current_page;
    private VerticalList listVertical;
    private String key = "time_zone_dialog";

    public TimeZoneDialog(EventsHandler activity) {
        super(activity, R.style.full_screen_dialog);
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        timeZone = TimeZone.getDefault();
        current_page = Metrics.getCurrentPage();
        // The raw offset is in milliseconds, so UTC+3 gives 10800000 / 1000 = 10800 seconds.
        Metrics.page(key, timeZone.getRawOffset() / 1000);

        // Any runtime error or OutOfMemoryError while building the view closes the dialog instead
        // of crashing.
        try {
            setContentView(R.layout.dialog_time_zone);
            Window window = this.getWindow();
            if (window != null) {
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                window.setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
            }
            listVertical = findViewById(R.id.listView);
            LinearLayoutManager layoutManagerVertical
                    = new LinearLayoutManager(getContext());
            listVertical.setLayoutManager(layoutManagerVertical);

            showTime();
            list();
        }catch (RuntimeException | OutOfMemoryError e) {
            dismiss();
            e.printStackTrace();
        }
    }

    @Override
    public void cancel() {
        // A zero-valued "cancel" event is logged for the Back key and for the list's last entry,
        // which both come through here.
        Metrics.event("cancel", 0);
        super.cancel();
    }


    private void showTime() {
        // Read again because the user may have changed the zone in settings since the last call.
        timeZone = TimeZone.getDefault();
        ((TextView) findViewById(R.id.name)).setText(getContext().getString(R.string.timezone_error_title));

        TimeZone timeZoneNew = TimeZone.getTimeZone(Users.user.timezone);

        // The resource holds markup, hence Html.fromHtml. The arguments are the device zone's
        // short and long names, then the account zone's short and long names.
        Spanned description = Html.fromHtml(getContext().getString(R.string.timezone_error_description,
                removeGMT(timeZone.getDisplayName(false, TimeZone.SHORT)),
                timeZone.getDisplayName(),
                removeGMT(timeZoneNew.getDisplayName(false, TimeZone.SHORT)),
                timeZoneNew.getDisplayName()
        ));
        ((TextView) findViewById(R.id.description)).setText(description);


        if (Users.user.timezone.equals(timeZone.getID())) {
            if (key.equals(Metrics.getCurrentPage())){
                Metrics.event("fix_device_time", timeZone.getRawOffset() / 1000);
            }
            new Handler().postDelayed(this::timeZoneOk, 10);
        }else if (Users.user.timezone_utcoffset == timeZone.getRawOffset() / 1000) {
            if (key.equals(Metrics.getCurrentPage())){
                Metrics.event("fix_device_time", timeZone.getRawOffset() / 1000);
            }
            new Handler().postDelayed(this::timeZoneOk, 10);
        }

    }

    protected void timeZoneOk() {
        firstStart = false;
    }

    @Override
    protected void onEvent(String event, long code, Intent bundle) {
        super.onEvent(event, code, bundle);
        if ("restart".equals(event)) {
            showTime();
        }

    }

    /**
     * Turns a short name such as "GMT+03:00" into "+03:00".
     */
    private String removeGMT(String gmt) {
        return gmt.replace("GMT", "");
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    private void list() {
        Name[] names = Name.fromStrings(getContext().getResources().getStringArray(R.array.timezone_error_action));
        JObject[] objects = names;

        // On a repeat call, only the data is replaced and the existing adapter is kept.
        if (mApiViewAdapter != null) {
            mApiViewAdapter.setDataSet(names);
            return;
        }
        mApiViewAdapter = new ApiViewAdapter<>(names, (v, data, action) -> {
            // Focus changes are ignored; only clicks trigger an action.
            if (action != FocusType.click) {
                return;
            }
            // the last entry closes the dialog
            if (data.getId() == objects.length - 1) {
                cancel();
            }
            if (data.getId() == 1) {
                // The comparison uses the literal default page name, not key, so after setKey with
                // another name these two events are not sent.
                if ("time_zone_dialog".equals(Metrics.getCurrentPage())){
                    Metrics.event("change_device");
                }
                showNetwork();
            }
            if (data.getId() == 0) {
                if ("time_zone_dialog".equals(Metrics.getCurrentPage())){
                    Metrics.event("fix_time");
                }
                fixTime();
            }
        }, SelectHolder.class, names[0].getId(), true);

        //noinspection ConstantConditions
        listVertical.setAdapter(mApiViewAdapter);

        // Closes any alert from WinTools that is showing, so it does not cover the list. The catch
        // covers dismiss() throwing IllegalArgumentException when that alert's window is already
        // detached.
        try {
            if (WinTools.getAlertDialog() != null && WinTools.getAlertDialog().isShowing()) {
                WinTools.getAlertDialog().dismiss();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        listVertical.requestFocus();
    }

    /**
     * Sends the device zone captured in showTime to the account and closes the dialog on success.
     * Nothing is sent when there is no user.
     */
    private void fixTime() {
        if (Users.user != null) {
            Users.user.timeZone(timeZone,
                    new Users.UserLoad() {
                        @Override
                        public void onLoad(Users data) {

                            TimeZoneDialog.this.dismiss();
                        }

                        @Override
                        public void onError(int code, Message message) {
                            String text = message != null ? message.getMessage() : "";
                            Toast.makeText(getContext(), text.isEmpty() ? getContext().getString(R.string.timezone_error_title) : text, Toast.LENGTH_LONG).show();
                        }
                    }
            );
        }
    }

    private void showNetwork() {
        try {

            // Opens the system date and time settings. This needs the handler to be an Activity;
            // any exception, such as no app handling the intent, is only printed.
            Intent i = new Intent(Settings.ACTION_DATE_SETTINGS);
            ((Activity) activity).startActivityForResult(i, 0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
