/*
 * Routes payment, subscription and dialog actions for the activity. call() dispatches named
 * actions to payPacket, payQuickPackets, subscribe or openPacket. Those flows may pass through a
 * guest login dialog, a parental PIN check and an agreement or confirm dialog before handing off
 * to Billing. The settings and packets dialogs are held one at a time in fields; when dismissed
 * they either reopen in the onlySettings/onlyPackets modes or hand back to the screen through
 * restart(). Purchase calls that take the result launcher first store themselves in
 * resultRunnable, so a RESULT_OK result can repeat them, and every cancel path posts
 * "pay_restore_focus".
 */
package ag.a24h._leanback.common;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.dialog.AuthDialog;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.PacketsDialog;
import ag.a24h._leanback.dialog.SettingsDialog;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h._leanback.playback.utils.PlaybackObjectType;
import ag.a24h._leanback.playback.utils.ScreenState;
import ag.a24h.api.Message;
import ag.a24h.api.RowSets;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.property.OnlyTV;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.AgreementDialog;
import ag.a24h.dialog.PacketDialog;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.tools.Constants;
import ag.common.models.JObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.wrapper.SberWrapper;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.HashMap;

public class CommonV3Activity extends EventsActivity {
    protected static final String TAG = "CommonV3Activity";
    protected SettingsDialog settingsDialog;

    /**
     * Static, so these modes are shared by every instance; when true, dismissing the matching
     * dialog reopens it instead of returning to the screen.
     */
    public static boolean onlySettings = false;
    public static boolean onlyPackets = false;

    /**
     * When false, startSettings never opens the dialog and only posts the hide_settings/show_back
     * actions.
     */
    public static boolean allowSettings = true;

    /**
     * Non-null while the packets dialog is showing, so a second startPackets call does not open
     * another one.
     */
    private PacketsDialog packetsDialog;

    /**
     * Chooses what to resume after a dialog closes. With OnlyTV active or in full screen, live
     * playback is restarted. Otherwise the main screen is started when no row set is current (ID
     * 0), and earlier data is restored when one is. OnlyTV also forces the playback type to live
     * first.
     */
    protected void restart() {
        if(OnlyTV.isActive()){
            PlaybackObjectType.setPlaybackObjectType(PlaybackObjectType.live);
        }
        if (!OnlyTV.isActive() && !ScreenState.isFullScreen()) {
            if (RowSets.getCurrentRowSetID() == 0) {
                action("start_main", 0);
            } else {
                action("restore_data", 0);
            }
        } else {
            action("start_play_live", 0);
            action("restart_playback", 0);
        }
    }

    @Override
    protected void startSettings(long id) {
        // The pause is posted 100 ms later rather than run at once, and it is posted even when no
        // dialog gets opened.
        new Handler().postDelayed(() -> action("pause_play", 0), 100);

        // A non-null settingsDialog means one is already showing, so a repeat call only takes the
        // else branch.
        if(allowSettings && settingsDialog == null){
            settingsDialog = new SettingsDialog(this);
            settingsDialog.setStartId(id);
            settingsDialog.show();

            settingsDialog.setOnDismissListener(dialogInterface -> {
                Metrics.back("home");
                if(onlySettings) {
                    // Settings-only mode: reopen the dialog, ignoring keys while it comes back
                    WinTools.blockKeyEvents(true);
                    // The reopen at 100 ms runs before the unblock at 200 ms, so keys stay ignored
                    // until the new dialog has been shown.
                    new Handler().postDelayed(()-> startSettings(0), 100);
                    new Handler().postDelayed(()-> WinTools.blockKeyEvents(false), 200);
                } else {
                    action("hide_settings", 0);
                    action("show_back", 0);
                    restart();
                }
                // Cleared after the branch, but the reopen is delayed, so by the time
                // startSettings(0) runs the field is null and a fresh dialog is built.
                settingsDialog = null;
            });
        } else {
            new Handler().postDelayed(() -> {
                action("hide_settings", 0);
                action("show_back", 0);
            }, 100);
        }
    }

