package com.mivorio.dev230101.app308462;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Android's part, as `adb shell am startservice` and the system do it: each intent goes to its
 * service (onCreate once, onStartCommand, an IntentService's work on its worker thread), each
 * service intent that the app starts is delivered the same way, a service that stops itself is
 * destroyed, the main looper runs so local broadcasts arrive, and AsyncTasks are counted until
 * they are done. Every local broadcast of the
 * app is printed. The README's start command runs it:
 * mvn -q test -Dtest=AppRunner -Dintents="SERVICE -a ACTION -e KEY VALUE --ez KEY true ; SERVICE ..."
 * The tests use it to run the app in the same way.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    static final String PACKAGE = "com.mivorio.dev230101.app308462.";
    static final String[] BROADCASTS = {
            "AudioCache DOWNLOADING DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED LOADED CANCELLED STATUS_CHANGE",
            "FileDownloader DOWNLOADING PROGRESS DOWNLOADED CANCELLED ERROR",
            "Audio34575.PlaylistManager PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_SAVED PLAYLIST_EXPANDED ERROR",
            "AudioCacheLoader LOADED FILE_NOT_FOUND CANCELLED ERROR",
            "AudioCacheSaver SAVED CANCELLED ERROR",
            "AudioCacheUpdater SAVED CANCELLED ERROR"};

    final Application context = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final Map<String, Integer> lastStartIds = new HashMap<>();
    final List<Intent> broadcasts = new ArrayList<>();
    /** Kept so that a service's worker thread is waited for after the service is destroyed. */
    final Set<Looper> loopers = new HashSet<>();
    final AtomicInteger asyncTasks = new AtomicInteger();
    boolean print;
    int startId;

    @Test
    public void run() {
        print = true;
        listen();
        for (String line : System.getProperty("intents", "").split(";")) {
            if (!line.isBlank())
                deliver(parse(line.trim().split("\\s+")));
        }
        runUntilIdle();
    }

    /**
     * Records, and prints when asked, every local broadcast of the app.
     */
    AppRunner listen() {
        // Each test is a new process: no receivers of an earlier test's services.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            asyncTasks.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    asyncTasks.decrementAndGet();
                }
            });
        });
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String line : BROADCASTS) {
            String[] words = line.split(" ");
            for (int i = 1; i < words.length; i++)
                filter.addAction(PACKAGE + words[0] + ".broadcast." + words[i]);
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (print)
                    System.out.println(intent.getAction() + " " + extras(intent));
            }
        }, filter);
        return this;
    }

    static String extras(Intent intent) {
        StringBuilder text = new StringBuilder();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : new java.util.TreeSet<>(extras.keySet()))
                text.append(text.length() > 0 ? ", " : "").append(key).append('=').append(extras.get(key));
        }
        return "{" + text + "}";
    }

    /**
     * An intent from am-style words: SERVICE [-a ACTION] [-e|--es KEY VALUE] [--ez|--ei|--el KEY VALUE].
     */
    Intent parse(String[] words) {
        Intent intent = new Intent().setClassName(context, words[0].contains(".") ? words[0] : PACKAGE + words[0]);
        for (int i = 1; i < words.length; i++) {
            switch (words[i]) {
                case "-a": intent.setAction(words[++i]); break;
                case "-e": case "--es": intent.putExtra(words[++i], words[++i]); break;
                case "--ez": intent.putExtra(words[++i], Boolean.parseBoolean(words[++i])); break;
                case "--ei": intent.putExtra(words[++i], Integer.parseInt(words[++i])); break;
                case "--el": intent.putExtra(words[++i], Long.parseLong(words[++i])); break;
                default: throw new IllegalArgumentException("unknown option " + words[i]);
            }
        }
        return intent;
    }

    /**
     * The running service of the class, created (onCreate) when there is none.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(String className) {
        ServiceController<? extends Service> controller = services.get(className);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(className)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            services.put(className, controller);
        }
        return (T) controller.get();
    }

    IBinder bind(Class<? extends Service> type) {
        return service(type.getName()).onBind(new Intent(context, type));
    }

    void deliver(Intent intent) {
        String className = intent.getComponent().getClassName();
        Service service = service(className);
        lastStartIds.put(className, ++startId);
        if (service instanceof IntentService)
            loopers.add(ReflectionHelpers.getField(service, "mServiceLooper"));
        service.onStartCommand(intent, 0, startId);
        stopStoppedServices();
    }

    /**
     * stopSelf() stops a service at once, stopSelf(id) when id is its latest start.
     */
    private void stopStoppedServices() {
        for (String className : new ArrayList<>(services.keySet())) {
            ShadowService shadow = shadowOf(services.get(className).get());
            if (shadow.isStoppedBySelf()) {
                int id = shadow.getStopSelfId();
                ReflectionHelpers.setField(shadow, "selfStopped", false);
                ReflectionHelpers.setField(shadow, "stopSelfId", 0);
                if (id == 0 || id == lastStartIds.get(className))
                    services.remove(className).destroy();
            }
        }
    }

    /**
     * Runs the main looper, delivers the services the app starts and waits for worker threads
     * and AsyncTasks, until nothing is left to run.
     */
    void runUntilIdle() {
        long deadline = System.currentTimeMillis() + 60000;
        boolean busy = true;
        while (busy) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("still running after 60 s");
            shadowOf(Looper.getMainLooper()).idle();
            busy = false;
            Intent intent;
            while ((intent = shadowOf(context).getNextStartedService()) != null) {
                deliver(intent);
                busy = true;
            }
            stopStoppedServices();
            if (!busy && working()) {
                busy = true;
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    private boolean working() {
        for (Looper looper : loopers) {
            if (looper.getThread().isAlive() && !shadowOf(looper).isIdle())
                return true;
        }
        return asyncTasks.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle();
    }

    /**
     * The broadcasts of the action that arrived, the last one last.
     */
    List<Intent> received(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PACKAGE + action))
                found.add(intent);
        }
        return found;
    }
}
