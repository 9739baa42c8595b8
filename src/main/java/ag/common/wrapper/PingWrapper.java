/*
 * Runs ping tests against a list of hosts at most once per hour, spacing the tests one minute
 * apart. pingStat records the start time before loading, so calls made while the list loads are
 * also skipped. Each host gets its own thread with a Looper, whose Handler runs the test after the
 * delay and then quits the looper, which ends the thread.
 */
package ag.common.wrapper;

import ag.a24h.api.Message;
import ag.a24h.api.results.PingHost;
import ag.common.tools.TimeFunc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class PingWrapper extends Wrapper {
    private final static String TAG = PingWrapper.class.getSimpleName();
    public static long pingStartTime = 0;
    public static void pingStat() {
        // 3600000 ms is one hour; because pingStartTime starts at 0, the first call goes through.
        if( (System.currentTimeMillis()-pingStartTime) < 3600000) {
            return;
        }
        Log.i(TAG,"pingStartTime: "+ TimeFunc.dateFormat().format(System.currentTimeMillis()));
        pingStartTime=System.currentTimeMillis();

        PingHost.load( new PingHost.PingHostResults.loadCallback() {
            @Override
            public void onLoad(PingHost.PingHostResults results) {
                try {
                    if (results == null || results.result == null)
                        return;

                    int i = 0;
                    for (final PingHost host : results.result) {
                        // The delay is index minutes, so with three hosts the tests start at 0, 60
                        // and 120 seconds.
                        final int index = i;
                        new Thread(() -> {
                                    try {
                                        // prepare must come before new Handler() on this thread;
                                        // loop blocks until the finally block quits the looper,
                                        // even if test throws.
                                        Looper.prepare();
                                        final Looper looper = Looper.myLooper();
                                        new Handler().postDelayed(() -> {
                                            try {
                                                host.test();
                                            } finally {
                                                looper.quit();
                                            }
                                        }, (60000L * index));
                                        Looper.loop();
                                    }catch (OutOfMemoryError e){e.printStackTrace();}
                                }).start();
                        i++;
                    }
                }catch (OutOfMemoryError e){e.printStackTrace();}
            }

            @Override
            public void onError(int error, Message message) {

            }
        } );
    }

}
