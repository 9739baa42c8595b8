/*
 * Shows the detail pane of a settings item, which is either a list of choices or a single button
 * that sends an SMS or changes the PIN. setData picks the layout from a numeric value and stores
 * it in currentValue. That value later decides what the button does and is sent back with
 * "update_value" and "prev_settings_value" actions. The focus highlight (propertyFocus) is resized
 * per layout and slid under the selected row. Metrics events are sent only while the page recorded
 * by focus() is Metrics' current page, and onEvent reacts only after focus() has moved focus into
 * the grid.
 */
package ag.a24h._leanback.activities.fragments.settings.extend;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.dialog.PasswordDialog;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.property.RestrictionMenu;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.AlertImageDialog;
import ag.a24h.settings2.ParentControlFragment;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

public class SettingsPropertyFragment extends Base24hFragment {
    final protected static String TAG = "SettingsPropertyFragment";

    protected FrameLayout propertyContent;
    protected FrameLayout propertyInfo;
    protected FrameLayout propertyFocus;
    protected FrameLayout sendSMS;
    protected Button sendSmsButton;
    protected TextView description;
    /**
     * Holds the AgeTime or RestrictionMenu item last clicked in the grid, so that delayed
     * callbacks apply the same item.
     */
    protected DataObject nameCurrent;
    protected VerticalGrid verticalGrid;
    protected Presenter.ViewHolder currentViewHolder;
    /**
     * Set only when focus() moves focus into a non-empty grid; onEvent ignores every event until
     * this is true.
     */
    protected boolean isFocus = false;
    /**
     * Page name given to focus(); each metrics call compares it with Metrics.getCurrentPage() so
     * events are counted only while this pane's page is active.
     */
    private String page = "none";
    /**
     * Setting value passed to setData; send() and setData branch on it, and it is echoed in the
     * "update_value" and "prev_settings_value" actions.
     */
    protected long currentValue = 0;
    /**
     * Unscaled row height used to size the highlight and the grid: 60 for the AgeTime list and 80
     * for the restriction menu.
     */
    protected int clientHeight;

