/*
 * Lists the account's profiles in a vertical grid, with an extra "add profile" entry at the end,
 * and shows the focused profile in a child ProfileEditFragment beside it. onCreateView inflates
 * the layout, setup wires the grid listeners, and loadProfile fetches the list asynchronously,
 * fills the adapter, sizes the grid and restores focus. Navigation between this column and the
 * value pane runs through action() calls and the keys handled in onEvent. The shared flags isFocus
 * and startTime gate clicks, key presses and metrics. startTime is stamped on every entry so that
 * input arriving within 100 ms of it is dropped. Creation goes through ProfileManager and deletion
 * through Profiles.delete, and both end by reloading the list.
 */
package ag.a24h._leanback.activities.fragments.settings;

import ag.a24h.Managers.ProfileManager;
import ag.a24h.R;
import ag.a24h._leanback.activities.ProfileActivity;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsSecondFragment;
import ag.a24h._leanback.dialog.BaseMainDialog;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.interfaces.SettingsSelectSmallMenu;
import ag.a24h.common.EventsActivity;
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
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

public class ProfileFragment extends SettingsSecondFragment {

    protected static final String TAG = "ProfileFragment";

    /**
     * Moment of the latest (re)entry into this list. The 0 default makes the 100 ms input window
     * already expired before the first entry.
     */
    protected long startTime = 0;
    /**
     * Adapter index of the row to select and refocus. It is -1 until the first load, which sets it
     * to 0 or to the requested profile's row.
     */
    protected int current_position = -1;
    /**
     * Last profile handed back by the create flow. It is cleared after a deletion.
     */
    protected Profiles profiles;
    /**
     * Item last selected while focused, or last clicked. right() and the focus_item event compare
     * against it.
     */
    protected DataObject settingsTypeMenuCurrent;
    protected DataObject[] settingsMenu;

    /**
     * The one view currently marked selected by select(). It is unselected before another view
     * takes its place.
     */
    protected View focusView;
    /**
     * Highlight frame that slides vertically to follow the selected row and fades out while focus
     * is in the value pane.
     */
    protected FrameLayout profileFocus;
    protected FrameLayout profileContainer;
    /**
     * Created lazily by initFragment into valueContent, and removed and nulled on restore_second.
     */
    protected ProfileEditFragment profileEditFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both frames must be looked up before setup and loadProfile run, because loadProfile
        // resizes profileContainer. Passing null to loadProfile leaves the first row selected.
        mMainView = inflater.inflate(R.layout.fragment_settings_profile, container, false);
        profileFocus = mMainView.findViewById(R.id.profile_focus);
        profileContainer = mMainView.findViewById(R.id.profile_container);

        init();
        setup();
        loadProfile(null);

