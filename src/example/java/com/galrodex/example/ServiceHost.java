package com.galrodex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for one of the plug-in's services under Robolectric, which neither binds
 * nor starts services by itself: one service instance answers bindService, and runStarts hands it
 * the start requests sent so far.
 */
public class ServiceHost<T extends Service> {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceController<T> service;
    private int startId;

    public ServiceHost(Class<T> type) {
        service = Robolectric.buildService(type).create();
        Intent bind = new Intent(app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
    }

    public T get() {
        return service.get();
    }

    /** Delivers the binds made so far; Robolectric also lists a bind as a start, which is dropped. */
    public void answerBinds() {
        PluginStart.idle();
        shadowOf(app).clearStartedServices();
    }

    /** Runs the main looper and hands the service every intent it was started with. */
    public void runStarts() {
        PluginStart.idle();
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            service.withIntent(start).startCommand(0, ++startId);
            PluginStart.idle();
        }
    }

    public void destroy() {
        service.destroy();
        PluginStart.idle();
    }
}
