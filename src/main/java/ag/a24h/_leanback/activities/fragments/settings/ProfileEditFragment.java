/*
 * Shows the actions for one profile (rename, avatar, adult toggle, delete) as a vertical list and
 * runs the chosen one. setData fills the grid adapter from ProfileAction.getProfileAction. The
 * "next_settings_value" event moves focus into the list. Clicks and DPAD_RIGHT send
 * "click_action_item", which comes back through onEvent to profileActionColl. That method opens
 * dialogs and broadcasts "update_profile", "change_profile" or "delete_profile". The shared fields
 * isFocus and startTime gate all input: clicks count only while the list owns focus and not within
 * a short window after the last focus change.
 */
package ag.a24h._leanback.activities.fragments.settings;

import ag.a24h.R;
import ag.a24h._leanback.dialog.AvatarCategoriesDialog;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.system.ProfileAction;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.ChangeNameDialog;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.leanback.widget.Presenter;

import java.util.HashMap;

public class ProfileEditFragment  extends Base24hFragment {
    protected static final String TAG = ProfileEditFragment.class.getSimpleName();

    /**
     * Index sent with "return_top" events; set only by setData.
     */
    protected long position = 0;

    protected VerticalGrid verticalGrid;

    /**
     * Profile being edited; null means there is no profile, so setData shows the add-profile view
     * and an empty list.
     */
    protected Profiles profile;
    /**
     * Highlight overlay that starts invisible, fades in when the list takes focus and slides by
     * translationY to the selected row.
     */
    protected FrameLayout profileEditFocus;
    protected FrameLayout profileEditContainer;

    /**
     * Most recently selected or clicked action, used by DPAD_RIGHT to repeat a click on it.
     */
    protected ProfileAction nameCurrent;
    /**
     * Row view of the last selected item, refocused 100 ms after a dialog closes.
     */
    protected Presenter.ViewHolder currentViewHolder;

    /**
     * True while the list owns focus; click actions are ignored while false.
     */
    protected boolean isFocus;
    /**
     * Time of the last focus change or dialog close, used to drop input within 300 or 500 ms of
     * it.
     */
    protected long startTime = 0;

