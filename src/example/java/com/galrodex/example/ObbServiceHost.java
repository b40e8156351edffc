package com.galrodex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.galrodex.obb.ObbDownloaderService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Plays Android's part for ObbDownloaderService under Robolectric, which neither binds nor starts
 * services by itself: one service instance answers bindService (answerBinds), and runStarts hands
 * it the start requests sent so far.
 */
public class ObbServiceHost {
    private final Application app;
    private final ServiceController<ObbDownloaderService> service;

    public ObbServiceHost(Application app) {
        this.app = app;
        service = Robolectric.buildService(ObbDownloaderService.class).create();
        Intent bind = new Intent(app, ObbDownloaderService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.get().onBind(bind));
    }

    /** Delivers the binds made so far; Robolectric also lists a bind as a start, which is dropped. */
    public void answerBinds() {
        PluginStart.idle();
        shadowOf(app).clearStartedServices();
    }

    public void runStarts() {
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            service.withIntent(start).startCommand(0, 1);
        }
        PluginStart.idle();
    }
}
