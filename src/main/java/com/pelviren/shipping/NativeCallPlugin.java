/*
 * Bridges the web page to native call, notification and background-refresh code. Most plugin
 * methods read their arguments from the PluginCall, switch to the UI thread, call static helpers
 * such as CallCore, CallMedia, CallCover or BgRefresh, and then resolve with a JSObject. In load
 * the plugin registers itself as CallCore.events, so core events reach the page through
 * notifyListeners. Shared state such as the speaker flag and the pending call lives in those
 * static helpers, not in this class.
 */
package com.pelviren.shipping;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Capacitor bridge exposing the native call, notification and background features to the page.
 */
@CapacitorPlugin(name = "NativeCall")
public class NativeCallPlugin extends Plugin implements CallCore.Events {

    @Override
    public void load() {
        // Registers this plugin as the event sink before the startup helpers run, so any event
        // they send through CallCore.events finds a listener.
        CallCore.events = this;
        CallCore.retryForget(getContext());
        BgRefresh.chatChannel(getContext());
        CallMedia.install(getActivity());
    }

    @Override
    protected void handleOnDestroy() {
        // The identity check keeps a destroyed older instance from clearing the sink after a newer
        // instance has already replaced it.
        if (CallCore.events == this) CallCore.events = null;
    }

    @Override
    protected void handleOnResume() {
        // Retries on every resume as well as once at load.
        CallCore.retryForget(getContext());
    }

    // ─── Core → JS ────────────────────────────────────────────────────────────

    @Override
    public void onCallEvent(String event, JSObject data) {
        notifyListeners(event, data);
    }

    @Override
    public void onCallEventKept(String event, JSObject data) {
        // Capacitor's retain flag holds the event for listeners added later if none is registered
        // yet, so the page does not miss it while it is still loading.
        notifyListeners(event, data, true);
    }

    // ─── Auth ─────────────────────────────────────────────────────────────────

    @PluginMethod
    public void setAuth(PluginCall call) {
        // Runs on the calling thread without a UI hop, and any missing key is passed on as null.
        CallCore.setAuth(getContext(), call.getString("key"), call.getString("base"), call.getString("lang"));
        call.resolve();
    }

    @PluginMethod
    public void clearAuth(PluginCall call) {
        getActivity().runOnUiThread(() -> { CallCore.clearAuth(getContext()); call.resolve(); });
    }

    // ─── Calls ────────────────────────────────────────────────────────────────

    @PluginMethod
    public void callStarted(PluginCall call) {
        // A missing "call" becomes id 0, which is passed on unchanged.
        final int id = call.getInt("call", 0);
        // getBoolean can return null, and Boolean.TRUE.equals turns that into false.
        final boolean video = Boolean.TRUE.equals(call.getBoolean("video", false));
        getActivity().runOnUiThread(() -> {
            JSObject r = new JSObject();
            // A call ended on the cover resolves {speaker:false, gone:true} with no "muted" key,
            // and a started call resolves the current speaker state and the muted flag for that
            // id.
            if (CallCore.endedOnCover(id)) {
                // The call was already ended on the cover; refuse to start it.
                CallCore.refuseStart(getContext(), id);
                r.put("speaker", false);
                r.put("gone", true);
                call.resolve(r);
                return;
            }
            CallCore.callStarted(getContext(), id, video);
            r.put("speaker", CallCore.speaker);
            // The muted flag is read only after callStarted has run.
            r.put("muted", CallCover.takeMuted(id));
            call.resolve(r);
        });
    }

    @PluginMethod
    public void callEnded(PluginCall call) {
        final int id = call.getInt("call", 0);
        getActivity().runOnUiThread(() -> { CallCore.callEnded(getContext(), id); call.resolve(); });
    }

    @PluginMethod
    public void setSpeaker(PluginCall call) {
        final boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        getActivity().runOnUiThread(() -> {
            JSObject r = new JSObject();
            r.put("speaker", CallCore.setSpeaker(getContext(), on));
            call.resolve(r);
        });
    }

    @PluginMethod
    public void callMedia(PluginCall call) {
        final int id = call.getInt("call", 0);
        final boolean camera = Boolean.TRUE.equals(call.getBoolean("camera", false));
        final boolean muted = Boolean.TRUE.equals(call.getBoolean("muted", false));
        final boolean pip = Boolean.TRUE.equals(call.getBoolean("pip", false));
        getActivity().runOnUiThread(() -> {
            CallMedia.set(getContext(), id, camera, muted, pip);
            JSObject r = new JSObject();
            // This reports whether picture-in-picture is supported, not the requested pip value
            // echoed back.
            r.put("pip", CallMedia.supported(getContext()));
            call.resolve(r);
        });
    }

