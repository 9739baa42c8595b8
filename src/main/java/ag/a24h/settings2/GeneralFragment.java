/*
 * Builds the general settings screen. onCreateView inflates the layout and fills a vertical
 * RecyclerView with rows from getSettingsTypeMenu, using the shared list adapter from
 * RestrictionsFragment. It keeps the list, adapter and description view for later use. After that,
 * all interaction arrives through onEvent as named events: focusing a row updates the description
 * and the extra panels, and clicking a row on a non-mobile build steps that setting to its next
 * value and reports it to Metrics. The "update_view" event redraws the values of the laid-out
 * rows. Row ids 101 to 108 link the menu built in getSettingsTypeMenu to the cases in onEvent, so
 * the two must change together.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.interfaces.SettingsMenu;
import ag.a24h.api.models.settings.DisplayFormat;
import ag.a24h.api.models.settings.TimeOut;
import ag.a24h.api.models.system.property.AutoPlayback;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsActivity;
import ag.a24h.dialog.DialogTools;
import ag.a24h.dialog.TimeZoneDialog;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class GeneralFragment extends Base24hFragment {
    final static protected String TAG = GeneralFragment.class.getSimpleName();
    private ImageView tv4x3;
    private TextView description;

    /**
     * Kept so that click handling can redraw a single row's value through showValue.
     */
    private RestrictionsFragment.ListAdapter listAdapter;
    private RecyclerView list;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated first because every lookup that follows reads from mMainView.
        mMainView = inflater.inflate(R.layout.fragment_general, container, false);
        init();

        description = (TextView)mMainView.findViewById(R.id.description);

        SettingsMenu[] settingsMenu = getSettingsTypeMenu();

        // The UDP note exists only in some layouts, so it is filled in only when present. Its HTML
        // string resource is turned into styled text and shown at 16 dp.
        if (mMainView.findViewById(R.id.udp_description) != null) {
            Spanned spanned = Html.fromHtml(getResources().getString(R.string.settings_general_stream_description_udp));
            ((TextView) mMainView.findViewById(R.id.udp_description)).setText(spanned);
            ((TextView) mMainView.findViewById(R.id.udp_description)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }

        list = (RecyclerView)mMainView.findViewById(R.id.mainList);
        LinearLayoutManager linearLayoutManager= new LinearLayoutManager(mMainView.getContext());
        list.setLayoutManager(linearLayoutManager);
        // The adapter gets the array built by getSettingsTypeMenu and is stored in listAdapter for
        // use in onEvent.
        list.setAdapter(listAdapter=new RestrictionsFragment.ListAdapter(settingsMenu));

        tv4x3 = (ImageView) mMainView.findViewById(R.id.box);

        showBox();

        return mMainView;
    }

    private void showBox() {

    }

    /**
     * Builds the ordered rows from the current activity. Each row carries a numeric id, a key, a
     * title, a description and a row type (SELECT or CHECKBOX). If no activity is current, the
     * result is an empty array. Rows 102, 106 and 108 appear only when their boolean resources are
     * true, and the display order is 101, 102, 105, 103, 104, 106, 107, 108. For example, with all
     * three flags false the result is 101, 105, 103, 104, 107, which is five rows.
     */
    public static SettingsMenu[] getSettingsTypeMenu() {
        List<SettingsMenu> obj = new ArrayList<SettingsMenu>();
        Activity activity = WinTools.CurrentActivity();
        if ( activity != null ) {
            obj.add(new SettingsMenu(101, "auto_playback", WinTools.CurrentActivity().getString(R.string.settings_general_playback), WinTools.CurrentActivity().getString(R.string.settings_general_playback_description), SettingsTypeMenu.MenuType.SELECT));

            if( activity.getResources().getBoolean(R.bool.use_multy_quality))
                obj.add(new SettingsMenu(102, "stream", WinTools.CurrentActivity().getString(R.string.settings_general_stream), WinTools.CurrentActivity().getString(R.string.settings_general_stream_description), SettingsTypeMenu.MenuType.SELECT));

            obj.add(new SettingsMenu(105, "player_type", WinTools.CurrentActivity().getString(R.string.settings_general_player_type), WinTools.CurrentActivity().getString(R.string.settings_general_player_type_description), SettingsTypeMenu.MenuType.CHECKBOX));
            obj.add(new SettingsMenu(103, "display_format", WinTools.CurrentActivity().getString(R.string.settings_general_display_format), WinTools.CurrentActivity().getString(R.string.settings_general_display_format_description), SettingsTypeMenu.MenuType.SELECT));
            obj.add(new SettingsMenu(104, "playback_timeout", WinTools.CurrentActivity().getString(R.string.settings_general_playback_timeout), WinTools.CurrentActivity().getString(R.string.settings_general_playback_timeout_description), SettingsTypeMenu.MenuType.SELECT));

            if( activity.getResources().getBoolean(R.bool.check_time_zone))
                obj.add(new SettingsMenu(106, "time_zone", WinTools.CurrentActivity().getString(R.string.settings_general_time_zone), WinTools.CurrentActivity().getString(R.string.settings_general_time_zone_description), SettingsTypeMenu.MenuType.SELECT));

            obj.add(new SettingsMenu(107, "show_preview", WinTools.getContext().getString(R.string.settings_general_show_preview), WinTools.getContext().getString(R.string.settings_general_player_type_description), SettingsTypeMenu.MenuType.CHECKBOX));

            // Row 108 is a checkbox with an empty description.
            if( activity.getResources().getBoolean(R.bool.show_playback_info))
                obj.add(new SettingsMenu(108, "show_playback_info", WinTools.getContext().getString(R.string.settings_general_playback_info), "", SettingsTypeMenu.MenuType.CHECKBOX));
        }
        // Passing a zero-length array lets toArray allocate one sized to the list.
        return obj.toArray(new SettingsMenu[]{});
    }


    /**
     * The UDP note is visible only when the given row is the stream row (102) and the current
     * stream type has id 3. Every other row hides it. Nothing happens when the layout has no such
     * view.
     */
    private void showUDPDescription(SettingsTypeMenu type) {
        if( mMainView.findViewById(R.id.udp_description) != null ) {
            if( type.getId() == 102 ) {
                if( Stream.StreamType.current().getId() == 3)
                    mMainView.findViewById(R.id.udp_description).setVisibility(View.VISIBLE);
                else
                    mMainView.findViewById(R.id.udp_description).setVisibility(View.GONE);
            }
            else
                mMainView.findViewById(R.id.udp_description).setVisibility(View.GONE);
        }
    }

    /**
     * The dialog's callback stores the chosen boolean under "show_playback_info" in the global
     * preferences.
     */
    private void selectShowInfo() {
        Log.i(TAG, "selectShowInfo");
        DialogTools.showPlaybackInfo(show -> {
            Log.i(TAG,"show_playback_info: "+show);
            GlobalVar.GlobalVars().setPrefBoolean("show_playback_info", show);
        });
    }

    /**
     * The base class handles each event first. params carries the menu item under "obj", and id is
     * the event's number, which the click case uses as the adapter position.
     */
    @Override
    protected void onEvent(String event, long id, Intent params) {
        super.onEvent(event, id, params);
        switch (event) {
            case "select_menu":
                if( true ) {
                    DataObject type = (DataObject)params.getSerializableExtra("obj");
                    // The display type panel is hidden on every focus change and shown again only
                    // for row 103, so it never stays visible after focus leaves that row.
                    mMainView.findViewById(R.id.display_type).setVisibility(View.GONE);

                    if( type instanceof SettingsTypeMenu) {
                        // Metrics receives the id of the focused row.
                        Metrics.event("focus_menu", type.getId());
                        // the display format item shows the display type preview
                        if( type.getId() == 103 )
                            mMainView.findViewById(R.id.display_type).setVisibility(View.VISIBLE);
                        description.setText(Html.fromHtml(((SettingsTypeMenu)type).description));
                        showUDPDescription((SettingsTypeMenu)type);
                    }
                }
                break;
            case "click_menu":
                if( true ) {
                    // The holder is fetched by position. It is null when that row is not laid out,
                    // and then the row is not redrawn below.
                    RestrictionsFragment.ListAdapter.ItemHolder item = (RestrictionsFragment.ListAdapter.ItemHolder)list.findViewHolderForAdapterPosition((int)id);
                    SettingsTypeMenu type = (SettingsTypeMenu) params.getSerializableExtra("obj");
                    if( type != null) {
                        // On mobile builds the click is forwarded as "select_value" with the row
                        // id and item, and no value is changed here.
                        if (getContext().getResources().getBoolean(R.bool.is_mobile)) {
                            action("select_value", type.getId(), type);
                        }
                        else {
                            // result stays 0 for rows without a case below (105, 107, 108) and for
                            // 106, which opens the time zone dialog instead, so Metrics receives 0
                            // for those rows.
                            int result = 0;
                            switch ((int) type.getId()) {
                                case 101:
                                    result = AutoPlayback.next_value();
                                    break;
                                case 102:
                                    result = Stream.StreamType.next_value();
                                    break;
                                case 103:
                                    result = DisplayFormat.next_value();
                                    showBox();
                                    break;
                                case 104:
                                    result = TimeOut.next_value();
                                    break;
                                case 106:
                                    // The cast requires the host activity to be an EventsActivity.
                                    TimeZoneDialog dialog = new TimeZoneDialog((EventsActivity) getActivity());
                                    dialog.setOnDismissListener(dialog1 -> {
                                    });
                                    dialog.show();
                                    break;
                            }

                            // The Metrics event is named by the row key and carries the new value.
                            // For example, clicking row 101 reports "auto_playback" with whatever
                            // AutoPlayback.next_value returned.
                            Metrics.event(type.key, result);
                        }

                        showUDPDescription(type);
                    }
                    // Redraws the clicked row so it shows the value that was just changed.
                    if( item != null )
                        listAdapter.showValue(item);
                }
                break;
            case "long_click_menu":
                // A long press on the stream row opens the playback info dialog, but only when the
                // show_system_info resource is true.
                if (getResources().getBoolean(R.bool.show_system_info)) {
                    DataObject type = (DataObject) params.getSerializableExtra("obj");
                    if (type != null && type.getId() == 102) {
                        selectShowInfo();
                    }
                }
                break;
            case "check_menu":
                if( true ) {
                    // Only the player type checkbox (105) is reported, with the event's id as its
                    // value.
                    SettingsTypeMenu type1 = (SettingsTypeMenu) params.getSerializableExtra("obj");
                    if( type1 != null) {
                        switch ((int) type1.getId()) {
                            case 105:
                                Metrics.event(type1.key, id);
                                break;
                        }
                    }
                }
                break;
            case "update_view":
                // Walks every adapter position. Rows without a laid-out holder are skipped, so
                // only those on screen are refreshed.
                for( int i=0; i<listAdapter.getItemCount(); i++ ) {
                    RestrictionsFragment.ListAdapter.ItemHolder item = (RestrictionsFragment.ListAdapter.ItemHolder)list.findViewHolderForAdapterPosition(i);
                    if (list == null || list.getAdapter() == null || item == null)
                        continue;
                    ((RestrictionsFragment.ListAdapter) list.getAdapter()).showValue(item);
                }
                break;
        }
    }

}
