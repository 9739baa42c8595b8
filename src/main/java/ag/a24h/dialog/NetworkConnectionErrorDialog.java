/*
 * Shows a full-screen dialog for two cases: a lost connection (showConnectError) and a required
 * app update (needUpdate). Each entry point records a Metrics page and shows the dialog, which
 * inflates the layout on the first show. It then replaces the title and description and fills the
 * vertical list with actions from a string-array resource. Both cases share one ApiViewAdapter
 * field; it is rebuilt when the case changes, and later builds of the same case only swap the
 * data set. Every dismiss reports a back page to Metrics.
 */
package ag.a24h.dialog;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsHandler;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.holders.SelectHolder;
import ag.a24h.widgets.VerticalList;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.FocusType;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

public class NetworkConnectionErrorDialog extends EventDialog {

    private VerticalList listVertical;
    private ApiViewAdapter<?> mApiViewAdapter;
    private boolean updateActions;
    /**
     * Holds the Metrics page key last set here: "network_error", "connect_error" or "need_update".
     */
    private String keyError = "";

    public NetworkConnectionErrorDialog(EventsHandler activity) {
        super(activity, R.style.full_screen_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            setContentView(R.layout.dialog_network_connection_error);

            if (getWindow() != null) {
                getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                getWindow().setBackgroundDrawableResource(R.color.MenuDialogThemeColor);
            }

            listVertical = (VerticalList) findViewById(R.id.listView);

            LinearLayoutManager verticalManager = new LinearLayoutManager(getContext());
            listVertical.setLayoutManager(verticalManager);

            // The resource text is parsed as HTML so that its markup renders styled;
            // showConnectError later replaces it.
            Spanned text = Html.fromHtml(((Activity) activity).getString(R.string.network_error_connection));

            TextView name = (TextView) findViewById(R.id.description);
            name.setText(text);

        } catch (RuntimeException | OutOfMemoryError | ClassCircularityError e) {
            dismiss();
            e.printStackTrace();
        }
    }

    /**
     * Builds the connection-error actions. The click handler compares ids with positions: id 0
     * rechecks the network, id 1 opens Wi-Fi settings, and the id equal to values.length - 1 exits
     * the app. With three entries these are ids 0, 1 and 2.
     */
    private void list() {
        String[] action = getContext().getResources().getStringArray(R.array.network_error_action);

        final Name[] values = Name.fromStrings(action);

        // Once a connection adapter exists, only its data changes, and its click handler stays
        // in place.
        if (mApiViewAdapter != null && !updateActions) {
            mApiViewAdapter.setDataSet(values);
            return;
        }
        updateActions = false;
        mApiViewAdapter = new ApiViewAdapter<Name>(
                values,
                (v, o, e) -> {
                    // Non-click focus changes are only counted in Metrics with the item id.
                    if (e != FocusType.click) {
                        Metrics.event("focus", o.getId());
                        return;
                    }
                    if (o.getId() == values.length - 1) {
                        Metrics.event("click", o.getId());
                        // The dialog is closed first, then the exit_app result index is set for
                        // whoever started the activity, and the activity finishes.
                        dismiss();

                        ((Activity) activity).setResult(ActivityResult.exit_app.index());
                        ((Activity) activity).finish();
                    }
                    if (o.getId() == 1) {
                        showNetwork();
                    }
                    if (o.getId() == 0) {
                        // Sends the recheck_network event with id 0 and then closes the dialog.
                        action("recheck_network", 0);
                        dismiss();
                    }
                },
                SelectHolder.class, values[0].getId(), true);

        if (listVertical != null) listVertical.setAdapter(mApiViewAdapter);

        // Any other alert dialog tracked by WinTools is closed so that it does not cover this
        // list. An IllegalArgumentException from that dismiss is printed and ignored.
        try {
            if (WinTools.getAlertDialog() != null && WinTools.getAlertDialog().isShowing()) {
                WinTools.getAlertDialog().dismiss();
            }
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
        }
        // Focus goes to the list so that D-pad selection works at once.
        if (listVertical != null) listVertical.requestFocus();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // This runs after every close and pairs with the pageIndex calls made when showing.
        Metrics.backPage(0);
    }

