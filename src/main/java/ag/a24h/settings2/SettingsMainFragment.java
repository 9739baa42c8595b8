/*
 * Builds the top-level settings menu as SettingsTypeMenu entries and shows them in a RecyclerView
 * through RestrictionsFragment.ListAdapter, with a text area for the focused entry's description.
 * generateMenu picks the entries from resource flags and the current state in Users, so it is
 * called again when the locale changes. Base-fragment events drive the rest. A focus change fills
 * the description, and a click opens the settings activity on the page given by the entry id. An
 * update_view event asks the adapter to redraw the rows that are on screen.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.data.DataObject;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SettingsMainFragment extends Base24hFragment {
    private RecyclerView list;
    private TextView description;
    /**
     * Read by onEvent and selectLanguage only after a null check, so both skip their adapter work
     * while it is null.
     */
    protected RestrictionsFragment.ListAdapter listAdapter;
    /**
     * Kept so update_view can walk the same number of positions that the attached adapter was
     * given.
     */
    private SettingsTypeMenu[] settingsMenu;

    public SettingsMainFragment() {
    }

    //  <editor-fold desc=" View ">
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(ag.a24h.R.layout.fragment_settings_main, container, false);

        init();
        // The menu must exist before the adapter is created, because the same array feeds both the
        // adapter and the update_view loop.
        settingsMenu = generateMenu();
        list = mMainView.findViewById(ag.a24h.R.id.mainList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mMainView.getContext());
        list.setLayoutManager(layoutManager);
        listAdapter = new RestrictionsFragment.ListAdapter(settingsMenu);
        list.setAdapter(listAdapter);

        description = mMainView.findViewById(R.id.description);
        return mMainView;
    }
    //  <editor-fold desc=" Menu ">

    public static SettingsTypeMenu[] generateMenu() {
        List<SettingsTypeMenu> menu = new ArrayList<SettingsTypeMenu>();
        menu.add( new SettingsTypeMenu(1, "",
                WinTools.getString(R.string.settings_main_base),
                WinTools.getString(R.string.settings_main_base_description)));
        // The language entry needs the flag, a loaded network with a language list, and more than
        // one interface language; with a single language there is nothing to choose, so the entry
        // is left out.
        if (WinTools.getContext().getResources().getBoolean(R.bool.use_language_interface) && Users.network!=null
            && Users.network.getAvailableLanguages()!=null  // Если вдруг не загрузились языки
            && Users.network.interfaceLanguages() > 1 ) {
            menu.add( new SettingsTypeMenu(9, "language_interface",
                    WinTools.getContext().getString(R.string.settings_main_language),
                    WinTools.getContext().getString(R.string.settings_main_language_description)));
        }

        // When payment is allowed and the vendor check is false, entry 2 is always added and entry
        // 3 only for non-guests. Otherwise entry 2 depends on show_tariffs alone, and entry 3
        // never appears.
        if ( Users.allowPayment() && ! Vendor.isSberValue()) {
            menu.add( new SettingsTypeMenu(2, "",
                    WinTools.getContext().getString(R.string.settings_main_subscribe),
                    WinTools.getContext().getString(R.string.settings_main_subscribe_description)));
            if (! Users.isGuest() )
                menu.add( new SettingsTypeMenu(3, "",
                        WinTools.getContext().getString(R.string.settings_main_payment),
                        WinTools.getContext().getString(R.string.settings_main_payment_description)));
        } else {
            if (WinTools.getContext().getResources().getBoolean(R.bool.show_tariffs)) {
                menu.add( new SettingsTypeMenu(2, "",
                        WinTools.getContext().getString(R.string.settings_main_subscribe),
                        WinTools.getContext().getString(R.string.settings_main_subscribe_description)));
            }
        }

        if (WinTools.getContext().getResources().getBoolean(R.bool.show_promo_key))
            menu.add( new SettingsTypeMenu(4, "",
                    WinTools.getContext().getString(R.string.settings_main_promocode),
                    WinTools.getContext().getString(R.string.settings_main_promocode_description)));

        if (WinTools.getContext().getResources().getBoolean(R.bool.show_profile))
            menu.add( new SettingsTypeMenu(8, "",
                    WinTools.getContext().getString(R.string.settings_main_profile),
                    WinTools.getContext().getString(R.string.settings_main_profile_description)));

        // Entries 5 and 6 are added unconditionally. With every optional flag off and no payment,
        // the menu is 1, 5, 6.
        menu.add( new SettingsTypeMenu(5, "",
                WinTools.getContext().getString(R.string.settings_main_restrictions),
                WinTools.getContext().getString(R.string.settings_main_restrictions_description)));
        menu.add( new SettingsTypeMenu(6, "",
                WinTools.getContext().getString(R.string.settings_main_support),
                WinTools.getContext().getString(R.string.settings_main_support_description)));

        if (WinTools.getContext().getResources().getBoolean(R.bool.show_exit_key)) {

            // Both branches use id 7 and the same description; only the title differs between
            // guests and signed-in users.
            if ( Users.isGuest() )
                menu.add( new SettingsTypeMenu(7, "",
                        WinTools.getContext().getString(R.string.settings_main_enter),
                        WinTools.getContext().getString(R.string.settings_main_exit_description)));
            else
                menu.add( new SettingsTypeMenu(7, "",
                        WinTools.getContext().getString(R.string.settings_main_exit),
                        WinTools.getContext().getString(R.string.settings_main_exit_description)));
        }

        return menu.toArray(new SettingsTypeMenu[ 0 ]);
    }
    //  </editor-fold>

    //  <editor-fold desc=" Events ">
    @Override
    protected void onEvent(String event, long id, Intent intent) {
        // The base class sees every event first; the cases below only add to its handling.
        super.onEvent(event, id, intent);
        switch (event) {
            // After a locale change the menu is rebuilt so titles use the new strings, then focus
            // is moved to position 1 once the row exists.
            case "updating_locale":
                if (listAdapter!=null)
                    listAdapter.set( generateMenu() );
                new Handler().postDelayed(()->{selectLanguage(0);}, 10);
                break;
            case "click_menu": {
                // The clicked entry arrives as the serializable extra "obj"; a missing extra does
                // nothing.
                SettingsTypeMenu settingsMenu = (SettingsTypeMenu) intent.getSerializableExtra("obj");
                if (settingsMenu != null) {
                    Intent intent1 = new Intent(getActivity(), ActivityManager.settingsActivity);
                    // Promo code, tariffs and billing ask guests for an access code first
                    if ((settingsMenu.getId()==4 || settingsMenu.getId()==2 || settingsMenu.getId()==3)
                            &&Users.user!=null
                            && Users.user.is_guest) {
                        // The break leaves the switch, so for a guest the settings activity is not
                        // started and only the accessCode action is sent.
                        action("accessCode", settingsMenu.getId());
                        break;
                    }
                    // Page is the entry id, so clicking entry 5 opens page 5; request code 1 goes
                    // to the activity, not this fragment.
                    intent1.putExtra("page", settingsMenu.id);
                    if (getActivity() != null)
                        getActivity().startActivityForResult(intent1, 1);
                }
                break;
            }
            case "update_view":
                for(int i=0; i<settingsMenu.length; i++) {
                    // Only attached rows return a holder; positions scrolled off screen give null
                    // and are skipped.
                    final RestrictionsFragment.ListAdapter.ItemHolder holder = (RestrictionsFragment.ListAdapter.ItemHolder) list.findViewHolderForAdapterPosition(i);
                    if (holder != null && list.getAdapter() !=null ) {
                        ((RestrictionsFragment.ListAdapter) list.getAdapter()).showValue(holder);
                    }
                }
                break;
            case "select_menu":
                DataObject object = (DataObject) intent.getSerializableExtra("obj");
                if (object instanceof SettingsTypeMenu) {
                    // The focus is reported to metrics before the description is shown; a non-menu
                    // object in "obj" is ignored.
                    Metrics.event("focus_menu", object.getId());
                    SettingsTypeMenu settingsTypeMenu = (SettingsTypeMenu) intent.getSerializableExtra("obj");
                    if (settingsTypeMenu!=null) {
                        // Descriptions go through Html.fromHtml, so menu description strings may
                        // carry markup.
                        Spanned spanned = Html.fromHtml(settingsTypeMenu.description);
                        description.setText(spanned);
                    }
                }
                break;
        }
    }

    // Выбор языка интерфейса
    protected void selectLanguage(int index) {
        // index counts retries at 10 ms each, so positions 0 to 100 give at most 101 tries, about
        // one second, before giving up.
        if (index >100) return;
        // Position 1 is the row right after the always-present entry 1, which is the language
        // entry when it was added.
        final RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(1);
        if (holder==null) {
            new Handler().postDelayed(()->{selectLanguage(index+1);}, 10);
        } else {
            // Both the view focus and the adapter's focus callback are set, so the adapter's own
            // highlight state matches the focused row.
            holder.itemView.requestFocus();
            if (listAdapter!=null)
                listAdapter.focus(true,1, holder.itemView, listAdapter.get(1));
        }
    }
    //  </editor-fold>
}
