/*
 * Shows a two-item payment settings menu, one item for balance and one for cards, and reacts to
 * menu events delivered through onEvent. The list reuses RestrictionsFragment's adapter.
 * Highlighting an item renders its HTML description in a text view, and clicking an item opens the
 * settings activity on the page matching the item's id.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.common.Base24hFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.data.DataObject;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PaymentFragment  extends Base24hFragment  {
    private TextView description;

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // Inflate the layout for this fragment
        mMainView = inflater.inflate(ag.a24h.R.layout.fragment_payment, container, false);

        init();

        description = mMainView.findViewById(R.id.description);

        // Ids 301 and 302 are the page numbers sent to the settings activity when the item is
        // clicked.
        SettingsTypeMenu[] menu = new SettingsTypeMenu[]{
                new SettingsTypeMenu(301, "balance", getString(R.string.settings_payment_balans),
                        getString(R.string.settings_payment_balans_description), SettingsTypeMenu.MenuType.MORE),
                new SettingsTypeMenu(302,"cards", getString(R.string.settings_payment_cards),
                        getString(R.string.settings_payment_cards_description), SettingsTypeMenu.MenuType.MORE),
        };
        RecyclerView list = mMainView.findViewById(R.id.mainList);
        list.setLayoutManager(new LinearLayoutManager(mMainView.getContext()));
        RestrictionsFragment.ListAdapter ListAdapter = new RestrictionsFragment.ListAdapter(menu);
        list.setAdapter(ListAdapter);


        return mMainView;
    }

    @Override
    protected void onEvent(String action, long index, Intent data) {
        super.onEvent(action, index, data);
        DataObject object;

        // Every action first goes to the base class. select_menu updates only the description, and
        // click_menu launches the activity with request code 100; both read the item from the obj
        // extra.
        switch (action) {
            case "select_menu": {
                object = (DataObject) data.getSerializableExtra("obj");
                if (object instanceof SettingsTypeMenu) {
                     Spanned descriptions = Html.fromHtml(((SettingsTypeMenu) object).description);
                     description.setText(descriptions);
                }
                break;
            }
            case "click_menu": {
                SettingsTypeMenu settings = (SettingsTypeMenu) data.getSerializableExtra("obj");
                if(settings!=null&&getActivity()!=null) {
                    final Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
                    intent.putExtra("page", settings.id);
                    startActivityForResult(intent, 100);
                }

                break;
            }

        }
    }
}
