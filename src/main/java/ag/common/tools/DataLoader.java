/*
 * Runs a set of DataTasks and calls Loader.onLoad once every task selected by start has reported.
 * runTask gives each task a listener that counts loads and final errors and passes intermediate
 * messages to onInfo. Connection errors are retried through a static counter, then through a
 * restart Runnable queued with onError. onError shows one confirm dialog: accepting runs every
 * queued restart, cancelling runs errorCancel. Subclasses register their tasks in initTasks.
 */
package ag.common.tools;

import ag.a24h.R;
import ag.a24h._leanback.dialog.BaseDialog;
import ag.a24h._leanback.dialog.ConfirmDialog;
import ag.a24h.api.FailOver;
import ag.a24h.api.Message;
import ag.common.data.DataSource;
import ag.common.data.ResponseObject;
import ag.common.wrapper.AndroidTVWrapper;
import ag.counters.Metrics;

import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class DataLoader {
    private final static String TAG = "DataLoader";

    /**
     * none matches every task in isTask; the other values tag tasks so that start can run a
     * subset.
     */
    public enum TaskType {none, language, payment, profile, v2, v3}

    public interface Loader extends ResponseObject.LoaderResult{
        void onLoad ();
        void onInfo (String message);
    }

    public interface DataLoaderEvents extends ResponseObject.LoaderResult {
        void onLoad ();
    }

    /**
     * A task counts as finished only when run() ends in a dataLoader.onLoad or onError call.
     * runTask installs dataLoader and owner before calling run().
     */
    public static abstract class DataTask {
        protected abstract void run();
        protected DataSource.dataClient dataClient;
        protected DataLoaderEvents dataLoader;
        protected ArrayList <TaskType> taskTypes = new ArrayList<>();
        protected String message;
        protected DataLoader owner;
        protected boolean isCancel = false;

        /**
         * Uses the static error field that all tasks share. Below 2 it is incremented and run() is
         * retried after one second, giving two retries. The next failure queues a restart with
         * owner.onError, which resets the counter and reruns after 100 ms once the dialog is
         * accepted. new Handler() binds to the calling thread's Looper, so this needs a Looper
         * thread.
         */
        protected void error() {
            Log.i(TAG, "error: " + error);
            if (error < 2) {
                error++;
                new Handler ().postDelayed (this::run, 1000);
            } else {
                Log.i(TAG, "owner.onError: " + error);
                owner.onError(() -> {
                    error = 0;
                    new Handler ().postDelayed (this::run, 100);
                });
            }
        }

        public DataTask () {
        }
        public DataTask (String message) {
            this.message = message;
        }

        public DataTask setTaskTypes(TaskType[] taskTypes) {
            this.taskTypes.addAll(Arrays.asList(taskTypes));
            return this;
        }

        public void cancel() {
            isCancel = true;
            if (dataClient != null){
                Log.i(TAG, "cancel task:" + message+" client: "+dataClient.getClient());
                this.dataClient.cancel();
            }

        }

        public boolean isTask (TaskType taskType) {
            if (taskType == TaskType.none) return true;
            for (TaskType type : taskTypes) {
                if (type == taskType) return true;
            }
            return false;
        }
        public String getMessage() {
            return message;
        }
        public DataTask setMessage(String message) {
            this.message = message;
            return this;
        }

        public DataTask setDataLoader(DataLoaderEvents dataLoader) {
            this.dataLoader = dataLoader;
            return this;
        }
    }

    /**
     * initTasks runs before subclass field initializers, so overrides may only use state that is
     * ready by then.
     */
    public DataLoader () {
        initTasks();
    }

    /**
     * Leaves taskSize and counterTasks as they are; start recounts taskSize.
     */
    public void Clear () {
        this.tasks.clear ();
    }
    protected ArrayList <DataTask> tasks =  new ArrayList<DataTask> ();
    protected boolean isCancel = false;
    public boolean isCancel () {
        return isCancel;
    }

    /**
     * Completion fires when counterTasks, the number of tasks that reported, reaches taskSize, the
     * number expected.
     */
    int taskSize = 0;
    int counterTasks = 0;
    private boolean loadMetaData = false;
    protected boolean isFailOver = false;
    /**
     * Makes loader.onLoad fire once per start.
     */
    private boolean notStarted = true;
    private Loader currentLoader;

    public void cancel () {
        if (isCancel) return;
        isCancel = true;
        Log.i(TAG, "cancel: "+tasks.size());
        for (DataTask task:tasks) task.cancel();
    }

    /**
     * start resets taskSize and recounts, so this increment matters only between starts.
     */
    public void Add (DataTask task) {
        taskSize++;
        this.tasks.add(task);
    }
    /**
     * Runs the task at once, with the loader and startTime of the last start, after raising
     * taskSize so the run waits for it. Before any start the loader is null.
     */
    public void addRuntime (DataTask task) {
        taskSize++;
        this.tasks.add(task);
        runTask(task, currentLoader, startTime);
    }

    public void Remove (DataTask task) {
        this.tasks.remove(task);
    }

    public void start (Loader loader) {
        start(TaskType.none, loader);
    }

    public boolean getLoadMetaData() {
        return loadMetaData;
    }

    protected void restartTask () {
    }

    /**
     * Sets owner so DataTask.error can reach onError, installs the counting listener, then calls
     * run() on the caller's thread.
     */
    protected void runTask (DataTask dataTask,  final Loader loader, long startTime) {

        dataTask.owner = this;
        dataTask.setDataLoader(new DataLoaderEvents() {

            @Override
            public synchronized void onLoad () {

                // E.g. with taskSize 3, the first two loads pass the task's message to onInfo; the
                // third marks metadata loaded and starts the app.
                counterTasks++;
                Log.i(TAG, "onLoad:" + counterTasks + " from: " + taskSize+" time: "+(System.currentTimeMillis() - startTime));
                if (counterTasks >= taskSize) {
                    loadMetaData = true;
                    if (notStarted) {
                        long totalTime = System.currentTimeMillis() - startTime;
                        Log.i(TAG,"totalTime: "+totalTime);
                        onLoadCheck(loader);
                    }
                } else {
                    if (dataTask.getMessage()!=null)loader.onInfo (dataTask.getMessage());
                }

            }

            @Override
            public void onError (int error, Message message) {
                // This hook sees every error, including ones that will be retried.
                DataLoader.this.onError(error, message);

                Log.i(TAG, "onError: "+error+" message:"+ (message==null?"null":message.toString()));

                // Connection errors are retried unless cancelled or already handled by failover
                if (!isCancel && (error == 0 || error == 504) && (!FailOver.isFailOver || isFailOver)) {
                    GlobalVar.GlobalVars().error (message, 2);
                    new Handler().postDelayed(dataTask::error,100);
                } else {
                    // A final error counts the task as done. Completion fires when every counted
                    // task has reported: with taskSize 3 and one load done, this error makes
                    // counterTasks 2, and the app starts once the last task reports.
                    counterTasks++;
                    // Without a loader the error is counted, but completion is not checked.
                    if (loader != null) {
                        loader.onError(error, message);
                        if (counterTasks >= taskSize) onLoadCheck( loader);
                    }
                }
            }
        }
        ).run();
    }
    /**
     * Runs only on the first completion after start, then refreshes favourite channels.
     * Class-loading and database failures from that refresh are printed and ignored.
     */
    protected void onLoadCheck (Loader loader) {
        if (notStarted) {
            Log.i (TAG, "Start app");
            notStarted = false;
            loader.onLoad ();
            try {
                AndroidTVWrapper.AndroidTVFavoritesChannels (null,null);
            } catch (NoClassDefFoundError | SQLiteException e) {
                e.printStackTrace();
            }
        }
    }
    public void onError (int error, Message message) {

    }
    protected void initTasks() {
    }

    long startTime = 0;
    /**
     * Resets every counter, including the shared retry counter, and counts the matching tasks
     * before running any. Counting first matters when run() finishes at once: counting tasks one
     * by one, the first load of two would see taskSize 1 and start the app early.
     */
    public void start (TaskType taskType, Loader loader) {
        Log.i (TAG, "Start Load");
        currentLoader = loader;
        startTime = System.currentTimeMillis();
        error = 0;
        taskSize = 0;
        counterTasks = 0;
        notStarted = true;
        errorCount = 0;
        for (DataTask task : this.tasks) if (task.isTask(taskType)) taskSize++;
        for (DataTask task : this.tasks) if (task.isTask(taskType)) runTask(task, loader, startTime);
    }

    long errorCount = 0;

    /**
     * Restart callbacks from failed tasks. Accepting the dialog runs all of them, then clears the
     * list.
     */
    protected ArrayList <Runnable> restartErrors = new ArrayList<> ();
    protected ConfirmDialog baseDialog;

    public ArrayList <Runnable> getRestartErrors () {
        return this.restartErrors;
    }

    public void setBaseDialog (ConfirmDialog baseDialog) {
        this.baseDialog = baseDialog;
    }

    protected String errorPage = "global_error_confirm";
    protected long errorPageValue = 0;
    /**
     * By default, cancelling exits the app after 100 ms.
     */
    protected Runnable errorCancel = ()->{
        new Handler().postDelayed(() -> WinTools.exitApp(), 100);
    };

    public Runnable getErrorCancel () {
        return this.errorCancel;
    }

    public void setErrorCancel (Runnable errorCancel) {
        this.errorCancel = errorCancel;
    }

    /**
     * A value of 0 records the page with pageIndex; any other value is passed to page.
     */
    public void setErrorPage (String page, long value) {
        this.errorPage = page;
        this.errorPageValue = value;
    }

    public interface ErrorAction {
        ConfirmDialog run ();
    }

    /**
     * The default dialog records the error page metric and remembers the previous page, restoring
     * it on accept. It returns the shown dialog so onError can track it.
     */
    protected ErrorAction errorAction = new ErrorAction () {
        @Override
        public ConfirmDialog run () {

            String currentPage = Metrics.getCurrentPage ();
            if(errorPageValue == 0)  Metrics.pageIndex (errorPage);
            else Metrics.page (errorPage, errorPageValue);

            baseDialog = BaseDialog
                .confirmError (WinTools.getString (R.string.error_connection_title),
                    WinTools.getString (R.string.error_connection_message),
                    WinTools.getString (R.string.error_connection_repeat),
                    WinTools.getString (R.string.error_connection_exit),
                    new BaseDialog.ConfirmAction () {
                        @Override
                        public void onAccept () {
                            if (Metrics.getCurrentPage ().equals ("global_error_confirm")) Metrics.event ("global_error_cancel");
                            // Cleared so the next failure can open a new dialog.
                            baseDialog = null;
                            Metrics.back (currentPage);
                            for(Runnable runnable:restartErrors) runnable.run ();
                            restartErrors.clear ();
                        }

                        @Override
                        public void onCancel () {

                            if (Metrics.getCurrentPage ().equals ("global_error_confirm")) Metrics.pageIndex (
                                "global_error_confirm");
                            errorCancel.run ();
                        }
                    }
                );
            baseDialog.show ();
            return baseDialog;
        }
    };

    public void setErrorAction (ErrorAction errorAction) {
        this.errorAction = errorAction;
    }

    /**
     * The restart is queued first. If a dialog is already shown on the current activity, or no
     * activity exists, it waits in restartErrors for a later accept.
     */
    public void onError (Runnable run) {
        restartErrors.add (run);
        if (baseDialog != null && baseDialog.getActivity () == WinTools.CurrentActivity ()) return;
        if (WinTools.CurrentActivity() == null)return;
        baseDialog = errorAction.run ();
    }

    /**
     * Static, so every DataTask of every loader shares this retry counter.
     */
    static private int error = 0;


}
