/*
 * Runs AsyncTask instances on a fixed-size pool of ExportThreads and tracks them in two maps keyed
 * by a generated ID. startAsyncTask wraps each task in a FutureAsyncTask and registers it in
 * currentTasks. When the task ends, done() moves a frozen status and the result into
 * completedTasks, which drops entries ten minutes after they were written. Status, result and
 * cancel calls look in currentTasks first and completedTasks second, and they only proceed if the
 * caller's user name, or session ID for anonymous users, matches the task's authorized user.
 * Cancelling sets the export-interrupted flag on the worker thread as well as interrupting it.
 */
package com.k15t.scroll.confluence.services.task;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.web.context.StaticHttpContext;
import com.google.common.collect.MapMaker;
import com.k15t.scroll.confluence.model.task.AsyncTask;
import com.k15t.scroll.confluence.model.task.AsyncTaskResult;
import com.k15t.scroll.confluence.model.task.TaskStatus;
import com.k15t.scroll.confluence.services.product.impl.ScrollProductInfoProvider;
import com.k15t.scroll.confluence.util.KeyGenerator;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The implementation of {@link AsynchronousTaskManager}.
 */
@Component
public class DefaultAsynchronousTaskManager implements AsynchronousTaskManager {

    private static final Logger logger = LoggerFactory.getLogger(DefaultAsynchronousTaskManager.class);

    private static final String MAX_WORKER_THREADS_PROPERTY_SUFFIX = "export-worker-count";
    private static final int NUM_THREADS_DEFAULT = 4;

    /**
     * 60 * 10 = 600 seconds, the time a finished task's status and result can still be fetched
     * before they expire.
     */
    private static final int COMPLETED_EXPIRATION_SECONDS = 60 * 10;

    @Autowired
    private ScrollProductInfoProvider scrollProductInfoProvider;

    private ThreadPoolExecutor executor;

    private ConcurrentMap<String, FutureAsyncTask> currentTasks;
    private ConcurrentMap<String, CompletedAsyncTask> completedTasks;

    // Public methods

    @PostConstruct
    public void initialize() {


        int numThreads = getNumberOfWorkerThreads();
        BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();

        ThreadFactory threadFactory = new ExportThreadFactory(scrollProductInfoProvider.getShortPluginKey() + "-export");
        // The core and maximum sizes are both numThreads, and the LinkedBlockingQueue is
        // unbounded, so tasks beyond that count wait in the queue instead of being rejected or
        // starting extra threads.
        executor = new ThreadPoolExecutor(numThreads, numThreads, 0L, TimeUnit.MILLISECONDS, workQueue,
                threadFactory) {

            @Override
            protected void beforeExecute(Thread thread, Runnable runnable) {
                // Each worker thread is reused for many tasks, so the task must learn which thread
                // runs it right before it starts; cancel() needs that thread to set the export
                // flag.
                if (thread instanceof ExportThread && runnable instanceof DefaultAsynchronousTaskManager.FutureAsyncTask) {
                    ((FutureAsyncTask) runnable).setExportThread((ExportThread) thread);
                    // exportInterrupted() reads the flag and clears it in one step, so this call
                    // both detects a flag left over from an earlier task and resets it before the
                    // new task runs.
                    if (((ExportThread) thread).exportInterrupted()) {
                        logger.warn("Export-interrupted flag reset on export thread. It was not properly reset after last usage");
                    }
                }
                super.beforeExecute(thread, runnable);
            }
        };

        // Entries are removed by done() when a task ends, whether or not it was cancelled.
        currentTasks = new MapMaker()
                .concurrencyLevel(numThreads)
                .makeMap();

        // Guava removes entries 600 seconds after they are written, so completed results need no
        // manual cleanup.
        completedTasks = new MapMaker()
                .concurrencyLevel(numThreads)
                .expiration(COMPLETED_EXPIRATION_SECONDS, TimeUnit.SECONDS)
                .makeMap();
    }

