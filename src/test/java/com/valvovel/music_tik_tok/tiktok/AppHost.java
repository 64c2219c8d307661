package com.valvovel.music_tik_tok.tiktok;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mediahost.MediaHost;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part, shared by the screen tests and the start command. Robolectric starts and binds
 * no service by itself: this delivers each started-service intent to the real service, binds the
 * real services, serves stubs/media on localhost:8095 and gives the media player its decoder.
 */
public final class AppHost {

    public static final int MEDIA_PORT = 8095;
    /** What the media player's decoder gives as every track's duration. */
    public static final int TRACK_DURATION_MS = 180000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    private int lastStartId;

    private AppHost() {
    }

    /** Call in each test before the app runs: the screens' AudioService binds are then answered. */
    public static AppHost start() throws IOException {
        MediaHost.serve(MEDIA_PORT, new File("stubs/media"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION_MS, 0));
        AppHost host = new AppHost();
        host.bind(new Intent("com.valvovel.music_tik_tok.tiktok.audio.action.START", null, host.app, AudioService.class));
        return host;
    }

    /**
     * Answers the app's bindService calls with an intent like this one (same action and class),
     * and those that match no bound intent, with the real service's binder. Returns the service.
     */
    @SuppressWarnings("unchecked")
    public <T extends Service> T bind(Intent intent) {
        Service service = service(intent);
        IBinder binder = service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        if (bindIntents.isEmpty()) {
            shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
        }
        bindIntents.add(new Intent.FilterComparison(intent));
        return (T) service;
    }

    /**
     * Runs the app until it waits for nothing but time: the main looper's due tasks, the
     * started-service intents (onStartCommand) and the work of the background loopers (such as
     * an IntentService's onHandleIntent), over and over until none is left.
     */
    public void idle() {
        boolean busy = true;
        while (busy) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists the bind intents among the started ones.
                if (intent.getComponent() != null && !bindIntents.contains(new Intent.FilterComparison(intent))) {
                    controller(intent).withIntent(intent).startCommand(0, ++lastStartId);
                }
            }
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            busy = !shadowOf(Looper.getMainLooper()).isIdle() || shadowOf(app).peekNextStartedService() != null;
        }
    }

    private Service service(Intent intent) {
        return controller(intent).get();
    }

    /** The one instance of the intent's service, created on first use as Android does. */
    private ServiceController<? extends Service> controller(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        return controller;
    }
}
