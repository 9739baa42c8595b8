/*
 * Base of the EPG presenters (channels, days, schedule). Its CommonViewHolder lets a bound row keep
 * a "self update" action: the presenter's bind code hands over the code that restyles the row
 * (current channel, focus, access), and update() reruns it for every row the presenter has
 * created, e.g. after the current channel or the favourites changed, without rebinding the list.
 */
package ag.a24h.widgets.presenter;

import android.view.View;

import androidx.leanback.widget.Presenter;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

public abstract class CommonPresenter extends Presenter {
    private final static String TAG = CommonPresenter.class.getSimpleName();

    /**
     * Rows created by this presenter; weak, so recycled-away holders don't stay in memory.
     */
    private final Set<CommonViewHolder> holders = Collections.newSetFromMap(new WeakHashMap<>());

    public static class CommonViewHolder extends Presenter.ViewHolder {
        private Runnable selfUpdate = null;

        public CommonViewHolder(View view) {
            super(view);
        }

        /**
         * Code that restyles this row from its bound item; replaced on every bind.
         */
        public void setSelfUpdate(Runnable selfUpdate) {
            this.selfUpdate = selfUpdate;
        }

        /**
         * Reruns the restyling code of the last bind, if any.
         */
        public void selfUpdate() {
            if (selfUpdate != null) selfUpdate.run();
        }
    }

    @Override
    public void onViewAttachedToWindow(Presenter.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        if (holder instanceof CommonViewHolder) {
            holders.add((CommonViewHolder) holder);
            ((CommonViewHolder) holder).selfUpdate();
        }
    }

    @Override
    public void onViewDetachedFromWindow(Presenter.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder instanceof CommonViewHolder) holders.remove(holder);
    }

    /**
     * Restyles every row of this presenter that is on screen.
     */
    public void update() {
        for (CommonViewHolder holder : holders.toArray(new CommonViewHolder[0]))
            holder.selfUpdate();
    }
}
