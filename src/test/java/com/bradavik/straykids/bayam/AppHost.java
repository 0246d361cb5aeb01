/*
 * Stands in for the Android system in Robolectric tests that start or bind the app's services. The
 * constructor creates AudioService and registers its binder, so bindService calls reach that same
 * instance. run then delivers each queued start intent to its service, reusing one instance per
 * class for ordinary services. For IntentServices it waits, up to a time limit, until the service
 * stops itself, idling the main looper meanwhile so that work the service posts to the main thread
 * is run.
 */
package com.bradavik.straykids.bayam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays Android's part for the app's services under Robolectric: binds AudioService and runs
 * every service that the app starts, IntentServices on their own worker thread.
 */
final class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds only services that are not IntentServices, so their state carries over between starts.
     */
    private final Map<String, Service> running = new HashMap<>();
    final AudioService audioService;

    AppHost() {
        // AudioService is created through service(), so it is kept in running. Later start intents
        // for it go to the same instance that clients bind to.
        audioService = (AudioService) service(AudioService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
    }

    private Service service(String className) {
        Service service = running.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // IntentServices are not cached, so each start intent gets a freshly created one.
            if (!(service instanceof IntentService)) {
                running.put(className, service);
            }
        }
        return service;
    }

    /** Hands every started intent to its service until none is left and the main looper is idle. */
    void run() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        // Idling first runs any posted work that starts services, so those intents are already
        // queued when the loop begins.
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowApp.getNextStartedService()) != null) {
            Service service = service(intent.getComponent().getClassName());
            // Every intent is delivered with flags 0 and start id 1.
            service.onStartCommand(intent, 0, 1);
            if (service instanceof IntentService) {
                // The wait ends after 20 seconds even if the service has not stopped, and the loop
                // then moves on to the next intent.
                long end = System.currentTimeMillis() + 20000;
                while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            // Runs what the service posted to the main thread before its work finished, such as
            // local broadcasts, before the next intent is handled.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
