/*
 * Runs the parental-control flows. One decides whether to show the provider's parental dialog or
 * password setup before continuing. Another checks a PIN against the user's parental_code. Others
 * show error dialogs after a wrong PIN and request that the code be sent by SMS or email. Results
 * reach callers through a Runnable or a ParentControlCallback. Metrics page indexes are switched
 * when dialogs open and restored with Metrics.back when they close. The static flag
 * parentControlCheck keeps the full PIN check from opening a second dialog until the first one
 * succeeds or is cancelled.
 */
package ag.a24h.Managers;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h._leanback.dialog.ConfirmListDialog;
import ag.a24h._leanback.dialog.ConfirmMoreDialog;
import ag.a24h._leanback.dialog.PasswordAccessDialog;
import ag.a24h._leanback.dialog.PasswordDialog;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.widget.Button;
import ag.a24h.api.widget.ParentalDialogue;
import ag.a24h.common.EventsActivity;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.os.Handler;
import android.util.Log;

public class ParentControl extends Manager {
    protected static final String TAG = ParentControl.class.getSimpleName();

    /**
     * Last error dialogs created by passwordError; they are reassigned each time and not read
     * elsewhere here.
     */
    private static ConfirmDialog confirmDialog;
    private static ConfirmMoreDialog confirmMoreDialog;
    /**
     * True while the full PIN dialog is open. It is cleared on a correct code or on cancel and
     * stays set after a wrong code, so further calls return without showing anything.
     */
    public static boolean parentControlCheck = false;

    /**
     * With no current activity, neither runnable runs. With no user, none runs directly. A user
     * with a parental dialog goes to selectAccess. Otherwise, password setup is shown when
     * Users.NotSet() is true, and none runs when it is false.
     */
    public static void checkState(String page, Runnable none, Runnable have) {
        if ( WinTools.CurrentActivity() == null )
            return;

        if (Users.user == null) {
            none.run();
            return;
        } else {
            Log.i(TAG,"parentalStatus: "+Users.user.parentalStatus);
        }

        // статус родительского контроля
        if (Users.user.haveParentDialog()) {
            selectAccess(page, none);
        } else {
            // Показать экран пароля
            Log.i(TAG,"parentalStatus: "+Users.user.parentalStatus+" state: "+"notset".equals(Users.user.parentalStatus));
            if(Users.NotSet()){
                setPassword(page, none);
            } else {
                none.run();
            }
        }
    }

    public static void selectAccess(String page, Runnable none) {
        Metrics.getCurrentPage();
        // The page prefix is added only when non-empty; for example, "kids" gives
        // "kids_parent_dialog" and "" gives "parent_dialog".
        Metrics.pageIndex( (page.isEmpty()? "" : page + "_" ) + "parent_dialog" );

        // Requires Users.user to be non-null, which checkState guarantees before calling.
        ParentalDialogue data = Users.user.parentalDialog;

        ConfirmListDialog dialog = BaseDialog.confirmList(data.title, Users.user.parentalDialog.message, data.buttons,
                new ConfirmListDialog.ConfirmListActionAccept() {

                    @Override
                    public void onAccept(Button button) {
                        // Запомним действие для отчетов
                        setAction(button);

                        // Продолжаем или запрашиваем установку пароля
                        if (Users.set() || (!button.setCode && !Users.NotSet())) {
                            none.run();
                        } else {
                            setPassword(page, none);
                        }
                    }
                });

        dialog.setIcon( data.icon);
        // Not cancelable, so the user has to choose one of the provider's buttons.
        dialog.setCancelable( false );
        dialog.show();
    }

    protected static void setAction(Button button) {
        // The chosen action is recorded only when a device object is loaded.
        if ( Device.device != null )
            Device.device.setAction( button.action);
    }

    /**
     * none runs only on success; cancel and failure do nothing, so the caller's continuation is
     * not resumed.
     */
    protected static void setPassword(String page, Runnable none) {
        // Установка пароля

        PasswordDialog.parentControlInit(page, new PasswordDialog.ParentControl() {
            @Override
            public void success() {
                none.run();
            }

            @Override
            public void cancel() {
            }

            @Override
            public void failed() {
            }
        });
    }

