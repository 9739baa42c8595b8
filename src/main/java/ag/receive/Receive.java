package ag.receive;

import android.util.Log;

/**
 * The native receiver of the multicast (UDP, "mpeg") streams: it takes the stream from the
 * network and hands it to the player through a local socket. The code is in the native library
 * "receive"; without it both calls throw UnsatisfiedLinkError, which the player catches and shows.
 */
public class Receive {
    private final static String TAG = Receive.class.getSimpleName();

    private static boolean loaded = false;

    private static synchronized void load() {
        if (!loaded) {
            System.loadLibrary("receive");
            loaded = true;
            Log.i(TAG, "library loaded");
        }
    }

    /**
     * Starts the receiver thread.
     */
    public static void start() {
        load();
        nativeStart();
    }

    /**
     * Runs the receiver loop bound to the main thread.
     */
    public static void startMainThread() {
        load();
        nativeStartMainThread();
    }

    private static native void nativeStart();

    private static native void nativeStartMainThread();
}
