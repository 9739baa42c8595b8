/*
 * Shows a promotion passed as a Destination in the "promo" extra: its title and its HTML
 * description on the info layout, with a Back button that closes the screen.
 */
package ag.a24h.views;

import ag.a24h.R;
import ag.a24h.api.models.system.Destination;
import ag.a24h.common.EventsActivity;
import ag.counters.Metrics;

import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

/**
 * Text of a promotion (a "text" destination, extra "promo"): its title and description on the
 * info layout, with one Back button.
 */
public class PromoActivity extends EventsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        Destination promo = (Destination) getIntent().getSerializableExtra("promo");
        TextView title = findViewById(R.id.title);
        TextView text = findViewById(R.id.agreements);
        // The TextView scrolls itself here, since this layout's text is not handled by a scroll
        // container.
        text.setMovementMethod(new ScrollingMovementMethod());
        // Without a promo the layout keeps its defaults and no page is recorded.
        if (promo != null) {
            title.setText(promo.title);
            // The description is HTML rendered to styled text; a null description shows empty
            // text.
            text.setText(promo.description == null ? "" : Html.fromHtml(promo.description));
            Metrics.page("promo", promo.getId());
        }
        View back = findViewById(R.id.btnBack);
        back.setOnClickListener(v -> finish());
        back.requestFocus();
    }
}
