/*
 * Shows a full-screen dialog that fills a SettingsPacketsFragment with either the user's available
 * purchases or the available packets. The fragment is found in the host activity under
 * R.id.settings_view. The dialog closes on back, payment_success or return_top, and the static
 * allowClose flag gates every one of those close paths. Closing through dismiss removes the
 * fragment first and dismisses the window 10 ms later.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsPacketsFragment;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.models.system.WidthEmpty;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.EventDialog;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Arrays;

public class PacketsDialog extends EventDialog {

    private static final String TAG = "SettingsDialog";
    /**
     * Static, so one value governs every PacketsDialog; when false, back presses and both close
     * events leave the dialog open.
     */
    public static boolean allowClose = true;
    protected SettingsPacketsFragment settingsPacketsFragment;

    public PacketsDialog(EventsHandler activity) {
        super(activity);

    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_packets);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setWindowAnimations(R.style.EpgDialogTheme2);
        }
        settingsPacketsFragment = (SettingsPacketsFragment) ((EventsActivity) getActivity().getActivity()).getSupportFragmentManager().findFragmentById(R.id.settings_view);
        // If the fragment is not found, no data is loaded into it.
        if (settingsPacketsFragment != null) {
            settingsPacketsFragment.setKeyPage( Metrics.getCurrentPage());
            // Purchases are used when the provider has them, with code 201; otherwise packets are
            // used, with code 202. Both lists get a WidthEmpty appended after the real items.
            if ( Users.Provider.isHavePurchases() ){
                Purchase[] av = Billing.getInstance().getAvailablePurchase();
                ArrayList<DataObject> pack = new ArrayList<DataObject>(Arrays.asList( av )) ;
                pack.add(new WidthEmpty(-1, 2560));
                settingsPacketsFragment.setData(pack.toArray(new DataObject[0]), 201, true);

            } else {
                ArrayList<DataObject> pack = new ArrayList<DataObject>(Arrays.asList( DataMain.instance().getAvailablePackets() )) ;
                pack.add(new WidthEmpty(-1, 2560));
                settingsPacketsFragment.setData(pack.toArray(new DataObject[0]), 202, true);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean result = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "keyCode:" + event.getKeyCode());
            if (GlobalVar.isBack(event)) {
                // A back key-down is marked handled even when allowClose is false, so it never
                // falls through to other handling.
                if (allowClose) cancel();
                result = true;
            }
        }
        // Because result is already true for back key-downs, the short circuit keeps them from
        // super; other events return whatever super reports.
        if (!result && !super.dispatchKeyEvent(event)) {
            result = false;
        } else
            result = true;
        return result;
    }

    @Override
    protected void onEvent( String type, long id, Intent data){
        super.onEvent(type, id, data);
        switch (type) {
            case "payment_success":
                if (allowClose) dismiss();
                break;
            case "return_top":
                if (allowClose) cancel();
                break;
            default:
                break;
        }
    }

    @Override
    public void dismiss(){
        FragmentManager fm = ((FragmentActivity)getActivity()).getSupportFragmentManager();
        SettingsPacketsFragment h_settings_video = (SettingsPacketsFragment)fm.findFragmentById(R.id.settings_view);
        if ( h_settings_video != null ) {
            // commitAllowingStateLoss lets the removal go ahead even after the activity has saved
            // its state, where plain commit would throw.
            fm.beginTransaction().remove(h_settings_video).commitAllowingStateLoss();
        }
        // super.dismiss is deferred 10 ms on the calling thread's looper, which gives the queued
        // removal transaction a chance to run before the window closes.
        new Handler().postDelayed(super::dismiss, 10);
    }

}
