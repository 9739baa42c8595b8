/*
 * Polls the server for the status of queued payment transactions until none is still pending.
 * Transactions go into one shared list; starting sets isWork and runs checkTransaction. That
 * builds a DataLoader with one task per transaction, each calling Transaction.info. Each result is
 * broadcast as "transaction_info", a "complete" status triggers a global data reload, and any
 * final status removes that transaction from the list. When all tasks finish, checkTransaction is
 * scheduled again after the configured timeout, so polling stops (and isWork drops) only once the
 * list is empty.
 */
package ag.a24h.api.billing;

import ag.a24h.api.Message;
import ag.a24h.api.platform.Configuration;
import ag.common.tools.DataLoader;
import ag.common.tools.GlobalDataLoader;
import ag.common.tools.GlobalVar;
import ag.counters.Metrics;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class TransactionManager {
    private static final String TAG = TransactionManager.class.getSimpleName();
    /**
     * Shared by all callers through getInstance; reset and any finished transaction empty it for
     * everyone.
     */
    private final ArrayList<PurchaseOffer.Transaction> transactions =new ArrayList<>();
    /**
     * True from startTransaction until a round finds the list empty; it stays true while the next
     * round waits on the Handler delay.
     */
    protected boolean isWork = false;

    private static final TransactionManager transactionManager =new TransactionManager();
    public static TransactionManager getInstance(){
        return transactionManager;
    }

    public TransactionManager() {
    }

    /**
     * Adds every given transaction and starts polling unless a round is already running.
     */
    public void addTransactions( PurchaseOffer.Transaction[] transactions) {
        this.transactions.addAll(Arrays.asList(transactions));
        if(!isWork) {
            startTransaction();
        }
    }

    /**
     * Starts polling only when this is the first queued item and no round is running; otherwise
     * the transaction waits for the next round.
     */
    public void addTransaction( PurchaseOffer.Transaction transaction) {
        transactions.add( transaction );
        if(!isWork) {
            if( transactions.size()==1 )
                startTransaction();
        }
    }

    /**
     * Drops every tracked transaction, which also makes the next scheduled checkTransaction return
     * at once and end the polling loop.
     */
    public void reset() {
        Log.i(TAG, "RESET");
        transactions.clear();
    }

    public void  startTransaction () {
        isWork = true;
        checkTransaction();
    }
    protected void checkTransaction() {

        Log.i(TAG, "checkTransaction: " + transactions.size() );
        // An empty list ends polling without scheduling another round.
        if( transactions.size() == 0 ) {
            isWork = false;
            return;
        }

        ag.common.tools.DataLoader dataLoaderManager = new ag.common.tools.DataLoader();

        for( PurchaseOffer.Transaction transaction : transactions ) {

            // One-element array so the anonymous task can refer to itself later and remove itself
            // from dataLoaderManager.
            final ag.common.tools.DataLoader.DataTask[] transactionTask = new ag.common.tools.DataLoader.DataTask[1];
                transactionTask[0] = new ag.common.tools.DataLoader.DataTask() {
                    @Override
                    protected void run() {
                        transaction.info(new PurchaseOffer.TransactionInfo.loadOne() {
                            @Override
                            public void onLoad(PurchaseOffer.TransactionInfo r) {
                                // Every status reply is broadcast under "transaction_info" keyed
                                // by the info id, whatever the status.
                                GlobalVar.GlobalVars().action("transaction_info", r.getId(), r);
                                Log.i(TAG, "id: " + transaction.getStringId() + " status:" + r.status  );

                                // Only "complete" logs the metric with the numeric transaction id
                                // and starts the global data reload; its info messages are shown
                                // through GlobalVar.
                                if( r.status.equals("complete")) {
                                    Metrics.event("transaction_complete", transaction.getTransactionId() );
                                    GlobalDataLoader.getInstance().start( new ag.common.tools.DataLoader.Loader() {
                                        @Override
                                        public void onError(int statusCode, Message message) {

                                        }

                                        @Override
                                        public void onInfo(String message) {

                                            GlobalVar.GlobalVars().info( new Message( new Message.Error(message)), 4L );
                                        }

                                        @Override
                                        public void onLoad() {

                                        }
                                    });
                                }
                                // Marks this task as done for the DataLoader before the status
                                // decides whether the transaction stays queued.
                                dataLoader.onLoad();

                                // Pending statuses leave the list untouched so the next round asks
                                // again.
                                if (r.status.equals("in_progress") || r.status.equals("pre_complete") || r.status.equals("new"))
                                    return;

                                Log.i(TAG, "state:" + r.status + "id:" + r.getStringId()  + " remove" );

                                // Any other status removes only this transaction from the
                                // list.
                                transactions.remove( transaction );
                                if( transactionTask[0] != null )
                                    dataLoaderManager.Remove( transactionTask[0] );
                            }

                            @Override
                            public void onError(int statusCode, Message message) {
                                dataLoader.onError(statusCode, message);
                            }
                        });
                    }
                };

                dataLoaderManager.Add(transactionTask[0] );

        }
        // When all tasks have reported, the round ends and the next one is scheduled.
        dataLoaderManager.start( new ag.common.tools.DataLoader.Loader() {
            @Override
            public void onError(int statusCode, Message message) {

            }

            @Override
            public void onInfo(String message) {

            }

            @Override
            public void onLoad() {

                // new Handler() binds to the calling thread's Looper, so this callback must run on
                // a thread that has one.
                Handler handler = new Handler();
                // The delay is Configuration.getTransactionTimeout() seconds, e.g. 30 gives 30000
                // ms.
                handler.postDelayed(() -> {
                    checkTransaction();
                }, Configuration.getTransactionTimeout() * 1000L );
            }
        });

    }
}
