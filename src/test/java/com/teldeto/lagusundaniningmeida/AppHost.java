package com.teldeto.lagusundaniningmeida;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tests' stand-in for what Android's system does around the app: it hands the bound services' binders to
 * bindService, delivers the intents the app starts services with (an IntentService's work runs on its own
 * thread, as on a device), runs AsyncTasks and the main looper until nothing is left to do.
 */
final class AppHost {

    /**
     * One instance per service class; install empties it so each test builds fresh services.
     */
    private static final Map<Class<?>, Service> running = new HashMap<>();
    /**
     * The intents registered for bindService, which settle must not deliver as starts.
     */
    private static final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    /**
     * AsyncTasks wait here and run only when settle calls runAll.
     */
    private static final PausedExecutorService background = new PausedExecutorService();
    /**
     * Grows across tests and is never reset, so every delivery gets an id of its own.
     */
    private static int startId;

    private AppHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts a fresh device for a test: the app's static state of an earlier test in this JVM is cleared (a
     * process starts without it), and AudioService and AudioCacheService are bindable, as the screens bind them.
     */
    static void install() {
        // Static state lives on between tests in the same JVM. Without this, the broadcast manager
        // would keep receivers registered for an earlier test's application.
        clearStatic(LocalBroadcastManager.class, "mInstance");
        clearStatic(AudioCacheService.class, "cacheMaps");
        clearStatic(AudioService.class, "instance");
        clearStatic(Audio376415_PlaylistManager.class, "loadedPlaylist");
        clearStatic(Audio376416_PlaylistManager.class, "currentPlaylist");
        running.clear();
        bindIntents.clear();
        // Set before the services are built, so tasks they start also land in the paused executor.
        ShadowPausedAsyncTask.overrideExecutor(background);
        // A bind resolves only for an intent equal to this one, action included, so it must match
        // what the screens bind with.
        bindable(new Intent("com.teldeto.lagusundaniningmeida.audio.action.START", null, app(), AudioService.class));
        bindable(new Intent(app(), AudioCacheService.class));
    }

    private static void clearStatic(Class<?> owner, String name) {
        ReflectionHelpers.setStaticField(owner, name, null);
    }

    private static void bindable(Intent intent) {
        // Creating the service here runs its onCreate at install, before any screen binds.
        Service service = service(intent.getComponent().getClassName());
        bindIntents.add(new Intent.FilterComparison(intent));
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    /** Collects the app's local broadcasts of these actions (sent with category DEFAULT, as the app does). */
    static void listen(List<Intent> heard, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // All of an intent's categories must be in the filter, so without DEFAULT the app's
        // broadcasts would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
    }

    /** The running instance of a service of the app, created on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> serviceClass) {
        return (T) service(serviceClass.getName());
    }

    private static Service service(String className) {
        try {
            Class<? extends Service> serviceClass = Class.forName(className).asSubclass(Service.class);
            Service service = running.get(serviceClass);
            if (service == null) {
                // Created only; onStartCommand comes later through start.
                service = Robolectric.buildService(serviceClass).create().get();
                running.put(serviceClass, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Delivers a started service's intent and waits for an IntentService to finish it. */
    static void start(Intent intent) {
        Service service = service(intent.getComponent().getClassName());
        // A new id for each delivery, as the system gives each start.
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            // The service's work is queued on the looper of its own thread, and idling that looper
            // waits for the queue to empty. The field name must match the platform's
            // IntentService.
            shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        }
    }

    /** Runs started services, background tasks and the main looper until the app has nothing left to do. */
    static void settle() {
        // The 200-round bound keeps a service that keeps starting others from hanging a test;
        // reaching it returns without error.
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent != null) {
                // Robolectric lists bindService's intents with the started ones: those are not starts
                if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                    start(intent);
                }
            } else if (background.runAll() == 0) {
                // Nothing was started or run this round. A last idle handles whatever was posted
                // to the main looper since the round began.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
    }
}