    @PluginMethod
    public void pageStarted(PluginCall call) {
        getActivity().runOnUiThread(() -> { CallCore.pageStarted(getContext()); call.resolve(); });
    }

    @PluginMethod
    public void setBadge(PluginCall call) {
        // Badges are not supported; always report that none was set.
        JSObject r = new JSObject();
        r.put("set", false);
        call.resolve(r);
    }

    @PluginMethod
    public void openFullScreenSettings(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // The full-screen grant page first, the background settings page as fallback.
            JSObject r = new JSObject();
            // There are three outcomes: the grant page opens {opened:true, page:true}, the
            // fallback opens {opened:true, page:false}, or both fail {opened:false, page:false}.
            // ActivityNotFoundException is a RuntimeException, so a missing settings screen lands
            // in the catch.
            try {
                getActivity().startActivity(CallService.fullScreenSettings(getContext()));
                r.put("opened", true);
                r.put("page", true);
            } catch (RuntimeException e) {
                r.put("page", false);
                try {
                    getActivity().startActivity(BgRefresh.settingsIntent(getContext()));
                    r.put("opened", true);
                } catch (RuntimeException e2) {
                    r.put("opened", false);
                }
            }
            call.resolve(r);
        });
    }

    @PluginMethod
    public void takePending(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            JSObject r = new JSObject();
            JSObject pending = CallCore.takePending();
            // If nothing is pending the key is left out, so the page sees the field as absent
            // rather than null.
            if (pending != null) r.put("pending", pending);
            call.resolve(r);
        });
    }

    @PluginMethod
    public void takePrefetch(PluginCall call) {
        // Resolves directly with the BgRefresh result, without switching to the UI thread.
        call.resolve(BgRefresh.take(getContext()));
    }

    @PluginMethod
    public void backgroundStatus(PluginCall call) {
        call.resolve(BgRefresh.status(getContext()));
    }

    @PluginMethod
    public void clearPending(PluginCall call) {
        final int id = call.getInt("call", 0);
        getActivity().runOnUiThread(() -> { CallCore.clearPending(id); call.resolve(); });
    }

    @PluginMethod
    public void clearChat(PluginCall call) {
        String type = call.getString("type");
        // The id is turned into a string, so a missing id becomes "0" and the clear is skipped, as
        // it is for a null type. For example, {type:"x", id:12} clears id "12".
        String id = String.valueOf(call.getInt("id", 0));
        if (type != null && !"0".equals(id)) {
            ChatNotify.clear(getContext(), type, id);
        }
        call.resolve();
    }

    // ─── OEM background refresh ───────────────────────────────────────────────

    @PluginMethod
    public void openBackgroundSettings(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            JSObject r = new JSObject();
            try {
                getActivity().startActivity(BgRefresh.settingsIntent(getContext()));
                r.put("opened", true);
            } catch (RuntimeException e) {
                r.put("opened", false);
            }
            call.resolve(r);
        });
    }

    @PluginMethod
    public void getInfo(PluginCall call) {
        // Answers even when the push token cannot be fetched.
        try {
            // getToken is asynchronous, so the call is resolved later inside the completion
            // listener rather than on return.
            FirebaseMessaging.getInstance()
                .getToken()
                .addOnCompleteListener(task -> {
                    String token = "";
                    // A failed task leaves the token empty, and the page still gets an answer.
                    if (task.isSuccessful()) token = task.getResult();
                    info(call, token);
                });
        } catch (RuntimeException e) {
            // An exception thrown while requesting the token resolves at once with an empty token.
            info(call, "");
        }
    }

    private void info(PluginCall call, String token) {
        JSObject r = new JSObject();
        r.put("ready", true);
        r.put("platform", "android");
        // A successful task can still give a null result, which is turned into an empty string.
        r.put("token", token == null ? "" : token);
        r.put("hasKey", CallCore.hasKey(getContext()));
        r.put("keyHash", CallCore.keyHash(getContext()));
        // Notification and full-screen permissions are checked live each time, while the flags
        // that follow are fixed true capability markers.
        r.put("notifications", NotificationManagerCompat.from(getContext()).areNotificationsEnabled());
        r.put("fullScreen", CallService.fullScreenAllowed(getContext()));
        r.put("fullScreenAsk", true);
        r.put("bg", true);
        r.put("reply", true);
        r.put("ring", true);
        r.put("route", true);
        r.put("cover", true);
        call.resolve(r);
    }
}
