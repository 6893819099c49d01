/*
 * Holds one process-wide pair of executors: a six-thread fixed pool for fetch jobs that can be
 * cancelled together, and a cached pool for all other background work.
 */
package mywx.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Provides a singleton interface to the thread pools servicing threads for the
 * application.
 */
public class Threads {


    private static Threads instance;

    static {
        // Created eagerly when the class loads, so getInstance never returns null.
        instance = new Threads();
    }

    private ExecutorService threads;

    private ExecutorService fetchThreads;

    private static final int THREAD_POOL_SIZE = 6;

    protected Threads() {
        fetchThreads = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        threads = Executors.newCachedThreadPool();
    }

    public static Threads getInstance() {
        return instance;
    }

    public synchronized void fetch(Runnable job) {
        fetchThreads.submit(job);
    }

    /**
     * The new pool is installed before the old one is shut down, and both fetch and this method
     * are synchronized, so no fetch job can be submitted to the pool being cancelled. shutdownNow
     * interrupts running fetches and discards queued ones.
     */
    public synchronized void clearFetchRequests() {
        ExecutorService oldFetchThreads = fetchThreads;
    	fetchThreads = Executors.newFixedThreadPool(THREAD_POOL_SIZE);
        oldFetchThreads.shutdownNow();
    }

    /**
     * locate, nameSearch and loopDisplay all share the unbounded cached pool, and
     * clearFetchRequests does not affect them.
     */
    public void locate(Runnable job) {
        threads.submit(job);
    }

    public void nameSearch(Runnable job) {
        threads.submit(job);
    }

    public void loopDisplay(Runnable job) {
        threads.submit(job);
    }

}
