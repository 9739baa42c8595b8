/*
 * Polls network state on a loop that reschedules itself and shows or clears a network error.
 * isOnline caches the ConnectivityManager on first use and answers true whenever it cannot tell.
 * checksOnline keeps a failure count: after a success it fires recovery actions if failures were
 * counted, resets the count, clears the error and checks again in 60 seconds. After a failure it
 * retries faster, and the fourth failure in a row shows the error once. Each call posts another,
 * so starting the loop twice leaves two loops running.
 */
package ag.system;

import ag.a24h.R;
import ag.a24h.api.Message;
import ag.a24h.common.MessageFragment;
import ag.common.tools.GlobalVar;
import ag.common.tools.WinTools;
import ag.common.wrapper.NotificationWrapper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

public class OnlineChecker {
    private static final String TAG = "OnlineChecker";
    private static ConnectivityManager cm = null;

    private static int nCheckCounter = 0;

    /**
     * Starts as true, so a missing service or a failed query counts as online; only network info
     * that reports disconnected gives false.
     */
    public static boolean isOnline(){
        boolean result = true;
        if( cm == null)
            cm = (ConnectivityManager) WinTools.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if( cm != null){
            try{
                NetworkInfo ani = cm.getActiveNetworkInfo();
                result = ani != null && ani.isConnectedOrConnecting();
            }
            catch (SecurityException | IllegalArgumentException | OutOfMemoryError ex){
                result = true;
            }
            catch (RuntimeException ex){
                ex.printStackTrace();
                result = true;
            }
        }

        return result;
    }

    /**
     * n presets the failure count: e.g. n=4 followed by a failure makes it 5, so the error message
     * is skipped, while a success with n>0 fires the restart actions.
     */
    static public void checksOnline( int n){
        nCheckCounter = n;
        checksOnline();
    }
    static public void checksOnline( ){
        try {
            NotificationWrapper.runNotification();
            boolean is_ok = isOnline();
            if( is_ok ){
                if( nCheckCounter>0) {
                    GlobalVar.GlobalVars().action("restart_playback", 0);
                    GlobalVar.GlobalVars().action("network_connection_ok", 0);
                }
                nCheckCounter = 0;
                if( MessageFragment.isErrorNetwork() )
                    GlobalVar.GlobalVars().hideError(1);
                // Handler() binds to the calling thread's Looper; on a thread without one it
                // throws a RuntimeException, caught below, and polling stops.
                new Handler().postDelayed(OnlineChecker::checksOnline, 60*1000);
            }
            else {
                nCheckCounter++;
                // Traced by count: 1 to 3 retry after 500 ms, exactly 4 shows the error and fires
                // network_connection_error, 5 and above retry every 100 ms without repeating the
                // message.
                if (nCheckCounter > 3) {
                    if( nCheckCounter == 4) {
                        Message message = new Message(WinTools.getContext().getResources().getString(R.string.error_network_state));
                        GlobalVar.GlobalVars().error(message, 1);
                        GlobalVar.GlobalVars().action("network_connection_error", 0);
                    }
                    new Handler().postDelayed(OnlineChecker::checksOnline, 100);
                } else
                    new Handler().postDelayed(OnlineChecker::checksOnline, 500);
            }
        }
        catch (NoSuchMethodError | NullPointerException | ExceptionInInitializerError | IllegalAccessError |
                OutOfMemoryError | VerifyError ex){
            ex.printStackTrace();
        }
        catch (RuntimeException ex){
            ex.printStackTrace();
        }
        catch (LinkageError ex){
            ex.printStackTrace();
        }
    }
}
