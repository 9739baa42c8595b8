/*
 * Turns the purchasesTypes array into selectable period rows and reports which one was picked.
 * initData rebuilds the inherited values list. Both initData and show push that list into the list
 * adapter whenever the list view exists. After a pick, getPurchasePeriod returns the matching
 * Purchase.PurchasePeriod, or the picked row itself when nothing matches. Metrics events fire only
 * while the current metrics page equals keyPage, which defaults to "purchase_period" and can be
 * changed with setKeyPage.
 */
package ag.a24h._leanback.dialog;

import ag.a24h.R;
import ag.a24h.api.models.system.Name;
import ag.a24h.api.models.system.PeriodTitle;
import ag.a24h.api.v3.Purchase;
import ag.a24h.common.EventsHandler;
import ag.a24h.tools.Constants;
import ag.common.data.DataObject;
import ag.common.data.DataObjectAdapter;
import ag.common.models.JObject;
import ag.counters.Metrics;

import android.widget.TextView;

public class PeriodDialog extends SelectDialog {
    protected JObject purchasePeriod;
    protected JObject[] purchasesTypes;
    private String keyPage = "purchase_period";

    public PeriodDialog(EventsHandler activity) {
        super(activity);
    }

    public void setPurchasesTypes(JObject[] purchasesTypes) {
        this.purchasesTypes = purchasesTypes;
    }

    public void setSelectId(long value) {
        PeriodTitle.setCurrent(value);
    }

    @Override
    protected void focus(DataObject item) {
        super.focus(item);
        // Null items are ignored, and the event carries the focused row's id.
        if (item != null && keyPage.equals(Metrics.getCurrentPage()))
            Metrics.event("focus_period", item.getId());
    }

    @Override
    protected void initData() {
        values.clear();
        if (purchasesTypes != null) {
            for (JObject item : purchasesTypes) {
                if (item instanceof Purchase.PurchasePeriod) {
                    Purchase.PurchasePeriod type = (Purchase.PurchasePeriod) item;
                    // Periods whose purchasesType array is empty are skipped here and also in
                    // select, so they are never listed or matched.
                    if (type.purchasesType.length > 0) {
                        // The row text joins the period's human title and its formatted amount
                        // with a dash, and the row id is the period's own id, which select
                        // compares against.
                        String name = type.get().periodHuman.getTitle() + " — " + Constants.amount(type.get().amount);
                        values.add(new PeriodTitle(type.get().getId(), name));
                    }
                }
                else if (item instanceof Name) {
                    Name type = (Name)item;
                    values.add(new PeriodTitle(type.getId(), type.getName()));
                }
            }
            // Until the list view exists the rows stay only in values, and show hands them to the
            // adapter later.
            if (valueList != null)
                ((DataObjectAdapter) valueList.getAdapter()).setData(values.toArray(new Name[0]));
        }
        super.initData();
    }

    public JObject getPurchasePeriod() {
        return purchasePeriod;
    }

    public void setKeyPage(String keyPage) {
        this.keyPage = keyPage;
    }

    @Override
    protected void select(Name item) {
        // Defaults to the clicked row, so a row built from a Name entry is returned as is. The
        // loop below swaps in the period object whose id matches, and if several match, the last
        // one wins.
        purchasePeriod = item;
        if (keyPage.equals(Metrics.getCurrentPage()))
            Metrics.event("click_period", item.getId());

        for (Object object : purchasesTypes)
            if (object instanceof Purchase.PurchasePeriod) {
                Purchase.PurchasePeriod type = (Purchase.PurchasePeriod) object;
                if (type.purchasesType.length > 0 && item.getId() == type.get().getId())
                    purchasePeriod = (JObject) object;
            }
        dismiss();
    }

    @Override
    public void show() {
        super.show();
        TextView title = findViewById(R.id.title);
        if (title != null)
            title.setText(R.string.purchase_period_title);

        if (valueList != null)
            ((DataObjectAdapter) valueList.getAdapter()).setData(values.toArray(new Name[0]));
    }

    @Override
    public void dismiss() {
        // Resets PeriodTitle's current id to 0 before closing, which undoes any earlier
        // setSelectId call.
        PeriodTitle.setCurrent(0);
        super.dismiss();
    }
}
