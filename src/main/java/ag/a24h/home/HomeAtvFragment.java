package ag.a24h.home;

import ag.a24h._leanback.activities.fragments.MainV3Fragment;
import ag.a24h.api.RowSets;
import ag.a24h.common.EventsFrame;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * The home page of the current row set. self is the frame that promotion cards run their
 * destinations on (the home page attached last, see MainV3Fragment).
 */
public class HomeAtvFragment extends MainV3Fragment {

    /** Frame of the home page on screen; null while there is none. */
    public static EventsFrame self;

    @Override
    public void onAttach(@NonNull Context context) {
        if (rowSets == null) setRowSets(RowSets.getCurrentRowSet());
        super.onAttach(context);
    }
}
