/*
 * Fetches network information and handles failures by status code. A 401 clears the token and
 * retries, a 504 starts an online check and retries after five seconds, a 404 stops silently, and
 * any other code shows one shared error dialog with retry and exit choices. On success it stores
 * the network data and applies the provider. If a provider proxy is enabled and differs from the
 * current API, it switches the API and restarts the whole sequence. The caller's runnable runs
 * only through auth, after a successful load.
 */
package ag.a24h.Managers;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h.api.Auth;
import ag.a24h.api.Message;
import ag.a24h.api.Users;
import ag.common.data.DataSource;
import ag.common.tools.WinTools;
import ag.counters.Metrics;
import ag.system.OnlineChecker;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

public class NetworkManager extends Manager {

    private static final String TAG = NetworkManager.class.getSimpleName();

    /**
     * Retries only when WinTools.hideAlert reports true.
     */
    private void networkRestore(Runnable runnable) {
        if (WinTools.hideAlert()) {
            run(runnable);
        }
    }

    /**
     * Shared error dialog; it stays non-null while shown so repeated errors do not stack dialogs,
     * and both buttons reset it to null.
     */
    private static ConfirmDialog bd;

    /**
     * Every retry path calls run again with the same runnable, so it is executed only from a load
     * that succeeds.
     */
    public static void run(final Runnable runnable) {
        Users.network(new Users.NetworkLoad() {
            @Override
            public void onError(int code, Message error) {
                Log.i(TAG, "onError: " + code);
                //automatic network setup
                switch (code) {
                    case 401:
                        // Retries immediately, with no delay, after dropping the stored token.
                        Auth.setToken(null);
                        run(runnable);
                        break;
                    case 404:
                    	return;

                    case 504:
                        OnlineChecker.checksOnline();
                        // The retry is delayed by 5000 ms, which gives the online check time to
                        // run.
                        new Handler().postDelayed(() -> NetworkManager.run(runnable), 5000);
                        break;

                    default:
                        final Activity activity = WinTools.CurrentActivity();
                        // With no current activity there is nowhere to show the dialog, so the
                        // error is dropped and the runnable never runs.
                        if (activity == null) return;

                        // When no error body is present, a localized message formatted with the
                        // status code is used.
                        String message = error == null ?
                                WinTools.getContext().getString(R.string.message_error_network, code) :
                                error.getMessage();

                        // Remembers the page so that Retry can restore the metrics page with
                        // Metrics.back after the error page index is set.
                        String current = Metrics.getCurrentPage();

                        Metrics.pageIndex("self_network_error");

                        if ( bd == null ) {
                            bd = BaseDialog.confirmError(WinTools.getString(R.string.message_error),
                                    message,
                                    WinTools.getString(R.string.auth_error_continue),
                                    WinTools.getString(R.string.bt_exit),
                                    (new BaseDialog.ConfirmAction() {
                                        @Override
                                        public void onAccept() {
                                            bd = null;
                                            Metrics.back( current );
                                            run( runnable );
                                        }

                                        @Override
                                        public void onCancel() {
                                            bd = null;
                                            Activity activity = WinTools.CurrentActivity();
                                            if (activity == null) return;
                                            Metrics.pageIndex( "exit_app" );
                                            // Exit finishes only the current activity.
                                            activity.finish();
                                        }
                                    }));
                            bd.show();
                        }

                        // Schedules a dismissal 60000 ms (one minute) later on every such error,
                        // including when the dialog was already showing.
                        new Handler().postDelayed(bd::dismiss, 60000);
                }
            }

            @Override
            public void onLoad(Users.Network data) {
            	try {
		            Metrics.firstStart();

		            Log.i(TAG, "support: " + Users.Network.support());
		            // Stored globally before auth so the runnable can read the network data.
		            Users.network = data;
		            if (data.provider != null) {
			            Users.Provider.setCurrent(data.provider);
			            Log.i(TAG, "provider:" + data.provider.name);
			            // A proxy is used only when the resource flag allows it and the proxy
			            // string is non-empty.
			            if( WinTools.getContext().getResources().getBoolean(R.bool.use_provider_proxy) &&
					            data.provider.proxy != null && !data.provider.proxy.isEmpty() ) {

				            // The API base is the proxy with "v2/" appended, so a proxy value
				            // ending in a slash yields a well-formed path.
				            String provider_api = data.provider.proxy + "v2/";

				            // The equality check ends the restart: after the switch, the next run
				            // finds the same API and proceeds to auth instead of looping.
				            if (!provider_api.equals(DataSource.getTransport().getApi())) {
					            DataSource.getTransport().setApi(provider_api);
					            run(runnable);
					            return;
				            }
			            }
		            }
		            auth(runnable);
		        } catch (RuntimeException ignored) {
		            Activity activity = WinTools.CurrentActivity();
		            if ( activity != null )
					    activity.finish();
		        }
            }
        });
    }

    /**
     * Runs the runnable only when it is non-null.
     */
    public static void auth(Runnable runnable){
    	if (runnable != null )
    		runnable.run();
    }

}
