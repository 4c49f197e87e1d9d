/*
 * Runs a self-rescheduling main-thread task that posts the DMP record and then queues itself again
 * one interval later.
 */
package com.bravotra.android.core.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.bravotra.android.dmp.utils.DMPUtils;

/**
 * Posts the DMP record once a day while the app runs.
 */
public class BravoTraService extends Service {

    public static final String EXTRA_ALREADY_POSTED = "already_posted";
    public static final long DMP_INTERVAL_MS = 24L * 60 * 60 * 1000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mPostTask = new Runnable() {
        @Override
        public void run() {
            DMPUtils.postDMPFromDMP(BravoTraService.this);
            mHandler.postDelayed(this, DMP_INTERVAL_MS);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Removing the task first keeps repeated starts from stacking a second daily chain.
        mHandler.removeCallbacks(mPostTask);
        boolean alreadyPosted = intent != null && intent.getBooleanExtra(EXTRA_ALREADY_POSTED, false);
        // A start with the extra set waits the full interval; any other start posts at once,
        // including a sticky restart whose intent is null.
        mHandler.postDelayed(mPostTask, alreadyPosted ? DMP_INTERVAL_MS : 0);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Stops the chain so that no post runs after the service is destroyed.
        mHandler.removeCallbacks(mPostTask);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
