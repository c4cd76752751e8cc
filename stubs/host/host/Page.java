/*
 * Plays the app's web page under Robolectric, where no page script runs: calls the plugins through
 * the Capacitor bridge as the page's JavaScript does, and hears the events they send it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

public final class Page extends MessageHandler {
    private final Bridge bridge;
    private final Map<String, JSObject> answers = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    /** Events heard, as "name {data}", oldest first. */
    public final List<String> events = new CopyOnWriteArrayList<>();

    public Page(Bridge bridge) {
        super(bridge, bridge.getWebView(), null);
        this.bridge = bridge;
    }

    /** The host's part before the app starts: a WebView package, the keystore, the backend. */
    public static Backend hostUp() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        AndroidKeyStoreStandIn.install();
        Backend backend = Backend.get();
        backend.reset();
        return backend;
    }

    /**
     * Lets the main looper run until the condition holds, for at most the given time; its clock
     * moves on with the time waited, so delayed work comes due.
     */
    public static boolean await(BooleanSupplier done, long ms) {
        long until = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > until) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** Calls a plugin method and waits for its answer: the resolved data, or {"error": message}. */
    public JSObject call(String plugin, String method, JSObject data) {
        String id = "c" + ids.incrementAndGet();
        bridge.callPluginMethod(plugin, method, new PluginCall(this, plugin, id, method, data));
        if (!await(() -> answers.containsKey(id), 10_000)) throw new AssertionError(plugin + "." + method + " gave no answer");
        return answers.remove(id);
    }

    public JSObject call(String plugin, String method) {
        return call(plugin, method, new JSObject());
    }

    /** Listens to a plugin event, as the page's addListener does. */
    public void listen(String plugin, String event) {
        bridge.callPluginMethod(plugin, "addListener",
            new PluginCall(this, plugin, "e:" + event + ":" + ids.incrementAndGet(), "addListener",
                new JSObject().put("eventName", event)));
        // Plugin methods run in order: an answered call means the listener is in.
        call(plugin, "checkPermissions");
    }

    /** Whether an event of that name has been heard. */
    public boolean heard(String event) {
        for (String e : events) if (e.startsWith(event + " ")) return true;
        return false;
    }

    @Override
    public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
        String id = call.getCallbackId();
        try {
            if (id.startsWith("e:")) {
                if (ok != null) events.add(id.split(":")[1] + " " + ok);
            } else if (error != null) {
                answers.put(id, new JSObject().put("error", new JSObject(error.toString()).optString("message")));
            } else {
                answers.put(id, ok == null ? new JSObject() : new JSObject(ok.toString()));
            }
        } catch (Exception bad) {
            answers.put(id, new JSObject().put("error", String.valueOf(bad)));
        }
        if (!call.isKeptAlive()) call.release(bridge);
    }
}
