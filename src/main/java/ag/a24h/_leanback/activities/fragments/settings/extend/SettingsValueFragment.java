/*
 * Drives the right-hand value panel of a settings screen: a vertical grid of choices for one
 * setting, a highlight frame (valueFocus) that slides to the selected row, and either a side
 * SettingsPropertyFragment or an SMS-send prompt. setData picks the content from currentValue: a
 * restrictions menu, the SMS panel, a profile list loaded asynchronously, or plain values, all
 * sized by setDataValue. Incoming events in onEvent move focus in and out and refresh rows, while
 * the grid listeners and dispatchKeyEvent emit "set_value", "select_item_value" and "return_top"
 * actions. The listeners, events and key handling share nameCurrent, dataObject,
 * currentViewHolder, focus and key, so each reads what the others last wrote.
 */
package ag.a24h._leanback.activities.fragments.settings.extend;

import ag.a24h.R;
import ag.a24h.api.Device;
import ag.a24h.api.Message;
import ag.a24h.api.Profiles;
import ag.a24h.api.Users;
import ag.a24h.api.models.interfaces.SettingsMenu;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.property.ProfileSelect;
import ag.a24h.api.models.system.property.RestrictionMenu;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.AlertImageDialog;
import ag.a24h.settings2.ParentControlFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.widgets.VerticalGrid;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.app.Activity;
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
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsValueFragment extends Base24hFragment {

    protected static final String TAG = "SettingsValueFragment";
    protected VerticalGrid verticalGrid;
    protected FrameLayout valueContent;
    /**
     * Highlight frame behind the selected row; alpha 0 hides it, and its translationY is
     * currentHeight times the row index, scaled.
     */
    protected FrameLayout valueFocus;
    protected FrameLayout background;
    protected View valueList;
    /**
     * Last item selected or clicked in the grid; focusRight and the "next_settings_value" event
     * decide what to do from its id and type.
     */
    protected DataObject nameCurrent;
    protected Presenter.ViewHolder currentViewHolder;
    protected SettingsPropertyFragment settingsPropertyFragment;
    private FrameLayout sendSMS;
    protected Button sendSmsButton;
    /**
     * Last DataObject reported by the selection listener, used for focus metrics and to feed the
     * property fragment on entry.
     */
    DataObject dataObject;

    /**
     * True while the value grid owns focus; dispatchKeyEvent only handles LEFT and BACK as "return
     * to top" when it is set.
     */
    protected boolean focus = false;
    /**
     * Page name given to Metrics.pageIndex on entry; focus and click events are only logged while
     * it equals Metrics.getCurrentPage().
     */
    protected String key = "";
    protected String currentKey;
    /**
     * Adapter position of the preselected id, computed in setDataValue and restored by focusGrid
     * after a short delay.
     */
    protected int select_position = 0;
    /**
     * Set by setDataValue to whether sizeScroll is positive; it switches on the windowed
     * highlight mapping in the selection listener.
     */
    protected boolean scrollSize = false;
    /**
     * Id of the setting whose values are shown; setData, onEvent, setDataValue, profiles and
     * dispatchKeyEvent all branch on it.
     */
    protected long currentValue = 0;
    /**
     * Row height in unscaled units, set by setDataValue and multiplied by the row index to place
     * valueFocus.
     */
    protected int currentHeight = 0;

    /**
     * Replaces whatever is in property_container with a fresh SettingsPropertyFragment, committed
     * immediately so callers such as restrictions and "next_settings_value" can hand it data right
     * away.
     */
    protected void initFragment() {
        Log.i(TAG, "initFragment");
        if ( getActivity() instanceof EventsActivity )
            ((EventsActivity) getActivity()).initActively(false);
        FrameLayout container = (FrameLayout) mMainView.findViewById( R.id.property_container);
        container.removeAllViews();

        settingsPropertyFragment = new SettingsPropertyFragment();
        if ( getActivity() != null ) {
            Log.i(TAG, "remove settingsPropertyFragment ");
            getChildFragmentManager().beginTransaction()
                    .add( R.id.property_container, settingsPropertyFragment ).commitNowAllowingStateLoss();
        }

    }

    @Override
    public void detach() {
        super.detach();
        hideValues();
    }

    /**
     * Detaches and removes the property fragment; dispatchKeyEvent posts this on LEFT/BACK so the
     * removal runs after the key event finishes.
     */
    protected void hideValues() {
        Log.i(TAG, "hideFragment");
        if (settingsPropertyFragment != null) {
            Log.i(TAG, "hideFragment > settingsPropertyFragment");
            settingsPropertyFragment.detach();
            if (getActivity() != null) {
                getChildFragmentManager().beginTransaction().remove(settingsPropertyFragment)
                        .commitNowAllowingStateLoss();
                settingsPropertyFragment = null;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate( R.layout.fragment_settings_value, container, false);

        valueList = mMainView.findViewById( R.id.valueList);
        background = mMainView.findViewById( R.id.background);

        valueFocus = mMainView.findViewById( R.id.value_focus);
        valueFocus.setAlpha(0.0f);
        valueContent = mMainView.findViewById( R.id.value_content);

        // init and setup run after inflation because setup looks up the VerticalGrid child
        // fragment inside this layout; setData needs both verticalGrid and sendSMS, so it must
        // only be called after this method.
        init();
        setup();

        sendSMS = mMainView.findViewById( R.id.sendSMS);
        sendSmsButton = mMainView.findViewById( R.id.send_button);
        sendSmsButton.setOnClickListener(v -> onClick()
        );
        // Swallows DOWN, UP and RIGHT so focus stays on the send button; LEFT and BACK pass
        // through to dispatchKeyEvent, which returns to the top level.
        sendSmsButton.setOnKeyListener( (view, keyCode, event) -> {
            if ( event.getAction() == KeyEvent.ACTION_DOWN
                    && (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                    || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) )
                return true;
            return false;
        });
        return mMainView;
    }

    /**
     * Requests the parental code through Users.parentalCode and reports the outcome in one
     * AlertImageDialog: on success the server's result text is wrapped as a Message.Error and
     * shown with state false; on failure the message is shown with state true.
     */
    protected void sendPassword() {
        Log.i(TAG, "sendPassword");
        Metrics.event("parent_control_send", 0);
        AlertImageDialog alertImageDialog = new AlertImageDialog( (EventsActivity) getActivity() );
        Users.parentalCode( new Users.SMSResult.load() {
            @Override
            public void onLoad(Users.SMSResult result) {
                Metrics.event("parent_control_send_ok", 0);
                alertImageDialog.setMessage( new Message( new Message.Error( result.result ) ) );
                alertImageDialog.setState( false );
                alertImageDialog.show();
            }

            @Override
            public void onError(int code, Message message) {
                Metrics.event("parent_control_send_failed", 0);
                // An error without message text shows no dialog at all; only the failure metric is
                // recorded.
                if ( message == null || message.error == null || message.error.message == null ) {
                    return;
                }
                alertImageDialog.setMessage( message );
                alertImageDialog.setState( true );
                alertImageDialog.show();
            }
        } );
    }

    @Override
    protected void onEvent(String event, long id, Intent data) {
        super.onEvent(event, id, data);
        DataObjectAdapter adapter;
        switch (event) {
            case "set_value":
            case "set_value_state":
                DataObject obj = (DataObject) data.getSerializableExtra("obj");
                // The refresh is posted at 10 ms and the focus restore at 20 ms, so the row is
                // looked up by item id only after the adapter has rebound.
                new Handler().postDelayed( () -> ((DataObjectAdapter) verticalGrid.getAdapter() ).notifyChangedData() , 10 );
                if ( obj != null)
                    new Handler().postDelayed( () -> {
                        RecyclerView.ViewHolder it = verticalGrid.getVerticalGridView().findViewHolderForItemId( obj.getId() );
                        if ( it != null )
                            it.itemView.requestFocus();
                    },20);
                break;
            case "next_settings_value":
                // The property fragment is only rebuilt when an item has already been selected.
                if ( nameCurrent != null )
                    initFragment();
                focus = true;
                // Entry into the panel: each case records a page key for Metrics and moves focus
                // into the grid or, for 505, onto the SMS panel.
                switch ( (int) currentValue ) {
                    case 501:
                        key = "profiles_default";
                        Metrics.pageIndex( key );
                        focusGrid();
                        if (dataObject != null)
                            Metrics.event("focus_item", dataObject.getId());
                        break;
                    case 502:
                        key = "settings_restrictions_parent_controls";
                        Metrics.pageIndex( key );
                        // For 502 the highlight is shown and the background faded out here,
                        // because focusGrid returns before fading in the highlight when the first
                        // row is a RestrictionMenu.
                        valueFocus.animate().alpha(1f).setDuration(200).start();
                        background.animate().alpha( 0.0f ).setDuration(500).start();
                        action( "show_back", 2 );
                        focusGrid();
                        if ( dataObject != null ) {
                            focusItem( dataObject );
                            if ( settingsPropertyFragment != null ) {
                                // Gives the property fragment the item that was already selected,
                                // so it shows content before the user moves.
                                settingsPropertyFragment.setData( dataObject.getId(), dataObject );
                            }
                        }
                        break;
                    case 505:
                        key = "send_sms" + currentKey;
                        Metrics.pageIndex( key );
                        sendSMS.requestFocus();
                        break;
                    default:
                        key = "value_" + currentKey;
                        Metrics.pageIndex( key );
                        focusGrid();
                        if ( dataObject != null)
                            focusItem( dataObject );
                        break;
                }
                break;
            case "select_item_value":
                if (settingsPropertyFragment != null) {
                    obj = (DataObject) data.getSerializableExtra("obj");
                    settingsPropertyFragment.setData(id, obj);
                }
                break;
            case "prev_settings_value":
                Metrics.back( key );
                valueFocus.animate().alpha( 1f ).setDuration(200).start();
                // id is the item to return to; focus is only flagged when its row is currently
                // bound.
                RecyclerView.ViewHolder it = verticalGrid.getVerticalGridView().findViewHolderForItemId( (int) id );
                if ( it != null ) {
                    focus = true;
                    it.itemView.requestFocus();
                }
                break;
            case "update_value":
                adapter = (DataObjectAdapter) verticalGrid.getAdapter();
                if ( adapter != null ) {
                    // Rebinds just that one row; the holder is taken before the delay and marked
                    // selected again 100 ms later so the rebound row still shows as selected.
                    adapter.notifyItemRangeChanged( adapter.getPosition( id ), 1 );
                    RecyclerView.ViewHolder holder = verticalGrid.getVerticalGridView().findViewHolderForItemId( (int) id );
                    new Handler().postDelayed( () -> {
                         if ( holder != null ) holder.itemView.setSelected( true );
                    }, 100);
                }
                break;
            case "showFirstView":
                if ( currentViewHolder != null ) {
                    currentViewHolder.view.requestFocus();
                    focus = true;
                }
                break;
        }
    }

    /**
     * Logs a focus metric only while key is the current Metrics page; a SettingsTypeMenu logs
     * "focus_" plus its key, any other item logs "focus_item" with its id.
     */
    protected void focusItem( DataObject dataObject ) {
        if ( key.equals(Metrics.getCurrentPage() ) ) {
            if ( dataObject instanceof SettingsTypeMenu)
                Metrics.event("focus_" + ((SettingsTypeMenu) dataObject).key);
            else
                Metrics.event("focus_item", dataObject.getId());
        }
    }

    /**
     * Selects row 0 first, then posts a move to select_position 10 ms later so the grid has
     * settled before the real row is chosen; an empty adapter leaves focus untouched.
     */
    protected void focusGrid() {
        if ( verticalGrid != null) {
            DataObjectAdapter dataObjectAdapter = (DataObjectAdapter) verticalGrid.getAdapter();
            if (dataObjectAdapter.size() > 0 ) {
                verticalGrid.getVerticalGridView().requestFocus();
                verticalGrid.getVerticalGridView().setSelectedPosition(0);
                Log.i(TAG, "focusGrid > setSelectedPosition: " + select_position);
                new Handler().postDelayed(()->verticalGrid.getVerticalGridView().setSelectedPosition(select_position), 10);
                // Restriction lists leave the highlight fade-in to their caller.
                if ( dataObjectAdapter.get(0) instanceof RestrictionMenu ) return;
                Log.i(TAG, "focusGrid > setSelectedPosition: y:" + valueFocus.getTranslationY());
                valueFocus.animate().alpha(1f).setDuration(200).start();
            }
        }
    }


    /**
     * Wires the grid's selection and click listeners and sets its initial size to wrap content,
     * centred vertically; setDataValue later replaces the height with an explicit one.
     */
    protected void setup() {
        verticalGrid = (VerticalGrid) ( getChildFragmentManager().findFragmentById( R.id.valueList));
        if ( verticalGrid != null ) {
            verticalGrid.setOnItemViewSelectedListener( (itemViewHolder, item, rowViewHolder, row) -> {
                if ( currentViewHolder != null ) {
                    int size = verticalGrid.getAdapter().size();
                    if (item != null) {
                        int pos = ((DataObjectAdapter) verticalGrid.getAdapter() ).getPosition( ((DataObject) item).getId() );
                        Log.i(TAG, "setOnItemViewSelectedListener: " + pos );
                        // map the item position to the row of the visible scroll window
                        if (scrollSize && size > 5 ) {
                            // Keeps the highlight inside a five-row window: with 10 items, pos 9
                            // gives 5+9-10=4, pos 8 gives 3, pos 7 is clamped to 2 and pos 1 stays
                            // 1, so only the first and last two rows move the highlight.
                            if ((pos + 2) >= size) {
                                pos = 5 + pos - size;
                            } else {
                                pos = pos < 2 ? pos : 2;
                            }
                        }
                        // For example, height 60 and window row 2 move the frame to 120 units
                        // before scaling.
                        valueFocus.animate().translationY( GlobalVar.scaleVal(currentHeight * pos)).setDuration(200).start();
                        // The previous row is cleared before currentViewHolder is replaced below.
                        currentViewHolder.view.setSelected(false);
                    }
                }

                if ( itemViewHolder != null) {
                    currentViewHolder = itemViewHolder;
                    boolean isDataObject = item instanceof DataObject;
                    if ( isDataObject )
                        dataObject = (DataObject) item;
                    // Selected state and focus metrics are applied only when the row really has
                    // focus, so selection changes made in code do not log events.
                    if (itemViewHolder.view.isFocused()) {
                        currentViewHolder.view.setSelected( true );
                        if ( isDataObject )
                            focusItem( dataObject );
                    }
                    if ( item instanceof RestrictionMenu ) {
                        nameCurrent = (RestrictionMenu) item;
                        if ( itemViewHolder.view.isFocused() && valueFocus.getAlpha() == 0.0f)
                            valueFocus.animate().alpha(1f).setDuration(200).start();

                        // Uses the same event name that onEvent handles to pass an item into
                        // settingsPropertyFragment.setData.
                        action( "select_item_value", nameCurrent.getId(), nameCurrent );
                    }
                    if ( item instanceof SettingsMenu ) {
                        nameCurrent = (SettingsMenu) item;
                        if ( itemViewHolder.view.isFocused() && valueFocus.getAlpha() == 0.0f)
                            valueFocus.animate().alpha(1f).setDuration(200).start();

                        action( "select_item_value", nameCurrent.getId(), nameCurrent );
                    }
                }
            });
            // Clicks report "set_value" with currentValue and the clicked item; restriction and
            // settings-type items also update currentKey from their own key before the click
            // metric, and Profiles items are reported without a metric.
            verticalGrid.setOnItemViewClickedListener( (itemViewHolder, item, rowViewHolder, row) -> {
                if ( item instanceof Name ) {
                    this.nameCurrent = (Name) item;
                    action( "set_value", currentValue, this.nameCurrent );
                    if ( currentKey != null )
                        if ( key.equals( Metrics.getCurrentPage() ) )
                            Metrics.event("click_" + currentKey, nameCurrent.getId() );

                }
                if ( item instanceof RestrictionMenu ) {
                    this.nameCurrent = (RestrictionMenu) item;
                    action( "set_value", currentValue, this.nameCurrent );
                    currentKey = ((RestrictionMenu) this.nameCurrent).key;
                    if ( currentKey != null )
                        if ( key.equals( Metrics.getCurrentPage() ) )
                            Metrics.event("click_" + currentKey, nameCurrent.getId() );

                } else if ( item instanceof SettingsTypeMenu ) {
                    this.nameCurrent = (SettingsTypeMenu) item;
                    action( "set_value", currentValue, this.nameCurrent );
                    currentKey = ((SettingsTypeMenu) this.nameCurrent).key;
                    if ( currentKey != null )
                        if ( key.equals( Metrics.getCurrentPage() ) )
                            Metrics.event("click_" + currentKey, nameCurrent.getId() );

                }
                if ( item instanceof Profiles ) {
                    action( "set_value", currentValue, (Profiles) item );
                }
            });

            // The size set here only lasts until setDataValue sets an explicit height.
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams();
            layoutParams.height = FrameLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.width  = FrameLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            verticalGrid.getVerticalGridView().setLayoutParams( layoutParams );

        }
    }

    public void setData(long currentValue, String currentKey, final DataObject[] dataObjects, long select_id) {
        // Repeating the current setting (other than 502) only resets the selection to row 0 and
        // returns without reloading; because the field starts at 0, a first call with 0 also takes
        // this path, while 502 always rebuilds.
        if ( verticalGrid == null ) return;
        if ( this.currentValue == currentValue && this.currentValue != 502L ) {
            verticalGrid.setSelectedPositionQuick( 0 );
            return;
        }
        this.currentKey = currentKey;
        Log.i(TAG, "setData:" + currentValue + " currentKey: " + this.currentKey );
        if ( dataObjects.length > 0 )
            Log.i(TAG, "setData: " + currentValue + "class: "+dataObjects[0].getClass());
        this.currentValue = currentValue;
        // The grid starts invisible and fades in over 300 ms for every new setting.
        this.verticalGrid.getVerticalGridView().setAlpha(0.0f);
        this.verticalGrid.getVerticalGridView().animate().setDuration(300).alpha(1.0f).start();
        switch ( (int) this.currentValue ) {
            case 502:
                sendSMS.setVisibility( View.GONE );
                // The restrictions list is built 100 ms later, after the fade has started.
                new Handler().postDelayed(() -> restrictions(select_id), 100);
                break;
            case 505:
                // 505 hides the list and shows the SMS prompt with the user's phone run through
                // the masking helper; with no user an empty string is masked.
                mMainView.findViewById( R.id.valueList ).setVisibility( View.GONE );
                sendSMS.setVisibility( View.VISIBLE );
                TextView exit_question = mMainView.findViewById( R.id.exit_question );
                String mask = GlobalVar.maskedText(  getString( R.string.phone_mask_text ),
                        Users.user == null ? "" : Users.user.phone, '0' );
                exit_question.setText( getString( R.string.send_SMS, mask ) );
                break;
            case 501:
                sendSMS.setVisibility( View.GONE );
                profiles( );
                break;
            case 607:
                sendSMS.setVisibility( View.GONE );
                // 607 uses 76-unit rows with no height cap and no scroll window, so scrollSize is
                // not switched on by this call.
                setDataValue( dataObjects, 76,  select_id, false, 0);
                break;
            default:
                sendSMS.setVisibility( View.GONE );
                // Every other setting uses 60-unit rows, capped height and a five-row window.
                setDataValue( dataObjects, 60,  select_id);
                break;
        }

    }

    /**
     * Builds the restrictions list from ParentControlFragment.parentControlMenu(); a select_id of
     * 0 means the first menu entry, so the menu must not be empty.
     */
    protected void restrictions( long select_id ) {

        initFragment( );
        SettingsTypeMenu[] dataObjects = ParentControlFragment.parentControlMenu();
        if ( select_id == 0) select_id = dataObjects[0].id;

        GlobalVar.GlobalVars().getPrefBoolean( "settings_restrictions_parent_controls", false );
        boolean guest = Users.user != null && Users.user.is_guest;

        ArrayList<DataObject> list = new ArrayList<>();
        // Guests lose item 505; items 530 and 513 are kept as plain menu entries and every other
        // item is wrapped in a RestrictionMenu.
        for ( SettingsTypeMenu dataObject : dataObjects ) {
            if ( !guest || dataObject.getId() != 505L )
                if ( dataObject.getId() == 530L || dataObject.getId() == 513L )
                     list.add( dataObject );
                else
                    list.add( new RestrictionMenu( dataObject, true ) );
        }

        setDataValue( list.toArray( new SettingsTypeMenu[0] ), 104,  select_id );

    }

    /**
     * Default sizing: height capped and a five-row scroll window.
     */
    protected void setDataValue(final DataObject[] dataObjects, int heightItem, long select_id ) {
        setDataValue( dataObjects, heightItem,  select_id, true, 5);
    }

    /**
     * Sizes the highlight from the type of the first item, loads the adapter, selects select_id
     * and sizes the grid and valueContent to the visible rows.
     */
    protected void setDataValue(DataObject[] dataObjects, int heightItem, long select_id, boolean limit, int sizeScroll) {
        Log.i(TAG, "setDataValue:" + select_id  + " heightItem: "+  heightItem );
        if (dataObjects != null && dataObjects.length > 0) {
            // Later checks override earlier ones: a ProfileSelect first item, or currentValue 502,
            // wins over the RestrictionMenu or default size.
            if( dataObjects[0] instanceof RestrictionMenu ) {
                valueFocus.getLayoutParams().height = GlobalVar.scaleVal( 71 );
                valueFocus.getLayoutParams().width = GlobalVar.scaleVal( 435 );
            } else {
                valueFocus.getLayoutParams().height = GlobalVar.scaleVal( 57 );
                valueFocus.getLayoutParams().width = GlobalVar.scaleVal( 414 );
            }

            if( dataObjects[0] instanceof ProfileSelect ) {
                valueFocus.getLayoutParams().height = GlobalVar.scaleVal( 96 );
                valueFocus.getLayoutParams().width = GlobalVar.scaleVal( 524 );
            }

            if ( currentValue == 502L )
            {
                valueFocus.getLayoutParams().height = GlobalVar.scaleVal( 104 );
                valueFocus.getLayoutParams().width = GlobalVar.scaleVal( 532 );
            }

            currentHeight = heightItem;
            ((DataObjectAdapter) verticalGrid.getAdapter() ).setData( dataObjects );
            // The highlight offset and the grid selection both come from the adapter position of
            // select_id, so they start on the same row.
            select_position = ((DataObjectAdapter) verticalGrid.getAdapter() ).getPosition( select_id );
            valueFocus.setTranslationY( GlobalVar.scaleVal(currentHeight * select_position) );
            verticalGrid.setSelectedPosition( select_position );
            verticalGrid.getVerticalGridView().scrollToPosition( select_position );

            int size = dataObjects.length;
            // The visible row count is capped at sizeScroll; with heightItem 60 and five or more
            // items the height is 5*60=300.
            scrollSize = sizeScroll > 0;
            if (sizeScroll > 0) {
                size = Math.min( size, sizeScroll );
            }

            int _h = size * heightItem;
            // When the cap applies, the height is rounded to a whole number of rows near 600:
            // heightItem 140 with five rows gives 700, round(600/140)=4, so 560.
            if ( limit )
            if (_h >= 600 ) {
                _h = Math.round( 600.0f / heightItem ) * heightItem;
            }

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) verticalGrid.getVerticalGridView().getLayoutParams();

            layoutParams.width  = FrameLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.height = GlobalVar.scaleVal( _h );
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;

            verticalGrid.getVerticalGridView().setLayoutParams( layoutParams );

            // valueContent gets the same height so it stays vertically centred around the grid.
            FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) valueContent.getLayoutParams();
            param.height = GlobalVar.scaleVal( _h );
            param.gravity = Gravity.CENTER_VERTICAL;
            valueContent.setLayoutParams( param );

            if ( valueList != null)
                valueList.setVisibility(View.VISIBLE);

        } else {
            ((DataObjectAdapter) verticalGrid.getAdapter() ).setData( dataObjects );
        }
    }

    /**
     * Preselects "-2" when both autologin and autosave are on, otherwise "-1"; the profile list
     * then arrives asynchronously.
     */
    protected void profiles( ) {
        boolean autologin = GlobalVar.GlobalVars().getPrefBoolean("autologin", false);
        boolean autosave = GlobalVar.GlobalVars().getPrefBoolean("autosave", false);
        String profile_id_str = autologin && autosave ? "-2" : "-1";
        Profiles.list(new Profiles.LoadProfiles() {
            @Override
            public void onLoad(Profiles[] data) {
                Profiles[] profilesList;
                // Server profiles are followed by the two synthetic entries from profilesSelect,
                // and profile_id becomes the getId() of whichever entry carries the chosen string
                // id.
                profilesList = profilesSelect( data );
                long profile_id = 0;
                List<ProfileSelect> profiles = new ArrayList<>();
                for ( Profiles item : profilesList ) {
                    profiles.add( new ProfileSelect( item ) );
                    if ( item.id.equals( profile_id_str ) ) {
                        profile_id = item.getId();
                    }
                }
                ProfileSelect.setProfileSelectsList( profiles.toArray( new ProfileSelect[0] ) );

                // When autologin is on without autosave and the device has a current profile, that
                // profile is preselected instead; for example autologin on and autosave off select
                // the device profile, while autologin off selects the "-1" entry.
                ProfileSelect.setCurrent ( autologin && !autosave && Device.device != null
                        && Device.device.currentProfile() != null ? Device.device.currentProfile().getId() : profile_id );
                Log.i(TAG, "ProfileSelect.setCurrent:" + ProfileSelect.currentObject() );
                // The list is only shown if setting 501 is still displayed when the response
                // arrives, so a late reply does not replace another setting's values.
                if ( currentValue == 501L )
                    setDataValue( ProfileSelect.getProfilesList(), 104, ProfileSelect.currentObject(), false, 5);

            }

            // On error the grid is emptied if setting 501 is still displayed.
            @Override
            public void onError(int code, Message message) {
                if ( currentValue == 501L )
                    ((DataObjectAdapter) verticalGrid.getAdapter() ).setData( new DataObject[0] );
            }
        });
    }

    /**
     * Copies the server profiles and appends two entries, "-1" and "-2", each with a nested
     * Profile of the same numeric id and localized names; the originals keep their order at the
     * front.
     */
    protected Profiles[] profilesSelect( Profiles[] data ) {
        List<Profiles> profiles = new ArrayList<>( Arrays.asList( data ) );
        Profiles it = new Profiles();
        it.id = "-1";
        it.name = getResources().getString( R.string.settings_restrictions_autologin_no );
        it.profile = new Profiles.Profile();
        it.profile.id = -1;
        it.profile.name = getResources().getString( R.string.settings_restrictions_autologin_no );
        profiles.add( it );

        it = new Profiles();
        it.id = "-2";
        it.name = getResources().getString( R.string.settings_restrictions_autologin_last );
        it.profile = new Profiles.Profile();
        it.profile.id = -2;
        it.profile.name = getResources().getString( R.string.settings_restrictions_autologin_last );
        profiles.add( it );
        return profiles.toArray( new Profiles[0] );
    }

    /**
     * Handles only ACTION_DOWN; returning true consumes the key, otherwise the base class gets it.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean frame = false;
        if ( event.getAction()  == KeyEvent.ACTION_DOWN ) {
            // For 101, a key pressed while btnPlay has focus pulls focus back into the grid and
            // shows the highlight.
            if ( currentValue == 101L ) {
                Activity a = getActivity();
                Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode() + " controls: " + (a == null ? "" : a.getCurrentFocus()));
                if ( a != null ) {
                    View vv = a.getCurrentFocus();
                    if (vv != null && R.id.btnPlay == vv.getId() ) {
                        if ( verticalGrid != null && verticalGrid.getVerticalGridView() != null ) {
                            verticalGrid.getVerticalGridView().requestFocus();
                            valueFocus.animate().alpha( 1f ).setDuration(200).start();
                            focus = true;
                        }
                    }
                }
            }

            boolean enter = false;
            // Enter on a focused row tries to move into the property fragment, and is consumed
            // only if that succeeds.
            if ( GlobalVar.isEnter( event ) && currentViewHolder != null && currentViewHolder.view.isFocused()) {
                enter = focusRight();
            }
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if ( settingsPropertyFragment != null )
                        focusRight();
                    // RIGHT is always consumed here, even when there is no property fragment to
                    // move to.
                    frame = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_BACK:
                    // Leaving the panel: the row is deselected, the property fragment removed
                    // after this event, "return_top" reported with currentValue, the highlight
                    // hidden at once and the background faded back in.
                    if ( focus ) {
                        if ( currentViewHolder != null )
                            currentViewHolder.view.setSelected( false );
                        new Handler().postDelayed( this::hideValues, 0);
                        action( "return_top", currentValue );
                        valueFocus.animate().alpha(0f).setDuration(0).start();
                        background.animate().alpha( 1.0f ).setDuration(500).start();
                        frame = true;
                    }
                    break;
            }
            if ( enter ) frame = true;
            Log.i(TAG, "dispatchKeyEvent keyCode: " + event.getKeyCode() + " res: " + frame );
        }

        return frame || super.dispatchKeyEvent( event );
    }

    /**
     * Only items 514, 530, 513 and 505 have a property panel to enter; for them the highlight is
     * hidden and the property fragment is asked to focus the item's key.
     */
    protected boolean focusRight() {
        boolean frame = false;
        if ( nameCurrent != null && ( nameCurrent.getId() == 514L ||
                nameCurrent.getId() == 530L ||
                nameCurrent.getId() == 513L ||
                nameCurrent.getId() == 505L ) ) {

            valueFocus.animate().alpha(0f).setDuration(200).start();

            if ( nameCurrent instanceof SettingsMenu ) {
                String key = ((SettingsMenu) nameCurrent).key;
                frame = settingsPropertyFragment.focus( key );
            } else if ( nameCurrent instanceof RestrictionMenu ) ;
            else if ( nameCurrent instanceof SettingsTypeMenu ) {
                String key = ((SettingsTypeMenu) nameCurrent).key;
                frame = settingsPropertyFragment.focus( key );
            }
            // When the property fragment takes focus, focus turns false so LEFT/BACK no longer
            // return to the top from this grid.
            focus = !frame;
        }

        return frame;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }


    /**
     * The SMS panel's button sends the parental code request.
     */
    private void onClick() {
        sendPassword();
    }

}