    private int getNumberOfWorkerThreads() {
        // allow configuration of the number of export worker threads
        String systemProp = scrollProductInfoProvider.getPluginKey() + "." + MAX_WORKER_THREADS_PROPERTY_SUFFIX;
        // Integer.getInteger returns the default of 4 when the system property named by the plugin
        // key plus ".export-worker-count" is missing or not a valid integer.
        int numThreads = Integer.getInteger(systemProp, NUM_THREADS_DEFAULT);
        // A value of 0 or a negative number would not yield a usable pool, so it also falls back
        // to 4, but with a warning.
        if (numThreads < 1) {
            numThreads = NUM_THREADS_DEFAULT;
            logger.warn("Invalid export worker thread count specified by system property '" + systemProp
                    + "', falling back to default value '" + NUM_THREADS_DEFAULT + "'.");
        }
        logger.info("Initialized export worker thread count to '" + numThreads + "' for " + scrollProductInfoProvider.getPluginName());
        return numThreads;
    }

    @PreDestroy
    public void terminate() {
        // shutdown() stops new tasks from being accepted but lets running and queued tasks finish;
        // a later startAsyncTask would be rejected by the executor.
        executor.shutdown();
    }

    @Override
    public String startAsyncTask(AsyncTask asyncTask) {

        String newId = KeyGenerator.generateKey();
        asyncTask.setId(newId);

        FutureAsyncTask futureTask = new FutureAsyncTask(asyncTask);
        // The task is registered before it is handed to the executor; otherwise a fast task could
        // run done() and remove its ID before the put, leaving a stale entry in currentTasks.
        currentTasks.put(newId, futureTask);
        executor.execute(futureTask);

        return newId;
    }

    @Override
    public TaskStatus getTaskStatus(String taskId) throws SecurityException {

        // What's going on here: If the task is still running, we retrieve
        // its state from the running task itself. When it is finished, we need
        // to retrieve the state from the completed task, because the running
        // task might have been removed already (see the done() callback
        // below).

        FutureAsyncTask runningAsyncTask = currentTasks.get(taskId);
        // A running task returns its live status, which may still change while the caller holds
        // it.
        if (runningAsyncTask != null) {
            checkAuthorization(runningAsyncTask.getAsyncTask().getAuthorizedUser());
            return runningAsyncTask.getAsyncTask().getTaskStatus();
        }

        // Cancelled tasks are never added to completedTasks, so after a cancel this lookup finds
        // nothing and null is returned.
        CompletedAsyncTask completedAsyncTask = completedTasks.get(taskId);
        if (completedAsyncTask != null) {
            checkAuthorization(completedAsyncTask.getAuthorizedUser());
            return completedAsyncTask.getStatus();
        }

        // task complete and expired or unknown id given
        return null;
    }

    /**
     * Retrieves the result of the task with the specified ID. The method won't block but throws an exception immediately
     * if the task is not completed so far.
     */
    @Override
    public AsyncTaskResult getTaskResult(String taskId) throws SecurityException, IllegalStateException {

        // A task still present in currentTasks has no result yet, and this is reported before any
        // authorization check.
        FutureAsyncTask runningAsyncTask = currentTasks.get(taskId);
        if (runningAsyncTask != null) {
            throw new IllegalStateException("The specified task does not exist or has not been completed so far.");
        }

        CompletedAsyncTask completedAsyncTask = completedTasks.get(taskId);
        if (completedAsyncTask != null) {
            checkAuthorization(completedAsyncTask.getAuthorizedUser());
            return completedAsyncTask.getAsyncTaskResult();
        }

        // task complete and expired or unknown id given
        return null;
    }

