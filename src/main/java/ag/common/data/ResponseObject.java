package ag.common.data;

import ag.a24h.api.Message;

import android.util.Log;

/**
 * Base of small Gson replies and the namespace of the data-layer callbacks.
 * Callbacks are called on the main thread.
 */
public class ResponseObject extends DataObject {
    private final static String TAG = ResponseObject.class.getSimpleName();

    /**
     * The error half of every loader: code is the HTTP status, 0 for no connection, -1 for a
     * reply that could not be parsed.
     */
    public interface LoaderResult {
        void onError(int code, Message message);
    }

    /**
     * Receives the raw body of a successful reply.
     */
    public interface LoaderAll extends LoaderResult {
        void onLoad(String body);
    }

    /**
     * A typed loader of a list; both methods may be overridden.
     */
    public static class LoaderList<T> implements LoaderResult {
        public void onLoad(T[] list) {
            Log.i(TAG, "onLoad: " + (list == null ? "null" : list.length));
        }

        @Override
        public void onError(int code, Message message) {
            Log.i(TAG, "onError: " + code + " " + message);
        }
    }

    /**
     * A typed loader of one item; both methods may be overridden.
     */
    public static class LoaderOneItem<T> implements LoaderResult {
        public void onLoad(T item) {
            Log.i(TAG, "onLoad: " + item);
        }

        @Override
        public void onError(int code, Message message) {
            Log.i(TAG, "onError: " + code + " " + message);
        }
    }
}
