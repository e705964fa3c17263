package com.draderen.liljonofflinealbums;

import static org.robolectric.Shadows.shadowOf;

import albumhost.AlbumHost;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric leaves out: it creates the services that the app starts or
 * binds and hands them their intents, one instance per class as Android keeps them.
 */
final class Host {
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static int startId;

    private Host() {
    }

    /** A new process: no services, no shared cache maps, and no broadcast receivers left from an earlier one. */
    static void reset() {
        services.clear();
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    }

    /** Starts an album screen as its launcher entry does, with the albums' host stand-in serving its tracks. */
    static <T extends Activity> ActivityController<T> launch(Class<T> screen) throws Exception {
        AlbumHost.start(AlbumHost.PORT, new File("stubs/albums"));
        bindCache();
        return Robolectric.buildActivity(screen).setup();
    }

    /** The screen's rows as they show: each track's title and cache status. */
    static List<String> rows(Activity screen) {
        ListView list = (ListView) screen.findViewById(R.id.tracks);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " | "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /** Makes the app's bindService to AudioCacheService reach the real service. */
    @SuppressWarnings("unchecked")
    static AudioCacheControl bindCache() {
        ServiceBinder<AudioCacheControl> binder =
                (ServiceBinder<AudioCacheControl>) service(AudioCacheService.class).onBind(null);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), AudioCacheService.class), binder);
        return binder.getService();
    }

    /** Hands every intent started since the last call to its service; IntentServices work on their own threads. */
    static void deliver() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // Robolectric records bindService's intent among the started ones; the app starts
            // AudioCacheService only with an action.
            if (type != AudioCacheService.class || intent.getAction() != null)
                service(type).onStartCommand(intent, 0, ++startId);
        }
    }

    /** Runs the main looper and the started services until the condition holds. */
    static void until(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            deliver();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(5);
        }
    }

    /** Keeps the IntentService's worker busy until the returned latch is counted down, as an earlier request would. */
    static CountDownLatch hold(Class<? extends IntentService> type) {
        CountDownLatch release = new CountDownLatch(1);
        new Handler(ReflectionHelpers.<Looper>getField(service(type), "mServiceLooper")).post(() -> {
            try {
                release.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return release;
    }

    /** Local broadcasts of the given actions, in the order they are sent. */
    static List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
