/*
 * Test helper that runs AudioCacheService under Robolectric and records what it broadcasts. Starts
 * recorded by the shadow application wait until runUntil delivers them. On first delivery, deliver
 * builds one ServiceController per class, registers its onBind binder and then calls
 * onStartCommand. startAndBind depends on this order: the START delivery must register the binder
 * before bindService looks it up. Tests read results through find and statuses, then call
 * shutdown.
 */
package com.mivorio.dev775341.app874019;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import unnamed.ServiceBinder;

/**
 * Plays the part of Android that Robolectric leaves out: each recorded startService intent goes
 * to one instance of its service class, a bound client gets the binder of the service, and the
 * main looper runs until the answers arrive. External storage is mounted. Every AudioCache
 * broadcast is recorded in broadcasts.
 */
final class ServiceHost extends BroadcastReceiver {
    /**
     * Ends with a dot, so action names and extra keys are built by appending, e.g.
     * "AudioCache.broadcast.SAVED" or "extra.FILE".
     */
    static final String PACKAGE = "com.mivorio.dev775341.app874019.";
    /**
     * Action suffixes the constructor subscribes to; a broadcast with any other action never
     * reaches broadcasts.
     */
    static final String[] BROADCASTS = {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
            "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED"};

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<Intent>();
    /**
     * Keyed by service class name, so every later start of a class reaches the same instance that
     * the first delivery created.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * One counter for all services, pre-incremented, so the first delivered start gets id 1, the
     * next 2, and so on.
     */
    private int startId;

    ServiceHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final IntentFilter filter = new IntentFilter();
        // An intent's categories must all be in the filter, so adding DEFAULT also admits
        // broadcasts that carry that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : BROADCASTS) {
            filter.addAction(PACKAGE + "AudioCache.broadcast." + action);
        }
        // Asynchronous local broadcasts reach onReceive only when the main looper runs, which
        // runUntil does through idle.
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
    }

    /** Starts the service with START and binds it as a client does. */
    @SuppressWarnings("unchecked")
    AudioCacheService startAndBind() {
        app.startService(new Intent(PACKAGE + "AudioCache.action.START").setClass(app, AudioCacheService.class));
        final AudioCacheService[] bound = new AudioCacheService[1];
        // Waits until the START intent is delivered, so the service exists and its binder is
        // registered before bindService asks for it.
        runUntil(() -> services.containsKey(AudioCacheService.class.getName()));
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The one-element array lets the callback hand the service back; the cast expects
                // onBind to return a ServiceBinder.
                bound[0] = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(app).getNextStartedService(); // Robolectric records the bind as a start too
        // The connection callback is posted to the main looper, so this idles until it has run.
        runUntil(() -> bound[0] != null);
        return bound[0];
    }

    /** Delivers the recorded starts and runs the main looper until done, for 10 s at most. */
    void runUntil(BooleanSupplier done) {
        // Ten seconds in nanoseconds; nanoTime is unaffected by wall-clock changes.
        final long deadline = System.nanoTime() + 10_000_000_000L;
        while (true) {
            // Drained on every pass, so starts issued by service code during the previous idle are
            // delivered too.
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                deliver(intent);
            }
            // Background threads may post work later than this, so the loop polls and sleeps
            // instead of idling once.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > deadline) {
                throw new AssertionError("timed out; broadcasts: " + broadcasts);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) {
        final String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                // create runs onCreate once; the class is loaded by the component name the start
                // intent carries.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(name, controller);
            // onBind is called directly, once, with the first intent, so the binder comes from
            // whichever start arrived first.
            final IBinder binder = controller.get().onBind(intent);
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), binder);
            }
        }
        // Calls onStartCommand with flags 0, passing the intent of this start.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** The first recorded broadcast of that AudioCache action whose extra has that value. */
    Intent find(String action, String extra, String value) {
        for (Intent intent : broadcasts) {
            // A null extra matches any broadcast of the action; otherwise the extra key is PACKAGE
            // + "extra." + extra.
            if (intent.getAction().equals(PACKAGE + "AudioCache.broadcast." + action)
                    && (extra == null || value.equals(intent.getStringExtra(PACKAGE + "extra." + extra)))) {
                return intent;
            }
        }
        return null;
    }

    /** The statuses broadcast for key, in order. */
    List<String> statuses(String key) {
        final List<String> statuses = new ArrayList<String>();
        for (Intent intent : broadcasts) {
            // Only subscribed actions are recorded, so this suffix check selects STATUS_CHANGE
            // broadcasts.
            if (intent.getAction().endsWith("STATUS_CHANGE") && key.equals(intent.getStringExtra(PACKAGE + "extra.FILE"))) {
                statuses.add(intent.getStringExtra(PACKAGE + "extra.STATUS"));
            }
        }
        return statuses;
    }

    void destroy(Class<? extends Service> serviceClass) {
        // Removing the controller first means shutdown will not destroy this service a second
        // time.
        services.remove(serviceClass.getName()).destroy();
    }

    void shutdown() {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
    }
}
