/*
 * Drives the profile picker screen: it loads the account's profiles, shows them in a child list
 * fragment, and routes clicks and long clicks to entering, saving, renaming, deleting or creating
 * a profile. Loading goes through Profiles.list, which calls back onLoad or onError; onLoad builds
 * the displayed array through selectProfile and may reorder it. Selection and the action dialog
 * are gated by a parental PIN check for adult profiles when ParentalSettings.profileAccess() is
 * on, and the PIN success path re-enters the same method with the check skipped. Many entry points
 * share the startTime timestamp as a debounce, so input is ignored for 500 ms after a reload,
 * dialog close or profile creation.
 */
package ag.a24h._leanback.activities.system;

import ag.a24h.Login2Activity;
import ag.a24h.Managers.ParentControl;
import ag.a24h.Managers.ProfileManager;
import ag.a24h.R;
import ag.a24h._leanback.activities.ProfileActivity;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ProfileManagerDialog;
import ag.a24h._leanback.dialog.ProfilesActionDialog;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.system.WidthEmpty;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.common.EventsHandler;
import ag.a24h.dialog.ChangeNameDialog;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.Vendor;
import ag.common.tools.WinTools;
import ag.common.wrapper.SberWrapper;
import ag.counters.Metrics;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Фрагмент выбора профилей
 */
public class ProfilesFragment extends Base24hFragment implements Profiles.LoadProfiles {
    protected static final String TAG = "ProfilesFragment";
    /**
     * Static, so it is shared by every instance: non-null exactly while the settings dialog opened
     * by settingsStart is showing, which stops a second dialog from opening.
     */
    public static ProfileManagerDialog settingsDialog = null;
    /**
     * Running counter sent with each "settings" metrics event; settings() increments it after
     * reading.
     */
    public static long settings_count = 0;
    protected ProfilesListFragment profilesListFragment;
    protected TextView name;
    protected TextView subTile;
    protected CircleImageView focusImage;
    protected Button settings;

    protected Profiles currentProfiles;
    /**
     * Page name compared with Metrics.getCurrentPage(); when they differ, the code calls
     * Metrics.back(profileKey) to return the page to this screen.
     */
    protected String profileKey = "profile";
    /**
     * Time of the last accepted left or right key press; together with prevKey it throttles held
     * arrow keys in dispatchKeyEvent.
     */
    protected long idleTime = 0;
    protected int prevKey = 0;
    /**
     * Debounce base: actions compare now minus startTime against 500 ms. It is sometimes set into
     * the future (now plus 500 or 100), which stretches the blocked window, for example to about
     * one second after settings().
     */
    protected long startTime = 0;
    /**
     * True when the last list was built with adult profiles filtered out for child mode; onResume
     * and the "sber_child" event compare it with the current mode to decide whether to reload.
     */
    private boolean isChild = false;
    /**
     * Set while ProfileManager is creating a profile, so repeated "addNewProfile" events do not
     * start a second creation.
     */
    private boolean isCreate = false;
    /**
     * Key passed to ParentControl.parentControlCheck for the PIN dialog; setPasswordDialog can
     * replace it.
     */
    private String passwordDialog = "profile_password_dialog";

    public void setProfileKey(String key) {
        profileKey = key;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_profiles, container, false);

        init();

        // The list fragment lives in the inflated layout, so it can only be looked up among the
        // child fragments after mMainView is inflated.
        profilesListFragment = (ProfilesListFragment) getChildFragmentManager().findFragmentById(R.id.profile_list_fragment);

        name = mMainView.findViewById(R.id.name);

        subTile = mMainView.findViewById(R.id.sub_tile);

        focusImage = mMainView.findViewById(R.id.focus_image);

