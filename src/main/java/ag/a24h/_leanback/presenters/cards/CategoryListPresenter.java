/*
 * Binds a CategoryList as an image card. When the item is a DataView tied to a BaseRow, its
 * opacity depends on the row mode. A single-line row dims cards left of the selected one. An
 * expanded grid with seven cards per line hides cards on lines above the selected line and fades
 * in the selected line. Categories with an id above 0 show a 60x60 image and take focus; anything
 * else, including null, becomes an invisible, unfocusable slot.
 */
package ag.a24h._leanback.presenters.cards;

import ag.a24h.R;
import ag.a24h.api.v3.CategoryList;
import ag.common.data.DataObjectAdapter;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.widget.Presenter;

import static ag.common.tools.GlobalVar.scaleVal;

public class CategoryListPresenter extends Presenter {
    private static final String TAG = CategoryListPresenter.class.getName();

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.home_promo_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, Object item) {
        CategoryList ch = (item instanceof DataObjectAdapter.DataView)? (CategoryList) ((DataObjectAdapter.DataView) item).object: (CategoryList) item;
        if (item instanceof DataObjectAdapter.DataView) {
            DataObjectAdapter.DataView data = (DataObjectAdapter.DataView) item;
            if (Metrics.showEvents())
                GlobalVar.GlobalVars().action("show_data", data.getId(), data);
            int position = data.position;
            if(data.getBaseRow() != null)
            //expand 1 line
            if(data.getBaseRow().getShowFirst()){//для первой строки убираем затухание
                if (position == 0) holder.view.setPadding(scaleVal(88), 0, 0, 0);// padding для первого по гор
                else holder.view.setPadding(0, 0, 0, 0);
                if (data.getBaseRow().getHorizontalGridView() != null)
                    holder.view.setAlpha(position < data.getBaseRow().getHorizontalGridView().getSelectedPosition() ? 0.25f : 1f);
            } else
                // expand all rows
            if (data.getBaseRow().getVerticalGridView() != null) {
                int linePosition = data.getBaseRow().getVerticalGridView().getSelectedPosition();//выбранное видео
                // Seven cards per line: with selection 16, lineStart is 14, so positions 0 to 13
                // get alpha 0, 14 to 20 animate to 1 over 300 ms, and 21 onward are set to 1 at
                // once.
                int lineStart = linePosition - (linePosition % 7); //первое видео в строке
                float alpha = (position < lineStart) ? 0f : 1f; // видимая альфа
                if (alpha == 1f) {//элемент вложен в строку
                    if (position < (lineStart + 7)) //дополнительная прозрачность для видео в этом ряду
                        holder.view.animate()
                                .setDuration(300)
                                .alpha(alpha)
                                .start();
                    else //остальные строки меняем без ожидания
                        holder.view.setAlpha(alpha);
                } else {
                    // Alpha is written only when it differs from the current value.
                    if (Math.abs(alpha - holder.view.getAlpha()) != 0)
                        holder.view.setAlpha(alpha);
                }
            }
        }
        Log.i(TAG, "channels:  id: " + ch);
        ImageView image = holder.view.findViewById(R.id.image);

        // An id of 0 or below, or a null category, marks an empty slot.
        if(ch != null && ch.id > 0) {
            image.setVisibility(View.VISIBLE);
            holder.view.setFocusable(true);
            holder.view.setVisibility(View.VISIBLE);
            holder.view.setFocusableInTouchMode(false);
            ch.image(image, 60, 60);
        } else {
            image.setVisibility(View.GONE);
            holder.view.setFocusable(false);
            holder.view.setVisibility(View.INVISIBLE);
            holder.view.setFocusableInTouchMode(false);
        }
    }


    @Override
    public void onUnbindViewHolder(ViewHolder holder) {
        ((ImageView) holder.view.findViewById(R.id.image)).setVisibility(View.GONE);
        holder.view.setFocusable(false);
        holder.view.setVisibility(View.INVISIBLE);
        // Unbinding leaves the view hidden and unfocusable; onBindViewHolder restores both for a
        // real category.
        holder.view.setFocusableInTouchMode(true);
    }
}