    public SettingsPropertyFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_settings_property, container, false);
        propertyContent = mMainView.findViewById(R.id.property_content);
        propertyInfo = mMainView.findViewById(R.id.property_info);
        description = mMainView.findViewById(R.id.description);
        sendSMS = mMainView.findViewById(R.id.sendSMS);
        sendSmsButton = mMainView.findViewById(R.id.send_button);
        // Pressing the button runs send(), which either opens the PIN change flow or requests the
        // code by SMS, depending on currentValue.
        sendSmsButton.setOnClickListener((v) -> send());

        sendSmsButton.setOnKeyListener((v, i, event) -> {
            // Consumes down, up and right presses so focus cannot leave the button in those
            // directions; left and other keys are not consumed here.
            return (event.getAction() == KeyEvent.ACTION_DOWN) && ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) || (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT));

        });

        sendSmsButton.setOnFocusChangeListener((v, f) -> {
            if (f) {
                if (page.equals(Metrics.getCurrentPage()))
                    Metrics.event("focus_parent_control_send", (long) 0);
            }
        });
        propertyFocus = mMainView.findViewById(R.id.property_focus);
        // The highlight starts invisible; focus() fades it in once the grid takes focus, and a
        // left or back press fades it out again.
        propertyFocus.setAlpha((float) 0.0);
        init();
        setup();
        return mMainView;
    }


    /**
     * Value 513 runs the PIN change flow. If parental access is not yet granted and Users.set() is
     * true, the settings check runs first. On success access is granted and changePassword is
     * posted after 10 ms; on cancel the pane is shown again and the button refocused. If access is
     * already granted, or Users.set() is false, the dialog opens directly using the field page.
     * Any other value sends the code by SMS.
     */
    protected void send() {
        // 513: change PIN code
        if (currentValue == 513) {
            // The pane is hidden while a dialog is shown. Every callback path makes it visible
            // again, except success of the check, which hands over to changePassword.
            mMainView.setVisibility(View.GONE);
            if (!ParentalSettings.access() && Users.set()) {
                // Captures the page current before the dialog opens, so that Metrics.back can
                // restore it after the change dialog closes.
                final String page = Metrics.getCurrentPage();
                ParentControl.parentControlCheckSettings(new ParentControlCallback() {
                    @Override
                    public void success() {
                        ParentalSettings.setAccess(true);
                        new Handler().postDelayed(
                                () -> changePassword(page), 10);
                    }

                    @Override
                    public void cancel() {
                        mMainView.setVisibility(View.VISIBLE);
                        new Handler().postDelayed(
                                () -> sendSmsButton.requestFocus(), 10);
                    }
                });
            } else {
                new Handler().postDelayed(
                        () -> changePassword(page), 10);
            }
        } else {
            sendPassword();
        }

    }

    /**
     * Hides the pane and opens the PIN change dialog. On success and on cancel alike it shows the
     * pane again, restores pageBack in Metrics and refocuses the send button after 10 ms, once the
     * dialog has gone.
     */
    protected void changePassword(String pageBack) {
        Log.i(TAG, "changePassword:");
        mMainView.setVisibility(View.GONE);
        PasswordDialog.changePinCode(new ParentControlCallback() {
            @Override
            public void success() {
                mMainView.setVisibility(View.VISIBLE);
                Metrics.back(pageBack);
                new Handler().postDelayed(
                        () -> sendSmsButton.requestFocus(), 10);
            }

            @Override
            public void cancel() {
                mMainView.setVisibility(View.VISIBLE);
                Metrics.back(pageBack);
                new Handler().postDelayed(
                        () -> sendSmsButton.requestFocus(), 10);
            }
        });
    }

    /**
     * Asks Users.parentalCode to send the code. A result's text is wrapped as a Message and shown
     * with state false. An error is shown with state true, but only when message, its error and
     * its text are all non-null; otherwise nothing is shown. Success and failure metrics are sent
     * regardless of the current page.
     */
    protected void sendPassword() {
        Log.i(TAG, "sendPassword");

        if (page.equals(Metrics.getCurrentPage()))
            Metrics.event("parent_control_send", (long) 0);

        AlertImageDialog alertImageDialog = new AlertImageDialog((EventsActivity) getActivity());
        Users.parentalCode(new Users.SMSResult.load() {
            @Override
            public void onLoad(Users.SMSResult result) {
                Metrics.event("parent_control_send_ok", (long) 0);
                alertImageDialog.setMessage(new Message(new Message.Error(result.result)));
                alertImageDialog.setState(false);
                alertImageDialog.show();
            }

            @Override
            public void onError(int code, Message message) {
                Metrics.event("parent_control_send_failed", (long) 0);
                if (message != null && message.error != null && message.error.message != null) {
                    alertImageDialog.setMessage(message);
                    alertImageDialog.setState(true);
                    alertImageDialog.show();
                }
            }
        });
    }


    /**
     * Wires the grid found under R.id.propertyList. Selecting a row moves the highlight and
     * records metrics. Clicking an AgeTime changes the age time; clicking a RestrictionMenu sends
     * "set_item_property", which comes back to onEvent. If the grid is absent, nothing is wired
     * and setData does nothing.
     */
    protected void setup() {
        verticalGrid = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.propertyList);
        if (verticalGrid != null) {


            verticalGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                currentViewHolder = itemViewHolder;
                if (item != null) {
                    if (item instanceof DataObject) {
                        DataObjectAdapter adapter = ((DataObjectAdapter) verticalGrid.getAdapter());
                        DataObject dataObject = (DataObject) item;
                        int idx = adapter.getPosition(dataObject.getId());
                        // Offsets the highlight by 50 scaled units, less the gap between the row
                        // slot and the item's real height. With a unit scale, clientHeight 80, an
                        // item height of 80 and idx 2, diff is 50 and the highlight moves to 160 +
                        // 50 = 210.
                        int diff = GlobalVar.scaleVal(50) - (GlobalVar.scaleVal(clientHeight) - itemViewHolder.view.getLayoutParams().height);
                        Log.i(TAG, "diff: " + (GlobalVar.scaleVal(clientHeight) - itemViewHolder.view.getLayoutParams().height) / 2);

                        propertyFocus.animate().translationY(GlobalVar.scaleVal(clientHeight * idx) + diff).setDuration(200).start();
                        if (page != null && page.equals(Metrics.getCurrentPage())) {
                            if (item instanceof AgeTime) {
                                Metrics.event("focus_age_time", ((AgeTime) item).getMin());
                            } else {
                                Metrics.event("focus_item", dataObject.getId());
                            }
                        }
                    }
                } else {
                    // A null selection returns the highlight to the top.
                    propertyFocus.setTranslationY(0);
                }
            });

            verticalGrid.setOnItemViewClickedListener((itemViewHolder, item, viewHolder, row) -> {
                if (item instanceof AgeTime) {
                    String click = Metrics.getCurrentPage();
                    AgeTime time = (AgeTime) item;
                    // Stores the clicked item before changeTime so that its delayed callbacks can
                    // read it back from nameCurrent.
                    nameCurrent = time;
                    if (page.equals(click))
                        Metrics.event("click_age_time", ((AgeTime) nameCurrent).getMin());
                    changeTime(time);
                } else if (item instanceof RestrictionMenu) {
                    RestrictionMenu settings = (RestrictionMenu) item;
                    nameCurrent = settings;
                    action("set_item_property", settings.getId(), nameCurrent);
                }
            });
        }
    }


    /**
     * Takes one of three paths. If Users.set() is false, the PIN change dialog opens and, on
     * success, changeTime is retried after 50 ms. If parental access is granted, the age time is
     * set at once and the adapter refreshed when it finishes. Otherwise the settings check runs;
     * on success access is granted, and 10 ms later the value is set, the page restored in Metrics
     * and the clicked row refocused. Cancel only refocuses the row.
     */
    protected void changeTime(AgeTime time) {
        if (Users.set()) {
            String click = Metrics.getCurrentPage();
            if (ParentalSettings.access()) {
                AgeTime.setAgeTime((AgeTime) nameCurrent, () -> {
                    ((DataObjectAdapter) verticalGrid.getAdapter()).notifyChangedData();
                });
                // The action runs straight after setAgeTime is started, not in its completion
                // callback; onEvent then refreshes the grid and echoes currentValue.
                action("set_age_value", time.getId(), nameCurrent);
            } else {
                ParentControl.parentControlCheckSettings(new ParentControlCallback() {
                    @Override
                    public void success() {
                        ParentalSettings.setAccess(true);
                        new Handler().postDelayed(
                                () -> {
                                    AgeTime.setAgeTime((AgeTime) nameCurrent, () -> {
                                        ((DataObjectAdapter) verticalGrid.getAdapter()).notifyChangedData();
                                    });
                                    action("set_age_value", time.getId(), nameCurrent);
                                    Metrics.back(click);
                                    if (currentViewHolder != null) currentViewHolder.view.requestFocus();
                                }, 10);
                    }

                    @Override
                    public void cancel() {
                        if (currentViewHolder != null) currentViewHolder.view.requestFocus();
                    }
                });
            }
        } else {
            PasswordDialog.changePinCode(new ParentControlCallback() {
                @Override
                public void success() {
                    new Handler().postDelayed(
                            () -> changeTime(time), 50);
                }

                @Override
                public void cancel() {
                }
            });
        }
    }

    @Override
    protected void onEvent(String event, long name, Intent obj) {
        super.onEvent(event, name, obj);
        if (isFocus) {
            Runnable callback = () -> {
                ((DataObjectAdapter) verticalGrid.getAdapter()).notifyChangedData();
                action("update_value", currentValue);
            };
            switch (event) {
                case "set_item_property":
                    switch ((int) name) {
                        case 522:
                            boolean ageAccess = ParentalSettings.ageAgeAccess();
                            Log.i(TAG, "ageAccess: " + ageAccess);
                            // Flips the current value: if ageAgeAccess() returns true, false is
                            // passed.
                            ParentalSettings.ageAgeAccess(!ParentalSettings.ageAgeAccess(), callback);
                            if (page.equals(Metrics.getCurrentPage()))
                                Metrics.event("age_access", (long) ((GlobalVar.GlobalVars().getPrefBoolean("ageAccess") ? 0 : 1)));
                            if (Device.device != null) Device.device.updateSettingsSave(null);
                            break;
                        case 524:
                            ParentalSettings.ageAccessCinema(!ParentalSettings.ageAccessCinema(), callback);
                            if (page.equals(Metrics.getCurrentPage()))
                                Metrics.event("cinema_access", (long) ((ParentalSettings.ageAccessCinema() ? 0 : 1)));
                            break;
                        case 523:
                            ParentalSettings.profileAccess(!ParentalSettings.profileAccess(), callback);
                            if (page.equals(Metrics.getCurrentPage()))
                                Metrics.event("profile_access", (long) ((ParentalSettings.profileAccess() ? 0 : 1)));
                            if (Device.device != null) Device.device.updateSettingsSave(null);
                            break;
                    }
                    break;
                case "set_age_value":
                    ((DataObjectAdapter) verticalGrid.getAdapter()).notifyChangedData();
                    action("update_value", currentValue);
                    break;


            }
        }
    }


    /**
     * Records newPage only when it differs from Metrics' current page, and marks it with
     * Metrics.pageIndex. If the SMS button is showing, it takes focus. Otherwise a non-empty grid
     * takes focus at row 0, isFocus is set and the highlight fades in. If neither applies, the
     * base focus() decides the result.
     */
    public boolean focus(String newPage) {
        if (!newPage.equals(Metrics.getCurrentPage())) {
            page = newPage;
            Metrics.pageIndex(newPage);
        }
        if (sendSMS.getVisibility() == View.VISIBLE) {
            sendSmsButton.requestFocus();
            return true;
        } else if ((verticalGrid != null) && (verticalGrid.getAdapter() != null) && (verticalGrid.getAdapter().size() > 0)) {
            verticalGrid.getVerticalGridView().requestFocus();
            verticalGrid.getVerticalGridView().setSelectedPosition(0);
            isFocus = true;
            propertyFocus.animate().alpha(1.0f).setDuration(200).start();

            return true;
        } else {
            return super.focus();
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean DispatchKeyEvent = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            boolean handled = false;
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                handled = true;
            }
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || GlobalVar.isBack(event)) {
                handled = true;
                action("prev_settings_value", currentValue);
                propertyFocus.animate().alpha(0.0f).setDuration(200).start();
                new Handler().postDelayed(
                        () -> {
                            verticalGrid.setSelectedPosition(0);
                        }, 200);
            }
            if (handled) {
                DispatchKeyEvent = true;
            }
        }
        if (DispatchKeyEvent) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }


    /**
     * Rebuilds the pane for value name; nothing happens before the grid exists. The grid fades in
     * over 10 ms. Description text is shown only for a RestrictionMenu item. Value 513 shows the
     * PIN button; 505 shows the SMS prompt with the user's masked phone, or an empty number if
     * there is no user. 530 loads the AgeTime list in 320-wide rows of 60, and 514 optionally
     * loads the advanced restriction menu in 484-wide rows of 80. Any other value empties the
     * grid.
     */
    public void setData(long name, DataObject o) {
        if (verticalGrid == null) return;
        currentValue = name;
        Log.i(TAG, "setData:" + name);
        verticalGrid.getVerticalGridView().setAlpha(0.0F);
        verticalGrid.getVerticalGridView().animate().setDuration(10).alpha(1.0f).start();
        FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) propertyContent.getLayoutParams());
        FrameLayout.LayoutParams verticalParams = ((FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams());

        if (o instanceof RestrictionMenu) {
            RestrictionMenu settings = (RestrictionMenu) o;
            description.setText(settings.description);
            propertyInfo.setVisibility(View.VISIBLE);
        } else {
            propertyInfo.setVisibility(View.GONE);
        }

        Log.i(TAG, "setData: " + name);
        switch ((int) name) {
            case 513:
                ((DataObjectAdapter) verticalGrid.getAdapter()).setData();
                TextView t = ((TextView) mMainView.findViewById(R.id.exit_question));
                t.setText(getString(R.string.send_SMS_password));
                sendSmsButton.setText(R.string.bt_pinkode);
                sendSMS.setVisibility(View.VISIBLE);
                break;

            case 530:
                propertyInfo.setVisibility(View.GONE);
                sendSMS.setVisibility(View.GONE);
                verticalGrid.getVerticalGridView().setAlpha(1.0f);
                clientHeight = 60;
                propertyFocus.getLayoutParams().width = GlobalVar.scaleVal(320);
                FrameLayout.LayoutParams p = ((FrameLayout.LayoutParams) propertyFocus.getLayoutParams());
                p.width = GlobalVar.scaleVal(320);
                p.height = GlobalVar.scaleVal(clientHeight);
                propertyFocus.setLayoutParams(p);
                ((DataObjectAdapter) verticalGrid.getAdapter()).setData(AgeTime.getList());
                // The grid height is the row count times 60; for example, 5 ages give
                // scaleVal(300).
                verticalParams.height = GlobalVar.scaleVal(verticalGrid.getAdapter().size() * 60);
                break;

            case 514:
                sendSMS.setVisibility(View.GONE);
                clientHeight = 80;
                FrameLayout.LayoutParams pp = ((FrameLayout.LayoutParams) propertyFocus.getLayoutParams());
                pp.width = GlobalVar.scaleVal(484);
                pp.height = GlobalVar.scaleVal(clientHeight);
                propertyFocus.setLayoutParams(pp);
                verticalGrid.setSelectedPosition(0);
                // The advanced menu is loaded only when this preference is true; otherwise the
                // adapter keeps its current rows and the height is computed from them.
                if (GlobalVar.GlobalVars().getPrefBoolean("settings_restrictions_parent_controls", false)) {
                    RestrictionMenu[] settingsFiltering = ParentControlFragment.advancedMenu();
                    ((DataObjectAdapter) verticalGrid.getAdapter()).setData(settingsFiltering);
                }

                // For example, 3 rows at clientHeight 80 give scaleVal(240).
                verticalParams.height = GlobalVar.scaleVal(clientHeight * verticalGrid.getAdapter().size());
                break;

            case 505:
                TextView a = ((TextView) mMainView.findViewById(R.id.exit_question));
                String phone = GlobalVar.maskedText(getString(R.string.phone_mask_text), Users.user == null ? "" : Users.user.phone, '0');
                a.setText(getString(R.string.send_SMS, phone));
                sendSMS.setVisibility(View.VISIBLE);
                break;

            default:
                sendSMS.setVisibility(View.GONE);
                ((DataObjectAdapter) verticalGrid.getAdapter()).setData();
        }
        // Applied for every value. For 513, 505 and the default, clientHeight keeps whatever value
        // an earlier call left, or 0.
        propertyFocus.getLayoutParams().height = GlobalVar.scaleVal(clientHeight);
        verticalParams.gravity = Gravity.CENTER;
        verticalGrid.getVerticalGridView().setLayoutParams(verticalParams);
        // The content box is the grid height plus 100 scaled units of padding, centred vertically.
        params.height = verticalParams.height + GlobalVar.scaleVal(100);
        params.gravity = Gravity.CENTER_VERTICAL;
        propertyContent.setLayoutParams(params);

    }

}