        return mMainView;
    }

    /**
     * Shifts valueContent right by 430+136 = 566 units before scaling. Nothing happens if the
     * layout has no such view.
     */
    public void initDialog() {

        FrameLayout frameLayout = mMainView.findViewById(R.id.valueContent);

        if (frameLayout != null)
            ((FrameLayout.LayoutParams) frameLayout.getLayoutParams()).setMarginStart(GlobalVar.scaleVal(430+136));

    }

    /**
     * Mode 0 slides the list back to 0, modes 1 and 2 slide it to 66 scaled units over 100 ms, and
     * mode 3 jumps there without animating. Any other mode only cancels the running animation,
     * which is cancelled first so two animations never compete.
     */
    public void showBack(int mode) {
        if (verticalGrid != null) {

            verticalGrid.getVerticalGridView().animate().cancel();

            switch (mode) {
                case 0: {
                    verticalGrid.getVerticalGridView().animate()
                            .translationX(GlobalVar.scaleVal(0))
                            .setDuration(100).start();
                } break;
                case 1:
                case 2: {
                    verticalGrid.getVerticalGridView().animate()
                            .translationX(GlobalVar.scaleVal(66))
                            .setDuration(100).start();
                } break;
                case 3: verticalGrid.getVerticalGridView().setTranslationX(GlobalVar.scaleVal(66));
                break;
            }
        }
    }

    /**
     * Copies the fetched profiles and appends the add entry only while attached to a context.
     * Below 5 entries the grid height is (n+1)*132 scaled, so 3 entries give 528; otherwise the
     * grid fills its parent. loadProfile sets its own height right after calling this, so that
     * height is the one that stays.
     */
    protected DataObject[] getMenu(Profiles[] profiles) {

        ArrayList<DataObject> list = new ArrayList<DataObject>(Arrays.asList(profiles));

        if (getContext() != null) {

            // "Add profile" entry at the end of the list
            Profiles new_profile = new Profiles();
            // The "0" id is what right() tests to start creation, and the -3 inner id is what
            // focus_item tests to treat this row as the new-profile entry.
            new_profile.id = "0";
            new_profile.profile = new Profiles.Profile();
            new_profile.profile.id = -3;
            new_profile.name = getContext().getString(R.string.profile_add);

            list.add(new_profile);
        }

        if (list.size() < 5) {
            FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams());
            params.height = GlobalVar.scaleVal(list.size() * 132 + 132);
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
            verticalGrid.getVerticalGridView().setLayoutParams(params);
        } else {
            FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams());
            params.height = FrameLayout.LayoutParams.MATCH_PARENT;
            verticalGrid.getVerticalGridView().setLayoutParams(params);
        }
        return list.toArray(new DataObject[0]);
    }

    /**
     * Unselects and forgets the previous view before storing the new one, so at most one view is
     * held. A view passed with select false is still stored as focusView.
     */
    protected void select(boolean select, View view) {

        if (this.focusView != null) {
            this.focusView.setSelected(false);
            this.focusView = null;
        }
        if (view != null) {
            this.focusView = view;
            this.focusView.setSelected(select);
        }

        Log.i(TAG, "select: " + select);

    }

    /**
     * When the layout has no menuList grid, no listeners are attached and init_menu_ok is never
     * sent.
     */
    protected void setup() {
        verticalGrid = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.menuList);

        if (verticalGrid != null) {

            verticalGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {

                if (this.focusView != null) {
                    this.focusView.setSelected(false);
                }
                if (rowViewHolder != null) {
                    Log.i(TAG, "getTranslationY:" + rowViewHolder.view.getTranslationY() + " scroll: " + verticalGrid.getVerticalGridView().getScrollY());
                }
                if (itemViewHolder != null) {

                    // Works out which visible slot the frame should sit in when the list scrolls
                    // past 5 rows. With 8 entries, pos 0 and 1 map to themselves and pos 3 maps to
                    // 2. Pos 6 maps to 6+5-8 = 3 and pos 7 to 4. Each slot is 128 scaled units
                    // down.
                    int pos = ((DataObjectAdapter) verticalGrid.getAdapter()).getPosition(((DataObject) item).getId());

                    // row index of the focus frame within the visible window
                    int scroll = pos;
                    if (verticalGrid.getAdapter().size() > 5) {
                        scroll = pos < 2 ? pos : 2;
                        if (pos + 2 >= verticalGrid.getAdapter().size()) {
                            scroll = pos + 5 - verticalGrid.getAdapter().size();
                        }
                    }

                    profileFocus.animate()
                            .translationY(GlobalVar.scaleVal(scroll * 128))
                            .setDuration(200).start();

                    // While the list owns focus, a selected row that lacks focus pulls it in, so
                    // the check below can report it as selected.
                    if (!itemViewHolder.view.isFocused() && isFocus) {
                        itemViewHolder.view.requestFocus();
                    }

                    Log.i(TAG, "itemViewHolder > getTop:" + itemViewHolder.view.getTop() + " height: " + itemViewHolder.view.getHeight() + " size: " + verticalGrid.getAdapter().size() + " space: " + verticalGrid.getVerticalGridView().getVerticalSpacing() + " pos: " + pos + " scroll: " + scroll + " focus: " + itemViewHolder.view.isFocused());
                }
                this.currentViewHolder = itemViewHolder;
                // Only a focused row becomes current and broadcasts select_settings_item, so
                // positioning the grid in code without focus changes nothing.
                if (itemViewHolder != null && itemViewHolder.view.isFocused()) {

                    settingsTypeMenuCurrent = (DataObject) item;

                    action("select_settings_item", settingsTypeMenuCurrent.getId(), settingsTypeMenuCurrent);
                }
            });
            // Clicking a profile opens its values only while the list is focused and at least 100
            // ms after entry. The 100 ms check keeps the key that opened the screen from also
            // clicking. Items of type SettingsSelectSmallMenu go straight to creation.
            verticalGrid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {

                if (item instanceof Profiles) {
                    settingsTypeMenuCurrent = (DataObject) item;

                    if (System.currentTimeMillis() - startTime < 100) return;

                    if (isFocus)
                        action("next_settings_value", settingsTypeMenuCurrent.getId(), settingsTypeMenuCurrent);
                }
                if (item instanceof SettingsSelectSmallMenu) {
                    settingsTypeMenuCurrent = (DataObject) item;
                    createProfile();
                }
            });

            // The 32-unit spacing is the gap that loadProfile subtracts once from the grid height.
            verticalGrid.getVerticalGridView().setVerticalSpacing(GlobalVar.scaleVal(32));

            action("init_menu_ok", 0);

        }
    }

    /**
     * Consumes any ACTION_DOWN arriving within 100 ms of startTime. Key-up events and later
     * presses go to the base class.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean result = false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            Log.i(TAG, "keyCode:" + event.getKeyCode());

            // swallow key presses right after the screen was (re)opened
            result = System.currentTimeMillis() - startTime < 100;

        }
        return result || super.dispatchKeyEvent(event);
    }

    /**
     * On the add entry, creation is posted 10 ms later. On any other profile, the list gives up
     * focus and sends next_settings_value. True is returned only when the current item is a
     * profile and the list is focused.
     */
    @Override
    protected boolean right() {
        boolean result = false;
        if (isFocus && settingsTypeMenuCurrent instanceof Profiles) {
            if ("0".equals(((Profiles)settingsTypeMenuCurrent).getStrId())) {
                Handler handler = new Handler();
                handler.postDelayed(this::createProfile, 10);
            } else {
                isFocus = false;
                action("next_settings_value",  0);
            }
            result = true;
        }
        return result;
    }

    /**
     * Clears the selection and hides the whole pane while the ProfileManager flow runs.
     */
    protected void createProfile() {

        if (focusView != null) focusView.setSelected(false);
        if (currentViewHolder != null) {
            select(false, currentViewHolder.view);
        }

        mMainView.setVisibility(View.GONE);
        mMainView.findViewById(R.id.valueContent).setVisibility(View.GONE);


        // The callback restamps startTime, shows the pane and returns metrics to this page. After
        // 100 ms it either reloads the list with the returned profile selected (10 ms later still)
        // or, when given null, refocuses the previous row. valueContent is shown again in both
        // cases.
        ProfileManager.instance("create_profiles", (EventsActivity) getActivity()).createProfile(profiles -> {

            startTime = System.currentTimeMillis();

            mMainView.setVisibility(View.VISIBLE);

            if (!"settings_profiles".equals(Metrics.getCurrentPage())) Metrics.back("settings_profiles");

            isFocus = true;

            if (profiles != null) this.profiles = profiles;

            Handler handler = new Handler();
            handler.postDelayed(() -> {

                if (profiles != null) {
                    new Handler().postDelayed(() -> loadProfile(profiles), 10);
                } else {
                    if (currentViewHolder != null) {
                        currentViewHolder.view.requestFocus();
                    }
                }
                mMainView.findViewById(R.id.valueContent).setVisibility(View.VISIBLE);
            }, 100);
        });

    }

    /**
     * id is only logged. The row actually focused is current_position, and position counts
     * retries. Each retry is 10 ms apart and runs until the row's view exists and accepts focus,
     * giving up once position passes 100, after 101 attempts started from 0.
     */
    protected void restoreFocus(int id, int position) {

        if (position > 100) return;

        Log.i(TAG, "restoreFocus:" + current_position + " position:" + position);

        Log.i(TAG, "SettingsActivity:" + "focus: + " + id);

        verticalGrid.getVerticalGridView().setSelectedPosition(current_position);

        RecyclerView.ViewHolder viewHolder = verticalGrid.getVerticalGridView().findViewHolderForAdapterPosition(current_position);

        if (viewHolder != null) {

            Log.i(TAG, "SettingsActivity:" + "requestFocus: + " + id);

            boolean focus_ok = viewHolder.itemView.requestFocus();

            if (!focus_ok) new Handler().postDelayed(() -> restoreFocus(id, position + 1), 10);
            else Log.i(TAG, "focus: + " + viewHolder.itemView);
        } else
            new Handler().postDelayed(() -> restoreFocus(id, position + 1), 10);
    }

    /**
     * valueContent stays hidden from the request until 50 ms after the data arrives, or until an
     * error.
     */
    protected void loadProfile(Profiles profile) {
        Log.i(TAG, "loadProfile");

        mMainView.findViewById(R.id.valueContent).setVisibility(View.GONE);

        Profiles.list(new Profiles.LoadProfiles() {
            @Override
            public void onLoad(Profiles[] profiles) {

                settingsMenu = getMenu(profiles);
                if (settingsMenu.length > 0)
                    settingsTypeMenuCurrent = settingsMenu[0];

                Log.i(TAG, "show_main_loader:" + "dialog");

                // The first row is the default; when a profile is passed, its adapter position
                // replaces it.
                current_position = 0;
                ((DataObjectAdapter) verticalGrid.getAdapter()).setData(settingsMenu);
                if (profile != null) {
                    current_position = ((DataObjectAdapter) verticalGrid.getAdapter()).getPosition(profile.getId());
                    Log.i(TAG, "scroll to: " + profile.getId() + " position: " + current_position);
                }

                // Shows at most 5 rows at 128 units each, less one trailing 32-unit gap. So 4
                // entries give 480 and 7 give 608. The same height goes to profileContainer so
                // both columns stay aligned.
                int height = Math.min(settingsMenu.length, 5) * 128 - 32;
                FrameLayout.LayoutParams params = ((FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams());
                params.height = GlobalVar.scaleVal(height);
                params.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
                verticalGrid.getVerticalGridView().setLayoutParams(params);

                FrameLayout.LayoutParams paramsP = ((FrameLayout.LayoutParams) profileContainer.getLayoutParams());
                paramsP.height = GlobalVar.scaleVal(height);
                paramsP.gravity = Gravity.CENTER_VERTICAL | Gravity.START;
                profileContainer.setLayoutParams(paramsP);

                verticalGrid.getVerticalGridView().setSelectedPositionSmooth(current_position);

                // Only a focused list pushes the row into the editor and retries focus. An
                // unfocused list just gets its data.
                if (isFocus) {
                    profiles(current_position,  profile);

                    new Handler().postDelayed(() -> {
                        restoreFocus(current_position, 0);
                    }, 10);
                }

                new Handler().postDelayed(() -> {
                    mMainView.findViewById(R.id.valueContent).setVisibility(View.VISIBLE);
                }, 50);

            }

            @Override
            public void onError(int error_code, Message message) {
                // On failure the content is shown again and the message reported, while the grid
                // keeps its previous data.
                mMainView.findViewById(R.id.valueContent).setVisibility(View.VISIBLE);
                GlobalVar.GlobalVars().error(message, 2);
            }
        });
    }

    /**
     * Enters the list: records the page, stamps startTime so the entering key is swallowed, takes
     * focus and fades in the highlight frame.
     */
    public void open() {

        Metrics.pageIndex("settings_profiles");

        startTime = System.currentTimeMillis();

        mMainView.setVisibility(View.VISIBLE);

        isFocus = true;

        profileFocus.animate().alpha(1f).setDuration(200).start();
        ((FrameLayout.LayoutParams) profileFocus.getLayoutParams()).setMarginStart(GlobalVar.scaleVal(0));
    }

    @Override
    protected void onEvent(String key, long value, Intent params) {
        // The base class handles each event first, and this switch then reacts to the keys
        // specific to profiles.
        super.onEvent(key, value, params);

        switch (key) {
            case "show_back": {
                showBack((int) value);
            }
            break;
            case "update_profile": {
                loadProfile(null);
            }
            break;
            // The add entry gives the editor a null profile and any other profile is passed as is.
            // Metrics fire only while focused on this page. focus(true) is called only when the
            // item is the current one.
            case "focus_item":
                DataObject item = (DataObject) params.getSerializableExtra("obj");
                if (item != null && verticalGrid != null) {
                    current_position = ((DataObjectAdapter) verticalGrid.getAdapter()).getPosition(item.getId());
                    if (item instanceof Profiles) {

                        Profiles profiles = (Profiles) item;

                        if (profiles.profile.id == -3) {

                            if (isFocus && "settings_profiles".equals(Metrics.getCurrentPage()))
                                Metrics.event("focus_new");

                            profiles(current_position, null);
                        } else {
                            if (isFocus && "settings_profiles".equals(Metrics.getCurrentPage()))
                                Metrics.event("focus_profile");

                            profiles(current_position, profiles);
                        }
                    }
                    if (settingsTypeMenuCurrent != null) {
                        focus(settingsTypeMenuCurrent.equals(item));
                    }
                }
                break;
            case "select_first": {
                isFocus = false;
            }
            break;
            // Focus is moving into the value pane, so the row highlight fades out.
            case "next_settings_value": {
                profileFocus.animate().alpha(0f).setDuration(200).start();
            } break;
            // Entering from the first column restarts the input window and focuses row 0.
            case "focus_second": {

                startTime = System.currentTimeMillis();

                if (verticalGrid != null) {

                    profileFocus.animate().alpha(1f).setDuration(200).start();
                    verticalGrid.getVerticalGridView().requestFocus();
                    verticalGrid.setSelectedPosition(0);
                    focus(true);

                    Metrics.pageIndex("settings_profiles");
                }
            }
            break;
            // Removing the editor synchronously and nulling it makes the next profiles() call
            // create and attach a fresh one. Row 0 is reselected 100 ms after the scroll.
            case "restore_second": {


                isFocus = true;
                startTime = System.currentTimeMillis();

                if (!"settings_profiles".equals(Metrics.getCurrentPage()))
                    Metrics.back("settings_profiles");

                Log.i(TAG, "restore_second");

                if (profileEditFragment != null) {

                    FragmentActivity fa = getActivity();
                    if (fa != null) {
                        if (fa instanceof EventsActivity) { ((EventsActivity) fa).initActively(false); }

                        getChildFragmentManager().beginTransaction().remove(profileEditFragment).commitNowAllowingStateLoss();
                        profileEditFragment = null;
                        if (verticalGrid != null && verticalGrid.getVerticalGridView() != null) {
                            verticalGrid.getVerticalGridView().scrollToPosition(0);
                            new Handler().postDelayed(() -> verticalGrid.getVerticalGridView().setSelectedPosition(0), 100);
                        }
                    }
                }

            }
            break;
            // A cast failure would surface here, since obj is assumed to be a Profiles.
            case "delete_profile":

                isFocus = true;
                startTime = System.currentTimeMillis();

                Metrics.back("settings_profiles");

                Profiles profile = (Profiles) params.getSerializableExtra("obj");
                if (profile != null) {
                    deleteProfile(profile);
                }

            break;
            // value is the row to select. The re-entry work runs only when the list was not
            // already focused, but isFocus ends up true either way.
            case "return_top": {

                if (focusView != null) focusView.setSelected(false);

                if (verticalGrid != null && !isFocus) {

                    profileFocus.animate().alpha(1f).setDuration(200).start();

                    isFocus = true;
                    startTime = System.currentTimeMillis();

                    if (!"settings_profiles".equals(Metrics.getCurrentPage()))
                        Metrics.back("settings_profiles");

                    verticalGrid.getVerticalGridView().requestFocus();
                    verticalGrid.setSelectedPosition((int)value);

                    new Handler().postDelayed(() -> {
                        if (currentViewHolder != null) {
                            currentViewHolder.view.requestFocus();
                        }
                    }, 10);
                }

                isFocus = true;
            }
            break;
            // After 100 ms the grid jumps to row 0 and the current row is unselected.
            case "return_settings": {

                profileFocus.animate().alpha(0f).setDuration(200).start();

                Log.i(TAG, "return_settings: " + value);

                new Handler().postDelayed(() -> {
                    if (verticalGrid != null) {
                        verticalGrid.setSelectedPositionQuick(0);
                    }
                    if (currentViewHolder != null && currentViewHolder.view != null) {
                        select(false, currentViewHolder.view);
                    }
                }, 100);
            }
            break;
            // Entries whose id matches get the new inner profile in place, without refetching the
            // list.
            case "change_profile": {

                Profiles changed = (Profiles) params.getSerializableExtra("obj");
                if (changed != null) {
                    for (DataObject obj : ((DataObjectAdapter) verticalGrid.getAdapter()).getData()) {
                        if (obj instanceof Profiles) {
                            Profiles p = (Profiles) obj;
                            if (p.id.equals(changed.id)) {
                                p.profile = changed.profile;
                            }
                        }
                    }
                }
            }
            break;
        }

    }

    /**
     * Drops selection and focus and sends return_top for row 0 before the request is made.
     */
    protected void deleteProfile(Profiles profiles) {

        Log.i(TAG, "deleteProfile: " + profiles.getId());

        if (currentViewHolder != null) {
            select(false, currentViewHolder.view);
        }
        focus(false);
        action("return_top", 0);

        profiles.delete(new Profiles.LoadProfile() {
            @Override
            public void onLoad(Profiles result) {

                // Deleting the active profile while switching is allowed clears it, opens
                // ProfileActivity and finishes this activity. Any other deletion clears the cached
                // profile and reloads. restoreFocus runs in both branches, while an error only
                // reports the message.
                if (Profiles.current != null && profiles.id.equals(Profiles.current.id) && BaseMainDialog.allowChangeProfile) {
                    Profiles.current = null;
                    if (getContext() != null) {

                        Intent intent = new Intent(getContext(), ProfileActivity.class);
                        getContext().startActivity(intent);
                        if (getActivity() != null) getActivity().finish();
                    }
                } else {

                    isFocus = true;
                    ProfileFragment.this.profiles = null;
                    loadProfile(null);
                }

                restoreFocus(0, 0);
            }

            @Override
            public void onError(int code, Message message) {
                GlobalVar.GlobalVars().error(message, 2);
            }
        });

    }

    /**
     * pose is the row index, and profiles is null for the add entry.
     */
    protected void profiles(int pose, Profiles profiles) {
        initFragment();
        profileEditFragment.setData(pose, profiles);
    }

    /**
     * The editor is created once and committed synchronously, so setData in profiles() reaches an
     * attached fragment. The add happens only while an activity is present. An
     * IllegalArgumentException from the commit is printed, and the instance is kept.
     */
    protected void initFragment() {


            if (profileEditFragment == null) {

                profileEditFragment = new ProfileEditFragment();
                if (getActivity() != null) {
                    try {
                        getChildFragmentManager().beginTransaction()
                        .add(R.id.valueContent, profileEditFragment)
                        .commitNowAllowingStateLoss();

                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
    }

}
