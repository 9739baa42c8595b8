/*
 * Binds purchase package cards from Purchase items. The name, optional design images (background,
 * logo, corner badge) and price or trial text are filled in. Images load through Picasso. At bind
 * the content panel is shifted down by a scaled 92. A focus listener slides it back up, hides the
 * top overlay and fades in the button. On the "pay" page, gaining focus also logs "focus_packet".
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.v3.Purchase;
import ag.a24h.tools.Constants;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.counters.Metrics;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.Presenter;

import com.squareup.picasso.Picasso;

public class PurchasesPresenter extends Presenter {
    private static final String TAG = PurchasesPresenter.class.getName();

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.presenter_purchases, parent, false);
        return new Presenter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(
            final Presenter.ViewHolder viewHolder, Object o) {

        Purchase purchases =(Purchase) o;

        FrameLayout ui = viewHolder.view.findViewById(R.id.view);
        FrameLayout top = viewHolder.view.findViewById(R.id.fide);
        TextView buttom = viewHolder.view.findViewById(R.id.button);
        TextView header = viewHolder.view.findViewById(R.id.title);
        ImageView background = viewHolder.view.findViewById(R.id.background);
        ImageView image = viewHolder.view.findViewById(R.id.logo);
        ImageView cornerBadge = viewHolder.view.findViewById(R.id.corner_badge);

        // The header is made visible on every bind. It is hidden again below only when a logo URL
        // is available, so the logo replaces the text title.
        header.setText(purchases.name);
        header.setVisibility(View.VISIBLE);

        // Each design image is cleared when its source is absent, so a recycled card does not keep
        // another package's graphics.
        if(purchases.design!=null) {

            if (purchases.design.smallBackgroundTV != null) {

                // The small background is requested by width only, with w set to the scaled 412.
                String img = purchases.design.smallBackgroundTV + "?w=" + GlobalVar.scaleVal(412);
                Log.i(TAG, "background:" + img);
                Picasso.get().load(img).into(background);
            } else background.setImageDrawable(null);

            if (purchases.design.logo != null) {

                // An empty logo URL clears the image and keeps the text header. A non-empty URL
                // hides the header and loads the logo without a fade.
                String img = purchases.design.logo.getUrl(384, 136);
                if (img.isEmpty())
                    image.setImageDrawable(null);
                else {
                    header.setVisibility(View.GONE);
                    Picasso.get().load(img)
                            .noFade().into(image);
                }
            } else image.setImageDrawable(null);

            if (purchases.design.cornerBadge != null) {

                String img = purchases.design.cornerBadge.getUrl(116, 116);
                Picasso.get().load(img)
                        .noFade().into(cornerBadge);
            } else cornerBadge.setImageDrawable(null);

        } else {
            background.setImageDrawable(null);
            image.setImageDrawable(null);
            cornerBadge.setImageDrawable(null);
        }

        TextView description = viewHolder.view.findViewById(R.id.shortDescription);
        description.setText(purchases.shortDescription);
        TextView next   =  viewHolder.view.findViewById(R.id.next);
        TextView trial  =  viewHolder.view.findViewById(R.id.trial);
        // With a trial, the trial line reads "<trial period> <pay_per_time> <trial amount>" and
        // the next line shows the regular price per period. Without a trial, the price per period
        // goes on the trial line and the next line is cleared.
        if(purchases.trialAmount>0) {
            trial.setText(
                    purchases.trialPeriod.timeString() +
                            " " + WinTools.getString(R.string.pay_per_time) + " " +
                            Constants.amount(purchases.trialAmount));
            next.setText(next.getContext().getString(R.string.settings_pay_newxt_period_many, Constants.amount(purchases.price)+"/"+purchases.periodHuman.timeString()));
        }
        else {
            trial.setText(Constants.amount(purchases.price)+"/ "+purchases.periodHuman.timeString());
            next.setText("");
        }
        // The panel starts shifted down by a scaled 92, which is the same value the focus listener
        // returns to when focus is lost.
        if (ui != null)
            ui.setTranslationY(GlobalVar.scaleVal(92));
        // On focus the top overlay is removed, the panel animates to 0 over 300 ms and the button
        // fades to alpha 1 over 200 ms. Losing focus reverses all three. The listener replaces the
        // one from any previous bind.
        viewHolder.view.setOnFocusChangeListener((View v, boolean hasFocus) -> {
            if (hasFocus && "pay".equals(Metrics.getCurrentPage())) Metrics.event("focus_packet", purchases.getId());
            top.setVisibility(hasFocus ? View.GONE : View.VISIBLE);
            if (ui != null) ui.animate().setDuration(300).translationY(hasFocus ? 0 : GlobalVar.scaleVal(92)).start();
            if (buttom != null) buttom.animate().setDuration(200).alpha(hasFocus ? 1 : 0).start();
        });
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }
}
