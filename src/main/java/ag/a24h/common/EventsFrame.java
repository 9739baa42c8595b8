package ag.a24h.common;

import android.content.Context;
import android.content.Intent;

/**
 * A fragment-like target from which a Destination can start activities.
 */
public interface EventsFrame {
    Context getContext();

    void startActivityForResult(Intent intent, int requestCode);
}
