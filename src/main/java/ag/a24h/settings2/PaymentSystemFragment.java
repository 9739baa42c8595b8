/*
 * Shows the user's payment methods as a menu and opens the next payment page for whichever one is
 * clicked. onCreateView attaches an empty adapter and starts loadPaySystem, which asks the first
 * account for its pay forms and refills the adapter when they arrive. onEvent then reacts to
 * "click_menu" by picking the page from the price, the chosen form and the "packet" extra, and to
 * "select_menu" by showing the focused item's description.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.PayForms;
import ag.a24h.common.Base24hFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Способы оплат
 */
public class PaymentSystemFragment extends Base24hFragment {
    /**
     * Text view where the description of the currently focused menu item is shown.
     */
    private TextView description;
    /**
     * Adapter borrowed from RestrictionsFragment; it starts with an empty menu and is filled by
     * loadPaySystem.
     */
    private RestrictionsFragment.ListAdapter listAdapter;
    /**
     * Pay forms as returned by the server, in server order, so a menu item's id can index into
     * this array.
     */
    private PayForms[] payForms;
    /**
     * Form chosen by the last click that carried a non-negative item id; it is not reset between
     * clicks.
     */
    private PayForms currentPayForms = null;

    /**
     * Настройка представления для различных приложений
     *
     * @param inflater           The LayoutInflater object that can be used to inflate
     *                           any views in the fragment,
     * @param container          If non-null, this is the parent view that the fragment's
     *                           UI should be attached to.  The fragment should not add the view itself,
     *                           but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState This fragment is being re-constructed
     *                           from a previous saved state as given here.
     * @return Возвращает представление
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_payment_system, container, false);
        init();
        // Empty menu so the list can be shown before the pay forms have loaded.
        SettingsTypeMenu[] groupMenu = new SettingsTypeMenu[0];
        RecyclerView recyclerView = mMainView.findViewById(R.id.mainList);
        description = mMainView.findViewById(R.id.description);
        recyclerView.setLayoutManager(new LinearLayoutManager(mMainView.getContext()));
        listAdapter = new RestrictionsFragment.ListAdapter(groupMenu);
        recyclerView.setAdapter(listAdapter);
        loadPaySystem();
        return mMainView;
    }

    /**
     * Load pay system
     */
    private void loadPaySystem() {
        // Without a user or at least one account there is nothing to load and the list stays
        // empty.
        if (Users.user == null || Users.user.accounts == null || Users.user.accounts.length <= 0) return;
        Users.user.accounts[0].loadPayForm(new Users.Account.loadAll() {
                @Override
                public void onLoad(PayForms[] payForms) {
                    PaymentSystemFragment.this.payForms = payForms;
                    // если есть банковская карта
                    boolean bankCard = getResources().getBoolean(R.bool.use_save_card) &&
                            Users.cards != null && Users.cardCount() > 0;
                    // One slot for the saved card when one exists, plus one per active form; for
                    // example a saved card and three active forms out of five give four entries.
                    int countMenu = bankCard && (Users.cardCount() > 0) ? 1 : 0;
                    for (PayForms payForm : payForms) {
                        if (payForm.is_active) countMenu++;
                    }
                    int idx = 0;
                    int order = 0;
                    // Sized exactly, so every slot counted above must be filled below.
                    SettingsTypeMenu[] menu = new SettingsTypeMenu[countMenu];
                    if (bankCard) {
                        // Only the first saved card is offered, with its number shown in groups of
                        // four.
                        String number = GlobalVar.maskedText2("0000 0000 0000 0000", Users.cards[0].number);
                        // Id -1 marks the saved card, so onEvent attaches no form when it is
                        // clicked.
                        menu[idx++] = new SettingsTypeMenu(-1,
                                "m" + 0,
                                getResources().getString(R.string.settings_save_card),
                                getResources().getString(R.string.settings_save_card_description),
                                SettingsTypeMenu.MenuType.MORE, number);
                    }
                    for (PayForms payForm : payForms) {
                        if (payForm.is_active) {
                            String name = payForm.title;
                            // When a saved card leads the list, the first active form right after
                            // it is labelled as a new card instead of using its own title.
                            if (bankCard && idx == 1)
                                name = getResources().getString(R.string.settings_new_card);
                            // The id is the form's position in payForms, not its position in the
                            // menu; order counts inactive forms too, so skipped forms keep the
                            // indexes lined up.
                            menu[idx++] = new SettingsTypeMenu(order,
                                    "m" + payForm.id,
                                    name,
                                    payForm.description,
                                    SettingsTypeMenu.MenuType.MORE);
                            Log.i(TAG, "pid:" + payForm.id + " payForms:" + payForm.title);
                        }
                        // Advances for every form, active or not.
                        order++;
                    }
                    // Replaces the empty menu in one step once all entries are built.
                    listAdapter.set(menu);
                }

                @Override
                public void onError(int code, Message message) {
                    // Load failures are passed to the shared error handler instead of being shown
                    // in this list.
                    GlobalVar.GlobalVars().error(message, 2L);
                }
            }
        );
    }

    /**
     * Обработка событий от детей
     *
     * @param nameAction Имя события
     * @param value      Значение
     * @param informer   Объект, который сгенерировал событие
     */
    @Override
    protected void onEvent(String nameAction, long value, Intent informer) {
        super.onEvent(nameAction, value, informer);
        switch (nameAction) {
            case "click_menu": // нажатие на кнопку оплаты
                SettingsTypeMenu item = (SettingsTypeMenu) informer.getSerializableExtra("obj");
                if (getActivity() == null) return;
                float price = getActivity().getIntent().getFloatExtra("price", 0f);
                Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
                intent.putExtra("page", 310);
                DataObject currPacket = (DataObject) getActivity().getIntent().getSerializableExtra("packet");
                intent.putExtra("packet", currPacket);
                // Clicking the saved card (id -1) or a null item leaves the chosen form as it was.
                if (item != null && item.id >= 0) {
                    currentPayForms = payForms[item.id];
                    intent.putExtra("payment", currentPayForms);
                    intent.putExtra("payForms", currentPayForms);
                }
                // нажали на систему оплаты
                if (price > 0f) {
                    // With a price but no chosen form the user goes to page 304.
                    if (currentPayForms == null) intent.putExtra("page", 304);
                    else {
                        // С телфоном или без
                        if (currentPayForms.hasPhone()) {
                            // Forms that need a phone go to 302, or to 342 when a packet is being
                            // bought.
                            intent.putExtra("page", 302);
                            if (currPacket != null)
                                intent.putExtra("page", 342);
                        }
                        else {
                            // Forms without a phone go to 303, or to 343 when a packet is being
                            // bought.
                            intent.putExtra("page", 303);
                            if (currPacket != null)
                                intent.putExtra("page", 343);
                        }
                    }
                    // With a zero price the page stays 310 and no price is passed on.
                    intent.putExtra("price", price);
                }
                startActivityForResult(intent, 100);
                break;
            case "select_menu": // выбор пункта меню
                // The focused item is read as a general data object and checked to be a menu entry
                // before its description is used.
                DataObject currentMenu = (DataObject) informer.getSerializableExtra("obj");
                if (currentMenu instanceof SettingsTypeMenu) {
                    Metrics.event("focus_menu", currentMenu.getId());
                    SettingsTypeMenu menu = (SettingsTypeMenu) informer.getSerializableExtra("obj");
                    if (menu != null) description.setText(menu.description);
                }
                break;
        }
    }
}
