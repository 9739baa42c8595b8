/*
 * Runs sign-in as two stacked PhoneFragment steps, phone entry and code entry, and switches
 * between them by fading their containers. Confirming a phone either opens the code step directly
 * (login auth type) or requests a one-time password; if that request fails without a blocking
 * error code, a user is created first. Confirming a code calls Auth.loginAll. On success the
 * device is checked, a gift offer may be shown, and the auth action is sent; on failure an error
 * dialog opens. onEvent routes shared actions by which step reports isActive, so those two flags
 * are the state the whole flow depends on.
 */
package ag.a24h._leanback.activities.fragments;

import ag.a24h.Managers.GiftManager;
import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.GiftDialog;
import ag.a24h.api.Auth;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.common.data.ResponseObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.FabricWrapper;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

public class AuthFragment extends Base24hFragment
{
    protected final static String TAG = AuthFragment.class.getSimpleName();

    protected FrameLayout frameLayoutCode;
    protected FrameLayout frameLayoutPhone;
    protected FrameLayout frameLayoutSendOk;
    protected FrameLayout authLoaderFragmentContainer;

    protected PhoneFragment phoneFragment;
    /**
     * Both come from the child fragment manager after inflation and stay null if the layout has no
     * phone_view or code_view.
     */
    protected PhoneFragment codeFragment;

    /**
     * Set when a user is created during the one-time-password request; it picks sign_up over
     * sign_in metrics and is passed to FabricWrapper.auth.
     */
    protected boolean isNew = false;

    /**
     * Set to the wall-clock time in milliseconds whenever a one-time password is requested.
     */
    protected long nSendTime = 0;
    /**
     * enterPhone stores the full value here, then sendPassword replaces it with getValue();
     * initPhone restores it into the field, and initCode puts it in the code description.
     */
    protected String phone = "";

    /**
     * Static, so it counts across instances; each login failure reports the current count and then
     * increments it, so the first failure is sent as 0 and the second as 1.
     */
    public static int loginFailed = 0;
    public static boolean blockLogin = false;

    public PhoneFragment getPhoneFragment() {
        return phoneFragment;
    }

    public PhoneFragment getCodeFragment() {
        return codeFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_auth, container, false);

        frameLayoutPhone = mMainView.findViewById(R.id.phone_container);
        frameLayoutCode = mMainView.findViewById(R.id.code_container);
        authLoaderFragmentContainer = mMainView.findViewById(R.id.authLoaderFragmentContainer);
        frameLayoutSendOk = mMainView.findViewById(R.id.send_ok);

        FragmentManager fragmentManager = getChildFragmentManager();
        phoneFragment = (PhoneFragment) fragmentManager.findFragmentById(R.id.phone_view);
        codeFragment = (PhoneFragment) fragmentManager.findFragmentById(R.id.code_view);
        // The cancel button reads skip when guests are allowed and exit otherwise; initPhone runs
        // only when the phone step exists.
        if(phoneFragment != null) {
            if(Users.isAllowGuest())
                phoneFragment.setCancelTitle(getString(R.string.bt_skip));
            else
                phoneFragment.setCancelTitle(getString(R.string.bt_exit));

            initPhone();
        }

