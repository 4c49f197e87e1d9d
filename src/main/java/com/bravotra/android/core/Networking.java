/*
 * A singleton executor for SDK requests. It is a cached pool that starts threads on demand and
 * reuses idle ones. Its threads are named BRAVOTRA_NETWORK and are daemons, so they do not keep
 * the process alive.
 */
package com.bravotra.android.core;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The one place where the SDK's requests run: a pool of background threads, never the main one.
 */
public class Networking {

    private static Networking instance;
    private final ExecutorService mExecutor;

    private Networking() {
        mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, Constants.BRAVOTRA_NETWORK);
                t.setDaemon(true);
                return t;
            }
        });
    }

    /**
     * ctx is not used; the first call creates the pool, and later calls share it.
     */
    public static synchronized Networking sharedInstance(Context ctx) {
        if (instance == null) instance = new Networking();
        return instance;
    }

    public void run(Runnable request) {
        mExecutor.execute(request);
    }
}
