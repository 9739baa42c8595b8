/*
 * Builds the restrictions settings list and acts on its rows. onCreateView turns getMenu into the
 * array shown by ListAdapter. Each row's holder reports focus, clicks and long clicks to the
 * adapter, which raises them as global events, and onEvent routes them back here. Focus shows the
 * row's description. A click runs click by the row id and then redraws that row, so its shown
 * value, computed by ListAdapter.value from current settings, is fresh. "update_view" redraws
 * every row.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h._leanback.dialog.callback.ParentControlCallback;
import ag.a24h.Managers.ParentControl;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.interfaces.SettingsMenu;
import ag.a24h.api.models.Stream;
import ag.a24h.api.models.settings.AgeTime;
import ag.a24h.api.models.settings.DisplayFormat;
import ag.a24h.api.models.settings.TimeOut;
import ag.a24h.api.models.system.property.AutoPlayback;
import ag.a24h.api.models.system.property.AutoStart;
import ag.a24h.api.models.system.property.OnlyTV;
import ag.a24h.api.models.system.property.ProfileSelect;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.EventsHandler;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.ActivityManager;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings page 5 (restrictions, layout fragment_restrictions): autologin profile (501), parental
 * control (502, page of its own), only TV (503), start with the system (504) and PIN restore
 * (505). getMenu is shared with the newer settings pane; ListAdapter is the list adapter of every
 * older settings page. Its rows raise "select_menu" (focus), "click_menu" (value = position),
 * "check_menu" (value = new state of a CHECKBOX row, whose key is the boolean preference) and
 * "long_click_menu".
 */
public class RestrictionsFragment extends Base24hFragment {
    private final static String TAG = RestrictionsFragment.class.getSimpleName();

    protected RecyclerView list;
    protected TextView description;
    /**
     * Kept so click and "update_view" can redraw rows.
     */
    protected ListAdapter listAdapter;
    /**
     * The rows returned by getMenu when the view was made; the adapter holds the same array.
     */
    protected SettingsTypeMenu[] settingsMenu;