    @Override
    protected void startPackets(long id){
        new Handler().postDelayed(() -> action("pause_play", 0), 100);

        if(packetsDialog == null) {
            Metrics.pageIndex("packets");
            packetsDialog = new PacketsDialog(this);
            packetsDialog.show();

            packetsDialog.setOnDismissListener(dialogInterface -> {
                // Cleared before anything else, so the delayed startPackets(0) below finds no
                // dialog and creates a new one.
                packetsDialog = null;
                Metrics.back("home");
                if(onlyPackets) {
                    // Packets-only mode: reopen the dialog, ignoring keys while it comes back
                    WinTools.blockKeyEvents(true);
                    new Handler().postDelayed(()-> startPackets(0), 100);
                    new Handler().postDelayed(()-> WinTools.blockKeyEvents(false), 200);
                } else {
                    action("hide_settings", 0);
                    action("show_back", 0);
                    restart();
                }
            });
        } else {
            new Handler().postDelayed(() -> {
                action("hide_settings", 0);
                action("show_back", 0);
            }, 100);
        }
    }

    @Override
    public void call(String action, long id, JObject obj) {
        // The base class handles the action first; the cases below only add payment and packet
        // handling.
        super.call(action, id, obj);

        switch (action){
            case "pay_packet":
                // The casts are unchecked, so an obj of another type throws ClassCastException
                // here.
                payPacket((Packet) obj);
                break;
            case "pay_quick_packets":
                payQuickPackets((QuickPackets) obj);
                break;
            case "pay_can_subscribe":
                subscribe((Purchase) obj, false);
                break;
            case "open_packet":
                // Only a Packet opens the dialog; any other obj is ignored.
                if(obj instanceof Packet) {
                    openPacket((Packet) obj);
                }

        }
    }

    /**
     * parent is true only when re-entered after a passed PIN check, which skips the check the
     * second time.
     */
    protected void subscribe(Purchase obj, boolean parent){
        // With the Sber vendor in child mode, payment is always refused with an alert; both
        // buttons restore focus.
        if(Vendor.isSberValue() && SberWrapper.isChildModeEnabled){
            BaseDialog.alert(WinTools.getString(R.string.pay_sber_title), WinTools.getString(R.string.pay_sber_denied), WinTools.getString(R.string.dialog_ok), new BaseDialog.ConfirmAction(){
                @Override public void onAccept() { call("pay_restore_focus", 0, null); }
                @Override public void onCancel() { call("pay_restore_focus", 0, null); }
            }).show();
        } else {
            if (!parent && ParentalSettings.payAccess()) {
                // The PIN check is posted 100 ms later. On success it records the access time and
                // calls subscribe again with parent true; on cancel it restores focus.
                new Handler().postDelayed(() -> {
                    ParentControl.parentControlCheck(false, "pay_password_dialog", WinTools.getString(R.string.pincode_access_pay_description), new ParentControlCallback() {
                        @Override
                        public void success() {
                            AgeTime.setAccessTime();
                            subscribe(obj, true);
                        }

                        @Override
                        public void cancel() {
                            call("pay_restore_focus", 0, null);
                        }
                    });
                }, 100);
            } else {

                // A null obj does nothing here, not even a focus restore.
                if (obj != null) {
                    // A non-empty agreement must be shown first: a cancelled dismissal restores
                    // focus, and any other dismissal continues to payCanSubscribe.
                    if (obj.agreement != null && !obj.agreement.isEmpty()) {
                        AgreementDialog dialog = new AgreementDialog((EventsActivity) getActivity());
                        dialog.setAccepted(true);
                        dialog.setUrl(obj.agreement);
                        dialog.setTitle(getString(R.string.settings_support_agreement));
                        dialog.setOnDismissListener(dialog1 -> {
                            if (dialog.isCancel()) {
                                call("pay_restore_focus", 0, null);
                            } else {
                                payCanSubscribe(obj);
                            }
                        });
                        dialog.show();
                        dialog.setCancelable(true);
                    } else {
                        payCanSubscribe(obj);
                    }
                }
            }
        }
    }

