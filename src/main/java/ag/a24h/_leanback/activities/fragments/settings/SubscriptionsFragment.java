/*
 * Fills the subscriptions pane. load fetches the account's subscriptions, and show puts the
 * buyable items after them and passes everything to setData of SettingsPacketsFragment. Clicks are
 * handled by the parent's click.
 */
package ag.a24h._leanback.activities.fragments.settings;

import ag.a24h._leanback.activities.fragments.settings.extend.SettingsPacketsFragment;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.models.Subscription;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Subscriptions pane of the settings overlay (item 2): the active subscriptions of the account
 * (Users.subscriptions) followed by what can still be bought (purchases of the provider, or the
 * available packets). A click on a buyable card starts its payment.
 */
public class SubscriptionsFragment extends SettingsPacketsFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setKeyPage(Settings2Activity.getPage(2).statName);
        load();
        return view;
    }

    protected void load() {
        action("show_main_loader", 0L);
        Users.subscriptions(new Subscription.Loader() {
            @Override
            public void onLoad(Subscription[] subscriptions) {
                action("hide_main_loader", 0L);
                show(subscriptions);
            }

            @Override
            public void onError(int code, Message message) {
                action("hide_main_loader", 0L);
                GlobalVar.GlobalVars().error(message, 2L);
                // On failure the list is still built, from the subscriptions Billing already
                // holds, so buyable items still appear.
                show(Billing.getInstance().getSubscriptions());
            }
        });
    }

    protected void show(Subscription[] subscriptions) {
        // Skipped when the answer arrives after the fragment has been detached.
        if (getActivity() == null) return;
        List<DataObject> list = new ArrayList<>();
        if (subscriptions != null) list.addAll(Arrays.asList(subscriptions));
        // Subscriptions always come first. With provider purchases the list gets code 201, and
        // focus is logged as "focus_purchase". Otherwise the available packets are added under
        // 202. For example, 2 subscriptions and 3 packets give 5 cards under 202.
        if (Users.Provider.isHavePurchases()) {
            DataObject[] purchases = Billing.getInstance().getAvailablePurchase();
            if (purchases != null) list.addAll(Arrays.asList(purchases));
            setData(list.toArray(new DataObject[0]), 201, false);
        } else {
            DataObject[] packets = DataMain.instance().getAvailablePackets();
            if (packets != null) list.addAll(Arrays.asList(packets));
            setData(list.toArray(new DataObject[0]), 202, false);
        }
        // Counts every card, subscriptions included, so the example above logs 5.
        Metrics.event("subscriptions", list.size());
    }
}
