/*
 * Lists the profile actions from R.array.profile in a SelectDialog and keeps the one chosen.
 * setProfiles must be called before initData, because initData logs the profile's id. getSelect
 * returns the chosen row, or null if the dialog closed without a choice.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.Profiles;
import ag.a24h.api.models.system.Name;
import ag.a24h.common.EventsHandler;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.os.Bundle;
import android.widget.TextView;

public class ProfilesActionDialog extends SelectDialog {
    private  static final String TAG = ProfilesActionDialog.class.getSimpleName();
    protected Profiles profiles;
    protected Name name;

    public ProfilesActionDialog(EventsHandler activity) {
        super(activity);
    }

    @Override
    protected void initData() {
        String[] items = getContext().getResources().getStringArray(R.array.profile);
        values.clear();
        // Each id is the list size before the add, so ids follow position: the third string gets
        // id 2.
        for (String item : items)
            values.add(new Name(values.size(), item));
        if (valueList != null)
            ((DataObjectAdapter) valueList.getAdapter()).setData(values.toArray(new Name[0]));
        Metrics.event("profile_action", profiles.profile.id.intValue());
    }

    public void setProfiles(Profiles profiles) {
        this.profiles = profiles;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (profiles != null) {
            TextView title = findViewById(R.id.title);
            // The title shows the profile's name through the R.string.profile format, and only
            // when setProfiles was called before creation.
            title.setText(WinTools.getContext().getResources().getString(R.string.profile, profiles.name));
        }
    }

    @Override
    public void show() {
        Metrics.pageIndex("profile_actions");
        super.show();
    }

    @Override
    protected void select(Name name) {
        // A null pick is ignored and the dialog stays open.
        if (name != null) {
            this.name = name;
            dismiss();
        }
    }
    public Name getSelect(){
        return name;
    }

}
