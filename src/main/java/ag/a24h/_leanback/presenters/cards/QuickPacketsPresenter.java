/*
 * Leanback presenter that inflates a card for a QuickPackets item and fills it from the item's
 * additional product returned by getDop. onBindViewHolder picks one of three headers: a pair of
 * mini logos, a single large logo or the text title. It loads the background and logos with
 * Picasso and writes the short description and a price-per-period line. A focus listener attached
 * on each bind reveals the card. It hides the cover frame, slides the main frame up from its
 * resting offset and fades the buy button in, and it logs a metrics event when the current page is
 * the pay page.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.billing.PayProduct;
import ag.a24h.api.billing.QuickPackets;
import ag.a24h.tools.Constants;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

public class QuickPacketsPresenter extends Presenter {
    private final static String TAG = QuickPacketsPresenter.class.getCanonicalName();

    public QuickPacketsPresenter() {
        super();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent) {
        Context context = parent.getContext();
        View view = LayoutInflater.from(context).inflate(R.layout.presenter_quick_packets, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {

    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {

        TextView buttonBuy;
        // The item is cast without a check, so the adapter feeding this presenter must hold only
        // QuickPackets instances.
        QuickPackets quick = (QuickPackets) item;
        PayProduct dop = quick.getDop();
        PayProduct product = quick.getDop();
        if (product != null && dop.design == null) {
            dop.design = product.design;
        }
        // Effectively final copy so the focus-listener lambda below can capture it.
        final PayProduct finalDop = dop;

        FrameLayout viewMain = viewHolder.view.findViewById(R.id.view);
        FrameLayout viewHide = viewHolder.view.findViewById(R.id.fide);
        buttonBuy = viewHolder.view.findViewById(R.id.button);

        TextView title = viewHolder.view.findViewById(R.id.title);
        ImageView background = viewHolder.view.findViewById(R.id.background);
        ImageView mLogo = viewHolder.view.findViewById(R.id.logo);
        ImageView mLogo1 = viewHolder.view.findViewById(R.id.logo1);
        ImageView mLogo2 = viewHolder.view.findViewById(R.id.logo2);


        // two packets with logos are shown as a pair of mini logos instead of the title
        boolean alt = true;
        if (quick.packets.length == 2 && quick.packets[0].design != null && quick.packets[1].design != null) {
            String url1 = quick.packets[0].design.miniLogo(178);
            String url2 = quick.packets[1].design.miniLogo(178);

            // Both URLs must be non-empty; if either is empty, alt stays true and the title is
            // shown instead of the logo pair.
            if (!url1.isEmpty() && !url2.isEmpty()) {

                Picasso.get().load(url1).into(mLogo1);

                Picasso.get().load(url2).into(mLogo2);
                mLogo1.setVisibility(View.VISIBLE);
                mLogo2.setVisibility(View.VISIBLE);
                title.setVisibility(View.GONE);
                alt = false;
            }
        }
        // Visibility is set on every bind in both branches because Leanback reuses view holders,
        // and a reused view could otherwise keep the previous item's logos or title.
        if (alt) {
            mLogo1.setVisibility(View.GONE);
            mLogo2.setVisibility(View.GONE);
            title.setVisibility(View.VISIBLE);
        } else
            title.setVisibility(View.GONE);
        title.setText(quick.getTitle());

        if (finalDop != null && finalDop.design != null) {

            if (finalDop.design.smallBackgroundTV != null) {

                // The width query parameter is 482 - 70 = 412 design pixels, passed through
                // GlobalVar.scaleVal for the current screen.
                String url = finalDop.design.smallBackgroundTV + "?w=" + GlobalVar.scaleVal(482 - 70);

                Log.i(TAG, "background:" + url);
                Picasso.get().load(url)
                        .into(background);


            } else {
                background.setImageDrawable(null);
            }
            // The large logo is used only for one-packet items; it hides the title only when the
            // logo URL is non-empty, otherwise the title keeps the visibility chosen above.
            if (quick.packets.length == 1) {
                String logoUrl = finalDop.design.logo(384, 136);
                Log.i(TAG, "logoUrl:" + logoUrl);
                if (logoUrl.isEmpty()) {
                    mLogo.setImageDrawable(null);
                } else {
                    title.setVisibility(View.GONE);
                    mLogo.setVisibility(View.VISIBLE);
                    Picasso.get().load(logoUrl).noFade()
                            .into(mLogo);
                }

            } else {
                mLogo.setImageDrawable(null);
            }

        } else {
            mLogo.setImageDrawable(null);
            background.setImageDrawable(null);
        }


        ((TextView) viewHolder.view.findViewById(R.id.shortDescription)).setText(finalDop == null ? "" : finalDop.shortDescription);

        // The trial line joins the formatted total price, a slash and the product's human-readable
        // period; with no product the period part is empty.
        TextView next = viewHolder.view.findViewById(R.id.next);
        ((TextView) viewHolder.view.findViewById(R.id.trial)).setText(
                Constants.amount(quick.totalPrice) + "/"
                + (finalDop == null ? "" : finalDop.periodHuman.timeString()));

        next.setText("");

        // Resting offset of 82 + 10 = 92 scaled pixels; the focus listener animates between this
        // same value and 0, so both places must stay in step.
        viewMain.setTranslationY(GlobalVar.scaleVal(82 + 10));

        // A new listener replaces the previous one on each bind, so a reused view reports the
        // current item's product.
        viewHolder.view.setOnFocusChangeListener((v, hasFocus) -> {
            // The metric fires only when focus is gained while the current page is "pay"; with no
            // product it reports id 0.
            if(hasFocus && "pay".equals(Metrics.getCurrentPage())){
                Metrics.event("focus_packet", finalDop == null ? 0 : finalDop.getId());
            }
            viewHide.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
            ViewPropertyAnimator vpa = viewMain.animate().setDuration(300);
            vpa.translationY(hasFocus ? 0 : GlobalVar.scaleVal(82 + 10)).start();

            // The buy button fades over 200 ms while the main frame slides over 300 ms.
            if (buttonBuy != null)
                buttonBuy.animate().setDuration(200).alpha(hasFocus ? 1 : 0).start();

        });
    }
}