    private void showNetwork() {
        try {
            keyError = "network_error";
            Metrics.pageIndex(keyError);
            // Opens the system Wi-Fi settings with request code 0, so the result returns to the
            // activity. Any exception, such as no matching settings screen, is printed and
            // ignored.
            Intent intentNetwork = new Intent("android.settings.WIFI_SETTINGS");
            ((Activity) activity).startActivityForResult(intentNetwork, 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showConnectError() {
        // The page is recorded only when Metrics is not already on connect_error, so repeated
        // calls do not index it again.
        if (!"connect_error".equals(Metrics.getCurrentPage())) { // только если это не страница
            keyError = "connect_error";
            Metrics.pageIndex(keyError);
        }
        // show() must come before list() and the view lookups, because the first show inflates the
        // layout.
        show();
        list();

        Spanned text = Html.fromHtml(((Activity) activity).getString(R.string.auth_error_connection));
        if (findViewById(R.id.description) != null) {
            TextView name = (TextView) findViewById(R.id.description);
            name.setText(text);
        }
        if (findViewById(R.id.name) != null) {
            TextView name = (TextView) findViewById(R.id.name);
            name.setText(((Activity) activity).getString(R.string.auth_error_connection_title));
            // Backing out of the dialog triggers the same recheck as the first action. This
            // listener is only set when the name view exists.
            setOnCancelListener(dialog -> {
                action("recheck_network", 0);
            });
        }
    }

    /**
     * Receives the id of the chosen update action; the last item never reaches it.
     */
    public interface SelectCallback {
        void action(long id);
    }

    /**
     * Compares version with R.integer.ver and picks the wording by whether the version is newer
     * and whether a market is available. Both texts are format strings taking version and the
     * current ver. For example, with ver 50, version 52 uses the update message and version 50
     * uses the reinstall message.
     */
    public void needUpdate(int version, SelectCallback action) {
        keyError = "need_update";
        Metrics.pageIndex(keyError);
        show();

        TextView name = (TextView) findViewById(R.id.name);
        name.setText(((Activity) activity).getString(R.string.app_update_title));

        // There is no market for the WildRed vendor or when the market_exist resource is false.
        boolean hasMarket = !Vendor.isWildRed() && (((Activity) activity).getResources().getBoolean(R.bool.market_exist));

        Spanned text = Html.fromHtml(((Activity) activity).getString(hasMarket ? R.string.app_update_message2 : R.string.app_update_no_market,
                version,
                ((Activity) activity).getResources().getInteger(R.integer.ver)
        ));
        if (version <= ((Activity) activity).getResources().getInteger(R.integer.ver)) {
            text = Html.fromHtml(((Activity) activity).getString(hasMarket ? R.string.app_reinstall_message2 : R.string.app_reinstall_no_market,
                    version,
                    ((Activity) activity).getResources().getInteger(R.integer.ver)));
        }

        TextView name2 = (TextView) findViewById(R.id.description);
        name2.setText(text);

        updateList(version, action, hasMarket);
    }

    /**
     * Uses the same ver boundary as needUpdate, so the action list always matches the message. An
     * installed ver at or above newVersion gives reinstall actions; otherwise the update actions
     * are used, each with a market or no-market variant.
     */
    private void updateList(int newVersion, SelectCallback action, boolean hasMarket) {
        // по умолчанию это
        int resId = R.array.update_action;
        if (((Activity) activity).getResources().getInteger(R.integer.ver) >= newVersion) {
            // но может быть и так, тогда и текст выше тоже исправиться
            resId = hasMarket ? R.array.reinstall_action : R.array.reinstal_action_no_market;
        } else {
            if (!hasMarket) resId = R.array.update_action_no_market;
        }
        String[] action1 = getContext().getResources().getStringArray(resId);
        final Name[] values = Name.fromStrings(action1);
        if (mApiViewAdapter != null && updateActions) {
            mApiViewAdapter.setDataSet(values);
            return;
        }
        updateActions = true;
        mApiViewAdapter = new ApiViewAdapter<Name>(
                values,
                (v, o, e) -> {
                    if (e != FocusType.click) {
                        Metrics.event("focus", o.getId());
                        return;
                    }
                    // The last item only cancels and records no click event. Every other item is
                    // counted and passed to the caller's callback with its id.
                    if (o.getId() == values.length - 1) {
                        cancel();
                    } else {
                        Metrics.event("click", o.getId());
                        action.action(o.getId());
                    }
                },
                SelectHolder.class, values[0].getId(), true);
        listVertical.setAdapter(mApiViewAdapter);

        try {
            if (WinTools.getAlertDialog() != null && WinTools.getAlertDialog().isShowing()) {
                WinTools.getAlertDialog().dismiss();
            }
        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
        }
        // Focus goes to the list so that the remote can pick an action immediately.
        listVertical.requestFocus();
    }
}
