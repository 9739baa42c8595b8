/*
 * Lists the pay forms of the first account and opens a top-up page for the chosen form.
 * onCreateView lets SettingsPacketsFragment build the grid, then load fetches the forms, keeps the
 * active ones and passes them to setData. click replaces the parent's pay actions with starting
 * the settings activity.
 */
package ag.a24h._leanback.activities.fragments.settings;

import ag.a24h._leanback.activities.fragments.settings.extend.SettingsPacketsFragment;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.PayForms;
import ag.a24h.settings2.Settings2Activity;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Payment methods pane of the settings overlay (item 3): the active pay forms of the first account
 * (PayFormsPresenter cards). Choosing one opens the top-up amount page of the older settings
 * (page 310) with that form.
 */
public class PaymentSystemFragment extends SettingsPacketsFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setKeyPage(Settings2Activity.getPage(3).statName);
        load();
        return view;
    }

    protected void load() {
        // With no user or no account nothing is requested, no loader is shown and the grid stays
        // empty.
        if (Users.user == null || Users.user.accounts == null || Users.user.accounts.length == 0) return;
        action("show_main_loader", 0L);
        Users.user.accounts[0].loadPayForm(new Users.Account.loadAll() {
            @Override
            public void onLoad(PayForms[] payForms) {
                action("hide_main_loader", 0L);
                List<DataObject> list = new ArrayList<>();
                if (payForms != null)
                    for (PayForms payForm : payForms)
                        if (payForm.is_active) list.add(payForm);
                // Only code 201 maps to "purchase", so the parent logs focus on these cards as
                // "focus_packet". A null answer gives an empty grid.
                setData(list.toArray(new DataObject[0]), 301, false);
            }

            @Override
            public void onError(int code, Message message) {
                action("hide_main_loader", 0L);
                GlobalVar.GlobalVars().error(message, 2L);
            }
        });
    }

    @Override
    protected void click(Object item) {
        if (item instanceof DataObjectAdapter.DataView)
            item = ((DataObjectAdapter.DataView) item).object;
        // Skips anything that is not a pay form, and any click after the fragment has left its
        // activity.
        if (!(item instanceof PayForms) || getActivity() == null) return;
        PayForms payForms = (PayForms) item;
        Metrics.event("click_pay_form", payForms.getId());
        Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
        // The same form goes under both "payment" and "payForms"; the result of request code 100
        // returns to the hosting activity.
        intent.putExtra("page", 310);
        intent.putExtra("payment", payForms);
        intent.putExtra("payForms", payForms);
        getActivity().startActivityForResult(intent, 100);
    }
}
