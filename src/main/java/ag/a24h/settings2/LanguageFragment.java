/*
 * Shows the language settings: an interface language row, one row per audio language slot, and a
 * subtitle toggle that adds one row per subtitle slot when it is on. getSettingsMenu rebuilds the
 * rows from Users.network each time it is called. When a change alters which rows exist, onEvent
 * passes the new rows to listAdapter.set and then uses selectLanguage to put focus back on the
 * changed row once its holder exists. Row ids encode position: 801 is the interface row, 802 the
 * audio title, 811 and up the audio slots, 803 the subtitle toggle and 821 and up the subtitle
 * slots. Click handling subtracts 810 or 820 from the id to get the slot number.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Users;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.tools.DataMain;
import ag.common.data.DataObject;
import ag.common.tools.GlobalVar;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class LanguageFragment extends Base24hFragment {

    private RecyclerView list;
    private RestrictionsFragment.ListAdapter listAdapter;

    private TextView description;

    /**
     * Rows given to the adapter when the view is created. Later rebuilds go to the adapter
     * directly and are not stored here.
     */
    private SettingsTypeMenu[] settingsMenu;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_language, container, false);
        init();

        settingsMenu = getSettingsMenu();

        description = (TextView)mMainView.findViewById(R.id.description);

        list = (RecyclerView)mMainView.findViewById(R.id.mainList);
        LinearLayoutManager linearLayoutManager= new LinearLayoutManager(mMainView.getContext());
        list.setLayoutManager(linearLayoutManager);
        list.setAdapter(listAdapter=new RestrictionsFragment.ListAdapter(settingsMenu));

        return mMainView;
    }

    /**
     * Returns an empty array when Users.network is null. The interface row needs a non-null list
     * of available languages, and the audio and subtitle sections need non-empty arrays. Subtitle
     * slot rows are added only when the "language_subtitle" preference is true, which defaults to
     * false. For example, two audio languages with the toggle off give 801 (if available), 802,
     * 811, 812, 803.
     */
    private SettingsTypeMenu[] getSettingsMenu() {
        List<SettingsTypeMenu> aSettingsMenu = new ArrayList<SettingsTypeMenu>();

        if (Users.network == null) {
            return new SettingsTypeMenu[0];
        }

        if( Users.network.getAvailableLanguages() != null )
            aSettingsMenu.add(new SettingsTypeMenu(801, "language_interface", getString(R.string.settings_language_interface), getString(R.string.settings_language_interface_description), SettingsTypeMenu.MenuType.SELECT));

        if( Users.network.getAudioLanguages().length > 0 ) {
            aSettingsMenu.add(new SettingsTypeMenu(802, "language_audio_title", getString(R.string.settings_language_audio), "", SettingsTypeMenu.MenuType.TITLE));

            // Counting starts at 1, so ids begin at 811 and the first slot gets its own
            // description string. Only the count of languages is used, not their values.
            int i=1;
            for( Users.Network.Language language: Users.network.getAudioLanguages()) {
                SettingsTypeMenu item = new SettingsTypeMenu(810+i, "language_audio", getString(R.string.settings_language_audio_item, i), i==1 ? getString(R.string.settings_language_audio_description1) : getString(R.string.settings_language_audio_description), SettingsTypeMenu.MenuType.SELECT);
                aSettingsMenu.add(item);
                i++;
            }
        }

        if( Users.network.getSubtitleLanguages().length > 0 ) {
            aSettingsMenu.add(new SettingsTypeMenu(803, "language_subtitle", getString(R.string.settings_language_subtitle), "", SettingsTypeMenu.MenuType.CHECKBOX));

            if( GlobalVar.GlobalVars().getPrefBoolean("language_subtitle", false)) {

                int i = 1;
                for (Users.Network.Language language : Users.network.getSubtitleLanguages()) {
                    // The slot number is passed as a format argument to both the title and
                    // description strings.
                    SettingsTypeMenu item = new SettingsTypeMenu(820 + i, "language_subtitle", getString(R.string.settings_language_subtitle_item, i), getString(i == 1 ? R.string.settings_language_subtitle_item1_description : R.string.settings_language_subtitle_item_description, i), SettingsTypeMenu.MenuType.SELECT);
                    aSettingsMenu.add(item);
                    i++;
                }
            }
        }

        return aSettingsMenu.toArray(new SettingsTypeMenu[0]);
    }

    /**
     * Looks up the holder by item id and retries every 10 ms while it is missing. It gives up once
     * num passes 100, which makes at most 101 lookups, or about a second. When found, it focuses
     * the row's view and tells the adapter about the focused item.
     */
    protected void selectLanguage(long id, int num) {
        if( num > 100 )
            return;

        RecyclerView.ViewHolder holder = list.findViewHolderForItemId(id);
        if( holder == null ) {
            final android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(() -> {
                selectLanguage(id, num+1);
            }, 10);
        }
        else {
            holder.itemView.requestFocus();
            listAdapter.focus(true, 0, holder.itemView, listAdapter.getItemBy(id));
        }

    }

    @Override
    protected void onEvent(String event, long id, Intent params) {
        super.onEvent(event, id, params);
        switch (event) {
            case "select_menu":
                // Focus, click and check events all switch off metadata loading in DataMain first.
                DataMain.instance().setLoadMetaData(false);
                DataObject type = (DataObject)params.getSerializableExtra("obj");

                if( type instanceof SettingsTypeMenu) {
                    description.setText(Html.fromHtml(((SettingsTypeMenu)type).description));
                }
                break;
            // After a locale change, the rows are rebuilt so titles use the new strings. The
            // activity result becomes update_language so the caller learns of the change, and
            // focus returns to the interface row after 100 ms.
            case "updating_locale":
                listAdapter.set(getSettingsMenu());
                if (getActivity() != null) {
                    getActivity().setResult(ActivityResult.update_language.index());
                }

                final android.os.Handler localeHandler = new android.os.Handler();
                localeHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        selectLanguage(801, 0);
                    }
                }, 100);
                break;
            case "click_menu":
                DataMain.instance().setLoadMetaData(false);
                // The holder is fetched by position before any value changes, so the same row can
                // be redrawn afterwards.
                RestrictionsFragment.ListAdapter.ItemHolder item = (RestrictionsFragment.ListAdapter.ItemHolder)list.findViewHolderForAdapterPosition((int)id);
                SettingsTypeMenu type1 = (SettingsTypeMenu) params.getSerializableExtra("obj");
                if( type1 != null) {
                    // The key picks which slot list to cycle. For example, id 812 gives audio slot
                    // 2 and id 822 gives subtitle slot 2.
                    switch (type1.key) {
                        case "language_audio":
                            Users.Network.nextAvailableAudioLanguages((int)(type1.getId()-810));
                            break;
                        case "language_subtitle":
                            Users.Network.nextAvailableSubTileLanguages((int)(type1.getId()-820));
                            break;
                    }

                    switch ((int) type1.getId()) {
                        // The interface language is cycled and "update_locale" is requested.
                        // Returning at once skips the redraw below, because the later
                        // "updating_locale" event rebuilds the whole list.
                        case 801:
                            Users.Network.nextAvailableLanguages();
                            action("update_locale", 0);
                            return;
                        // The toggle changes which rows exist, so the list is rebuilt and, after
                        // 50 ms, focus returns to the toggle row.
                        case 803 :
                            listAdapter.set(getSettingsMenu());

                            final android.os.Handler handler = new android.os.Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    selectLanguage(803, 0);
                                }
                            }, 50);
                            break;
                    }
                }
                if( item != null )
                    listAdapter.showValue(item);
                break;
            // Checking the subtitle toggle uses the same rebuild and refocus as clicking it.
            case "check_menu":
                DataMain.instance().setLoadMetaData(false);
                type1 = (SettingsTypeMenu) params.getSerializableExtra("obj");
                if( type1 != null) {
                    switch ((int) type1.getId()) {
                        case 803 :
                            listAdapter.set(getSettingsMenu());

                            final android.os.Handler handler = new android.os.Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    selectLanguage(803, 0);
                                }
                            }, 50);
                            break;
                    }
                }
                break;
            case "update_view":
                // Redraws each row that has a laid-out holder and skips the rest.
                for (int i=0; i<listAdapter.getItemCount(); i++) {
                    item = (RestrictionsFragment.ListAdapter.ItemHolder)list.findViewHolderForAdapterPosition(i);
                    if (list == null || item == null || list.getAdapter() == null)
                        continue;
                    ((RestrictionsFragment.ListAdapter) list.getAdapter()).showValue(item);
                }
                break;
        }
    }
}