        show();
        return mMainView;
    }

    protected void initPhone() {
        // Guarded so that re-entering the phone step does not log the same page twice.
        if (!Metrics.getCurrentPage().equals("login_phone"))
            Metrics.pageIndex("login_phone");

        phoneFragment.setTitleView(WinTools.getString(R.string.settings_auth_phone), WinTools.getString(R.string.settings_auth_phone_description));
        phoneFragment.setAcceptTitle(WinTools.getString(R.string.settings_auth_next));
        phoneFragment.setMask(WinTools.getContext().getString(R.string.phone_mask_show));
        phoneFragment.setMin(WinTools.getContext().getResources().getInteger(R.integer.app_auth_len_min));
        phoneFragment.setValue(phone);
        if (!phoneFragment.isActive()) {
            phoneFragment.setActive(true);
        }
        phoneFragment.showValue();
    }

    protected void initCode() {
        String title = WinTools.getString(R.string.settings_auth_code);

        // For phone auth, the title shows the full number formatted with phone_mask_text; other
        // auth types keep the plain code title.
        if (Auth.getAuthType() == Auth.AuthType.phone) {
            String value = phoneFragment.getFullValue();
            String mask = WinTools.getContext().getString(R.string.phone_mask_text);

            Log.i(TAG, "phone: " + value + " " + "mask: " + mask);
            value = GlobalVar.maskedText2(mask, value);
            title = WinTools.getContext().getResources().getString(R.string.settings_auth_code_sms, value);
        }
        codeFragment.setTitleView(title, getResources().getString(R.string.settings_auth_code_description, phone));
        codeFragment.setAcceptTitle(WinTools.getString(R.string.settings_auth_next));
        codeFragment.setActive(true);
        new Handler().postDelayed(() -> {
            codeFragment.setActive(true);
        }, 50);
        codeFragment.setMask(WinTools.getContext().getString(R.string.code_mask_show));
        codeFragment.setValue("");
        codeFragment.setMin(WinTools.getContext().getResources().getInteger(R.integer.app_code_len_min));
    }

    @Override
    protected void onEvent(String action, long id, Intent data) {
        super.onEvent(action, id, data);

        switch (action) {
            case "phone_send":
                // phone_send is the accept action of both steps, so the active flag decides
                // whether it submits the phone or the code.
                if(phoneFragment.isActive()) {
                    Metrics.event("next");
                    enterPhone();
                } else if(codeFragment.isActive()) {
                    enterCode();
                    if("login_code".equals(Metrics.getCurrentPage()))
                        Metrics.event("next");
                }
                break;
            case "phone_cancel": {
                cancel();
                break;
            }
            // add_char is counted once per page through eventUnique, and only while the matching
            // page is current; inputKey is an empty hook here.
            case "inputKey":
                if(phoneFragment.isActive()) {
                    if ("login_phone".equals(Metrics.getCurrentPage()))
                        Metrics.eventUnique("add_char");
                } else if("login_code".equals(Metrics.getCurrentPage()))
                    Metrics.eventUnique("add_char");
                inputKey();
                break;
            case "cancel_finish": {
                // cancel_finish returns to the phone step 50 ms later.
                new Handler().postDelayed(this::backPhone, 50);
            }
        }
    }

    protected void cancel() {
        // On the phone step, cancel deactivates it and asks for exit confirmation after 50 ms; on
        // the code step, it goes back to phone entry; with neither step active, it does nothing.
        if(phoneFragment.isActive()) {
            phoneFragment.setActive(false);
            new Handler().postDelayed(WinTools::exitConfirm, 50);
        } else if(codeFragment.isActive())   {
            codeFragment.setActive(false);
            backPhone();
        }
    }

    protected void inputKey() {
    }

    protected void enterCode() {
        Log.i(TAG, "enterCode");
        String phone = phoneFragment.getFullValue();
        String code = codeFragment.getValue();

        // The code form is hidden and the loaders are shown until loginAll answers; onError
        // restores the form.
        frameLayoutCode.setVisibility(View.GONE);
        action("show_main_loader", 0);
        authLoaderFragmentContainer.setVisibility(View.VISIBLE);

        Auth.loginAll(phone, code, new Auth.accessToken() {
            @Override
            public void onLoad(Auth.Token token) {
                codeFragment.setActive(false);
                Log.i(TAG, "enterCode-ok");
                Metrics.event("loginOk", 0L);
                if(isNew)
                    Metrics.event("sign_up", 0L);
                else
                    Metrics.event("sign_in", 0L);

                // ActiveUser runs only after the device check calls back.
                Device.deviceCheck(()->{
                    ActiveUser();
                });
                FabricWrapper.auth(isNew, true, "phone");
            }

            @Override
            public void onError(int code, Message message) {
                frameLayoutCode.setVisibility(View.VISIBLE);
                authLoaderFragmentContainer.setVisibility(View.GONE);
                // A null message falls back to the generic auth error title as the dialog text.
                String errorMessage = (message == null) ? getString(R.string.auth_error_title) : message.getMessage();
                Log.i(TAG, "Error Message: " + errorMessage);

                Metrics.event("loginFailed", loginFailed++);
                FabricWrapper.auth(isNew, false, "phone");
                // The error dialog is posted 50 ms later.
                new Handler().postDelayed(()->loginError(errorMessage), 50);
            }
        });
    }

    protected void loginError(String errorMessage) {
        Metrics.pageIndex("login_error");
        BaseDialog baseDialog = BaseDialog.confirmError(WinTools.getString(R.string.auth_error_title),
            errorMessage,
            WinTools.getString(R.string.auth_error_continue),
            WinTools.getString(R.string.dialog_cancel),
            new BaseDialog.ConfirmAction() {
                @Override
                public void onAccept() {
                    // Accepting sends phone_cancel, which cancels the active step, and returns to
                    // the phone step 100 ms later.
                    action("phone_cancel", 0);
                    Metrics.event("login_error_repeat");
                    new Handler().postDelayed(() -> {
                        backPhone();
                    }, 100);
                }

                @Override
                public void onCancel() {
                    // Cancelling stays on the code step: it reinitialises the step with an empty
                    // value, refocuses it and restores the login_code page metric.
                    codeFragment.setActive(true);
                    initCode();
                    codeFragment.focus();
                    Metrics.event("login_error_cancel");
                    new Handler().postDelayed(() -> {
                        Metrics.back("login_code");
                    }, 10);
                }
            });
        baseDialog.show();
    }

    protected void ActiveUser()
    {
        frameLayoutCode.setVisibility(View.GONE);

        // Checks the main gift manager; when the gift task should be shown, run() waits until the
        // gift dialog is dismissed, and otherwise it runs at once.
        GiftManager.getInstance("main").check((ok, subscription, task)->{
            if(ok && task.isShow()) {
                GiftDialog giftDialog = new GiftDialog((EventsActivity) getActivity());
                giftDialog.setGiftTask(task);
                giftDialog.setSubscription(subscription);

                giftDialog.setOnDismissListener((d)-> run());
                giftDialog.show();
            } else {
                run();
            }
        });
    }

    protected void run() {
        // Ends the flow by sending the auth action; subclasses can override it.
        action("auth", 0);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean dispatch = false;
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "dispatchKeyEvent: " + event.getKeyCode());
            // Back on key down becomes phone_cancel and is consumed, so it goes through cancel()
            // instead of the default back handling; other keys and key-up events go to the
            // superclass.
            if(GlobalVar.isBack(event)) {
                action("phone_cancel", 0);
                dispatch = true;
            }
        }
        return dispatch || super.dispatchKeyEvent(event);
    }


    protected void backPhone() {
        if (!"login_phone".equals(Metrics.getCurrentPage()))
            Metrics.back("login_phone");
        codeFragment.setActive(false);
        phoneFragment.setActive(true);
        frameLayoutPhone.setVisibility(View.VISIBLE);
        // A 500 ms cross-fade brings the phone container in and the code container out; the code
        // container leaves layout only after the fade ends, and the phone step is activated again
        // then.
        new Handler().postDelayed(() -> {
            frameLayoutCode.setVisibility(View.GONE);
            phoneFragment.setActive(true);
        }, 500);
        frameLayoutCode.animate().setDuration(500).alpha(0).start();
        frameLayoutPhone.animate().setDuration(500).alpha(1).start();
    }
    /**
     * Switches to the code step: it hides the loaders, blanks the phone container and moves focus
     * to the root view. With isCode true, the send_ok notice fades in; either way it fades out
     * from 600 ms, while the code container fades in from 200 ms. Nothing happens once the
     * fragment has no activity.
     */
    protected void showCode(boolean isCode) {
        if(getActivity() != null) {
            Metrics.pageIndex("login_code");
            action("show_main_loader", 1);
            authLoaderFragmentContainer.setVisibility(View.GONE);
            frameLayoutPhone.setAlpha(0);
            mMainView.requestFocus();
            String value = phoneFragment.getFormatValue();
            codeFragment.setTitleView(WinTools.getString(R.string.settings_auth_code), getResources().getString(R.string.settings_auth_code_description, value));
            phoneFragment.setActive(false);
            if (isCode) {
                frameLayoutSendOk.animate().setDuration(500).alpha(1).start();
            }
            codeFragment.setValue("");
            initCode();
            frameLayoutCode.setVisibility(View.VISIBLE);
            new Handler().postDelayed(() -> {
                frameLayoutCode.animate().setDuration(500).alpha(1).start();
            }, 200);
            new Handler().postDelayed(() -> {
                frameLayoutSendOk.animate().setDuration(300).alpha(0).start();
            }, 600);
        }
    }

    /**
     * phone is the full number sent to the server; value is saved under the phone preference and
     * kept in this.phone.
     */
    protected void sendPassword(String phone, String value) {
        this.phone = value;
        nSendTime = System.currentTimeMillis();
        Log.i(TAG, "value: " + "phone: " + value);
        GlobalVar.GlobalVars().setPrefStr("phone", value);
        GlobalVar.GlobalVars().hideError(4);
        Auth.otps(phone, new ResponseObject.LoaderAll() {
            @Override
            public void onLoad(final String data) {
                Metrics.eventGlobal("send_password");
                new Handler().postDelayed(() -> showCode(true), 100);
                Log.i(TAG, "OTPS: " + data);
            }

            @Override
            public void onError(final int code, Message error) {
                if(error != null) {
                    Log.i(TAG, "OTPS error: " + error.getMessage());
                    Log.i(TAG, "OTPS error_code: " + error.error_code);
                }
                
                // These three error codes end the attempt: an alert is shown, and both of its
                // buttons go back to the phone step. Any other failure, including a null error,
                // falls through to Users.create.
                if (error != null && (error.error_code != null && 
                        (error.error_code.equals("permission_denied") || error.error_code.equals("invalid_format") || error.error_code.equals(
                        "account_inactive")))) {
                    Metrics.pageIndex("phone_error");
                    BaseDialog.alertError(
                            "",
                            error.getMessage(),
                            WinTools.getString(R.string.dialog_close),
                            new BaseDialog.ConfirmAction() {
                                @Override
                                public void onAccept() {
                                    backPhone();
                                }

                                @Override
                                public void onCancel() {
                                    backPhone();
                                }
                            }).show();
                    return;
                }

                Users.create(phone, new Users.UserLoad() {
                    @Override
                    public void onLoad(Users user) {
                        isNew = true;
                        Metrics.eventGlobal("create_user");
                        // After the user is created, the request is repeated with the same
                        // arguments; isNew is now true, so a later login records sign_up.
                        new Handler().postDelayed(() -> sendPassword(phone, value), 100);
                    }

                    @Override
                    public void onError(int code, Message error) {
                        if (error != null && "permission_denied".equals(error.error_code)) {
                            BaseDialog.alertError(
                                    "",
                                    error.getMessage(),
                                    WinTools.getString(R.string.dialog_close),
                                    new BaseDialog.ConfirmAction() {
                                        @Override
                                        public void onAccept() {
                                            backPhone();
                                        }

                                        @Override
                                        public void onCancel() {
                                            backPhone();
                                        }
                                    }).show();
                        } else {
                            // Other creation errors still open the code step, without the send_ok
                            // notice, and pass the error to GlobalVar under id 4, the id that
                            // hideError(4) clears.
                            new Handler().postDelayed(() -> showCode(false), 100);
                            GlobalVar.GlobalVars().error(error, 4);
                        }
                    }
                });
            }
        });
    }

    protected void enterPhone() {
        GlobalVar.GlobalVars().hideError(4);
        if(phoneFragment == null)
            return;
        phoneFragment.setActive(false);
        // With the login auth type, no code is requested and the code step opens directly;
        // otherwise the loader shows while the request runs.
        if (Auth.getAuthType() == Auth.AuthType.login) {
            new Handler().postDelayed(() -> showCode(false), 100);
        } else {
            authLoaderFragmentContainer.setVisibility(View.VISIBLE);
            phone = phoneFragment.getFullValue();
            sendPassword(phone, phoneFragment.getValue());
        }
    }

    protected void show() {
        new Handler().postDelayed(() -> {
            // If the layout has no phone_container, settings_container is faded in instead; when
            // neither exists, only a log line is written.
            if (frameLayoutPhone == null) {
                frameLayoutPhone = mMainView.findViewById(R.id.settings_container);
            }
            if (frameLayoutPhone == null) {
                Log.i(TAG, "Empty");
            } else {
                frameLayoutPhone.setAlpha(0);

                new Handler().postDelayed(() -> {
                    frameLayoutPhone.animate().alpha(1).setDuration(500).start();
                }, 100);
                Log.i(TAG, "Start");
            }
        }, 100);
    }
}