        settings = mMainView.findViewById(R.id.btnSettings);
        // Clicks within 500 ms of startTime are dropped, so a press that reloaded or closed a
        // dialog does not open settings at once.
        settings.setOnClickListener(v -> {
            if (System.currentTimeMillis() - startTime < 500)
                return;
            settings(false);
        });
        // When the settings button loses focus, focus is handed straight back to the profile list,
        // so the two are the only focus targets on this screen.
        settings.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                Metrics.event("focus_settings");
            } else {
                profilesListFragment.focusProfile();
            }
        });


        return mMainView;
    }

    /**
     * Back-key handler. It does nothing unless ProfileActivity.start is set. With no current
     * profile, or when ProfileActivity.startApp is set, it asks to exit the app. Otherwise it
     * shows the splash view, clears startApp and raises "start" to return to the app with the
     * current profile.
     */
    private void exit() {
        if (!ProfileActivity.start) {
            return;
        }

        if (Profiles.current == null || ProfileActivity.startApp) {
            WinTools.exitConfirm();
        } else {

            if (getActivity() != null && getActivity().findViewById(R.id.splash) != null) {
                getActivity().findViewById(R.id.splash).setVisibility(View.VISIBLE);
            }
            ProfileActivity.startApp = false;
            Metrics.event("restart", 0L);
            action("start", 0L);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // On Sber devices the list is rebuilt only when child mode changed while the screen was
        // away. Elsewhere it is rebuilt when the settings button has focus, which is where focus
        // stays after the settings dialog.
        if (Vendor.isSberValue()) {
            Log.i(TAG, "SberWrapper isChildModeEnabled: " + SberWrapper.isChildModeEnabled + " isChild:" + isChild);
            if (isChild != SberWrapper.isChildModeEnabled) {
                loadMain();
            }
        } else {
            if (mMainView.findViewById(R.id.btnSettings).isFocused()) {
                loadMain();
            }
        }
    }

    /**
     * Only key-down events go through the checks; any key-up resets idleTime so a new press of an
     * arrow key is never throttled.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean event_handle = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // Every key-down is consumed while the debounce window is open or the main view is
            // hidden, for example while a profile is being created.
            if (System.currentTimeMillis() - startTime < 500) {
                return true;
            }
            if (mMainView.getVisibility() != View.VISIBLE) {
                return true;
            }
            Log.i(TAG, "dispatchKeyEvent: " + event.getKeyCode());

            // The back key is handled here and also falls through to the switch below, where the
            // default branch updates the focus image.
            if (GlobalVar.isBack(event)) {
                exit();
                event_handle = true;
            }

            switch (event.getKeyCode()) {
                // The focus image is shown while the profile row has focus and hidden when moving
                // down to the settings button.
                case KeyEvent.KEYCODE_DPAD_UP:
                    setFocusImage(true);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    setFocusImage(false);
                    mMainView.findViewById(R.id.btnSettings).requestFocus();
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Throttles a held arrow key to one move per 500 ms. Example: RIGHT down at
                    // t=0 sets idleTime=0; repeats at 50 to 450 ms are consumed without updating
                    // idleTime; the repeat at 500 ms passes and sets idleTime=500.
                    if (prevKey == event.getKeyCode() && System.currentTimeMillis() - idleTime < 500) {
                        Log.i(TAG, "Skip");
                        event_handle = true;
                    } else {
                        idleTime = System.currentTimeMillis();
                    }
                    prevKey = event.getKeyCode();
                    break;
                default:
                    setFocusImage(!(mMainView.findViewById(R.id.btnSettings).isFocused()));
                    break;
            }
        } else {
            idleTime = 0;
        }
        // Events not consumed here go to the base class, which may still consume them.
        if (event_handle) return true;
        if (super.dispatchKeyEvent(event)) return true;
        return false;
    }

    protected void setFocusImage(boolean state) {
        Log.i(TAG, "setFocusImage: " + state);
        focusImage.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    /**
     * Opens the profile manager dialog. With check true and profile access locked, it first asks
     * for the PIN and calls itself again with check false on success; on cancel focus returns to
     * the settings button.
     */
    protected void settings(boolean check) {
        if (getActivity() == null)
            return;
        Metrics.event("settings", settings_count++);

        Metrics.getCurrentPage();
        if (check && ParentalSettings.profileAccess()) {
            ParentControl.parentControlCheckSettings(new ParentControlCallback() {
                @Override
                public void success() {
                    settings(false);
                }

                @Override
                public void cancel() {
                    settings.requestFocus();
                }
            });
            return;
        }

        if (System.currentTimeMillis() - startTime < 500) {
            return;
        }
        // Blocks input for about one second, since the next check subtracts a startTime 500 ms in
        // the future; the dialog itself opens 100 ms later.
        startTime = System.currentTimeMillis() + 500;
        new Handler().postDelayed(this::settingsStart, 100);
    }

    /**
     * Exits if a ProfileManagerDialog is already showing or this class still holds one, so only
     * one settings dialog exists at a time.
     */
    protected void settingsStart() {
        if (ProfileManagerDialog.isShow) {
            return;
        }
        if (settingsDialog != null) {
            return;
        }

        startTime = System.currentTimeMillis();

        EventsHandler activity = WinTools.getActivity();
        if (activity != null) {
            settingsDialog = new ProfileManagerDialog(activity);
            // On close, the static reference is cleared first so settings can be opened again,
            // then metrics are returned to this page, memory is released and the list is reloaded
            // after 100 ms with input blocked meanwhile.
            settingsDialog.setOnDismissListener(dialog -> {
                settingsDialog = null;

                if (!profileKey.equals(Metrics.getCurrentPage())) {
                    Metrics.back(profileKey);
                }
                if (getActivity() instanceof EventsActivity) {
                    ((EventsActivity) getActivity()).freeMemory();
                }
                startTime = System.currentTimeMillis() + 100;
                new Handler().postDelayed(this::reload, 100);
            });
            settingsDialog.show();
        }
    }

    /**
     * Resets the debounce so keys are ignored for 500 ms while the new list loads.
     */
    public void reload() {
        startTime = System.currentTimeMillis();
        loadMain();
    }

    /**
     * Asynchronous: results arrive in onLoad or onError on this fragment.
     */
    public void loadMain() {
        Log.i(TAG, "loadMain");
        Profiles.list(this);
    }

    /**
     * Builds the array shown in the list: the real profiles, then an "add profile" entry with id
     * "0", then a WidthEmpty spacer, so a non-null result always ends with those two entries.
     * Without an activity it schedules onLoad again in 100 ms and returns null, which makes this
     * onLoad call stop.
     */
    private DataObject[] selectProfile(Profiles[] tmp) {
        if (getActivity() == null) {
            new Handler().postDelayed(() -> onLoad(tmp), 100);
            return null;
        }
        ArrayList<DataObject> profiles = new ArrayList<>();
        // In Sber child mode only profiles whose isAdult() is false are kept; isChild records
        // which way the list was built.
        if (Vendor.isSberValue() && SberWrapper.isChildModeEnabled) {
            isChild = true;

            for (Profiles profile : tmp) {
                if (!profile.isAdult()) {
                    profiles.add(profile);
                }
            }
        } else {
            isChild = false;
            Collections.addAll(profiles, tmp);
        }

        Profiles add_profile = new Profiles();
        add_profile.id = "0";
        add_profile.name = getResources().getString(R.string.profile_add);
        add_profile.profile = new Profiles.Profile();
        add_profile.profile.id = 0;
        add_profile.profile.name = getResources().getString(R.string.profile_add);
        profiles.add(add_profile);

        profiles.add(new WidthEmpty(-1, GlobalVar.scaleVal(1280)));

        for (Profiles profile : tmp) {
            Log.i(TAG, "profile: " + profile.getClass());
        }

        boolean login = GlobalVar.GlobalVars().getPrefBoolean("autologin", false);
        // Without a device object the activity is finished, but the array is still returned and
        // shown.
        if (Device.device == null) {
            if (getActivity() != null)
                getActivity().finish();
            return profiles.toArray(new DataObject[0]);
        }
        // With autologin on and a profile stored on the device, the very first start of the login
        // flow enters that profile without waiting for a choice.
        if (login && Device.device.currentProfile() != null) {
            if (Login2Activity.bFirstStart) {
                Profiles.current = Device.device.currentProfile();
                action("startApplication", 0L);
            }
        }

        return profiles.toArray(new DataObject[0]);
    }

    @Override
    public void onLoad(final Profiles[] tmp) {
        // The subtitle is shown only on Sber devices while child mode is on.
        if (Vendor.isSberValue()) {
            subTile.setVisibility(SberWrapper.isChildModeEnabled ? View.VISIBLE : View.GONE);
        }
        setFocusImage(!settings.hasFocus());

        DataObject[] profiles = selectProfile(tmp);
        if (profiles == null) {
            return;
        }

        Log.i(TAG, "load: " + tmp.length + " data: " + profiles.length);
        // A length of 2 means only the add entry and the spacer are left, for example when child
        // mode filtered out every adult profile. In that case, or when the server returned none,
        // profile creation starts on its own after about 500 ms.
        if (tmp.length == 0 || profiles.length == 2) {
            new Handler().postDelayed(() -> {
                Metrics.event("auto_add_start", 0L);
                new Handler().postDelayed(() -> action("addNewProfile", 0L), 400);
            }, 100);
        }

        // перемещение профиля, который был сохранен на первую позицию
        if (profiles.length > 2) {
            String cur = GlobalVar.GlobalVars().getPrefStr("last_profile", "");

            // Moves the last used profile to the front, keeping the others in order. Example: [A,
            // B, C, add, spacer] with last_profile B becomes [B, A, C, add, spacer]. If the id is
            // not found, the index guard drops the overflow entry and the sorted array is
            // discarded.
            if (!cur.isEmpty() && !((Profiles) profiles[0]).id.equals(cur)) {
                //перемещение позиции
                DataObject[] sorted = new DataObject[profiles.length];
                int index = 1;
                boolean found = false;
                for (DataObject profile : profiles) {
                    if (profile instanceof Profiles && ((Profiles) profile).id != null) {
                        if (((Profiles) profile).id.equals(cur)) {
                            sorted[0] = profile;
                            found = true;
                        } else {
                            if (index < profiles.length) {
                                sorted[index] = profile;
                                index += 1;
                            }
                        }
                    } else {
                        if (index < profiles.length) {
                            sorted[index] = profile;
                            index += 1;
                        }
                    }
                }
                if (found)
                    profiles = sorted;
            }
        }
        profilesListFragment.setData(profiles);

        // Posted so the selection is applied after setData has updated the list.
        new Handler().postDelayed(() -> profilesListFragment.setSelectedPosition(0), 10);
        if (mMainView.findViewById(R.id.main) != null)
            mMainView.findViewById(R.id.main).setVisibility(View.VISIBLE);
    }

    @Override
    public void onError(int code, Message error) {
        // Only server errors (code 500 and up) are retried, once per second while they keep
        // failing; other codes leave the list as it was.
        if (code >= 500) {
            new Handler().postDelayed(this::loadMain, 1000);
        }
    }

    /**
     * Starts profile creation through ProfileManager. The whole screen is hidden while the
     * creation flow runs and shown again in its callback, which also clears the creation flag and
     * resets the debounce. The list is reloaded only if a profile was actually created (item not
     * null).
     */
    protected void createProfile() {
        Log.i(TAG, "createProfile: " + isCreate);
        if (isCreate)
            return;

        Log.i(TAG, "createProfile");

        if (System.currentTimeMillis() - startTime < 500) {
            return;
        }

        mMainView.setVisibility(View.GONE);
        if (profileKey.equals(Metrics.getCurrentPage())) {
            Metrics.event("create_profile", 0L);
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            isCreate = true;
            // The cast assumes the host activity is an EventsActivity.
            ProfileManager.instance("create_profiles", ((EventsActivity) activity)).createProfile(item -> {
                isCreate = false;
                startTime = System.currentTimeMillis();
                ProfileManagerDialog.isShow = false;
                mMainView.setVisibility(View.VISIBLE);
                if (!profileKey.equals(Metrics.getCurrentPage())) {
                    Metrics.back(profileKey);
                }
                if (item != null) {
                    new Handler().postDelayed(this::reload, 200);
                }
            });
        }
    }

    public void setPasswordDialog(String password_dialog) {
        this.passwordDialog = password_dialog;
    }

    /**
     * Entry point for a profile click. An entry with a null id or id "0" is the add entry and
     * starts creation. An adult profile with access locked needs the PIN unless force is set; on
     * success the method calls itself with force true, and on cancel nothing happens.
     */
    protected void profileSelect(Profiles obj, boolean force) {
        Log.i(TAG, "FocusType.click");
        if (obj == null)
            return;
        if (obj.id == null || obj.id.equals("0")) {
            action("addNewProfile", 0L);
            return;
        }
        if (!force && obj.isAdult() && ParentalSettings.profileAccess()) {
            if (profileKey.equals(Metrics.getCurrentPage())) {
                Metrics.event("select_profile_no_access", obj.profile.getId());
            }
            ParentControl.parentControlCheck(false, passwordDialog, WinTools.getString(R.string.pincode_access_profile_description), new ParentControlCallback() {
                @Override
                public void success() {
                    profileSelect(obj, true);
                }

                @Override
                public void cancel() {

                }
            });
        } else {
            currentProfiles = obj;
            if (profileKey.equals(Metrics.getCurrentPage())) {
                Metrics.event("select_profile", obj.profile.getId());
            }

            startProfile(obj);
        }
    }

    @Override
    protected void onEvent(String event, long id, Intent intent) {
        super.onEvent(event, id, intent);
        switch (event) {
            // Long click opens the action dialog for a real profile; the add entry (id "0") is
            // ignored.
            case "profile_long_click":
                Profiles obj = (Profiles) intent.getSerializableExtra("obj");
                if (obj == null)
                    break;
                if (obj.id.equals("0"))
                    return;
                changeProfile(obj);
                break;
            case "profiles_focus":
                Profiles obj_focus = (Profiles) intent.getSerializableExtra("obj");
                if (obj_focus != null) {
                    // Profiles with a null id get an empty name in the header.
                    name.setText(obj_focus.id == null ? "" : obj_focus.name);
                }
                break;
            case "profiles_select":
                if (System.currentTimeMillis() - startTime < 500)
                    return;
                // Clears the dialog flag so a selected profile can open the flows that check it.
                ProfileManagerDialog.isShow = false;
                profileSelect((Profiles) intent.getSerializableExtra("obj"), false);
                break;
            case "sber_child":
                Log.i(TAG, "isChildModeEnabled:" + SberWrapper.isChildModeEnabled + " isChild: " + isChild);
                // Reloads when the event's id disagrees with the list now shown: 0 while the child
                // list is shown, or 1 while the full list is shown.
                if (isChild && id == 0 || !isChild && id == 1) {
                    Log.i(TAG, "isChildModeEnabled:" + SberWrapper.isChildModeEnabled);
                    loadMain();
                }
                break;
            case "cancel_finish":
                if (!profileKey.equals(Metrics.getCurrentPage())) {
                    Metrics.back(profileKey);
                }
                break;
            case "addNewProfile":
                createProfile();
                break;
            default:
                break;
        }
    }

    /**
     * Always remembers the chosen id as last_profile, so the next onLoad puts it first. The
     * device's stored profile is updated only when both autosave and autologin are on. After the
     * server confirms the profile, users are renewed and the loaded result becomes the current
     * profile before the app starts.
     */
    protected void startProfile(Profiles obj) {
        boolean save = GlobalVar.GlobalVars().getPrefBoolean("autosave", false);
        boolean login = GlobalVar.GlobalVars().getPrefBoolean("autologin", false);

        GlobalVar.GlobalVars().setPrefStr("last_profile", obj.id);
        if (save && login) {
            Device.device.setProfile(obj.id);
            Device.device.update(true, null);
        }

        obj.setProfile(new Profiles.LoadProfile() {
            @Override
            public void onLoad(Profiles result) {
                Users.renew();
                Profiles.current = result;
                action("startApplication", 0L);
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error, 4);
            }
        });
    }

    /**
     * Turns autosave off and autologin on, then stores Profiles.current on the device.
     * Profiles.current must already be set, as it is in the "remember and start" branch of
     * actionStar.
     */
    private void saveProfile() {
        GlobalVar.GlobalVars().setPrefBoolean("autosave", false);
        GlobalVar.GlobalVars().setPrefBoolean("autologin", true);
        Device.device.setProfile(Profiles.current.id);
        Device.device.update(true, new Device.loadDevice() {
            @Override
            public void onLoad(Device item) {
                if (item != null)
                    Log.i(TAG, "saveProfile:" + item.profile);
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error, 4);
            }
        });
    }

    /**
     * Opens the rename dialog. On close, metrics go back to the page that was current when the
     * action was chosen, not to profileKey, and the list reloads after 100 ms.
     */
    private void changeName(Profiles obj, String current) {
        currentProfiles = obj;
        EventsActivity activity;
        if (getActivity() != null) {
            activity = (EventsActivity) getActivity();
            ChangeNameDialog profileChange = new ChangeNameDialog("profiles_edit", activity, true);
            profileChange.setProfile(currentProfiles);
            profileChange.show();
            profileChange.setOnDismissListener(dialog -> {
                Metrics.back(current);
                startTime = System.currentTimeMillis();
                new Handler().postDelayed(this::reload, 100);
            });
        }
    }

    /**
     * The current page is read before any PIN dialog so that the rename branch can later return
     * metrics to it. Adult profiles with access locked go through the PIN first; cancelling drops
     * the action.
     */
    private void action(int select, final Profiles obj) {
        final String current = Metrics.getCurrentPage();
        if (obj.isAdult() && ParentalSettings.profileAccess()) {
            ParentControl.parentControlCheck(false, passwordDialog, WinTools.getString(R.string.pincode_access_profile_description), new ParentControlCallback() {
                @Override
                public void success() {
                    actionStar(select, obj, current);
                }

                @Override
                public void cancel() {

                }
            });
        } else {
            actionStar(select, obj, current);
        }
    }

    /**
     * select is the id of the item picked in ProfilesActionDialog: 0 enter, 1 remember and enter,
     * 2 rename, 3 delete, 4 or -1 cancel. Metrics events are sent only while the current page is
     * "profile_actions".
     */
    private void actionStar(int select, final Profiles obj, final String current) {
        switch (select) {
            case 0: // вход в профиль
                if ("profile_actions".equals(Metrics.getCurrentPage())) {
                    Metrics.event("profile_action_enter", obj.profile.id.intValue());
                }
                obj.setProfile(new Profiles.LoadProfile() {
                    @Override
                    public void onLoad(Profiles result) {
                        // Here obj itself, not the server result, becomes the current profile.
                        Profiles.current = obj;
                        action("startApplication", 0L);
                    }

                    @Override
                    public void onError(int code, Message error) {
                        GlobalVar.GlobalVars().error(error, 2);
                    }
                });
                break;
            case 1: // запомнить и стартовать
                if ("profile_actions".equals(Metrics.getCurrentPage())) {
                    Metrics.event("profile_action_enter_save", obj.profile.id.intValue());
                }
                obj.setProfile(new Profiles.LoadProfile() {
                    @Override
                    public void onLoad(Profiles result) {
                        Profiles.current = obj;
                        saveProfile();
                        action("startApplication", 0L);
                    }

                    @Override
                    public void onError(int code, Message error) {
                        GlobalVar.GlobalVars().error(error, 2);
                        if (!profileKey.equals(Metrics.getCurrentPage())) {
                            Metrics.back(profileKey);
                        }
                    }
                });
                break;
            case 2: // сменить имя
                if ("profile_actions".equals(Metrics.getCurrentPage())) {
                    Metrics.event("profile_action_rename", obj.profile.id.intValue());
                }
                changeName(obj, current);
                break;
            case 3: // удалить
                if ("profile_actions".equals(Metrics.getCurrentPage())) {
                    Metrics.event("profile_action_delete", obj.profile.id.intValue());
                }
                deleteProfileConfirm(obj);
                break;
            case -1:
            case 4: // отмена
                if ("profile_actions".equals(Metrics.getCurrentPage())) {
                    Metrics.event("profile_action_cancel", obj.profile.id.intValue());
                }
                // Cancel raises "createPhoto" with the profile before returning metrics to this
                // page.
                action("createPhoto", 0L, obj);
                if (!profileKey.equals(Metrics.getCurrentPage())) {
                    Metrics.back(profileKey);
                }
                break;
            default:
                break;
        }
    }

    private void changeProfile(final Profiles obj) {
        if (WinTools.getActivity() != null) {
            ProfilesActionDialog profilesAction = new ProfilesActionDialog(WinTools.getActivity());
            profilesAction.setProfiles(obj);
            profilesAction.show();
            profilesAction.setOnDismissListener(dialog -> {
                if (getActivity() instanceof EventsActivity) {
                    ((EventsActivity) getActivity()).freeMemory();
                }

                // Closing the dialog without a choice counts as cancel and only returns metrics to
                // this page.
                if (profilesAction.isCancel() || profilesAction.getSelect() == null) {
                    if (!profileKey.equals(Metrics.getCurrentPage())) {
                        Metrics.back(profileKey);
                    }
                } else {
                    action((int) profilesAction.getSelect().getId(), obj);
                }
            });
        }
    }

    /**
     * Shows a delete confirmation whose OK button gets the alert colour and both buttons the menu
     * drawable; nothing is shown if the fragment has no activity. Accepting resets the debounce
     * and deletes the profile.
     */
    protected void deleteProfileConfirm(Profiles select) {
        HashMap<Integer, Drawable> buttons = new HashMap<>();
        HashMap<Integer, Integer> buttons_run = new HashMap<>();

        if (getActivity() != null) {
            buttons_run.put(R.id.button_ok, getResources().getColor(R.color.button_action_alert));
            buttons.put(R.id.button_ok, getResources().getDrawable(R.drawable.settings_menu_action));
            buttons.put(R.id.button_cancel, getResources().getDrawable(R.drawable.settings_menu_action));

            BaseDialog.confirm(R.string.v3_accept_title, R.string.v3_profile_delete_message, R.string.v3_button_delete, R.string.v3_button_cancel, new BaseDialog.ConfirmAction() {
                @Override
                public void onAccept() {
                    startTime = System.currentTimeMillis();
                    Metrics.event("profile_edit_delete_ok", 0L);
                    if (select != null) {
                        deleteProfile(select);
                    }
                }

                @Override
                public void onCancel() {
                    if (!profileKey.equals(Metrics.getCurrentPage())) {
                        Metrics.back(profileKey);
                    }
                }
            }).setDrawableMaps(buttons).setActionSelect(true).setColorMaps(buttons_run).show();
        }
    }

    /**
     * After a successful delete, the current profile is cleared if it was the deleted one, so no
     * stale profile stays active, and the list reloads. Metrics go back to this page on success,
     * but on failure only when it is not already the current page.
     */
    protected void deleteProfile(final Profiles item) {
        item.delete(new Profiles.LoadProfile() {
            @Override
            public void onLoad(Profiles result) {
                if (Profiles.current != null && Profiles.current.id.equals(item.id)) {
                    Profiles.current = null;
                }
                reload();
                Metrics.back(profileKey);
            }

            @Override
            public void onError(int code, Message error) {
                GlobalVar.GlobalVars().error(error, 4);
                if (!profileKey.equals(Metrics.getCurrentPage())) {
                    Metrics.back(profileKey);
                }
            }
        });
    }
}