    /**
     * Non-null only while the rename dialog is open, which stops a second one from opening.
     */
    protected ChangeNameDialog changeNameDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_profile_edit, container, false);

        profileEditFocus = mMainView.findViewById(R.id.profile_edit_focus);
        // Alpha 0 keeps the highlight hidden until "next_settings_value" fades it in.
        profileEditFocus.setAlpha(0);
        profileEditContainer = mMainView.findViewById(R.id.profile_edit_content);

        init();
        // setup needs the child grid fragment, so it comes after the layout is inflated.
        setup();

        return mMainView;
    }

    @Override
    protected void onEvent(String action, long id_category, Intent data) {
        super.onEvent(action, id_category, data);
        // These events also arrive from this fragment's own action calls, so each case filters by
        // the current state.
        switch (action) {
            case "return_top":
                // Fades the highlight out when focus leaves the list.
                profileEditFocus.animate().alpha(0.0f).setDuration(200).start();
                break;
            case "select_value_item":
                // The instanceof test is also false for null, so a missing extra is skipped.
                if (data.getSerializableExtra("obj") instanceof ProfileAction) {
                    ProfileAction ev = (ProfileAction) data.getSerializableExtra("obj");
                    if (ev != null) {
                        // Focus metrics are logged only while the metrics page is "profile_edit",
                        // not under an open dialog page.
                        if ("profile_edit".equals(Metrics.getCurrentPage())) {
                            Metrics.event("focus_" + ev.key, 0);
                        }
                    }
                }
                break;
            case "click_action_item":
                // Drops clicks within 500 ms of startTime. For example, entry at t=1000 stamps
                // startTime, so a click at t=1300 is discarded as the key that caused the entry.
                if (System.currentTimeMillis() - startTime < 500) {
                    break;
                }

                if (!this.isFocus) {
                    break;
                }

                ProfileAction ev = (ProfileAction) data.getSerializableExtra("obj");
                if (ev != null) {
                    profileActionColl(ev);
                }
                break;
            // Entry into the list: stamps startTime, shows the highlight, focuses the grid on row
            // 0 and only then marks isFocus true.
            case "next_settings_value":
                startTime = System.currentTimeMillis();

                profileEditFocus.animate().alpha(1.0f).setDuration(200).start();

                if (!"profile_edit".equals(Metrics.getCurrentPage())) {
                    Metrics.pageIndex("profile_edit");
                }
                verticalGrid.getVerticalGridView().requestFocus();
                verticalGrid.getVerticalGridView().setSelectedPosition(0);
                this.isFocus = true;
                break;
        }
    }


    /**
     * Dispatches on ev.key; any key other than the four below does nothing.
     */
    protected void profileActionColl(ProfileAction ev) {
        switch (ev.key) {
            case "rename":
                // While a rename dialog is open, further rename clicks are ignored.
                if (changeNameDialog == null) {
                    Metrics.event("click_rename", 0);
                    changeNameDialog = new ChangeNameDialog("profile_edit", (EventsActivity) getActivity(), true);

                    changeNameDialog.setProfile(profile);
                    changeNameDialog.show();
                    changeNameDialog.setOnDismissListener(dialogInterface -> {
                        // Restamping startTime swallows the key press that closed the dialog so it
                        // does not trigger another action.
                        startTime = System.currentTimeMillis();
                        this.isFocus = true;

                        // The new name is applied and broadcast only when the dialog was confirmed
                        // and a profile exists.
                        if (!changeNameDialog.isCancel() && profile != null) {
                            Metrics.event("name_changed", 0);
                            profile.name = changeNameDialog.getValue();
                            action("update_profile", profile.getId(), profile);

                            // Keeps the shared current profile in step when the edited profile is
                            // the active one.
                            if (Profiles.current != null && profile.id.equals(Profiles.current.id)) {
                                Profiles.current = profile;
                            }
                        }

                        if (!"profile_edit".equals(Metrics.getCurrentPage())) {
                            Metrics.back("profile_edit");
                        }


                        if (currentViewHolder != null && currentViewHolder.view != null) {
                            // The 100 ms delay lets the dialog window go before focus is requested
                            // back on the row.
                            new Handler().postDelayed(() -> {
                                boolean res = currentViewHolder.view.requestFocus();
                                Log.i(TAG, "Avatar restore:" + res);
                            }, 100);
                        }
                        // Cleared on every dismiss so the next rename click builds a fresh dialog.
                        changeNameDialog = null;
                    });
                }
                break;
            case "avatar":
                Metrics.event("click_avatar", 0);

                AvatarCategoriesDialog avatarCategoriesDialog = new AvatarCategoriesDialog("profile_edit", (EventsActivity) getActivity(), true);
                avatarCategoriesDialog.setProfile(profile);
                avatarCategoriesDialog.show();
                avatarCategoriesDialog.setOnDismissListener(dialogInterface -> {
                    startTime = System.currentTimeMillis();

                    if (!"profile_edit".equals(Metrics.getCurrentPage())) {
                        Metrics.back("profile_edit");
                    }

                    // On confirm the dialog's profile object replaces Profiles.current when ids
                    // match, and the update is broadcast for this fragment's profile.
                    if (!avatarCategoriesDialog.isCancel()) {
                        Metrics.event("avatar_changed", 0);
                        if (Profiles.current!=null && profile.id.equals(Profiles.current.id)) {
                            Profiles.current = avatarCategoriesDialog.getProfile();
                        }

                        if (profile != null) {
                            action("update_profile", profile.getId(), profile);
                            Log.i(TAG, "profiles icon: " + profile.icon);
                        }
                    }

                    if (currentViewHolder != null && currentViewHolder.view != null) {
                        new Handler().postDelayed(() -> {
                            boolean res = currentViewHolder.view.requestFocus();
                            Log.i(TAG, "Avatar restore:" + res);
                        }, 100);
                    }
                });
                break;
            case "adult":

                if (profile != null) {
                    Metrics.event("click_adult", 0);
                    // Requests the opposite role: a profile whose role is "adult" asks for false,
                    // any other role asks for true.
                    profile.changeAdult(!profile.profile.role.equals("adult"), new Profiles.LoadProfile() {
                        @Override
                        public void onLoad(Profiles profile) {
                            Metrics.event("adult_changed", 0);
                            if (verticalGrid != null) {
                                // The profile returned by onLoad replaces the local one, and the
                                // list is rebuilt because its actions are derived from the
                                // profile.
                                ProfileEditFragment.this.profile = profile;
                                action("change_profile", ProfileEditFragment.this.profile.getId(), ProfileEditFragment.this.profile);

                                ((DataObjectAdapter) verticalGrid.getAdapter()).setData(ProfileAction.getProfileAction(ProfileEditFragment.this.profile));
                                verticalGrid.setSelectedPosition(0);
                            }
                        }

                        @Override
                        public void onError(int code, Message message) {
                            // Load errors go to the global error handler; the list is left
                            // unchanged.
                            GlobalVar.GlobalVars().error(message, 2);
                        }
                    });
                }
                break;
            case "delete":
                Metrics.event("delete", 0);
                // Per-button styling keyed by view id: the OK button gets the alert color and both
                // buttons get the action drawable.
                HashMap<Integer, Drawable> drawMaps = new HashMap<>();
                HashMap<Integer, Integer> colorMaps = new HashMap<>();
                colorMaps.put(R.id.button_ok, getResources().getColor(R.color.button_action_alert));
                drawMaps.put(R.id.button_ok, getResources().getDrawable(R.drawable.settings_menu_action));
                drawMaps.put(R.id.button_cancel, getResources().getDrawable(R.drawable.settings_menu_action));

                if (!"profile_edit_delete".equals(Metrics.getCurrentPage())) {
                    Metrics.pageIndex("profile_edit_delete");
                }
                // Clicks are blocked while the confirm dialog is open; only onCancel sets isFocus
                // back to true.
                isFocus = false;
                if (profile!=null) {
                    BaseDialog.confirm(R.string.v3_accept_title, R.string.v3_profile_delete_message, R.string.v3_button_delete, R.string.v3_button_cancel, new BaseDialog.ConfirmAction() {
                                @Override
                                public void onAccept() {
                                    // Restamped so the confirming key press is not taken as a
                                    // click.
                                    startTime = System.currentTimeMillis();
                                    Metrics.event("profile_edit_delete_ok", 0);
                                    if (profile != null) {
                                        action("delete_profile", profile.getId(), profile);
                                    }
                                }

                                @Override
                                public void onCancel() {
                                    isFocus = true;
                                    startTime = System.currentTimeMillis();
                                    if (!"profile_edit".equals(Metrics.getCurrentPage())) {
                                        Metrics.back("profile_edit");
                                    }
                                }
                            })
                            .setDrawableMaps(drawMaps)
                            .setActionSelect(true)
                            .setColorMaps(colorMaps)
                            .show();
                }
                break;
        }
    }

    /**
     * Wires the grid's listeners and sizes it; if the grid fragment is missing, nothing is set up
     * and later grid calls are skipped.
     */
    protected void setup() {
        verticalGrid = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.valueList);
        if (verticalGrid != null) {
            verticalGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if (item instanceof ProfileAction) {
                    ProfileAction _current = (ProfileAction) item;
                    // Row index looked up by item id; each row moves the highlight 104 scaled
                    // units, so row 2 gives translationY of scaleVal(208).
                    int len = ((DataObjectAdapter) verticalGrid.getAdapter()).getPosition(((DataObject) item).getId());
                    profileEditFocus.animate().translationY(GlobalVar.scaleVal(len * 104)).setDuration(200).start();
                    currentViewHolder = itemViewHolder;
                    nameCurrent = _current;
                    // "select_value_item" is sent only for a focused row, so programmatic
                    // selection such as setSelectedPosition(0) logs nothing.
                    if (itemViewHolder.view.isFocused()) {
                        action("select_value_item", nameCurrent.getId(), _current);
                    }
                }
            });

            verticalGrid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {
                // Clicks within 300 ms of startTime are dropped, the same debounce
                // dispatchKeyEvent uses.
                if (System.currentTimeMillis() - startTime < 300) {
                    return;
                }

                if (item instanceof ProfileAction) {
                    if (isFocus) {
                        nameCurrent = (ProfileAction) item;
                        action("click_action_item", nameCurrent.getId(), nameCurrent);
                    }
                }
            });

            // The grid wraps its content, aligned to the start and centered vertically, then its
            // height is fixed to scaled 424 to match the container below.
            FrameLayout.LayoutParams lpb = (FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams();
            lpb.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            lpb.width = FrameLayout.LayoutParams.WRAP_CONTENT;
            lpb.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            verticalGrid.getVerticalGridView().setLayoutParams(lpb);
            verticalGrid.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal(424);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) profileEditContainer.getLayoutParams();
            lp.height = GlobalVar.scaleVal(424);
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.START | Gravity.CENTER_VERTICAL;
            profileEditContainer.setLayoutParams(lp);
        }
    }

    /**
     * Rebuilds only when either profile is null or the string ids differ, so setting the same
     * profile again keeps the current selection.
     */
    public void setData(long position, Profiles profile) {
        if (this.profile == null || profile == null || !this.profile.getStrId().equals(profile.getStrId())) {
            this.profile = profile;

            this.position = position;

            if (verticalGrid != null) {
                // A null profile shows the add-profile view and empties the list.
                if (profile == null) {
                    mMainView.findViewById(R.id.addProfile).setVisibility(View.VISIBLE);
                    ((DataObjectAdapter) verticalGrid.getAdapter()).setData(null);
                } else {
                    mMainView.findViewById(R.id.addProfile).setVisibility(View.GONE);
                    if (verticalGrid != null) {
                        ((DataObjectAdapter) verticalGrid.getAdapter()).setData(ProfileAction.getProfileAction(profile));
                        verticalGrid.setSelectedPosition(0);
                    }
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            Log.i(TAG, "keyCode:" + event.getKeyCode() + " isFocus: " + this.isFocus);

            // While the list is not focused, every key press broadcasts "return_top" before any
            // other handling.
            if (!this.isFocus) {
                action("return_top", this.position, this.profile);
            }

            // Keys within 300 ms of startTime are consumed so they neither move nor click.
            if (System.currentTimeMillis() - startTime < 300) {
                return true;
            }

            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // BACK and LEFT leave the list: the highlight fades, isFocus is cleared, and
                    // row 0 is reselected 200 ms later, after the hand-off.
                    startTime = System.currentTimeMillis();
                    action("return_top", this.position, this.profile);

                    this.isFocus = false;
                    new Handler().postDelayed(() -> {
                        if (verticalGrid != null) {
                            verticalGrid.setSelectedPosition(0);
                        }
                    }, 200);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // RIGHT repeats a click on the current action except "delete", then still
                    // passes the key to the superclass.
                    if (nameCurrent != null && !"delete".equals(nameCurrent.key)) {
                        action("click_action_item", nameCurrent.getId(), nameCurrent);
                    }

                    break;
            }
        }

        return super.dispatchKeyEvent(event);
    }
}