    /**
     * Holds the last launcher-based purchase call so the result launcher can run it again when the
     * launched screen returns RESULT_OK.
     */
    protected Runnable resultRunnable;
    /**
     * Uses the same PIN pattern as subscribe, then shows a confirm dialog whose message is built
     * from the title, the total price formatted by Constants.amount and the period string.
     */
    protected void payCanQuickPackets(QuickPackets obj, boolean parent){

        if (!parent && ParentalSettings.payAccess()) {
            new Handler().postDelayed(() -> {
                ParentControl.parentControlCheck(false, "pay_password_dialog", WinTools.getString(R.string.pincode_access_pay_description), new ParentControlCallback() {
                    @Override
                    public void success() {
                        AgeTime.setAccessTime();
                        payCanQuickPackets(obj, true);
                    }

                    @Override
                    public void cancel() {
                        call("pay_restore_focus", 0, null);
                    }
                });
            },100);
        } else {
            // Maps a view id to a colour so the confirm dialog's title is drawn in green.
            HashMap<Integer, Integer> colorMap = new HashMap<>();
            colorMap.put(R.id.title, getResources().getColor(R.color.dialog_title_green));

            Metrics.pageIndex("pay_confirm");
            BaseDialog.confirm(getString(R.string.subscribe_title),
                    getString(R.string.packet_message,
                            obj.getTitle(),
                            Constants.amount(obj.totalPrice),
                            obj.getPeriod().timeString()),
                    getString(R.string.packet_message_ok),
                    getString(R.string.dialog_cancel), new BaseDialog.ConfirmAction() {
                @Override
                public void onAccept() {

                    // Stored before running so a RESULT_OK from the launcher repeats this same
                    // subscribe call.
                    resultRunnable= () -> Billing.getInstance().subscribe(obj, someActivityResultLauncher);
                    resultRunnable.run();
                }

                @Override
                public void onCancel() {
                    // On cancel the metrics page is rolled back before focus is restored.
                    Metrics.backLast();
                    call("pay_restore_focus", 0, null);
                }
            }).setColorMaps(colorMap).show();
        }
    }

    /**
     * Guests must log in first. A new account subscribes straight away and skips the PIN and
     * confirm steps. An existing account reloads the user and then switches to the profile
     * activity. Logged-in users go through payCanQuickPackets.
     */
    protected void payQuickPackets(QuickPackets obj) {
        if(Users.isGuest()) {
            AuthDialog authDialog = AuthDialog.getAuthDialog(WinTools.getActivity());
            authDialog.setPhoneTitle(WinTools.getString(R.string.settings_pay_auth_phone));
            authDialog.setPrefixPage("pay");
            authDialog.setShowGift(false);
            authDialog.setOnDismissListener(dialogInterface -> {
                if( authDialog.isCancel()) {
                    call("pay_restore_focus", 0, null);
                } else if(authDialog.isNew()){
                    resultRunnable= () -> Billing.getInstance().subscribe(obj, someActivityResultLauncher);
                    resultRunnable.run();
                } else {
                    // Captured before the asynchronous user load, and the null check in onLoad
                    // tests this captured value.
                    Activity a = getActivity();
                    Users.self(new Users.UserLoad() {
                        @Override
                        public void onLoad(Users users) {
                            if(a != null) {
                                Intent intent = new Intent(getBaseContext(), ActivityManager.profileActivity);
                                CommonV3Activity.this.startActivity(intent);
                                getActivity().finish();
                            }
                        }

                        @Override
                        public void onError(int code, Message message) {
                            GlobalVar.GlobalVars().error(message, 2L);
                        }
                    });
                }
            });
            authDialog.show();
        } else {
            payCanQuickPackets(obj, false);
        }
    }