    /**
     * Builds a fresh array on each call, in a fixed order whose ids 501 to 505 are the cases
     * handled by click, and by ListAdapter.value where one exists.
     */
    public static SettingsMenu[] getMenu() {
        List<SettingsMenu> menu = new ArrayList<>();
        menu.add(new SettingsMenu(501, "autologin",
                WinTools.getString(R.string.h2_restrictions_autologin),
                WinTools.getString(R.string.h2_restrictions_autologin_description), SettingsTypeMenu.MenuType.SELECT));
        menu.add(new SettingsMenu(502, "parent_control",
                WinTools.getString(R.string.settings_restrictions_parent_controls),
                WinTools.getString(R.string.settings_restrictions_age_access_description), SettingsTypeMenu.MenuType.MORE));
        menu.add(new SettingsMenu(503, "only_tv",
                WinTools.getString(R.string.h2_restrictions_only_tv),
                WinTools.getString(R.string.h2_restrictions_only_tv_description), SettingsTypeMenu.MenuType.SELECT));
        menu.add(new SettingsMenu(504, "auto_start",
                WinTools.getString(R.string.h2_restrictions_auto_start),
                WinTools.getString(R.string.h2_restrictions_auto_start_description), SettingsTypeMenu.MenuType.SELECT));
        menu.add(new SettingsMenu(505, "restore_password",
                WinTools.getString(R.string.settings_restrictions_restore_password),
                WinTools.getString(R.string.settings_restrictions_restore_password_description), SettingsTypeMenu.MenuType.CLICK));
        return menu.toArray(new SettingsMenu[0]);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_restrictions, container, false);
        init();
        settingsMenu = getMenu();
        description = mMainView.findViewById(R.id.description);
        list = mMainView.findViewById(R.id.mainList);
        list.setLayoutManager(new LinearLayoutManager(mMainView.getContext()));
        list.setAdapter(listAdapter = new ListAdapter(settingsMenu));
        return mMainView;
    }

    @Override
    public boolean focus() {
        if (list == null) return false;
        // The first row's holder exists only after layout, so before that focus goes to the list
        // itself.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
        return holder != null ? holder.itemView.requestFocus() : list.requestFocus();
    }

    @Override
    protected void onEvent(String event, long id, Intent intent) {
        super.onEvent(event, id, intent);
        switch (event) {
            case "select_menu": {
                // Rows raise their SettingsTypeMenu as the "obj" extra; anything else, or a
                // missing description view, is ignored.
                Object obj = intent.getSerializableExtra("obj");
                if (obj instanceof SettingsTypeMenu && description != null) {
                    Metrics.event("focus_menu", ((SettingsTypeMenu) obj).getId());
                    // Descriptions are read as HTML, so markup in the string resources is
                    // rendered.
                    description.setText(Html.fromHtml(((SettingsTypeMenu) obj).description));
                }
                break;
            }
            case "click_menu": {
                Object obj = intent.getSerializableExtra("obj");
                if (obj instanceof SettingsTypeMenu)
                    click((SettingsTypeMenu) obj, (int) id);
                break;
            }
            case "update_view":
                if (listAdapter != null) listAdapter.notifyDataSetChanged();
                break;
        }
    }

    /**
     * Acts on a row by its menu id, then logs the row key and redraws its position; unknown ids
     * only log and redraw.
     */
    protected void click(SettingsTypeMenu item, int position) {
        switch (item.id) {
            case 501: {
                // Steps through "no autologin", "last profile" and the profiles of the account.
                ProfileSelect[] profiles = ProfileSelect.getProfilesList();
                long current = ProfileSelect.currentObject();
                // With no profiles there is nothing to step to, and the break skips the change,
                // though logging and redraw still run.
                if (profiles == null || profiles.length == 0) break;
                int next = 0;
                for (int i = 0; i < profiles.length; i++)
                    if (profiles[i].getId() == current) next = (i + 1) % profiles.length;
                ProfileSelect.set(profiles[next]);
                break;
            }
            case 502:
                // The settings page opens only from success; cancel leaves everything as it is.
                ParentControl.parentControlCheckSettings(new ParentControlCallback() {
                    @Override
                    public void success() {
                        // The callback may arrive after the fragment is detached, when there is no
                        // activity to start from.
                        if (getActivity() == null) return;
                        Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
                        intent.putExtra("page", 502);
                        getActivity().startActivityForResult(intent, 1);
                    }

                    @Override
                    public void cancel() {
                    }
                });
                break;
            case 503:
                // Flips the only-TV state; the redraw after the switch shows the new value.
                OnlyTV.set(!OnlyTV.isActive());
                break;
            case 504:
                AutoStart.set(AutoStart.currentObject().getId() != 0);
                break;
            case 505:
                action("restore_password", item.getId());
                break;
        }
        // Runs for every id, including 502 before the parental check has answered.
        Metrics.event(item.key, item.getId());
        // Redraws only the clicked row, which recomputes a SELECT row's shown value.
        if (listAdapter != null) listAdapter.notifyItemChanged(position);
    }

    /**
     * The list adapter of the older settings pages (rows of SettingsTypeMenu, layout
     * presenter_restriction).
     */
    public static class ListAdapter extends RecyclerView.Adapter<ListAdapter.ItemHolder> {
        /**
         * Never null: a null array passed in becomes empty.
         */
        protected SettingsTypeMenu[] items;

        public ListAdapter(SettingsTypeMenu[] items) {
            this.items = items == null ? new SettingsTypeMenu[0] : items;
            // Stable ids come from the row ids, so rows in one array need distinct ids for
            // RecyclerView to track them.
            setHasStableIds(true);
        }

        public void set(SettingsTypeMenu[] items) {
            this.items = items == null ? new SettingsTypeMenu[0] : items;
            notifyDataSetChanged();
        }

        public SettingsTypeMenu get(int position) {
            // Null for positions outside the array, including the -1 a holder reports when it has
            // no position.
            return position >= 0 && position < items.length ? items[position] : null;
        }

        public SettingsTypeMenu getItemBy(long id) {
            // Linear search returning the first row with that id, or null.
            for (SettingsTypeMenu item : items)
                if (item.getId() == id) return item;
            return null;
        }

        @Override
        public int getItemCount() {
            return items.length;
        }

        @Override
        public long getItemId(int position) {
            return items[position].getId();
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_restriction, parent, false);
            return new ItemHolder(view, this);
        }

        @Override
        public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
            // The row must be set before showValue, which reads it back through data().
            holder.item = items[position];
            showValue(holder);
        }

        /**
         * Draws the row: name, value (or description) and, for CHECKBOX rows, the switch.
         */
        public void showValue(ItemHolder holder) {
            SettingsTypeMenu item = holder.data();
            if (item == null) return;
            if (holder.name != null) holder.name.setText(item.name);
            // TITLE rows are headers: they take no focus, and click ignores them.
            boolean selectable = item.type != SettingsTypeMenu.MenuType.TITLE;
            holder.itemView.setFocusable(selectable);
            holder.itemView.setFocusableInTouchMode(selectable);
            if (holder.checkbox != null) {
                holder.checkbox.setVisibility(item.type == SettingsTypeMenu.MenuType.CHECKBOX ? View.VISIBLE : View.GONE);
                // The switch shows the boolean preference named by the row key; without the global
                // store it keeps its old state.
                if (item.type == SettingsTypeMenu.MenuType.CHECKBOX && GlobalVar.GlobalVars() != null)
                    holder.checkbox.setChecked(GlobalVar.GlobalVars().getPrefBoolean(item.key));
            }
            if (holder.arrow != null)
                holder.arrow.setVisibility(item.type == SettingsTypeMenu.MenuType.MORE || item.type == SettingsTypeMenu.MenuType.SELECT ? View.VISIBLE : View.GONE);
            if (holder.value != null) {
                String text;
                if (item.type == SettingsTypeMenu.MenuType.SELECT) {
                    // A SELECT row prefers its own non-empty value and otherwise asks value for
                    // the current setting; e.g. row 503 shows the name of the current only-TV
                    // state.
                    text = item.value != null && !item.value.isEmpty() ? item.value : value(item.key, item.id);
                } else if (item.type == SettingsTypeMenu.MenuType.CHECKBOX) {
                    text = "";
                } else {
                    text = item.value != null ? item.value : "";
                }
                holder.value.setText(text);
                // An empty text hides the value view, so rows without a value show only the name.
                holder.value.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
            }
            // The colors saved when the holder was made restore the normal look, since a recycled
            // holder may still carry the error color from an ATTENTION row.
            if (holder.name != null && item.type == SettingsTypeMenu.MenuType.ATTENTION)
                holder.name.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.error));
            else if (holder.name != null && holder.nameColors != null)
                holder.name.setTextColor(holder.nameColors);
        }

        /**
         * Marks the row and, on focus, raises "select_menu" (value = position).
         */
        public void focus(boolean hasFocus, int position, View view, SettingsTypeMenu item) {
            // Selected state lets the row's drawables follow focus.
            if (view != null) view.setSelected(hasFocus);
            // Only gaining focus raises an event; losing it just clears the mark.
            if (hasFocus && item != null)
                event("select_menu", position, item);
        }

        protected void click(ItemHolder holder) {
            SettingsTypeMenu item = holder.data();
            // Clicks on a missing row or a TITLE row do nothing.
            if (item == null || item.type == SettingsTypeMenu.MenuType.TITLE) return;
            int position = holder.getAdapterPosition();
            if (item.type == SettingsTypeMenu.MenuType.CHECKBOX) {
                // A CHECKBOX row flips its preference itself, redraws at once and reports the new
                // state as 1 or 0 instead of the position.
                boolean state = !GlobalVar.GlobalVars().getPrefBoolean(item.key);
                GlobalVar.GlobalVars().setPrefBoolean(item.key, state);
                showValue(holder);
                event("check_menu", state ? 1 : 0, item);
            } else {
                event("click_menu", position, item);
            }
        }

        protected static void event(String name, long value, SettingsTypeMenu item) {
            // Events are raised only while the current activity is an EventsHandler; otherwise the
            // row's focus and clicks report nothing.
            Activity activity = WinTools.CurrentActivity();
            if (activity instanceof EventsHandler)
                GlobalVar.GlobalVars().action(name, value, item);
        }

        /**
         * The shown value of a SELECT row, by its id (or, for unknown ids, the preference key).
         */
        public static String value(String key, long id) {
            // Ids with their own case return the matching setting name, and ids 801 and 811 to 829
            // return a language name. Any other id falls back to the string preference under the
            // key, or to an empty string when there is no key or global store. A runtime exception
            // in any lookup is logged and gives an empty string.
            try {
                switch ((int) id) {
                    case 101:
                        return AutoPlayback.currentObject().name;
                    case 102:
                        Stream.StreamType streamType = Stream.StreamType.current();
                        return streamType == null ? "" : streamType.name;
                    case 103:
                        return DisplayFormat.displayType().name;
                    case 104:
                        // Returns the name of the first timeout entry whose id equals the current
                        // one, or an empty string when none does.
                        for (TimeOut timeOut : TimeOut.getTimeoutList())
                            if (timeOut.getId() == TimeOut.current()) return timeOut.name;
                        return "";
                    case 501: {
                        long current = ProfileSelect.currentObject();
                        ProfileSelect[] profiles = ProfileSelect.getProfilesList();
                        if (profiles != null)
                            for (Profiles profile : profiles)
                                if (profile.getId() == current) return profile.name;
                        // When no profile has the current id, id 0 picks the autologin_no string
                        // and any other unmatched id picks the autologin_last string.
                        return WinTools.getString(current == 0 ? R.string.settings_restrictions_autologin_no : R.string.settings_restrictions_autologin_last);
                    }
                    case 503:
                        return OnlyTV.currentObject().name;
                    case 504:
                        return AutoStart.currentObject().name;
                    case 530:
                        AgeTime ageTime = AgeTime.current();
                        return ageTime == null ? "" : ageTime.name;
                }
                // The range excludes both ends: 810 and 830 are not language ids, while 815 is.
                if (id == 801 || (id > 810 && id < 830))
                    return Users.Network.languageName(id);
                if (key != null && !key.isEmpty() && GlobalVar.GlobalVars() != null)
                    return GlobalVar.GlobalVars().getPrefStr(key, "");
            } catch (RuntimeException e) {
                Log.i(TAG, "value " + id + ": " + e);
            }
            return "";
        }

        public static class ItemHolder extends RecyclerView.ViewHolder {
            protected SettingsTypeMenu item;
            public final TextView name;
            public final TextView value;
            public final View arrow;
            public final CompoundButton checkbox;
            private final ColorStateList nameColors;

            public ItemHolder(@NonNull View itemView, ListAdapter adapter) {
                super(itemView);
                name = itemView.findViewById(R.id.name);
                // The name's colors are read before any binding, so they are the layout defaults
                // that showValue restores.
                nameColors = name != null ? name.getTextColors() : null;
                value = itemView.findViewById(R.id.value);
                arrow = itemView.findViewById(R.id.arrow);
                checkbox = itemView.findViewById(R.id.checkbox);
                if (checkbox != null) {
                    // The switch neither takes focus nor handles clicks, so the whole row gets
                    // them and click decides the new state.
                    checkbox.setFocusable(false);
                    checkbox.setClickable(false);
                }
                itemView.setFocusable(true);
                // The listeners read item when they fire, so they follow whatever row was bound
                // last.
                itemView.setOnFocusChangeListener((v, hasFocus) -> adapter.focus(hasFocus, getAdapterPosition(), v, item));
                itemView.setOnClickListener(v -> adapter.click(this));
                itemView.setOnLongClickListener(v -> {
                    if (item != null) event("long_click_menu", getAdapterPosition(), item);
                    // Long clicks are always consumed, even when no row is bound and no event is
                    // raised.
                    return true;
                });
            }

            public SettingsTypeMenu data() {
                return item;
            }
        }
    }
}
