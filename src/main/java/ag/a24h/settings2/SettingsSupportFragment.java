/*
 * Shows the support screen: provider contact details, a block of account and device information,
 * and buttons for the agreement, terms and privacy pages, a self-update check and a speed test.
 * onCreateView shows a loader and asks Users.networkReal for fresh network data. showSupport fills
 * both text blocks from either the success or the error callback, so the screen is filled even
 * when loading fails. Button visibility follows what Users.network and resource flags hold when
 * the view is created. getSettingsTypeMenu offers the same choices as menu entries with numeric
 * ids.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.SelfUpdateActivity;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.App;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.interfaces.SettingsSelectMenu;
import ag.a24h.common.Base24hFragment;
import ag.a24h.dialog.DialogTools;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.speedTest.SpeedTestDialog;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jaredrummler.android.device.DeviceName;

import java.util.ArrayList;
import java.util.List;

public class SettingsSupportFragment  extends Base24hFragment {
    //<editor-fold desc=" Views ">
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(ag.a24h.R.layout.fragment_settings_support, container, false);
        // The loader view is optional in the layout; showSupport hides it when it finishes.
        if (mMainView.findViewById(R.id.loader) != null)
            mMainView.findViewById(R.id.loader).setVisibility(View.VISIBLE);
        Users.networkReal(new Users.NetworkLoad() {
            @Override
            public void onLoad(Users.Network network) {
                // Only the remote field is copied from the fresh data into the shared
                // Users.network; every other field keeps its cached value.
                if (Users.network != null && network != null) {
                    Users.network.remote = network.remote;
                }

                // A detached fragment throws IllegalStateException from getResources and
                // getString, and the callback can arrive after detach, so the exception is caught
                // here.
                try {
                    showSupport();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, Message message) {
                // A failed load still fills the screen, using whatever Users.network already
                // holds.
                try {
                    showSupport();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        });
        init();
        mMainView.findViewById(R.id.agreement_button).setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
            // Page 601 is the agreement, 602 the terms and 603 privacy. The ids 601 and 603 match
            // the ones used in getSettingsTypeMenu.
            intent.putExtra("page", 601);
            if (getActivity() != null)
                getActivity().startActivityForResult(intent, 1);
        });
        // When no network data is loaded, none of the three document buttons is hidden.
        if (Users.network != null) {
            if (Users.network.agreement == null || Users.network.agreement.isEmpty()) {
                mMainView.findViewById(R.id.agreement_button).setVisibility(View.GONE);
            }
            if (Users.network.terms == null || Users.network.terms.isEmpty()) {
                mMainView.findViewById(R.id.regulation_button).setVisibility(View.GONE);
            }
            if (Users.network.privacy == null || Users.network.privacy.isEmpty()) {
                mMainView.findViewById(R.id.privacy).setVisibility(View.GONE);
            }
        }

        mMainView.findViewById(R.id.regulation_button).setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
            intent.putExtra("page", 602);
            if (getActivity() != null)
                getActivity().startActivityForResult(intent, 1);
        });
        mMainView.findViewById(R.id.privacy).setOnClickListener(view -> {
            Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
            intent.putExtra("page", 603);
            if (getActivity() != null) {
                getActivity().startActivityForResult(intent, 1);
            }
        });
        mMainView.findViewById(R.id.update_button).setOnClickListener(view -> selfUpdate());
        mMainView.findViewById(R.id.update_button).setVisibility(
                getResources().getBoolean(ag.a24h.R.bool.self_update) ? View.VISIBLE : View.GONE);

        // The speed test button only gets a listener when a non-empty test URL exists; otherwise
        // it is hidden.
        if (Users.network != null && Users.network.speedTestUrl != null && !Users.network.speedTestUrl.isEmpty()) {
            mMainView.findViewById(R.id.speed_test_button).setOnClickListener(view -> speedTest());
        } else {
            mMainView.findViewById(R.id.speed_test_button).setVisibility(View.GONE);
        }
        mMainView.findViewById(R.id.agreement_button).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mMainView.findViewById(R.id.regulation_button).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mMainView.findViewById(R.id.privacy).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mMainView.findViewById(R.id.update_button).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        mMainView.findViewById(R.id.speed_test_button).setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        return mMainView;
    }
    //</editor-fold>

    //  <editor-fold desc=" Menu ">
    public static SettingsSelectMenu[] getSettingsTypeMenu() {
        List<SettingsSelectMenu> menu = new ArrayList<SettingsSelectMenu>();
        if (WinTools.getContext().getResources().getBoolean(R.bool.settings_show_info))
            menu.add( new SettingsSelectMenu(607, "info_button",
                    WinTools.getContext().getString(R.string.settings_support_info),  "", SettingsTypeMenu.MenuType.SELECT));

        menu.add( new SettingsSelectMenu(601, "agreement_button",
                WinTools.getContext().getString(R.string.settings_support_agreement),"", SettingsTypeMenu.MenuType.SELECT));
        menu.add( new SettingsSelectMenu(603, "privacy",
                WinTools.getContext().getString(R.string.settings_support_policy),"", SettingsTypeMenu.MenuType.SELECT));
        if (WinTools.getContext().getResources().getBoolean(R.bool.self_update))
            menu.add( new SettingsSelectMenu(604, "update",
                    WinTools.getContext().getString(R.string.settings_support_update),"", SettingsTypeMenu.MenuType.CLICK));
        menu.add( new SettingsSelectMenu(605, "speed_test",
                WinTools.getContext().getString(R.string.settings_speed_test),"", SettingsTypeMenu.MenuType.CLICK));
        if (WinTools.getContext().getResources().getBoolean(R.bool.system_settings))
            menu.add( new SettingsSelectMenu(606, "system_settings",
                    WinTools.getContext().getString(R.string.settings_system_settings),"", SettingsTypeMenu.MenuType.CLICK));
        return menu.toArray(new SettingsSelectMenu[ 0 ]);
    }
    //  </editor-fold>

    //  <editor-fold desc=" Actions ">
    private void showSupport() {
        // The provider comes from the user first, then from the network.
        Users.Provider pro = (Users.user==null)?null:Users.user.provider;
        if (pro == null) {
            if (Users.network == null) {
                // With no user provider and no network data the activity is asked to finish; the
                // code below still runs and its exceptions are caught.
                if (getActivity()!=null)
                    getActivity().finish();
            } else {
                pro = Users.network.provider;
            }
        }
        try {
            String info;
            // Without a provider, the contact text uses the network defaults and an empty provider
            // name.
            if (pro == null) {
                String email = Users.network.default1.support.email;
                String phone = Users.network.default1.support.phone;
                info = getResources().getString(R.string.settings_provider_info, "", email,
                        (email.equals("") || phone.equals("")) ? "" : getString(R.string.settings_provider_info_or), phone);
            } else {
                // Each field falls back to the network default on its own, so a provider with only
                // an email still shows the default phone.
                String email = (pro.landing.support.email==null)?Users.network.default1.support.email:pro.landing.support.email;
                String phone = (pro.landing.support.phone==null)?Users.network.default1.support.phone:pro.landing.support.phone;

                info = getResources().getString(R.string.settings_provider_info, pro.name, email,
                        (email.equals("") || phone.equals("")) ? "" : getString(R.string.settings_provider_info_or),
                        (pro.landing.support.phone==null)?Users.network.default1.support.phone:pro.landing.support.phone);
            }
            Spanned text_info = Html.fromHtml(info);
            TextView view = mMainView.findViewById(R.id.support_provide_info);
            view.setText(text_info);

            // The second block combines the user name, device model, stream type, proxy state,
            // remote value, app version and base tariff into one HTML string.
            info = getResources().getString(R.string.settings_info, userName(),
                    DeviceName.getDeviceName(), Stream.streamType().name,
                    getString((pro != null && pro.proxy != null && !pro.proxy.isEmpty()) ? R.string.proxy_yes : R.string.proxy_no),
                    (Users.network != null) ? Users.network.remote : "",
                    String.format("%.3f", (float) getResources().getInteger(R.integer.ver) / 1000).replace(",", "."),
                    (DataMain.instance().getBase() == null) ? getString(R.string.settings_tarif_no) :
                        DataMain.instance().getBase().packet.name + "</b><br/>\n" +
                        getString(R.string.settings_packages_on_to, TimeFunc.dayHumanFormat().format(TimeFunc.parse(DataMain.instance().getBase().endAt)))
                    );
            Log.i(TAG, info);
            text_info = Html.fromHtml(info);
            view = mMainView.findViewById(R.id.support_info);
            view.setText(text_info);
        } catch (NullPointerException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        if (mMainView.findViewById(R.id.loader) != null)
            mMainView.findViewById(R.id.loader).setVisibility(View.GONE);

    }

    private void speedTest() {
        // The dialog is built on WinTools.getActivity(). Closing it sends the metrics_back action.
        SpeedTestDialog speedTestDialog = new SpeedTestDialog(WinTools.getActivity());
        speedTestDialog.show();
        speedTestDialog.setOnDismissListener((dialog)-> action("metrics_back", 0));
    }

    private void selfUpdateStart() {
        // Started from the fragment with request code 1, so the result is delivered to this
        // fragment.
        if (getActivity() != null)
            startActivityForResult(new Intent(getActivity(), SelfUpdateActivity.class), 1);
    }

    private void selfUpdate() {
        // Any successful check response opens SelfUpdateActivity; a failure shows an alert
        // instead. Both callbacks do nothing once the fragment is detached.
        App.checkUpdate(new App.AppLoader() {
            @Override
            public void onLoad(App obj) {
                if (getActivity() == null) return;
                selfUpdateStart();
            }

            @Override
            public void onError(int code, Message message) {
                if ( getActivity() != null )
                    DialogTools.alert(getString(R.string.updateApp),
                            getString(R.string.error_update), null);
            }
        });
    }
    //  </editor-fold>

    //  <editor-fold desc=" Override ">
    @Override
    public void onResume() {
        super.onResume();
    }
    //  </editor-fold>

    //  <editor-fold desc=" Service functions ">
    private String userName()
    {
        String userName;
        String sMask = getString(R.string.phone_mask_text);
        // The username is written back as the phone, so the change persists in the shared user
        // object.
        if (Users.user.phone == null)
            Users.user.phone = Users.user.username;
        // The default mask uses '0' as its placeholder character.
        userName = "" + GlobalVar.maskedText(sMask, Users.user.phone, '0');
        // Guests are shown as "#" followed by their id, whatever the phone holds.
        if (Users.user.is_guest)
            userName = "#" + Users.user.id;
        else {
            if (WinTools.getContext().getResources().getBoolean(R.bool.use_provider_mask) &&
                    Users.network != null && Users.network.provider != null &&
                    Users.network.provider.phoneMask != null) {
                // Every digit in the provider mask becomes a '*' placeholder, so "12-34" becomes
                // "**-**" before the phone is masked with '*'.
                sMask = Users.network.provider.phoneMask.replaceAll("\\d", "*");
                userName = GlobalVar.maskedText(sMask, Users.user.phone, '*');
            }
        };
        String text = "";
        // For login auth the name is rebuilt from scratch, so the results above are replaced. The
        // app prefix, with {prv} set to the provider id or to nothing, is stripped from the
        // username, and app_auth_mask is applied.
        if (Auth.getAuthType()==Auth.AuthType.login) {
            String sPref = WinTools.getContext().getString(R.string.app_pref);
            Log.i(TAG, "pref:" + sPref);
            Log.i(TAG, "username:" + Users.user.username);
            if (Users.network != null && Users.network.provider!=null) {
                sPref = sPref.replace("{prv}", String.valueOf(Users.network.provider.id));
                Log.i(TAG,"pref :"+Users.network.provider.id);
            }
            else {
                Log.i(TAG, "pref :" + "null");
                sPref = sPref.replace("{prv}", "");
            }
            userName = Users.user.username.replace(sPref, "");
            userName = "" + GlobalVar.maskedText(getString( R.string.app_auth_mask), userName, '0');
            // The guest and provider-mask rules are applied again because userName was recomputed
            // above.
            if (Users.user.is_guest)
                userName = "#" + Users.user.id;
            else if (WinTools.getContext().getResources().getBoolean(R.bool.use_provider_mask) &&
                    Users.network != null && Users.network.provider!=null &&
                    Users.network.provider.phoneMask != null) {
                sMask = Users.network.provider.phoneMask.replaceAll("\\d", "*");
                userName = GlobalVar.maskedText(sMask, Users.user.phone, '*');
            }
            // The prefix is also stripped in its provider-less form, which covers names built
            // without the provider id.
            userName = userName.replace( WinTools.getContext().getString(R.string.app_pref).replace("{prv}", ""), "");
            text = WinTools.getString(R.string.settings_contract) + ": <b>" + userName + "</b>";
        } else {
            // If masking produced nothing, the numeric user id is shown instead.
            if (userName==null || userName.isEmpty())
                userName = String.valueOf(Users.user.id);
            text =  WinTools.getString(R.string.settings_account)+ ": <b>"+userName+"</b>";
        }
        return text;
    }
    //  </editor-fold>

}
