/*
 * Shows the parental-restrictions settings page: a vertical grid of menu rows with a sliding
 * highlight frame, plus a child value panel listing choices for the selected row. Named events
 * arriving in onEvent drive focus, highlighting and metrics. Selecting a focused row raises
 * select_settings_item; 200 ms later selectSettingsItem fills the value panel. A set_value event
 * applies the chosen value through setValue and redraws that row. Profile switches and restriction
 * toggles may first require the parental PIN, and changing the PIN takes two dialogs: the old
 * code, then the new one. The value panel is created on demand by initFragment and removed by
 * hideValues.
 */
package ag.a24h._leanback.activities.fragments.settings;

import ag.a24h.Managers.ParentControl;
import ag.a24h.R;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsSecondFragment;
import ag.a24h._leanback.activities.fragments.settings.extend.SettingsValueFragment;
import ag.a24h._leanback.dialog.PasswordDialog;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.interfaces.SettingsMenu;
import ag.a24h.api.models.settings.DisplayFormat;
import ag.a24h.api.models.settings.ParentalSettings;
import ag.a24h.api.models.settings.TimeOut;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.property.AutoPlayback;
import ag.a24h.api.models.system.property.AutoStart;
import ag.a24h.api.models.system.property.OnlyTV;
import ag.a24h.api.models.system.property.ProfileSelect;
import ag.a24h.api.models.system.property.RestrictionMenu;
import ag.a24h.common.EventsActivity;
import ag.a24h.settings2.RestrictionsFragment;
import ag.a24h.settings2.Settings2Activity;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.leanback.widget.Presenter;

import es.dmoral.toasty.Toasty;

/**
 * The row ids handled below (101–104, 501–504 and the restriction ids 513, 522–526) must match the
 * ids of the menu returned by RestrictionsFragment.getMenu.
 */
public class SettingsRestrictionsFragment extends SettingsSecondFragment {



    /**
     * Holds the previously selected row so its selected state can be cleared when the selection
     * moves to another row.
     */
    protected Presenter.ViewHolder currentViewHolderOld;

    /**
     * Highlight frame behind the grid: it slides vertically to the selected row, and its alpha is
     * switched between 0 and 1 as focus enters or leaves the grid.
     */
    protected FrameLayout restrictionFocus;
    protected FrameLayout restrictionContent;
    /**
     * Filled in setup from RestrictionsFragment.getMenu, then the type and description of some
     * entries are changed in place before it becomes the adapter data.
     */
    protected SettingsMenu [] settingsMenu;
    /**
     * Null until initFragment creates it, and set back to null by hideValues, so each call to the
     * value panel goes through initFragment first.
     */
    protected SettingsValueFragment settingsValueFragment;

