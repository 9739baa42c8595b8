/*
 * Lists the quick packets passed to the host activity in the intent extra "packet_list", one row
 * per packet showing its title and formatted total price. Rows talk to the fragment through
 * GlobalVar actions: focusing a row sends "select_menu", which fills the description view, and
 * clicking a row sends "show_packet", which opens the settings activity on page 202 for that
 * packet. The activity result is reset to none when the view is built.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.common.Base24hFragment;
import ag.a24h.common.events.ActivityResult;
import ag.common.tools.GlobalVar;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;
import ag.common.wrapper.PropertyWrapper;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PacketQuickFragment extends Base24hFragment {

    private TextView description;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mMainView = inflater.inflate(R.layout.fragment_packet_quick, container, false);
        init();

        // Without an activity nothing is set up, and description stays null.
        if( getActivity() != null ) {
            // If the extra is absent, getSerializableExtra returns null and tariff is null.
            QuickPackets[] tariff = (QuickPackets[])getActivity().getIntent().getSerializableExtra("packet_list");

            description = (TextView)mMainView.findViewById(R.id.description);
            RecyclerView list = (RecyclerView)mMainView.findViewById(R.id.tariffs);

            LinearLayoutManager linearLayoutManager= new LinearLayoutManager(mMainView.getContext());
            list.setLayoutManager(linearLayoutManager);
            list.setAdapter(new ListAdapter(tariff));

            // Starting from none means leaving without a choice reports no result.
            getActivity().setResult(ActivityResult.none.index());
        }
        return mMainView;
    }

    @Override
    protected void onEvent(String event, long id, Intent params) {
        Intent intent;
        super.onEvent(event, id, params);
        switch (event) {
            case "select_menu":
                QuickPackets type = (QuickPackets)params.getSerializableExtra("obj");
                if( type != null ) {
                    description.setText(Html.fromHtml(type.getDescription()));
                }
                break;
            case "show_packet":
                // Opens the settings activity on page 202 with the chosen packet, using request
                // code 100.
                intent = new Intent(getActivity(), ActivityManager.settingsActivity);
                intent.putExtra("page", 202);
                intent.putExtra("obj", params.getSerializableExtra("obj"));
                startActivityForResult(intent, 100);
                break;
        }
    }

    /**
     * Passes the packet array to ApiViewAdapter and also keeps its own reference for binding rows
     * by position.
     */
    public static class ListAdapter extends ApiViewAdapter<ListAdapter.ItemHolder> {
        final QuickPackets[] mDataSet;

        ListAdapter(QuickPackets[] tariffs) {
            super(tariffs, null, (Class<? extends JViewHolder>) ItemHolder.class, 0, false);
            mDataSet = tariffs;
        }

        public class ItemHolder extends JViewHolder {
            ItemHolder(View itemView, ListAdapter adapter) {
                super(itemView, adapter);
            }

            /**
             * On focus change, the background and title colors are swapped, and the background is
             * nearly transparent (alpha 0.01) when unfocused. Gaining focus broadcasts the row's
             * item as "select_menu" with id 0.
             */
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                super.onFocusChange(v, hasFocus);

                itemView.findViewById(R.id.bg).setAlpha(hasFocus?1:0.01f);
                itemView.findViewById(R.id.bg).setBackgroundColor(v.getContext().getResources().getColor(hasFocus?R.color.settings_background_color_focus:R.color.settings_background_color));
                ((TextView)itemView.findViewById(R.id.tariff_title)).setTextColor(v.getContext().getResources().getColor(hasFocus?R.color.settings_text_color_focus:R.color.settings_text_color));

                if( hasFocus )
                    GlobalVar.GlobalVars().action("select_menu", 0, data());
            }
        }

        @NonNull
        @Override
        public ListAdapter.ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_pakets_type, parent, false);

            return new ListAdapter.ItemHolder(view, this);
        }

        @Override
        public void onBindViewHolder(@NonNull ListAdapter.ItemHolder holder, int position) {
            // The holder's data is set first because the lines that follow read it back through
            // data().
            holder.setData(mDataSet[position]);
            holder.itemView.setTag(holder);

            ((TextView) holder.itemView.findViewById(R.id.tariff_title)).setText(((QuickPackets)holder.data()).getTitle());
            TextView descriptions = (TextView) holder.itemView.findViewById(R.id.tariff_name);
            // The total price is formatted by PropertyWrapper.amount.
            descriptions.setText(PropertyWrapper.amount(((QuickPackets)holder.data()).totalPrice));
            ((TextView) holder.itemView.findViewById(R.id.tariff_name)).setText(PropertyWrapper.amount(((QuickPackets)holder.data()).totalPrice));

            ((ImageView) holder.itemView.findViewById(R.id.icon)).setImageDrawable(holder.itemView.getContext().getResources().getDrawable(R.drawable.tariff_off));

            // A click sends "show_packet" with the row position as id and the adapter's data() as
            // the payload.
            holder.itemView.setOnClickListener(view -> {
                GlobalVar.GlobalVars().action("show_packet", position, data());
            });
        }
    }
}
