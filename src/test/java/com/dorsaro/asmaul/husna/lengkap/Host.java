/*
 * Stands in for Robolectric's ContextImpl so that startService and bindService reach live service
 * instances. Controllers and queued deliveries live in static fields, which are reset whenever the
 * test's Application changes. Starts and binds are drained in call order from main-looper posts.
 * runUntil and settle advance the main looper while sleeping in real time, so background threads
 * can finish.
 */
package com.dorsaro.asmaul.husna.lengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The phone's part under Robolectric, which only records started and bound services: each started
 * intent runs on a real instance of its service (one per class, created on first use), each
 * bindService connection gets that instance's binder, both on the main looper as on a phone.
 * Robolectric's MediaPlayer stand-in gets a one-minute track for every data source.
 */
@Implements(className = "android.app.ContextImpl")
public class Host extends ShadowContextImpl {

    /**
     * PlaybackTest reads it for the shown total time of "1:00" and for the seek bar's maximum.
     */
    static final int TRACK_MILLIS = 60000;

    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;
    /** The starts and binds not yet delivered, in the order they were made. */
    private static final Deque<Runnable> pending = new ArrayDeque<>();
    /**
     * Set while the queue drains. A drain posted meanwhile, for example while creating a service
     * runs the looper, returns at once and leaves its delivery to the loop already running.
     */
    private static boolean delivering;
    /** The application the services belong to; each test has its own. */
    private static Application application;

    private static Map<String, ServiceController<? extends Service>> services() {
        // Static state outlives a test, so a new Application clears it and reinstalls the media
        // stub. Every entry point comes through here first, so controllers from an earlier test
        // are never used.
        if (application != RuntimeEnvironment.getApplication()) {
            application = RuntimeEnvironment.getApplication();
            services.clear();
            pending.clear();
            delivering = false;
            ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        }
        return services;
    }

    @SuppressWarnings("unchecked")
    private static Service service(ComponentName component) {
        ServiceController<? extends Service> controller = services().get(component.getClassName());
        if (controller == null) {
            try {
                // Built by reflection from the class name, and an unknown name becomes an
                // IllegalArgumentException.
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(component.getClassName()));
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException(e);
            }
            // Known before onCreate runs, since creating it runs the main looper.
            services.put(component.getClassName(), controller);
            controller.create();
        }
        return controller.get();
    }

    /** The running instance of a service class, or null before anything started or bound it. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T running(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services().get(serviceClass.getName());
        return controller != null ? (T) controller.get() : null;
    }

    @Implementation
    protected ComponentName startService(Intent intent) {
        // Extras cross to the service as a parcel, as between processes.
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The service gets the rebuilt copy, not the caller's object, so later changes the caller
        // makes to its intent do not reach the service.
        final Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        final ComponentName component = intent.getComponent();
        // Taken at call time, so ids follow the order of the calls even though delivery comes
        // later.
        final int id = ++startId;
        deliver(() -> service(component).onStartCommand(delivered, 0, id));
        return component;
    }

    @Implementation
    protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
        deliver(() -> connection.onServiceConnected(intent.getComponent(), service(intent.getComponent()).onBind(intent)));
        return true;
    }

    /**
     * Delivers on the main looper in order. Creating a service runs the main looper, so what was
     * asked while one is created waits for the delivery under way.
     */
    private static void deliver(Runnable delivery) {
        // Called first so that a new test's reset clears the queue before this delivery joins it,
        // not after.
        services();
        pending.add(delivery);
        // Every call posts a drain. The first drain to run delivers everything queued, and the
        // rest find the queue empty.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!delivering) {
                delivering = true;
                // Polls until the queue is empty, so deliveries queued by earlier ones in this
                // pass run too.
                for (Runnable next = pending.poll(); next != null; next = pending.poll()) {
                    next.run();
                }
                delivering = false;
            }
        });
    }

    @Implementation
    protected void unbindService(ServiceConnection connection) {
    }

    /** Runs the main looper, with its clock, until the condition holds; fails after 10 s. */
    static void runUntil(BooleanSupplier condition) {
        // Runs 1000 rounds, each with 10 ms of looper time and 10 ms of real sleep, about 10 s of
        // each in all. The condition is checked after every round.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError("the condition did not come true");
    }

    /** Lets background work and the main looper settle for a short while. */
    static void settle() {
        // Runs 20 rounds, each running what is already due on the looper without moving its clock,
        // then sleeping 5 ms, about 100 ms in all. Delayed tasks stay queued.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
