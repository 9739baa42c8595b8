package ag.common.wrapper;

/**
 * Base of the wrappers around optional SDKs and device services. init tells whether the wrapped
 * service was set up; each wrapper checks it (through its own init()) before calling the SDK.
 */
public class Wrapper {
    private final static String TAG = Wrapper.class.getSimpleName();

    protected static boolean init = false;

    protected static void setInit(boolean value) {
        init = value;
    }
}
