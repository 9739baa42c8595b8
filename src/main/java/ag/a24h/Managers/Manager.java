/*
 * Base class for managers; constructing any subclass logs its concrete class.
 */
package ag.a24h.Managers;

import android.util.Log;

public class Manager {
    private static final String TAG = Manager.class.getSimpleName();

    public Manager() {
        Log.i(TAG, "create manage: " + getClass() );
    }
}
