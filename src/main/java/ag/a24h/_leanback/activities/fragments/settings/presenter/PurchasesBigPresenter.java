/*
 * Fills a large purchase card from either a PayProduct or a Subscription, which is shown through
 * its packet. Picasso loads the design's background, logo, corner badge and special-features
 * images. Text lines show the price, the trial and the next-payment or end dates, with wording
 * chosen by whether the product is a Purchase or a Packet. Cards after the first overlap through a
 * negative start margin unless Packet.isOpen is set. The focus listener fades the button, toggles
 * the hide overlay and broadcasts "select_packet" for the focused item.
 */
package ag.a24h._leanback.activities.fragments.settings.presenter;

import ag.a24h.R;
import ag.a24h.api.billing.Packet;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.models.Subscription;
import ag.a24h.api.platform.Resources;
import ag.a24h.api.v3.Purchase;
import ag.a24h.tools.Constants;
import ag.common.tools.GlobalVar;
import ag.common.tools.TimeFunc;
import ag.common.tools.WinTools;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

public class PurchasesBigPresenter extends Presenter {
    private static final String TAG = PurchasesBigPresenter.class.getSimpleName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate( R.layout.presenter_big_purchases, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Object item) {
        // A Subscription is shown through its packet. If the item is neither a PayProduct nor a
        // Subscription, or the subscription has no packet, binding stops and the view keeps its
        // old content.
        PayProduct product = null;
        if( item instanceof PayProduct ){
           product = (PayProduct)item;
        }
        Subscription subscription = null;
        if( item instanceof Subscription ){
            subscription = (Subscription)item;
            product = subscription.packet;
        }

        if( product == null ) return; // что то пошло не так

        TextView title = holder.view.findViewById(R.id.title);
        View hide = holder.view.findViewById(R.id.hide);
        TextView button = holder.view.findViewById(R.id.button);
        ImageView background = holder.view.findViewById(R.id.background);
        ImageView logo = holder.view.findViewById(R.id.logo);
        ImageView corner_badge = holder.view.findViewById(R.id.corner_badge);
        ImageView special = holder.view.findViewById(R.id.special);
        title.setText( product.name);
        // The text title is shown by default and hidden only once a non-empty logo URL is loaded,
        // so the logo takes its place.
        title.setVisibility(View.VISIBLE );
        // When design is null, none of the four image views is touched.
        if( product.design != null ){
           if( product.design.backgroundTV != null ){
               // The width query is appended to the URL as given. For example, a base URL
               // ".../bg.jpg" becomes ".../bg.jpg?w=" followed by the result of scaleVal(412).
               String url = product.design.backgroundTV + "?w=" + GlobalVar.scaleVal(412);
               Log.i(TAG,"background:" + url );
               Picasso.get().load(url).into(background);
           }
           else{
               background.setImageDrawable(null);
           }
           if( product.design.logo != null ) {
               String url = product.design.logo.getUrl( 364, 136 );
               Log.i(TAG, "logo: " + url );
               if (url.isEmpty()) {
                   logo.setImageDrawable(null);
               } else {
                   title.setVisibility(View.GONE);
                   Picasso.get().load(url).noFade().into(logo);
               }
           }
           else{
               logo.setImageDrawable(null);
           }
            if( product.design.cornerBadge != null ) {
                String url = product.design.cornerBadge.getUrl( 116,116 );
                Picasso.get().load(url).noFade().into(corner_badge);
            }
            else{
                corner_badge.setImageDrawable(null);
            }
            if( product.design.specialFeatures != null ) {
                Log.i(TAG,"specialFeatures:" +  product.design.specialFeatures.getUrl( 364,230));
                String url = product.design.specialFeatures.getUrl( 364,230 );
                Picasso.get().load(url).noFade().into(special);
            }
            else{
                special.setImageDrawable(null);
            }
        }

        TextView short_description = holder.view.findViewById(R.id.shortDescription);
        short_description.setText( product.shortDescription );

        TextView next = holder.view.findViewById(R.id.next);
        TextView trial = holder.view.findViewById(R.id.trial);
        if( product instanceof Purchase ){
            Purchase  purch = ((Purchase)product);
            // Covers an existing subscription that cannot be subscribed again. The trial line
            // shows the paid amount per period from userPurchase. The next line shows the next
            // payment date or, failing that, the end date.
            if(  purch.getSubscription() != null && !purch.existAction( "can_subscribe" )){
                if( purch.userPurchase != null ) {
                    trial.setText( Constants.amount( purch.userPurchase.purchaseType.amount) + "/ " + purch.userPurchase.purchaseType.periodHuman.timeString() );
                }
                if( purch.getSubscription().nextPayAat != null) {
                    // Spaces in the formatted date become non-breaking spaces, so the date does
                    // not wrap across lines.
                    next.setText( WinTools.getContext().getString( R.string.settings_purchase_active, TimeFunc.dayHumanFormat().format( purch.getSubscription().nextPayAat).replaceAll( " ", "\u00A0")));
                }
                else if( purch.getSubscription().endAt != null ){
                    next.setText( WinTools.getContext().getString( R.string.settings_purchase_disable, TimeFunc.dayHumanFormat().format( purch.getSubscription().endAt).replaceAll( " ", "\u00A0") ));
                }

            }
            else {
                // With a paid trial, the trial line shows the trial period and amount, and the
                // next line shows the regular price per periodHuman.
                if( purch.trialAmount > 0){
                    trial.setText( trial.getContext().getString(R.string.settings_pay_period_many, purch.trialPeriod.timeString(), Constants.amount( purch.trialAmount) ));
                    next.setText( trial.getContext().getString(R.string.settings_pay_newxt_period_many, Constants.amount( product.price) +"/" + purch.periodHuman.timeString() ));

                }
                else{
                    // Without a trial, only price per period is shown, or nothing when periodHuman
                    // is null. The next line is cleared.
                    if( purch.periodHuman != null ) {
                        trial.setText( Constants.amount( product.price) + "/ " + purch.periodHuman.timeString());
                    }
                    else {
                        trial.setText("");
                    }
                    next.setText("");
                }
            }

            String status = Resources.purchaseStatus( purch.getAction() );
            // An empty status string from Resources.purchaseStatus falls back to the pay_info
            // label.
            button.setText( status.isEmpty()? WinTools.getString( R.string.pay_info ): status );
        }
        else
        if( product instanceof Packet ){
            Packet p = ((Packet)product);
            // For a Packet, the next line and the button are set only when the item was a
            // Subscription. The renew flag picks the active or disabled wording and the button's
            // status key.
            trial.setText( Constants.amount( p.price) + "/ " + p.periodHuman.timeString() );
            if( subscription != null ) {
                Subscription s = (Subscription) item;
                next.setText(WinTools.getContext().getString(s.renew ? R.string.settings_purchase_active : R.string.settings_purchase_disable,
                        TimeFunc.dayHumanFormat().format(TimeFunc.parse(s.endAt)),
                        s.packet.getPeriodTime().replaceAll(" ", "\u00A0")));
                button.setText( Resources.purchaseStatus( s.renew ? "can_unsubscribe": "can_enable_renew" ));
            }
        }



        RecyclerView.LayoutParams layoutParams = ( ( RecyclerView.LayoutParams )holder.view.getLayoutParams());
        // Cards other than the first are pulled left by scaleVal(-354) so they stack under the
        // previous card, unless Packet.isOpen is set. For example, index 3 with isOpen false gets
        // marginStart scaleVal(-354), while index 0 gets 0.
        layoutParams.setMarginStart( ( Packet.isOpen || product.index == 0 )? 0: GlobalVar.scaleVal(-354) ); // прячу элемент
        holder.view.setLayoutParams( layoutParams );

        // This copy is needed because product is reassigned above, and the lambda may only capture
        // effectively final locals.
        PayProduct finalProduct = product;
        holder.view.setOnFocusChangeListener((v, hasFocus)-> {
            // The button fades to full opacity over 200 ms on focus and to zero on blur.
            button.setSelected(hasFocus);
            button.animate().setDuration( 200).alpha( hasFocus ? 1.f : 0.f).start();
            if( hasFocus ){
                // A Subscription is announced with the subscription's id but with the packet as
                // payload. Other items send their own id and object.
                if( item instanceof Subscription ) {
                    Subscription subscription1 = ( Subscription )item;
                    Packet packet = subscription1.packet;
                    Log.i( TAG, "select_packet:" + subscription1.getId() );
                    GlobalVar.GlobalVars().action( "select_packet", subscription1.getId(), packet );
                }
                else {
                    GlobalVar.GlobalVars().action( "select_packet", finalProduct.getId(), finalProduct );
                }
            }
            // The hide overlay disappears while the card is focused and returns on blur. The
            // exception is the first card while the list is closed, where the overlay stays gone.
            if( Packet.isOpen  || finalProduct.index != 0 )
                hide.setVisibility( hasFocus  ? View.GONE : View.VISIBLE );
            else
                hide.setVisibility(   View.GONE );
        });
    }

    @Override
    public void onUnbindViewHolder(ViewHolder holder) {
    }

}