    @Override
    public void cancelTask(String taskId) throws SecurityException, IllegalArgumentException {

        FutureAsyncTask runningAsyncTask = currentTasks.get(taskId);
        if (runningAsyncTask != null) {
            checkAuthorization(runningAsyncTask.getAsyncTask().getAuthorizedUser());
            // Calling cancel(true) twice or on a finished future has no effect, so these checks
            // only avoid a needless call and a misleading log line.
            if (!runningAsyncTask.isDone() && !runningAsyncTask.isCancelled()) {
                boolean result = runningAsyncTask.cancel(true);
                logger.debug("Cancelling the task with ID '" + taskId + "' returned '" + result + "'.");
            }
        } else if (completedTasks.containsKey(taskId) == false) {
            throw new IllegalArgumentException("Could not find task with ID:" + taskId);
        }
    }

    // Private methods

    private void checkAuthorization(String authorizedUser) {

        boolean authorized = false;

        // Tasks started by a logged-in user are matched by user name; anonymous callers are
        // matched by the ID of their current HTTP session, so a new session loses access to the
        // task.
        String remoteUser = AuthenticatedUserThreadLocal.getUsername();
        if (remoteUser != null) {
            authorized = StringUtils.equals(authorizedUser, remoteUser);

        } else { // anonymous
            String sessionId =
                    new StaticHttpContext()
                            .getRequest()
                            .getSession()
                            .getId();
            authorized = StringUtils.equals(authorizedUser, sessionId);
        }

        if (!authorized) {
            throw new SecurityException("You are not allowed to access this task.");
        }
    }

    // Inner classes

    private class FutureAsyncTask extends FutureTask<AsyncTaskResult> {

        private final AsyncTask asyncTask;
        /**
         * The field is volatile because beforeExecute sets it on the worker thread, while cancel()
         * reads it on the requesting thread.
         */
        private volatile ExportThread exportThread = null;

        public FutureAsyncTask(AsyncTask asyncTask) {
            super(asyncTask);
            this.asyncTask = asyncTask;
        }

        public void setExportThread(ExportThread exportThread) {
            this.exportThread = exportThread;
        }

        /**
         * This method is executed by the executor when the task has been finished. Inside of this
         * method we may access the contained {@link AsyncTask} and assure that the task state is final (e.g.
         * is it a fully initialized error or is it a valid state). We include all necessary information into
         * a new {@link CompletedAsyncTask} and remove the running {@link FutureTask} from the current tasks.
         */
        @Override
        protected void done() {

            // A cancelled future has no result; get() would throw CancellationException, so a
            // cancelled task only gets removed from currentTasks.
            if (!isCancelled()) {

                AsyncTaskResult result = null;
                try {
                    // done() runs after the future has finished, so get() returns at once; if the
                    // task threw, the error is logged and the result stays null while its status
                    // is still recorded.
                    result = get();
                } catch (InterruptedException e) {
                    logger.error("Error during task execution", e);
                } catch (ExecutionException e) {
                    logger.error("Error during task execution", e);
                }

                // The snapshot is taken before setFinished is called on the live status, so it
                // keeps the values the task left behind.
                CompletedTaskStatus status = new CompletedTaskStatus(asyncTask.getTaskStatus());
                CompletedAsyncTask completedAsyncTask = new CompletedAsyncTask(status, result, asyncTask.getAuthorizedUser());

                // The task is added to completedTasks before it leaves currentTasks, so a poller
                // always finds it in one of the two maps; with the opposite order, getTaskStatus
                // could briefly return null for a task that just ended.
                completedTasks.put(asyncTask.getId(), completedAsyncTask);

                asyncTask.getTaskStatus().setFinished();
            }

            currentTasks.remove(asyncTask.getId());
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // exportThread is still null while the task waits in the queue; in that case
            // super.cancel alone stops it from ever running.
            if (mayInterruptIfRunning && exportThread != null) {
                exportThread.interruptExport();
            }
            // With mayInterruptIfRunning true, FutureTask also calls interrupt() on the running
            // thread, so both the thread interrupt and the export flag are set.
            return super.cancel(mayInterruptIfRunning);
        }

        public AsyncTask getAsyncTask() {
            return asyncTask;
        }

    }


}
