/*
 * Styles leanback row headers with a fixed scaled font, 88-unit left padding matching the row
 * grids, no caps, the focus colour, and the headline typeface when an activity exists. Headers
 * stay fully opaque whatever the selection, and a header with empty text is removed from layout.
 */
package ag.a24h._leanback.presenters;

import ag.a24h.R;
import ag.common.tools.WinTools;
import ag.system.CalligraphyManger;

import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowHeaderPresenter;
import androidx.leanback.widget.RowHeaderView;

import static ag.common.tools.GlobalVar.scaleVal;

public class HeaderPresenter
        extends RowHeaderPresenter {
    private static final String TAG = HeaderPresenter.class.getName();

    public HeaderPresenter() {
        // The false argument turns off the header's select animation, and a row without a header
        // item gets a GONE header.
        super(R.layout.lb_row_header, false);
        setNullItemVisibilityGone(true);
    }

    @Override
    protected void onSelectLevelChanged(ViewHolder holder) {
        // Replaces the default dimming so unselected headers keep full opacity.
        holder.view.setAlpha(1f);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder holder, Object item) {
        super.onBindViewHolder(holder, item);
        RowHeaderView textView = (RowHeaderView) holder.view
                .findViewById(androidx.leanback.R.id.row_header);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                scaleVal(22));
        textView.setPadding( scaleVal(88), 0, 0, 0);
        textView.setAllCaps(false);//не преобразовывать в заглавные
        textView.setTextColor(textView.getResources().getColor(R.color.focusing_label_focus));
        // setLineHeight exists only from API 28, so older devices keep the layout's line height.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            textView.setLineHeight(scaleVal(24));
        textView.setAlpha(1f);
        ((LinearLayout.LayoutParams) holder.view.getLayoutParams()).setMargins(0, 0, 0, scaleVal(8));

        if(WinTools.CurrentActivity() != null)
        try {
            textView.setTypeface(CalligraphyManger.getFaceHead());
        }catch (RuntimeException e) { e.printStackTrace();}
        if( textView.getText().equals(""))
            textView.setVisibility(View.GONE);
        else
            textView.setVisibility(View.VISIBLE);
    }
}
