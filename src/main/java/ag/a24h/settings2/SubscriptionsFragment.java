/*
 * Shows the user's base tariff in a focusable card and, below it, a list of add-on packets, with a
 * description line that follows focus. onCreateView binds the views and asks for the user's
 * subscriptions; that callback calls showTariff. showTariff fills the card through showTariffBase,
 * works out a candidate packet list, and hands it to showPacket, which picks the final list and
 * reuses one ListAdapter across reloads. List rows talk to the fragment only through GlobalVar
 * actions ("select_menu", "show_packet") that arrive in onEvent. Screens opened with request code
 * 100 trigger a full redraw when they return result code 4.
 */
package ag.a24h.settings2;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.a24h.api.billing.Billing;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.models.Subscription;
import ag.a24h.common.Base24hFragment;
import ag.a24h.settings2.models.SettingsTypeMenu;
import ag.a24h.tools.DataMain;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;
import ag.common.views.ApiViewAdapter;
import ag.common.views.JViewHolder;
import ag.common.wrapper.PropertyWrapper;
import ag.system.ActivityManager;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

public class SubscriptionsFragment extends Base24hFragment {

    private TextView tariffName;
    private TextView tariffInfo;
    private CardView tariffCard;
    private TextView tariffTitle;
    private TextView description;
    /**
     * Base subscription currently shown in the card. Set by showTariffBase and showTariff, read by
     * the card's focus listener and by the 404 fallback in showTariff.
     */
    private Subscription subscription;
    private RecyclerView list;

    /**
     * Created on the first non-empty showPacket call; later calls only swap its data, so the
     * RecyclerView keeps one adapter.
     */
    private ListAdapter listAdapter;

    /**
     * Renders one row per Packet. It keeps its own mDataSet because onBindViewHolder, getItemCount
     * and setData all work on that array rather than on what the base class was given.
     */
    public static class ListAdapter extends ApiViewAdapter<ListAdapter.ItemHolder> {

        Packet[] mDataSet;

        public class ItemHolder extends  JViewHolder{

            ItemHolder(@NonNull View itemView, ListAdapter ma) {
                super(itemView, ma);
            }

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                super.onFocusChange(v, hasFocus);
                // Focus turns the row's background and title colours on or off. Gaining focus also
                // posts "select_menu" with the bound packet, so the fragment's onEvent puts that
                // packet's description under the list.
                itemView.findViewById(R.id.bg).setAlpha(hasFocus ? 1: 0.01f);
                itemView.findViewById(R.id.bg).setBackgroundColor(v.getContext().getResources().getColor(hasFocus ? R.color.settings_background_color_focus : R.color.settings_background_color));
                ((TextView)itemView.findViewById(R.id.tariff_title)).setTextColor(v.getContext().getResources().getColor(hasFocus ? R.color.settings_text_color_focus : R.color.settings_text_color));
                if ( hasFocus )
                    GlobalVar.GlobalVars().action("select_menu",  0, data());
            }
        }

        public ListAdapter(Packet[] dataSet) {
            super(dataSet, null, ItemHolder.class, 0, false);
            mDataSet = dataSet;
        }