    /**
     * Asks the server to send the parental code. Both outcomes record metrics and show a dialog
     * whose buttons restore the given metrics page.
     */
    public static void sendSMS( String currentPage) {
        Log.i(TAG, "sendPassword");
        Metrics.event("parent_control_send", 0);

        Users.parentalCode(new Users.SMSResult.load() {

            @Override
            public void onLoad(Users.SMSResult result) {
                // A response body with type "error" counts as a failure even though the request
                // itself succeeded.
                if ("error".equals(result.type)) {
                    Metrics.event("parent_control_send_failed", 0);
                    Metrics.pageIndex( "parent_control_send_error");
                } else {
                    Metrics.event( "parent_control_send_ok", 0);
                    Metrics.pageIndex( "parent_control_send_ok");
                }

                // Falls back to the SMS error title when none is given, and to result.result when
                // the message is missing.
                ConfirmDialog cd = BaseDialog.alertOk(
                        result.title == null ? WinTools.getString(R.string.auth_error_sms) : result.title,
                        result.message == null ? result.result : result.message,
                        WinTools.getString(R.string.dialog_close),
                        new BaseDialog.ConfirmAction() {
                            @Override
                            public void onAccept() {
                                Metrics.back(currentPage);
                            }

                            @Override
                            public void onCancel() {
                                Metrics.back(currentPage);
                            }
                        });
                // Errors show error styling without an OK button; success is shown full-screen
                // with no buttons.
                if ("error".equals(result.type)) {
                    cd.setShowOk(false);
                    cd.setShowError(true);
                } else {
                    cd.setShowButtons(false);
                    cd.setFullScreen(true);
                }
                cd.show();
            }

            @Override
            public void onError(int code, Message error) {
                Metrics.event("parent_control_send_failed", 0);
                // Without a message in the error, only the failure metric is recorded and no
                // dialog appears.
                if (error == null || error.error == null || error.error.message == null) return;
                Metrics.pageIndex( "parent_control_send_error");
                BaseDialog.alertError( WinTools.getString(R.string.auth_error_sms),
                        error.getMessage(),
                        WinTools.getString(R.string.dialog_ok),
                        new BaseDialog.ConfirmAction() {
                            @Override
                            public void onAccept() {
                                Metrics.back(currentPage);
                            }

                            @Override
                            public void onCancel() {
                                Metrics.back(currentPage);
                            }
                        }).show();
            }
        });
    }

    /**
     * A lighter PIN check: it ignores the parentControlCheck flag, and a wrong code only returns
     * false, with no error dialog. The current activity must be an EventsActivity because of the
     * cast.
     */
    public static void parentControlCheck(ParentControlCallback parentControl) {
        if( WinTools.getActivity() == null ) return;
        final String current = Metrics.getCurrentPage();

        Metrics.pageIndex("password_dialog");

        final PasswordAccessDialog passwordDialog = new PasswordAccessDialog((EventsActivity) WinTools.getActivity());
        passwordDialog.setTitle(WinTools.getContext().getString(R.string.age_access));
        passwordDialog.setDescription(WinTools.getContext().getString(R.string.age_access_description));
        passwordDialog.show();

        passwordDialog.setPasswordDialogListener(new PasswordDialog.PasswordDialogListener() {
            @Override
            public boolean onEnter(String password) {
                boolean res = false;

                // Проверка для родительского контроля
                res = password.equals(Users.user.parental_code);

                if (res) {
                    // Пароль верный: закрываем диалог и сообщаем об успехе
                    Metrics.event("password_ok", 0);
                    passwordDialog.dismiss();
                    if (parentControl != null) {
                        parentControl.success();
                    }
                }
                // The return value reports whether the entered code matched; on a match the dialog
                // has already been dismissed here.
                return res;
            }

            @Override
            public void cancel() {
                if (parentControl != null) {
                    parentControl.cancel();
                }
                Metrics.back(current);
            }
        });
    }

    // проверка перехода на меню насторойки
    public static void parentControlCheckSettings(ParentControlCallback parentControl) {
        // Uses no icon, the metrics key "settings_password_dialog", and the settings-specific
        // title and description.
        parentControlCheck(false, "settings_password_dialog",
                WinTools.getContext().getString(R.string.pincode_parent_access),
                WinTools.getContext().getString(R.string.pincode_access_description), parentControl);
    }

    public static void parentControlCheck(boolean icon, String key, String description,
                                          ParentControlCallback parentControl) {
        // Supplies the default parental-access title.
        parentControlCheck(icon, key, WinTools.getContext().getString(R.string.pincode_parent_access),
                description, parentControl);
    }