    /**
     * Same guest flow as payQuickPackets, but a logged-in user subscribes directly with no PIN or
     * confirm step.
     */
    protected void payPacket(Packet packet){
        if(Users.isGuest()) {
            AuthDialog authDialog = AuthDialog.getAuthDialog(WinTools.getActivity());
            authDialog.setPhoneTitle(WinTools.getString(R.string.settings_pay_auth_phone));
            authDialog.setPrefixPage("pay");
            authDialog.setShowGift(false);
            authDialog.setOnDismissListener(dialogInterface -> {
                if( authDialog.isCancel()) {
                    call("pay_restore_focus", 0, null);
                } else if(authDialog.isNew()){
                    Billing.getInstance().subscribe(packet, someActivityResultLauncher);
                } else {
                    if(getActivity() != null) {
                        Intent intent = new Intent(getBaseContext(), ActivityManager.profileActivity);
                        CommonV3Activity.this.startActivity(intent);
                        getActivity().finish();
                    }
                }
            });
            authDialog.show();

            // The main loader is hidden as soon as the auth dialog is shown.
            action("hide_main_loader", 0);
        } else {
            resultRunnable= () -> Billing.getInstance().subscribe(packet, someActivityResultLauncher);
            resultRunnable.run();
        }
    }


    /**
     * With from_auth true (a new account) the parental state for the prefix is checked, and both
     * outcomes subscribe. Otherwise the user is reloaded and the activity moves to the profile
     * screen and finishes, on success and on error alike.
     */
    protected void authStart(String prefix, boolean from_auth, Purchase obj) {
        if(from_auth) {
            ParentControl.checkState(prefix, ()-> {
                Billing.getInstance().subscribe(obj);
            }, ()-> {
                Billing.getInstance().subscribe(obj);
            });
        } else {
            Users.self(new Users.UserLoad() {
                @Override
                public void onLoad(Users users) {
                    ParentControl.checkState(prefix, ()-> {
                        Intent intent = new Intent(getBaseContext(), ActivityManager.profileActivity);
                        CommonV3Activity.this.startActivity(intent);
                        finish();
                    }, ()-> {
                        Intent intent = new Intent(getBaseContext(), ActivityManager.profileActivity);
                        CommonV3Activity.this.startActivity(intent);
                        finish();
                    });
                }

                @Override
                public void onError(int code, Message message) {
                    Intent intent = new Intent(getBaseContext(), ActivityManager.profileActivity);
                    CommonV3Activity.this.startActivity(intent);
                    CommonV3Activity.this.finish();
                }
            });
        }
    }


    /**
     * Guests log in and then go through authStart, which is given isNew; other users subscribe at
     * once without the result launcher.
     */
    protected void payCanSubscribe(Purchase obj) {
        if(Users.isGuest()) {
            AuthDialog authDialog = AuthDialog.getAuthDialog(WinTools.getActivity());
            authDialog.setPhoneTitle(WinTools.getString(R.string.settings_pay_auth_phone));
            authDialog.setPrefixPage("pay");
            authDialog.setShowGift(false);
            authDialog.setOnDismissListener(dialogInterface -> {
                if( authDialog.isCancel()) call("pay_restore_focus", 0, null);
                else {
                    authStart("pay", authDialog.isNew(), obj);
                }
            });
            authDialog.show();
        } else {
            Billing.getInstance().subscribe(obj);
        }
    }

    /**
     * No reference is kept, so repeated calls can stack several packet dialogs.
     */
    protected void openPacket(Packet p){
        PacketDialog packetDialog = new PacketDialog(this);
        packetDialog.setPacket(p);
        packetDialog.show();
    }

    /**
     * Registered as a field initializer, before the activity is created, which
     * registerForActivityResult requires. The back metric is sent for any result; only RESULT_OK
     * reruns resultRunnable.
     */
    public final ActivityResultLauncher<Intent> someActivityResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> {
                Metrics.back(Settings2Activity.getPage(3).statName);
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if(resultRunnable != null){
                        resultRunnable.run();
                    }
                }
            });
}
