/*
 * Tracks one ServiceController per service class in running, filled by deliver when the first
 * intent for a class arrives and emptied when settle sees a self-stop or destroy is called. start,
 * bind and destroy all end in settle, so every test check runs after queued intents, looper tasks
 * and background services have finished. startId is shared by every service this host delivers to.
 */
package com.zenratra.off;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plays the part of Android for started services, which Robolectric only queues: each queued
 * startService or startForegroundService intent creates its service once, as Android does, and
 * reaches its onStartCommand; a service that stopped itself is destroyed. settle() does so, and
 * idles the main looper, until no intent is queued, no background service is left and nothing has
 * arrived for a short while; it fails when that takes longer than a time limit.
 */
final class ServiceHost {
    /**
     * Each step idles the looper 10 ms and sleeps 10 ms; 20 quiet steps in a row mean at least 200
     * ms without activity, and 2000 steps allow at least 20 s of sleep before failing.
     */
    private static final int STEP_MS = 10;
    private static final int QUIET_STEPS = 20;
    private static final int LIMIT_STEPS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class, so a second intent for a running service reuses its controller and onCreate
     * runs once; iteration follows creation order.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    /**
     * Pre-incremented in deliver, so ids start at 1 and never repeat within one host.
     */
    private int startId;

    /**
     * Starts AudioCacheService with an intent of the given action and extras (short names), as
     * the app's other parts start it, and settles.
     */
    void start(String action, Object... extras) {
        Intent intent = new Intent(this.app, AudioCacheService.class).setAction("com.zenratra.off.AudioCache.action." + action);
        // Extras come as name/value pairs; an odd count fails with ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < extras.length; i += 2) {
            String name = "com.zenratra.off.extra." + extras[i];
            Object value = extras[i + 1];
            // Booleans and Parcelables keep their types; every other value, null included, is put
            // as String.valueOf, so null becomes "null".
            if (value instanceof Boolean) intent.putExtra(name, (Boolean) value);
            else if (value instanceof android.os.Parcelable) intent.putExtra(name, (android.os.Parcelable) value);
            else intent.putExtra(name, String.valueOf(value));
        }
        this.app.startService(intent);
        settle();
    }

    /**
     * Binds AudioCacheService as a client does, through its ServiceBinder.
     */
    @SuppressWarnings("unchecked")
    AudioCacheService bind() {
        // onBind is called on the controller's instance rather than through bindService, so the
        // service must first be created by a START intent.
        if (service(AudioCacheService.class) == null) start("START");
        Intent intent = new Intent(this.app, AudioCacheService.class);
        return ((ServiceBinder<AudioCacheService>) service(AudioCacheService.class).onBind(intent)).getService();
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = this.running.get(type);
        // Null when the class was never started, or has stopped and been destroyed.
        return controller == null ? null : (T) controller.get();
    }

    void destroy(Class<? extends Service> type) {
        // Throws NullPointerException if the class is not running; settling afterwards lets work
        // set off by the destroy finish.
        this.running.remove(type).destroy();
        settle();
    }

    void settle() {
        int quiet = 0;
        for (int step = 0; quiet < QUIET_STEPS; step++) {
            if (step == LIMIT_STEPS) throw new AssertionError("the services did not settle: " + this.running.keySet());
            // Pending looper tasks count as activity even if idleFor runs them all in this step.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            for (Iterator<ServiceController<? extends Service>> it = this.running.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> controller = it.next();
                // A self-stopped service is destroyed and removed through the iterator, which
                // avoids ConcurrentModificationException, and the step counts as busy.
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    it.remove();
                    controller.destroy();
                    busy = true;
                } else if (controller.get() instanceof BackgroundService) {
                    busy = true;
                }
            }
            // At most one queued intent is delivered per step, in queue order.
            Intent next = shadowOf(this.app).getNextStartedService();
            if (next != null) {
                deliver(next);
                busy = true;
            }
            quiet = busy ? 0 : quiet + 1;
            try {
                // The real sleep gives worker threads time to run, since idleFor only moves the
                // looper's clock.
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private void deliver(Intent intent) {
        Class<? extends Service> type;
        try {
            // The component must name a Service subclass; otherwise asSubclass throws
            // ClassCastException.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ServiceController<? extends Service> controller = this.running.get(type);
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            this.running.put(type, controller);
        }
        // Flags are always 0.
        controller.withIntent(intent).startCommand(0, ++this.startId);
    }
}