    protected static void passwordError(PasswordDialog passwordDialog, String page) {
        Metrics.event("password_error", 0);
        Metrics.pageIndex("password_dialog_error");

        // Precedence groups this as guest OR (no email AND no phone); these users get a two-button
        // dialog because nowhere exists to send a code.
        if (Users.user.is_guest || (Users.user.email == null || Users.user.email.isEmpty())
                && (Users.user.phone == null || Users.user.phone.isEmpty())) {
            confirmDialog =
                    BaseDialog.confirmVertical(
                            WinTools.getContext().getString(R.string.password_enter_title_dialog),
                            WinTools.getContext().getResources().getString(R.string.settings_password_error_guest),
                            WinTools.getString(R.string.auth_error_continue),
                            WinTools.getString(R.string.dialog_cancel),
                            new BaseDialog.ConfirmAction() {
                                @Override
                                public void onAccept() {
                                    Metrics.event("password_dialog_error_accept", 0);
                                    Metrics.back( page);
                                    // Clears the entered code so the user can try again in the
                                    // same dialog.
                                    passwordDialog.setValue("");
                                }

                                @Override
                                public void onCancel() {
                                    Metrics.event("password_dialog_error_cancel", 0);
                                    passwordDialog.cancel();
                                }
                            });
            confirmDialog.setShowErrorTitle(true);
            confirmDialog.show();

        } else {

            String message = WinTools.getContext().getResources()
                    .getString(R.string.settings_password_error, Users.user.accountName());
            String more = WinTools.getString(R.string.auth_error_sms);

            // Without a phone, the message and the extra button switch to email; otherwise the SMS
            // wording with the account name is kept.
            if (Users.user.phone == null || Users.user.phone.isEmpty()) {
                message = WinTools.getContext().getResources()
                        .getString(R.string.settings_password_error_email, Users.user.email);
                more = WinTools.getString(R.string.auth_error_email);
            }
            Log.i(TAG, "more: " + more);
            Log.i(TAG, "message: " + message);


            confirmMoreDialog =
                    BaseDialog.confirm(
                            WinTools.getContext().getString(R.string.password_enter_title_dialog),
                            message,
                            WinTools.getString(R.string.auth_error_continue),
                            more,
                            WinTools.getString(R.string.dialog_cancel),
                            new BaseDialog.ConfirmMoreAction() {
                                @Override
                                public void onAccept() {
                                    // Event names derive from the page key; for example,
                                    // "settings_password_dialog" gives
                                    // "settings_password_dialog_error_accept".
                                    Metrics.event(page + "_error_accept", 0);
                                    Metrics.back( page);
                                    passwordDialog.setValue("");
                                }

                                @Override
                                public void onCancel() {
                                    Metrics.event(page + "_error_cancel", 0);
                                    Metrics.back( page);
                                    passwordDialog.cancel();
                                }

                                @Override
                                public void onMore() {
                                    // Passes the page key so the SMS result dialogs restore that
                                    // metrics page.
                                    sendSMS(page);
                                }
                            });

            confirmMoreDialog.setShowErrorTitle(true);
            confirmMoreDialog.show();
        }
    }

    /**
     * Full PIN check that refuses to open while another one is active.
     */
    public static void parentControlCheck(final boolean icon, final String key, String title,
                                          String description, ParentControlCallback parentControl) {
        if( WinTools.getActivity() == null ) return;

        if (parentControlCheck) {
            return;
        }
        // Set only after the activity check, so an early return for a missing activity leaves the
        // flag unchanged.
        parentControlCheck = true;

        // Remembered so cancel can restore the page that was current before the dialog.
        final String current = Metrics.getCurrentPage();

        Metrics.pageIndex(key);

        final PasswordAccessDialog passwordDialog = new PasswordAccessDialog((EventsActivity) WinTools.getActivity());
        passwordDialog.setTitle(title);
        passwordDialog.setDescription(description);
        passwordDialog.setShowIcon(icon);
        passwordDialog.show();

        passwordDialog.setPasswordDialogListener(new PasswordDialog.PasswordDialogListener() {
            @Override
            public boolean onEnter(String password) {
                boolean res = false;

                // Проверка для родительского контроля
                res = password.equals(Users.user.parental_code);

                // On a wrong code the flag stays set and the PIN dialog stays open beneath the
                // error dialog.
                if (!res) {
                    // Если пароль неверный то сообщаем что пароль неверный

                    passwordError(passwordDialog, key);

                } else {
                    parentControlCheck = false;
                    // Пароль верный: закрываем диалог и сообщаем об успехе
                    Metrics.event("password_ok", 0);
                    passwordDialog.dismiss();
                    if (parentControl != null) {
                        // success is delivered 100 ms after the dismissal is requested, not
                        // synchronously.
                        new Handler().postDelayed(() -> {
                            parentControl.success();
                        }, 100);
                    }
                }
                return res;
            }

            @Override
            public void cancel() {
                // Clearing the flag lets the next check open a dialog again.
                parentControlCheck = false;
                if (parentControl != null) {
                    parentControl.cancel();
                }
                Metrics.back(current);
            }
        });
    }
}
