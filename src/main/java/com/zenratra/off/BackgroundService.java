/*
 * Queues each start command as a Job on one single-thread executor and removes it from the job set
 * on the main thread when its run returns. Job.ended decides which of end, fail and the CANCELLED
 * sent by onDestroy gets to broadcast, so a result racing a cancellation still yields one final
 * event. stopSelf gets the newest startId, so a start that arrives just as the set empties keeps
 * the service running.
 */
package com.zenratra.off;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The common part of FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 * Each start intent is one job, run on a background thread one after another. A job's broadcasts
 * are local, in category DEFAULT, named com.zenratra.off.[class name].broadcast.[event], and carry
 * all of the start intent's extras. A job ends in exactly one broadcast: the jobs that have not
 * ended when the service is destroyed end in CANCELLED. The service stops itself, and leaves the
 * foreground, when no job is left.
 */
abstract class BackgroundService extends Service {
    private static final int NOTIFICATION_ID = 2;

    static final class Job {
        final Intent intent;
        /**
         * Atomic because end is called both from the job thread and from onDestroy on the main
         * thread.
         */
        private final AtomicBoolean ended = new AtomicBoolean();

        Job(Intent intent) {
            this.intent = intent;
        }

        boolean isEnded() {
            return this.ended.get();
        }
    }

    private final boolean foreground;
    /**
     * One thread, so jobs run strictly one after another, in the order they were started.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Brings job completion back to the main thread, the only thread that touches jobs.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The jobs started and not yet run to their end. Touched on the main thread only.
     */
    private final Set<Job> jobs = new LinkedHashSet<>();
    /**
     * Only the newest start id is kept; stopSelf with it does nothing if a later start has already
     * arrived.
     */
    private int lastStartId;

    /**
     * @param foreground whether the service is started with startForegroundService and so has to
     *                   call startForeground
     */
    BackgroundService(boolean foreground) {
        this.foreground = foreground;
    }

    /**
     * Does one job on the background thread and ends it with end or fail. An exception fails it.
     */
    abstract void run(Job job) throws Exception;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (this.foreground) {
            // Called for every start command, each of which comes through startForegroundService;
            // the notification uses channel audio_cache.
            startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.ic_menu_save)
                    .build());
        }
        final Job job = new Job(intent);
        // Added before the job is queued, so the completion post below finds it unless onDestroy
        // has already cleared the set.
        this.jobs.add(job);
        this.lastStartId = startId;
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    BackgroundService.this.run(job);
                } catch (Exception e) {
                    // fail does nothing if run already ended the job, so an exception thrown after
                    // end sends no ERROR.
                    fail(job, e.toString());
                }
                BackgroundService.this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // remove returns false for a job that onDestroy already cleared, so a
                        // destroyed service does not call stopSelf again.
                        if (BackgroundService.this.jobs.remove(job) && BackgroundService.this.jobs.isEmpty()) {
                            if (BackgroundService.this.foreground) stopForeground(true);
                            stopSelf(BackgroundService.this.lastStartId);
                        }
                    }
                });
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the running job and drops queued ones; all of them end in
        // CANCELLED below, and a job that still finishes later finds its flag set and sends
        // nothing.
        this.executor.shutdownNow();
        for (Job job : this.jobs) {
            end(job, "CANCELLED", null);
        }
        this.jobs.clear();
        super.onDestroy();
    }

    /**
     * Sends an event of the job; extras, when given, are added to the start intent's.
     */
    final void send(Job job, String event, Intent extras) {
        Intent intent = new Intent("com.zenratra.off." + getClass().getSimpleName() + ".broadcast." + event);
        intent.addCategory("android.intent.category.DEFAULT");
        // The start intent's extras are copied first and the event's extras second, so the event's
        // value wins for a name both use.
        intent.putExtras(job.intent);
        if (extras != null) intent.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Ends the job with an event. Returns false, and sends nothing, when the job had ended already.
     */
    final boolean end(Job job, String event, Intent extras) {
        // compareAndSet lets only the first caller through, whichever thread it runs on.
        if (!job.ended.compareAndSet(false, true)) return false;
        send(job, event, extras);
        return true;
    }

    final boolean fail(Job job, String message) {
        return end(job, "ERROR", new Intent().putExtra("com.zenratra.off.extra.ERROR_MESSAGE", message));
    }
}
