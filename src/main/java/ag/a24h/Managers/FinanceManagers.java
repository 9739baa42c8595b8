/*
 * Blocks app start when a base tariff is required but the user has none. selfCheck loads the
 * user's subscriptions into Billing, then checkTariffs decides. If blocking, it shows an error
 * dialog whose retry button calls selfCheck again; otherwise the StartApp callback runs with the
 * given count. The dialog is kept in a static field so its handlers can read whether cancel was
 * chosen.
 */
package ag.a24h.Managers;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmMoreDialog;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.models.DeviceList;
import ag.a24h.api.models.Subscription;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class FinanceManagers extends Manager   {
    private final static String TAG = FinanceManagers.class.getSimpleName();
    /**
     * Dialog from the latest blocking checkTariffs call; replaced each time a new one is shown.
     */
    static ConfirmMoreDialog baseDialog;


    public interface StartApp {
        void startApp( int result);
    }

    /**
     * Closes the current activity, if any; every dialog button except retry ends here.
     */
    protected static void finish() {
        Activity activity = WinTools.CurrentActivity();
        if (activity != null)
            activity.finish();
    }
    /**
     * Returns true, after showing the blocking dialog, only when the check_base_tariff flag is set
     * and DataMain has no base tariff. Otherwise it returns false and shows nothing.
     */
    protected static boolean checkTariffs(StartApp start_app) {
        if ( WinTools.getContext().getResources().getBoolean(R.bool.check_base_tariff)
                && DataMain.instance().getBase() == null) {
            // Fills {name}, {account} and {phone} from the current user, using an empty string for
            // a missing provider or support phone, and strips <br/> tags.
            String message = WinTools.getContext().getString(R.string.block_tariff)
                    .replace("{name}", Users.user.provider != null ? Users.user.provider.name : "")
                    .replace("{account}", Users.user.userName())
                    .replace("{phone}", (Users.user.provider != null &&
                            Users.user.provider.landing != null &&
                            Users.user.provider.landing.support != null &&
                            Users.user.provider.landing.support.phone != null) ?
                            Users.user.provider.landing.support.phone : "")
                    .replace("<br/>", "");

            baseDialog = BaseDialog.confirmError(WinTools.getContext().getString(R.string.block_tariff_title),
                    message,
                    WinTools.getContext().getString(R.string.block_tariff_repeat),
                    WinTools.getContext().getString(R.string.block_tariff_exit),
                    WinTools.getContext().getString(R.string.block_tariff_no_device),
                    new BaseDialog.ConfirmMoreAction() {
                        @Override
                        public void onAccept() {
                            // Retry reloads subscriptions and passes 11 as the count to StartApp
                            // if the tariff is now present.
                            selfCheck( 11, start_app );
                        }

                        @Override
                        public void onCancel() {
                            // When the cancel click flag is set, the device registration is
                            // deleted first. The activity then finishes whether or not the
                            // deletion succeeds.
                            if ( baseDialog != null && baseDialog.getCancelClick() ) {
                                Device.device.delete(new DeviceList.loadDevice() {
                                    @Override
                                    public void onLoad(DeviceList obj) {
                                        finish();
                                    }

                                    @Override
                                    public void onError(int code, Message mess) {
                                        finish();
                                    }
                                });
                            } else
                                finish();
                        }

                        @Override
                        public void onMore() {
                            finish();
                        }
                    });
            baseDialog.show();

            // After show(), the error icon is resized to 70 scaled units square and the content
            // padding is set to scaled values.
            ImageView view = baseDialog.findViewById(R.id.error);
            view.getLayoutParams().width = GlobalVar.scaleVal(70);
            view.getLayoutParams().height = GlobalVar.scaleVal(70);

            LinearLayout content = baseDialog.findViewById(R.id.content);
            content.setPadding(  GlobalVar.scaleVal(28), GlobalVar.scaleVal(32),  GlobalVar.scaleVal(28), GlobalVar.scaleVal(32));

            return true;
        }
        return false;
    }

    /**
     * Subscription load failures retry every second with the same arguments, with no limit;
     * success goes through checkTariffs.
     */
    public static void selfCheck( int count, StartApp start_app ) {
        Users.subscriptions( new Subscription.Loader() {
            @Override
            public void onLoad(Subscription[] obj) {
                Billing.getInstance().setSubscription(obj);
                if ( FinanceManagers.checkTariffs( start_app ) ) {
                    Log.i(TAG, "NO");
                } else if ( start_app != null )
                    start_app.startApp(count);
            }

            @Override
            public void onError(int code, Message mess) {
                new Handler().postDelayed(()-> {
                    FinanceManagers.selfCheck(count, start_app);
                }, 1000);
            }
        });
    }
}