        @NonNull
        @Override
        public ItemHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View mainView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.holder_pakets_type, viewGroup,  false);
            return new ItemHolder(mainView, this);
        }

            @Override
            public void onBindViewHolder(ItemHolder viewHolder, final int position) {

            // Stores the packet in the holder so data() returns it later in the focus and click
            // handlers.
            viewHolder.setData(mDataSet[position]);


                viewHolder.itemView.setTag( viewHolder );

            {
                ((TextView)viewHolder.itemView.findViewById(R.id.tariff_title)).setText(((Packet) viewHolder.data()).name);
                TextView info = viewHolder.itemView.findViewById(R.id.tariff_info);
                ((TextView)viewHolder.itemView.findViewById(R.id.tariff_name)).setText(PropertyWrapper.amount(((Packet) viewHolder.data()).price));

                // The period text is only the default. The subscribed branches below overwrite it
                // with end-date information.
                info.setText("" );
                info.setText(mDataSet[position].getPeriodTime());

                ImageView imageView = viewHolder.itemView.findViewById(R.id.icon );


                // An active tariff gets the "on" icon, the "on" label in place of the price, and,
                // if a Subscription is found, price, end date and period. Otherwise the row keeps
                // the "off" icon, the price and the period, unless a subscription still exists. In
                // that case it shows the "on" icon and the date it runs to.
                if (DataMain.instance().isTariffs((int) viewHolder.data().getId()) ){
                    imageView.setImageDrawable(viewHolder.itemView.getContext().getResources().getDrawable(R.drawable.tariff_on));
                    ((TextView)viewHolder.itemView.findViewById(R.id.tariff_name)).setText(R.string.settings_packages_on);
                    Subscription s = DataMain.instance().Tariffs((int) viewHolder.data().getId());
                    if ( s != null )
                        info.setText(Html.fromHtml(
                        WinTools.CurrentActivity().getString(R.string.settings_tariff_info,
                                PropertyWrapper.amount(((Packet) viewHolder.data()).price),
                                TimeFunc.dayFormatHuman2().format(TimeFunc.parse(s.endAt)),
                                ((Packet) viewHolder.data()).getPeriodTime()) ) );
                }else {
                    Subscription s = DataMain.instance().Tariffs((int) viewHolder.data().getId());
                    imageView.setImageDrawable(viewHolder.itemView.getContext().getResources().getDrawable(R.drawable.tariff_off));
                    if ( s != null) {
                        info.setText(WinTools.CurrentActivity().getString(R.string.settings_packages_on_to, TimeFunc.dayFormatHuman2().format(TimeFunc.parse(s.endAt))));
                        imageView.setImageDrawable(viewHolder.itemView.getContext().getResources().getDrawable(R.drawable.tariff_on));
                    }
                }

                viewHolder.itemView.setOnClickListener((v) -> {
                    GlobalVar.GlobalVars().action("show_packet", position, mDataSet[position]);
                });

                // A click posts "show_packet" with the bound packet; onEvent turns this into
                // opening settings page 202.
                viewHolder.itemView.setOnClickListener((v) -> {
                    GlobalVar.GlobalVars().action("show_packet", position, viewHolder.data());
                });

                }
            }

            @Override
            public int getItemCount() {
                // A null array counts as an empty list.
                return mDataSet == null ? 0 : mDataSet.length;
            }

                /**
                 * Replaces the whole array and redraws every row, because no finer change
                 * notification is sent.
                 */
                void setData(Packet[] newData){
                    mDataSet = newData;
                    notifyDataSetChanged();
                }

        }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the layout, wires the card, then starts the subscriptions request. The card and
        // list are filled only once that request answers.
        mMainView = inflater.inflate(R.layout.fragment_subscriptions, container, false);

        tariffName = (TextView) mMainView.findViewById(R.id.tariff_name);
        tariffInfo = (TextView) mMainView.findViewById(R.id.tariff_info);
        tariffCard = (CardView) mMainView.findViewById(R.id.tariff);
        tariffTitle = (TextView) mMainView.findViewById(R.id.tariff_title);
        description = mMainView.findViewById(R.id.description);
        tariffCard.setOnFocusChangeListener((v, hasFocus) -> {
            // The listener may fire after the fragment is detached. A null activity returns early,
            // and getResources throws IllegalStateException when the fragment is not attached,
            // which the catch absorbs.
            if ( getActivity() == null )
                return;
            try {
                tariffTitle.setTextColor(getResources().getColor(hasFocus ? R.color.settings_text_color_focus : R.color.settings_text_color ));
                if ( hasFocus )
                    description.setText( subscription == null ? "" : subscription.packet.description);
                tariffCard.findViewById(R.id.bg).setAlpha(hasFocus ? 1: 0.01f);
                tariffCard.findViewById(R.id.bg).setBackgroundColor(v.getContext().getResources().getColor(hasFocus ? R.color.settings_background_color_focus : R.color.settings_background_color));
            }catch (IllegalStateException e) {
                e.printStackTrace();
            }

        });

        // Opens settings page 201 with request code 100. onActivityResult redraws only if that
        // screen returns result code 4.
        tariffCard.setOnClickListener((v)->{
            Intent intent = new Intent( getActivity(), ActivityManager.settingsActivity );
            intent.putExtra("page", 201);
            startActivityForResult(intent, 100 );
        });


        list = (RecyclerView) mMainView.findViewById(R.id.subPacks);
        LinearLayoutManager m = new LinearLayoutManager(mMainView.getContext());
        list.setLayoutManager(m);

            // The callback ignores the loaded array and redraws from DataMain and Billing. Load
            // errors are only reported, leaving the card and list empty.
            Users.subscriptions(new Subscription.Loader() {


            @Override
            public void onLoad(Subscription[] subscriptions) {
                showTariff();
            }

            @Override
            public void onError(int status, Message response) {
                GlobalVar.GlobalVars().error( response, 2);
            }
        } );

        // Focus is requested through a delayed post, so it runs after onCreateView has returned
        // the view rather than during inflation.
        new Handler().postDelayed(() -> {
            tariffCard.requestFocus();
        }, 100);
    return mMainView;
    }

    /**
     * Fills the card in one of three cases. With no base, no billing subscriptions and no provider
     * permission for add-ons without a base, it opens the tariff picker (page 201) at once. With
     * no base otherwise, it shows the "off" icon and a start-subscription title with blank name
     * and info. With a base, it shows its name, price, end date and period.
     */
    private void showTariffBase() {
        if ( getActivity() == null )
            return ;
        final ImageView imageView = mMainView.findViewById(R.id.icon );

        // Also updates the field the card's focus listener reads.
        subscription = DataMain.instance().getBase();
        final Subscription[] subscriptions = Billing.getInstance().getSubscriptions();

            if (  subscription == null && (subscriptions == null || subscriptions.length == 0 ) && !( Users.user != null && Users.user.provider != null && Users.user.provider.isAllowAdditionalPacketsWithoutBase  ) ) {
                Intent intent = new Intent(getActivity(), ActivityManager.settingsActivity);
                intent.putExtra("page", 201);
                startActivityForResult(intent, 100);
            }else if (subscription == null ) {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.tariff_off));
            tariffTitle.setText(R.string.settings_subscribe_start);
            Packet minPrice = null;
            for (Packet p : Packet.packets) {
                if ( minPrice == null || p.price < minPrice.price )
                    minPrice = p;
            }
            tariffName.setText(R.string.empty);
            tariffInfo.setText(getString(R.string.empty));

        } else {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.tariff_on));

                tariffName.setText(subscription.packet.name);
            // A subscription with renew off uses the pause wording; both strings receive price,
            // end date and period in the same order.
            tariffInfo.setText(Html.fromHtml(
                    getString(subscription.renew ? R.string.settings_tariff_info : R.string.settings_tariff_info_pause,
                            PropertyWrapper.amount(subscription.packet.price),
                            TimeFunc.dayHumanFormat().format(TimeFunc.parse(subscription.endAt)),
                            subscription.packet.getPeriodTime())));


        }
    }

    /**
     * Chooses the candidate list. If DataMain already knows the base packet, that single packet is
     * used. If only the base subscription is known, its packet is fetched by id and that packet's
     * available add-ons are used. With no base, null is passed. showPacket may still replace any
     * of these.
     */
    private void showTariff() {
        showTariffBase();

        Packet data = DataMain.instance().getBasePacket();
        if ( data == null ) {

            Subscription s = DataMain.instance().getBase();
            subscription = s;
            if ( s != null ) {
                Packet.packetsOne(s.packet.getId(), new Packet.LoaderOne() {
                    @Override
                    public void onLoad(Packet p) {
                        showPacket(p.available);
                    }

                    @Override
                    public void onError(int status, Message data) {
                        // Errors other than 404 are reported and the whole showTariff is retried
                        // after one second. This repeats each second until the fetch succeeds,
                        // returns 404 or the screen is left.
                        if (status != 404) {
                            GlobalVar.GlobalVars().error(data, 2);
                            new Handler().postDelayed(() -> {
                                if (getActivity() != null) showTariff();
                            }, 1000);
                        }else{
                            // On 404 it falls back to the add-ons carried by the subscription's
                            // own packet object.
                            showPacket(subscription.packet.available);
                        }
                    }
                });
            }else
                showPacket(null);

        }else
            showPacket(new Packet[]{data});
    }

    // Collects the add-on packets offered for the user's base subscriptions.
    protected Packet[] getAllPackets(){
        ArrayList<Packet> pp = new ArrayList<>();
        // Adds the available add-ons of every base's packet. Bases whose packet or add-on list is
        // unknown are skipped. Add-ons offered by two bases are added twice.
        for ( Subscription sub : DataMain.instance().getBases() ) {
            Packet base = DataMain.instance().getBasePacket(sub);
           if ( base == null || base.available == null) continue;
            for ( Packet p : base.available ) {
                pp.add( p );
            }
        }

        // The wider search below runs only when there is no base subscription at all.
        if ( DataMain.instance().getBase()  == null ){
            final Subscription[] subscriptions = Billing.getInstance().getSubscriptions();
            if ( Users.user != null && Users.user.provider != null && Users.user.provider.isAllowAdditionalPacketsWithoutBase  ) {
                // The map is keyed by packet id, so an add-on offered by several packets is listed
                // once, in first-seen order.
                HashMap<Long, Packet> pkt = new HashMap<>();
                for (Packet pack: Packet.packets ) {
                    if ( pack.available == null ) continue;
                    for ( Packet p : pack.available ){
                        if ( pkt.get(p.getId()) == null ) {
                            pkt.put(p.getId(), p);
                            pp.add(p);
                        }
                    }
                }

            }else if ( subscriptions != null && subscriptions.length > 0  ){
                // Without the provider permission, only add-ons the user already holds in billing
                // are listed. For example, subscriptions to packets 7 and 9 with 7 offered under
                // two bases give 7 once, plus 9 if some packet offers it.
                HashMap<Long, Packet> pkt = new HashMap<>();
                for ( Subscription su : subscriptions){
                    for (Packet pack: Packet.packets ) {
                        if ( pack.available == null ) continue;
                        for ( Packet p : pack.available ){
                            if ( p.getId() == su.packet.getId() && pkt.get(p.getId()) == null ) {
                                pkt.put(p.getId(), p);
                                pp.add(p);
                            }
                        }
                    }
                }
            }
        }

        // An empty result gives an empty array, never null.
        return pp.toArray(new Packet[0]);
    }

    private void showPacket(Packet[] data ) {

        // A non-empty result from getAllPackets always wins over the candidate passed in by
        // showTariff.
        Packet[] pack = getAllPackets();
        if ( pack != null && pack.length != 0  )
            data = pack;

        // If both are empty, the packets of the billing subscriptions are shown instead.
        if ( data == null || data.length == 0 ){
            final Subscription[] subscriptions = Billing.getInstance().getSubscriptions();
            if ( subscriptions != null && subscriptions.length > 0  ) {
                list.setVisibility(View.VISIBLE);
                list.setFocusable(false);
                mMainView.findViewById(R.id.subPacksTitle).setVisibility(View.VISIBLE);
                ArrayList<Packet> pkt = new ArrayList<>();
                for ( Subscription s : subscriptions ) {
                    pkt.add(s.packet);
                }
                data = pkt.toArray(new Packet[0]);
                if ( listAdapter != null )
                    listAdapter.setData((Packet[]) data);
                else
                    list.setAdapter(listAdapter = new ListAdapter( (Packet[]) data));

                // Returns so the general branch below does not redo the same adapter update.
                return;
            }
        }


        // Shared by the plain path: show the list and its title and reuse or create the adapter.
        if (data != null && data.length != 0) {
            list.setVisibility(View.VISIBLE);
            list.setFocusable(false);
            mMainView.findViewById(R.id.subPacksTitle).setVisibility(View.VISIBLE);
            if ( listAdapter != null )
                listAdapter.setData((Packet[]) data);
            else
                list.setAdapter(listAdapter = new ListAdapter( (Packet[]) data));
        }else{
            // With nothing to show, both the list and its title are removed from the layout.
            list.setVisibility(View.GONE);
            list.setFocusable(false);
            mMainView.findViewById(R.id.subPacksTitle).setVisibility(View.GONE);
        }

    }

    @Override
    protected void onEvent(String name, long id, Intent data) {
        super.onEvent(name, id, data);

        switch (name) {
            // If neither a base packet nor a base subscription remains, the hosting activity is
            // closed; otherwise the screen is rebuilt.
            case "update_view":
                final Packet packet = DataMain.instance().getBasePacket();
                final Subscription base = DataMain.instance().getBase();
                if ( packet == null && base == null){
                    if ( getActivity() != null )
                        getActivity().finish();
                }else {
                    showTariff();
                }
            break;
            case "select_menu":
                // The payload can be a Packet from this list or a SettingsTypeMenu from another
                // menu; both put their description under the list.
                if ( data.getSerializableExtra("obj") instanceof Packet){
                    Packet s = (Packet) data.getSerializableExtra("obj");
                    if (s != null)
                        description.setText(s.description);
                }
                if ( data.getSerializableExtra("obj") instanceof SettingsTypeMenu){
                    SettingsTypeMenu s = (SettingsTypeMenu) data.getSerializableExtra("obj");
                    if ( s != null )
                        description.setText(s.description);
                }
            break;

            case "show_packet":
                // Opens settings page 202 for the clicked packet, with the same request code 100
                // as the card.
                Intent intent = new Intent( getActivity(), ActivityManager.settingsActivity );
                intent.putExtra("page", 202);
                intent.putExtra("obj", data.getSerializableExtra("obj") );
                startActivityForResult(intent, 100 );
            break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request or result codes leave the screen as it is.
        if ( requestCode == 100 && resultCode == 4 ){
            showTariff();
        }
    }


}
