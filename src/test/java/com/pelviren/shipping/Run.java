/*
 * Base class that launches MainActivity before each test the way the launcher does. It wraps the
 * bridge in a Page and brings up the backend through Page.hostUp. It offers helpers to sign in,
 * send the app to the background, deliver pushes, start the services the app requested and run
 * scheduled jobs. Robolectric only records service starts, so startServices plays Android's part:
 * it creates, starts and later destroys services. settle clears static call state after each test,
 * because that state outlives the test's application.
 */
package com.pelviren.shipping;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.google.firebase.messaging.PushDelivery;

import host.Backend;
import host.Page;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;

/** The app launched as the launcher does, its page, the backend, and Android's part in starting services. */
@RunWith(RobolectricTestRunner.class)
abstract class Run {
    /**
     * The device key and base URL that signIn gives to both the backend and the app.
     */
    static final String KEY = "device-key-1";
    static final String BASE = "https://app.shipping.example";

    Backend backend;
    ActivityController<MainActivity> screen;
    MainActivity app;
    Page page;
    Application context;
    /**
     * One controller per service class name, so later starts reuse a live service until reap
     * destroys it. starts numbers every start, like Android's startId.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    private int starts;

    @Before
    public void launch() throws Exception {
        backend = Page.hostUp();
        context = RuntimeEnvironment.getApplication();
        // The MAIN action with the LAUNCHER category matches a launch from the home screen.
        screen = Robolectric.buildActivity(MainActivity.class,
            new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        app = screen.get();
        page = new Page(app.getBridge());
    }

    @After
    public void settle() {
        // App state is static and outlives a test: end what is left.
        CallCore.clearAuth(context);
        // Ends any call still live and clears the ring, the plain field, the foreground flag and
        // the call cover, so the next test starts with no call.
        if (CallCore.live != 0) CallCore.callEnded(context, CallCore.live);
        CallCore.ring = null;
        CallCore.plain = null;
        CallCore.setForeground(false);
        CallCover.gone(app);
        // Gives work queued by this clean-up 200 ms to run.
        Page.await(() -> false, 200);
        try {
            // Each test has a new application; the receiver goes on the new one.
            java.lang.reflect.Field listening = CallMedia.class.getDeclaredField("listening");
            listening.setAccessible(true);
            listening.set(null, false);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    void signIn() {
        // The backend learns the key first. The page then passes key, base and language to
        // NativeCall's setAuth.
        backend.device(KEY);
        page.call("NativeCall", "setAuth", new JSObject().put("key", KEY).put("base", BASE).put("lang", "en"));
    }

    void away() {
        // Pause then stop puts the activity in the background while keeping it alive.
        screen.pause().stop();
    }

    /** A push as push delivery hands it to PushService. */
    void push(Map<String, String> data) {
        Bundle extras = new Bundle();
        data.forEach(extras::putString);
        // When no message id is given, a unique one is added from nanoTime, so separate pushes
        // differ. A caller can pass its own id to send a repeat.
        if (!data.containsKey("google.message_id")) extras.putString("google.message_id", "m-" + System.nanoTime());
        PushDelivery.deliver(context, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras));
        // deliver only requests a service start, so startServices runs it.
        startServices();
    }

    Map<String, String> callPush(int call, String name) {
        // The call id as a string and a fixed room of 7, as a push for an incoming call carries
        // them.
        Map<String, String> data = new HashMap<>();
        data.put("call", String.valueOf(call));
        data.put("room", "7");
        data.put("name", name);
        return data;
    }

    /** Starts the services the app asked for, as Android does, and lets them work. */
    void startServices() {
        Intent next;
        // Waits first so starts requested off the test thread are already queued.
        Page.await(() -> false, 300);
        while ((next = shadowOf(context).getNextStartedService()) != null) {
            ComponentName c = next.getComponent();
            // A start with no component is treated as PushService's, the service that push
            // delivery starts.
            String name = c != null ? c.getClassName() : PushService.class.getName();
            Intent start = next;
            ServiceController<?> s = services.computeIfAbsent(name, n -> {
                try {
                    // A service is created once, with its first intent. Later starts reuse it and
                    // pass their own intent through withIntent.
                    return Robolectric.buildService(Class.forName(n).asSubclass(android.app.Service.class), start).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            });
            // The id rises across all services, so the wait below matches this one start only.
            int id = ++starts;
            s.withIntent(start).startCommand(0, id);
            // The messaging service works on its own thread and stops itself when done.
            if (s.get() instanceof PushService) Page.await(() -> shadowOf((android.app.Service) s.get()).getStopSelfResultId() == id, 10_000);
            Page.await(() -> false, 300);
            reap();
        }
        reap();
    }

    /** A service that stopped itself is destroyed, as Android does. */
    private void reap() {
        // Services that stopped themselves are destroyed and dropped, so their next start builds a
        // fresh instance.
        services.entrySet().removeIf(e -> {
            if (!shadowOf((android.app.Service) e.getValue().get()).isStoppedBySelf()) return false;
            e.getValue().destroy();
            return true;
        });
    }

    /** Runs a scheduled job as JobScheduler does, and waits for it to finish. */
    <T extends JobService> T runJob(Class<T> type, int id) {
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(id);
        // A job that isn't pending fails the test at once rather than hanging.
        if (job == null) throw new AssertionError("job " + id + " is not scheduled");
        T service = Robolectric.buildService(type).create().get();
        // The job is started with its own id and extras, then the test waits up to 15 s for
        // jobFinished.
        service.onStartJob(new JobParameters(null, null, id, job.getExtras(), null, null, 0,
            false, false, false, null, null, null));
        if (!Page.await(() -> shadowOf(service).getIsJobFinished(), 15_000)) throw new AssertionError("job " + id + " did not finish");
        return service;
    }

    CallService callService() {
        ServiceController<?> s = services.get(CallService.class.getName());
        // Gives null until startServices has started a CallService that has not since been reaped.
        return s == null ? null : (CallService) s.get();
    }
}