    /**
     * Counts wrong old-PIN entries for the password_error metric; nothing in this class resets it.
     */
    protected int password_error = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_restrictions, container, false);
        // Stores the root view in mMainView before init and setup run, so both can use it.
        mMainView = view;


        restrictionFocus = view.findViewById(R.id.restriction_focus);
        // Starts invisible; focus_second and return_top fade it in.
        restrictionFocus.setAlpha(0f);
        restrictionContent = view.findViewById(R.id.restriction_content);

        // init runs before setup, and setup needs restrictionFocus and restrictionContent, which
        // were looked up just above.
        init();
        setup();

        return view;
    }

    @Override
    protected void metricsFocusCurrent() {
        // Metrics are reported only while the current metrics page is this settings page (page 5),
        // so focus changes made while a PIN dialog or another page is active are not counted.
        if ( Settings2Activity.getPage(5).statName.equals(Metrics.getCurrentPage()))
            super.metricsFocusCurrent();
    }

    protected void setup() {

        // setup assumes the menu has at least two entries; both are forced to SELECT rows. The
        // fifth entry's description is blanked only when the menu has more than four entries.
        settingsMenu = RestrictionsFragment.getMenu();
        settingsMenu[0].type = SettingsTypeMenu.MenuType.SELECT;
        settingsMenu[1].type = SettingsTypeMenu.MenuType.SELECT;
        if ( settingsMenu.length > 4)
            settingsMenu[4].description = "";

        // If the grid child fragment is missing, no listeners or adapter data are set, and the
        // rest of the class skips grid work through its null checks.
        verticalGrid = (VerticalGrid) getChildFragmentManager().findFragmentById(R.id.menuList);
        if ( verticalGrid != null) {
            verticalGrid.setOnItemViewSelectedListener((itemViewHolder, item, rowViewHolder, row) -> {
                if ( itemViewHolder.view != null && itemViewHolder.view.isFocused() ) {
                    // Selection events also fire while the grid has no focus, for example after
                    // setSelectedPosition, so focus(true) is applied only when the row really
                    // holds focus.
                    focus( true );
                }
                if (item != null) {
                    int position = ((DataObjectAdapter)verticalGrid.getAdapter()).getPosition(((DataObject)item).getId());

                    // Moves the highlight by 106 scaled units per row; for example, position 2
                    // gives a shift of 212 before scaling.
                    restrictionFocus.animate().translationY(GlobalVar.scaleVal(position*106)).setDuration(200).start();

                }
                // The old row is always cleared. The new row is marked selected only when it holds
                // focus, so at most one row shows as selected.
                currentViewHolderOld = currentViewHolder;

                if ( currentViewHolderOld != null )
                    currentViewHolderOld.view.setSelected( false );

                currentViewHolder = itemViewHolder;
                if ( currentViewHolder.view != null && currentViewHolder.view.isFocused()) {
                    if ( currentViewHolderOld != null )
                        currentViewHolderOld.view.setSelected(false);
                    currentViewHolder.view.setSelected(true);
                }
                if (item instanceof SettingsTypeMenu) {
                    SettingsTypeMenu item2 = (SettingsTypeMenu) item;
                    settingsTypeMenuCurrent = item2;

                    // Only a focused selection announces the item. That event reaches the
                    // select_settings_item case below, which fills the value panel after a delay.
                    if ( itemViewHolder.view != null && itemViewHolder.view.isFocused()) {
                        action("select_settings_item", item2.getId(), item2);
                        metricsFocusCurrent();
                    }

                }
            });

            // Clicks are ignored; values change through the value panel and the set_value event
            // instead.
            verticalGrid.setOnItemViewClickedListener((itemViewHolder, item, rowViewHolder, row) -> {});


            Log.i(TAG, "show_main_loader:dialog");

            ((DataObjectAdapter) verticalGrid.getAdapter()).setData(settingsMenu);

            // The grid height is 108 scaled units per row plus 4; for example, 6 rows give 652
            // before scaling. restrictionContent gets the same height below, and both are
            // vertically centred so the highlight lines up with the rows.
            verticalGrid.getVerticalGridView().getLayoutParams().height = GlobalVar.scaleVal(settingsMenu.length * 108 + 4);

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams();
            lp.gravity = Gravity.CENTER_VERTICAL;
            verticalGrid.getVerticalGridView().setLayoutParams(lp);

            FrameLayout.LayoutParams rlp = (FrameLayout.LayoutParams) restrictionContent.getLayoutParams();
            rlp.height = GlobalVar.scaleVal(settingsMenu.length * 108 + 4);
            rlp.gravity = Gravity.CENTER_VERTICAL;
            restrictionContent.setLayoutParams(rlp);


        }
    }

    protected void showBack( int type ) {
        // Called from the show_back event, which may arrive before the grid view exists.
        if (verticalGrid == null || verticalGrid.getVerticalGridView() == null) {
            return;
        }

        // Cancels any running slide so a new one starts from where the grid is now.
        verticalGrid.getVerticalGridView().animate().cancel();
        switch ( type ) {
            case 0:
                // Type 0 slides the grid back to its rest position. Types 1 and 2 shift it 70
                // scaled units right. Any other type only stops the current animation.
                verticalGrid.getVerticalGridView().animate().translationX( GlobalVar.scaleVal(0) ).setDuration(100).start();;
                break;

            case 1:
            case 2:
                verticalGrid.getVerticalGridView().animate().translationX( GlobalVar.scaleVal(70) ).setDuration(100).start();;
                break;

        }
    }

    @Override
    protected void onEvent(String action, long id, Intent intent) {
        // The superclass handles the event first; the cases below add this page's behaviour.
        super.onEvent(action, id, intent);

        switch (action) {

            case "focus_item": {

                DataObject data = (DataObject) intent.getSerializableExtra("obj");
                if ( data != null ) {
                    // Shows focus only if the event's object is the row currently selected here;
                    // an event for any other object removes it.
                    focus( settingsTypeMenuCurrent != null && settingsTypeMenuCurrent.equals(data) );
                }
            }
            break;

            case "set_value": {
                // Here the event id is the menu row id (101, 502 and so on), not a grid position.
                setValue( (int)id, (DataObject)intent.getSerializableExtra("obj"));

            }
            break;

            case "select_settings_second": {
                DataObject data = (DataObject) intent.getSerializableExtra("obj");
                // An id of 0 only marks this page as unfocused and skips the selection work below.
                if ( id == 0 ) {
                    isFocus = false;
                    break;
                }


                if ( settingsTypeMenuCurrent != null ) {
                    action("select_settings_item", settingsTypeMenuCurrent.getId(), settingsTypeMenuCurrent);
                }
                if (verticalGrid != null ) {
                    if ( settingsTypeMenuCurrent == null ) {
                        // With no current row yet, the first adapter entry becomes current and is
                        // selected, so the value panel always gets a row to show.
                        settingsTypeMenuCurrent = (SettingsTypeMenu) verticalGrid.getAdapter().get(0);
                        verticalGrid.setSelectedPosition( 0 );
                    }
                    selectSettingsItem(settingsTypeMenuCurrent, data);
                }

            }
            break;

            case "select_second": {
                if ( settingsTypeMenuCurrent != null )
                    action("select_settings_item", settingsTypeMenuCurrent.getId(), settingsTypeMenuCurrent);
                if (id == 1) {
                    // An id of 1 also moves focus to the first row.
                    focusPosition(0, 0);
                }
            }
            break;

            case "focus_second": {
                if (verticalGrid == null) {
                    break;
                }

                restrictionFocus.animate().alpha(1f).setDuration(200).start();


                verticalGrid.getVerticalGridView().requestFocus();
                // Entering the page always starts from the first row and clears the old row's
                // selected look before focus(true) redraws it.
                verticalGrid.setSelectedPosition(0);
                if ( currentViewHolder != null && currentViewHolder.view != null ) {
                    currentViewHolder.view.setSelected(false);
                }
                Metrics.pageIndex( Settings2Activity.getPage(5).statName );

                focus( true );
                metricsFocusCurrent();
            }
            break;

            case "next_settings_value": {
                // Focus is moving into the value panel: the highlight fades out and the row keeps
                // its selected look so the user sees which row the values belong to.
                restrictionFocus.animate().alpha(0f).setDuration(200).start();
                if ( currentViewHolder != null && currentViewHolder.view != null) {
                    currentViewHolder.view.setSelected( true );
                }
            }
            break;
            case "return_top": {
                restrictionFocus.animate().alpha(1f).setDuration(200).start();
                String stat = Settings2Activity.getPage(5).statName;
                // Goes back in the metrics stack only when a dialog or the value panel changed the
                // current page, so the page is not pushed back twice.
                if ( ! Metrics.getCurrentPage().equals(stat) )
                    Metrics.back( stat );

                ((DataObjectAdapter) verticalGrid.getAdapter()).notifyChangedData();;
                returnTop( id );
                action("show_back", 1L);
                isFocus = true;
            }
            break;

            case "return_settings": {
                // Leaving the page: hide the highlight, reset the grid to row 0 without animation,
                // and drop the value panel.
                restrictionFocus.animate().alpha(0f).setDuration(200).start();
                if ( currentViewHolder != null) {
                    currentViewHolder.view.setSelected( false );
                }
                if (verticalGrid != null) {
                    verticalGrid.setSelectedPositionQuick(0);
                }

                new Handler().postDelayed(() -> {
                    if ( currentViewHolder != null )
                        currentViewHolder.view.setSelected( false ); // предотвращаем зависание выделения старого элемента
                    currentViewHolder = null;
                }, 10);
                hideValues();
            }
            break;


            case "show_back": {
                showBack( (int)id );
            }
            break;

            case "select_first":
                // Focus went to another settings column, so this page stops treating itself as
                // focused.
                isFocus = false;
                if ( currentViewHolder != null && currentViewHolder.view != null ) {
                    currentViewHolder.view.setSelected(false);
                }

                break;


            case "select_settings_item": {
                DataObject data = (DataObject) intent.getSerializableExtra("obj");
                // The same extra is read twice: once as a DataObject for the selected value, once
                // as the row.
                SettingsTypeMenu item = (SettingsTypeMenu)intent.getSerializableExtra("obj");

                if ( item != null )
                    new Handler().postDelayed(() -> {
                        if ( settingsTypeMenuCurrent != null && item.id == settingsTypeMenuCurrent.id )
                            selectSettingsItem(item, data);
                    }, 200);
            }
            break;


        }

    }

    /**
     * Creates the value panel at most once. It is attached to valueContent only while the fragment
     * has an activity; commitAllowingStateLoss lets this run after state has been saved.
     */
    protected void initFragment() {
        Log.i(TAG, "settingsValueFragment: " + settingsValueFragment);

        if ( settingsValueFragment == null ) {
            settingsValueFragment = new SettingsValueFragment();
            if ( getActivity() != null )
                getChildFragmentManager().beginTransaction().add(R.id.valueContent,  settingsValueFragment ).commitAllowingStateLoss();
        }
    }


    /**
     * Fills the value panel with the choice list and the currently active choice for the row's id.
     */
    public void selectSettingsItem(SettingsTypeMenu item, DataObject obj ) {
        if ( getActivity() == null )
            return;

        initFragment();
        switch ( item.id ) {

            case 101:
                settingsValueFragment.setData( item.id, item.key, AutoPlayback.getAutoPlaybackList(), AutoPlayback.currentObject().getId());
                break;

            case 102:
                // For 102, the panel is left unchanged when no stream type is current.
                if ( Stream.StreamType.current() != null )
                    settingsValueFragment.setData( item.id, item.key, Stream.StreamType.getStreamList(), Stream.StreamType.currentType());
                break;


            case 103:
                settingsValueFragment.setData( item.id, item.key, DisplayFormat.getList(), DisplayFormat.displayType().getId());

                break;
            case 104:
                settingsValueFragment.setData( item.id, item.key, TimeOut.getTimeoutList(), TimeOut.current());
                break;


            case 503:
                settingsValueFragment.setData( item.id, item.key, OnlyTV.getStateList(), OnlyTV.currentObject().getId());
                break;

            case 504:
                settingsValueFragment.setData( item.id, item.key, AutoStart.getStateList(), AutoStart.currentObject().getId());
                break;


            default:
                // Rows without a fixed list here (including 501 and 502) get an empty list. The
                // selected id is the passed object's id, or 0 when the object is null or is itself
                // a menu item.
                settingsValueFragment.setData( item.id, item.key, new Name[]{}, obj != null && (! (obj instanceof SettingsMenu)) ? obj.getId() : 0L  );

        }

    }

    /**
     * Applies a value chosen in the panel to the setting for row id id, then redraws that row.
     */
    public void setValue( int id, DataObject obj ) {
        if ( getActivity() == null )
            return;

        initFragment();
        // The row position is looked up before the switch because the 502 branch passes it on.
        int item_position = ((DataObjectAdapter)verticalGrid.getAdapter()).getPosition( id );
        switch ( id) {
            case 101:
                AutoPlayback.set((int)obj.getId());
                break;


            case 102:
                Stream.setStreamType(obj.getId());
                break;


            case 103:
                DisplayFormat.setDisplayFormat(obj.getId());
                break;


            case 104:
                TimeOut.setValue(obj.getId());
                break;

            case 503:
                // For OnlyTV and AutoStart, a choice id of 0 turns the setting on and any other id
                // turns it off.
                OnlyTV.set(obj.getId() == 0);
                break;

            case 504:
                AutoStart.set(obj.getId() == 0);
                break;

            case 501:
                // The 501 and 502 branches act only when the chosen object has the expected type;
                // otherwise only the row redraw happens.
                if ( obj instanceof Profiles )
                    profile( (Profiles)obj );
                break;

            case 502:
                if( obj instanceof RestrictionMenu )
                    restriction( (RestrictionMenu)obj, item_position );
                break;

        }


        // Redraws just that one row, so the value shown in it updates.
        verticalGrid.getAdapter().notifyItemRangeChanged(item_position, 1 );
    }

    protected void profile( Profiles profile ) {
        // The PIN is asked only when profile protection is on, access is not yet granted this
        // session, the target profile is adult and the user is not a guest. In every other case
        // the profile switches at once.
        if ( ParentalSettings.profileAccess() && ! ParentalSettings.access() && profile.isAdult() && ! Users.isGuest() ) {
            String currentPage = Metrics.getCurrentPage();;
            // currentPage was saved before the dialog opened, so success can return metrics to it.
            // On success, access is granted for later checks and set_value_state announces the new
            // profile. Cancel leaves everything unchanged.
            ParentControl.parentControlCheck(false, "settings_profile_password_dialog", WinTools.getContext().getString(R.string.pincode_parent_access),  WinTools.getContext().getString(R.string.pincode_access_profile_description),  new ParentControlCallback() {
                @Override
                public void success() {
                    ParentalSettings.setAccess(true);
                    ProfileSelect.set(profile);
                    Metrics.back( currentPage );
                    action("set_value_state", profile.getId(), profile);
                }

                @Override
                public void cancel() {
                }
            });

        } else {
            ProfileSelect.set(profile);
        }

    }

    protected void restriction(RestrictionMenu name, int pos ) {
        // Once parental access has been granted, toggles apply without asking again.
        if ( ParentalSettings.access() ) {
            setRestriction(name, pos);

        } else {
            String currentPage = Metrics.getCurrentPage();;
            if (Users.set()) {
                // When Users.set() is true, the PIN is checked first. After success, the change
                // runs 10 ms later, then metrics go back to the saved page and focus returns to
                // the current row.
                ParentControl.parentControlCheckSettings( new ParentControlCallback() {
                    @Override
                    public void success() {
                        ParentalSettings.setAccess(true);

                        new Handler().postDelayed(() -> {
                            setRestriction(name, pos );
                            Metrics.back( currentPage );
                            if ( currentViewHolder != null )
                                currentViewHolder.view.requestFocus();
                        }, 10);
                    }

                    @Override
                    public void cancel() {
                    }
                });


            } else {

                // no parental code yet: set one first, then retry
                PasswordDialog.changePinCode( new ParentControlCallback() {
                    @Override
                    public void success() {
                        new Handler().postDelayed(() -> {
                            // Calls the whole method again, so the restored state decides between
                            // the direct, PIN-check and PIN-setup paths.
                            restriction( name, pos );
                        }, 50 );
                    }

                    @Override
                    public void cancel() {}
                });
            }
        }

    }

    protected void setRestriction(RestrictionMenu name, int pos ) {

        // The restriction object's id picks the action. 513 opens the PIN change; 522–526 flip the
        // matching ParentalSettings flag. Any other id does nothing.
        int restrictionId = (int) name.getId();
        Log.i(TAG, "setRestriction: " + restrictionId);

        // Passed with each new flag value; when it runs, it announces the changed restriction
        // through set_value_state.
        Runnable runnable = () -> {
            action("set_value_state", name.getId(), name);
        };

        switch ( restrictionId ) {
            case 513:
                changePassword();
                break;


            case 523:
                ParentalSettings.profileAccess( ! ParentalSettings.profileAccess(), runnable );

                break;

            case 522:
                ParentalSettings.ageAgeAccess( ! ParentalSettings.ageAgeAccess(), runnable );

                break;

            case 524:
                ParentalSettings.ageAccessCinema( ! ParentalSettings.ageAccessCinema(), runnable );

                break;

            case 525:
                ParentalSettings.payAccess( !ParentalSettings.payAccess(), runnable );

                break;

            case 526:
                ParentalSettings.programAccess( !ParentalSettings.programAccess(), runnable );

                break;

        }
    }

    protected void changeValue( Runnable runnable) {

        // With a parental code on the account, the runnable runs only after that code is entered
        // correctly. Without one, it runs after the same 100 ms delay.
        if (Users.HasParentCode()) {
            Log.i(TAG, "Users.user.parental_code: set");
            PasswordDialog passwordDialog = new PasswordDialog( ((EventsActivity)getActivity()) );
            passwordDialog.setTitle(getString(R.string.password_enter_title_dialog));
            passwordDialog.setPasswordDialogListener(new PasswordDialog.PasswordDialogListener() {
                @Override
                public boolean onEnter(String password) {
                    // Returns false on a wrong code, after reporting the error, showing a toast
                    // and clearing the field; returns true after dismissing the dialog.
                    boolean correct = Users.user != null && password.equals( Users.user.parental_code );
                    if (!correct) {
                        GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), 4L);
                        if ( getActivity() != null ) {
                            Toasty.error( getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                        }
                        passwordDialog.setValue("");
                    } else {
                        passwordDialog.dismiss();
                        new Handler().postDelayed( runnable, 100);
                    }

                    return correct;
                }
                @Override
                public void cancel() {
                }
            });
            passwordDialog.show();

        } else {
            new Handler().postDelayed(runnable, 100);
        }

    }

    /**
     * First step of the PIN change: checks the current code, and only a match opens newPassword
     * 100 ms later.
     */
    protected void changePassword() {

        Log.i(TAG, "changePassword:");

        Metrics.pageIndex("password_dialog");
        PasswordDialog passwordDialog = new PasswordDialog( ((EventsActivity)getActivity()) );
        passwordDialog.setTitle(getString(R.string.old_password_enter_title_dialog));
        passwordDialog.setPasswordDialogListener(new PasswordDialog.PasswordDialogListener() {
            @Override
            public boolean onEnter(String password) {
                boolean correct = password.equals( Users.user.parental_code );
                if (!correct) {
                    GlobalVar.GlobalVars().error(new Message(getString(R.string.settings_password_error)), 4L);
                    if ( getActivity() != null ) {
                        // Post-increment, so the first wrong entry is reported as 0, the second as
                        // 1, and so on across the fragment's life.
                        Metrics.event("password_error", password_error++);
                        Toasty.error( getActivity(), getString(R.string.settings_password_error), Toast.LENGTH_SHORT).show();
                    }
                    passwordDialog.setValue("");
                } else {
                    Metrics.event("password_ok", 0L );
                    passwordDialog.dismiss();
                    new Handler().postDelayed(() -> {
                        newPassword();
                    }, 100);
                }

                return correct;
            }

            @Override
            public void cancel() {
                // Cancelling returns metrics to the page that was current before password_dialog
                // was indexed.
                Metrics.backLast();
            }

        });
        passwordDialog.show();
    }

    /**
     * Second step of the PIN change: saves whatever code is entered through
     * Users.user.parentalCode.
     */
    protected void newPassword() {

        Metrics.pageIndex("password_dialog_new");
        PasswordDialog passwordDialog = new PasswordDialog( ((EventsActivity)getActivity()) );
        passwordDialog.setTitle(getString(R.string.new_password_enter_title_dialog));
        passwordDialog.setPasswordDialogListener(new PasswordDialog.PasswordDialogListener() {
            @Override
            public boolean onEnter(String password) {
                boolean correct = password.equals( Users.user.parental_code );
                Metrics.event("password_change" );

                // The save request is sent on every entry. The dialog is dismissed only in onLoad,
                // so after an error it stays open for another try, while metrics go back to the
                // parent-controls page in both outcomes.
                Users.user.parentalCode(password, new Users.UserLoad() {
                    @Override
                    public void onLoad(Users u) {
                        Metrics.event("password_change_ok" );
                        if (getActivity() != null ) {
                            Toasty.info( getActivity(), getString(R.string.settings_password_changed), Toast.LENGTH_SHORT).show();
                        }
                        passwordDialog.dismiss();

                        Metrics.back( "settings_restrictions_parent_controls" );
                    }

                    @Override
                    public void onError(int status, Message error) {
                        Metrics.event("password_change_error" );
                        GlobalVar.GlobalVars().error( error, 2L );
                        Metrics.back( "settings_restrictions_parent_controls" );
                    }
                });

                return correct;
            }

            @Override
            public void cancel() {
                Metrics.back( "settings_restrictions_parent_controls" );
            }

        });
        passwordDialog.show();
    }


    /**
     * Focuses the row with menu id id. An id not found in the adapter (position -1) leaves focus
     * where it is.
     */
    protected void returnTop(long id) {
        if (verticalGrid == null) {
            return;
        }

        int position = ((DataObjectAdapter)verticalGrid.getAdapter()).getPosition( id );
        if ( position != -1 )
            focusPosition(position, 0 );
    }

    @Override
    public void detach() {
        // Detaches the child value panel along with this page.
        super.detach();

        if ( settingsValueFragment != null ) {
            settingsValueFragment.detach();
        }
    }


    protected void hideValues( ) {

        Log.i(TAG, "hideValues: " + settingsValueFragment);
         // The panel is detached and removed synchronously, so a following initFragment can create
         // a fresh one. Without an activity, the field keeps the old instance.
         if ( settingsValueFragment != null ) {
             settingsValueFragment.detach();
             if ( getActivity() != null ) {
                 getChildFragmentManager().beginTransaction().remove(settingsValueFragment).commitNowAllowingStateLoss();
                 settingsValueFragment = null;
             }
         }

    }
}
