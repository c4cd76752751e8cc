/*
 * Holds the process-wide state for at most one service ring, one self-polling "plain" ring and one
 * live call, and moves them between states. A call push becomes one of three things: a page event,
 * a ring run by the foreground call service, or a plain ring that polls for itself when the
 * service cannot start or a call is already live. Ring and call states are confirmed by POSTing to
 * the server for each call and action. That network work runs on two executors, and every
 * completion is posted back to the main looper, where it reads and changes the shared statics. The
 * device key is stored sealed with an Android Keystore AES-GCM key. Clearing it keeps a sealed
 * copy until the server confirms it has forgotten the key. The audio route is tracked in speaker
 * and kind and reported to the page only when it changes.
 */
package com.pelviren.shipping;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.core.app.NotificationManagerCompat;

import com.getcapacitor.JSObject;

import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

/**
 * Incoming and live call state shared by the call service, the cover and the page.
 * Ring and call states are confirmed against {@code …/native/{call}/state}.
 */
final class CallCore {

    /**
     * An unanswered ring ends once this long has passed since Ring.at. Both poll and pollPlain
     * check it before asking the server.
     */
    static final long RING_MS = 45_000;
    /**
     * An answered ring ends once this long has passed since answeredAt, unless callStarted has
     * already taken it over for the live call.
     */
    static final long GRACE_MS = 50_000;
    /**
     * How long hangup and endFromCover wait for the page before calling endLive themselves.
     * endLive ignores the call if it is no longer live by then.
     */
    static final long HANGUP_WAIT_MS = 3_000;
    /**
     * Delay between rounds of pollPlain for a ring that has no service running it.
     */
    static final long POLL_MS = 2_500;
    /**
     * Delay after setSpeaker before routeCheck reads back the route the device actually chose.
     */
    static final long ROUTE_CHECK_MS = 700;

    /**
     * answerFromIntent ignores intents with any other action.
     */
    static final String ANSWER_ACTION = "com.pelviren.shipping.call.ANSWER";
    static final String EXTRA_CALL = "call";
    static final String EXTRA_ROOM = "room";
    static final String EXTRA_NAME = "name";
    /**
     * Carries the ring's random nonce, which answerFromIntent compares with the nonce of the
     * current ring.
     */
    static final String EXTRA_NONCE = "nonce";

    /**
     * allowed needs an exact host match against this set, so subdomains of these hosts are
     * refused.
     */
    private static final Set<String> HOSTS = new HashSet<>(Arrays.asList(
        "app.shipping.example", "shipment.shipping.example",
        "test.shipping.example", "jp.shipping.example", "sg.shipping.example"));

    /**
     * Listener set by the page. onCallEventKept defaults to onCallEvent; emitKept uses it for
     * hangups from the cover and for refused starts, so an implementer can treat those separately.
     */
    interface Events {
        void onCallEvent(String event, JSObject detail);
        default void onCallEventKept(String event, JSObject detail) {
            onCallEvent(event, detail);
        }
    }

    /** One ring. */
    static final class Ring {
        /**
         * Server call id. Ring lookups throughout the file compare against this field.
         */
        final int call;
        final int room;
        final String name;
        /**
         * Fresh for each ring, so an answer intent built for an earlier ring of the same call id
         * no longer matches.
         */
        final String nonce = UUID.randomUUID().toString();
        /**
         * Taken from elapsedRealtime, a monotonic clock that wall-clock changes do not move.
         * RING_MS is measured from here.
         */
        final long at = SystemClock.elapsedRealtime();
        boolean answered;
        /**
         * Set by answer. GRACE_MS is measured from here.
         */
        long answeredAt;
        /**
         * True while an answer request is in flight, so sendAnswer never sends two at once.
         */
        boolean sending;
        /**
         * Set for a ring that arrived during a live call. endLive may start it ringing once that
         * call ends.
         */
        boolean waiting;
        /**
         * True while a pollPlain loop is scheduled for this ring.
         */
        boolean watched;
        boolean video;
        Ring(int call, int room, String name) {
            this.call = call;
            this.room = room;
            this.name = name;
        }
    }

    /** Receiver of call events for the page. */
    static volatile Events events;
    /**
     * Whether the speaker is the current route; kind names the route that is told to the page.
     */
    static boolean speaker;
    static String kind = "earpiece";
    /**
     * Id of the call the page runs, or 0 when none. Ids of 0 or less mean no call everywhere in
     * this file.
     */
    static int live;

    // Ring shown without the call service; it polls its own state.
    static Ring plain;
    // Calls ended from the cover, oldest first; bounded to the last 20.
    private static final java.util.LinkedHashMap<Integer, Long> coverEnded =
        new java.util.LinkedHashMap<>();

    // Calls known to be over; bounded to the last 30.
    private static final ArrayDeque<Integer> over = new ArrayDeque<>();

    /**
     * Every request completion and every delayed step runs on this handler.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * One thread, so state polls run one after another and never queue behind answer, decline or
     * forget requests.
     */
    private static final ExecutorService polls = Executors.newSingleThreadExecutor();
    /**
     * Runs answer, decline and forget requests.
     */
    private static final ExecutorService actions = Executors.newFixedThreadPool(2);
    /**
     * Ensures at most one forget request is in flight.
     */
    private static final AtomicBoolean forgetting = new AtomicBoolean();

    private static volatile boolean foreground;

    /**
     * Set while a state request from ask is outstanding; it is cleared in that request's
     * completion.
     */
    private static boolean asking;
    // Which call is answered, so answeredName() never speaks a stale name.
    private static int answeredCall;
    private static String answeredName = "";

    /**
     * Counts poll calls. A live call with no ring is only polled on every fourth tick.
     */
    private static int ticks;

    // Answered call kept for the page to pick up.
    private static JSObject pending;
    /**
     * When pending was stored. takePending drops it 90 seconds after this.
     */
    private static long pendingAt;

    // Last route told to the page.
    private static String told;

    private static final String PREFS = "tnc_call";
    private static final String ALIAS = "tnc_call_device";

    /**
     * Not instantiable; all state is static.
     */
    private CallCore() {}

    /** Only https URLs on the known hosts, without a port or user info. */
    static boolean allowed(String url) {
        // A malformed or null URL throws and yields false. getPort is -1 only when no port was
        // written, so even an explicit :443 is refused.
        try {
            URL u = new URL(url);
            return "https".equals(u.getProtocol()) && u.getPort() == -1
                && u.getUserInfo() == null && HOSTS.contains(u.getHost());
        } catch (Exception bad) {
            return false;
        }
    }

    /** The stored server base, if it is still on the allowlist. */
    static String deviceBase(Context context) {
        // The allowlist is checked again on read, so a stored base that no longer passes reads as
        // null.
        String b = prefs(context).getString("base", null);
        return b == null || !allowed(b) ? null : b;
    }

    static String deviceKey(Context context) {
        return readKey(context.getApplicationContext());
    }

    static boolean hasKey(Context context) {
        return readKey(context) != null;
    }

    /**
     * Returns an empty string when no key can be read; otherwise CallRules.sha256 of the key.
     */
    static String keyHash(Context context) {
        String key = readKey(context);
        if (key == null) return "";
        return CallRules.sha256(key);
    }

    /** The stored UI language, "my" by default. */
    static String lang(Context context) {
        return prefs(context).getString("lang", "my");
    }

    /** Stores the device key, the server base and the language. */
    static void setAuth(Context context, String key, String base, String lang) {
        // A null or empty key leaves any stored key as it was. A base that fails allowed, or a
        // language CallStrings does not have, is silently skipped.
        if (key != null && !key.isEmpty()) writeKey(context, key);
        SharedPreferences.Editor e = prefs(context).edit();
        if (base != null && allowed(base)) e.putString("base", base);
        if (lang != null && CallStrings.has(lang)) e.putString("lang", lang);
        e.apply();
        // Background refresh is scheduled whenever a key can be read after this call, including a
        // key stored earlier.
        if (hasKey(context)) BgRefresh.schedule(context);
    }

    static void setForeground(boolean isForeground) {
        foreground = isForeground;
    }

    // -- Accepted key at rest ----------------------------------------------
    //
    // The key is stored sealed with an AES-GCM key held in the Android
    // Keystore. A key that cannot be decrypted reads as no key at all.

    private static void writeKey(Context context, String key) {
        // The ciphertext goes under "k" and its IV under "i". unseal reads the same pair.
        seal(context, key, "k", "i");
    }

    private static String readKey(Context context) {
        return unseal(context, "k", "i");
    }

    private static void seal(Context context, String secret, String kCipher, String kIv) {
        try {
            // Init is given no IV, so the cipher produces a fresh one for each seal. That IV is
            // stored beside the ciphertext.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secret());
            byte[] wrapped = cipher.doFinal(secret.getBytes(StandardCharsets.UTF_8));
            prefs(context).edit()
                .putString(kCipher, Base64.encodeToString(wrapped, Base64.NO_WRAP))
                .putString(kIv, Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                .apply();
        } catch (Exception keystoreUnavailable) {
            // Keep nothing rather than an unsealed key.
            prefs(context).edit().remove(kCipher).remove(kIv).apply();
        }
    }

    private static String unseal(Context context, String kCipher, String kIv) {
        SharedPreferences prefs = prefs(context);
        String box = prefs.getString(kCipher, null);
        String iv = prefs.getString(kIv, null);
        // Returns null if either half is missing.
        if (box == null || iv == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Uses a 128-bit tag. A changed ciphertext or IV, or a Keystore key that was
            // recreated, fails doFinal and reads as no key.
            cipher.init(Cipher.DECRYPT_MODE, secret(),
                new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            byte[] clear = cipher.doFinal(Base64.decode(box, Base64.NO_WRAP));
            return new String(clear, StandardCharsets.UTF_8);
        } catch (Exception tampered) {
            return null;
        }
    }

    /** Seals bytes as: IV length, IV, ciphertext. */
    static byte[] sealBytes(byte[] clear) throws Exception {
        // Layout: out[0] is the IV length, then the IV, then the ciphertext with its tag. For
        // example, a 12-byte IV and a 20-byte box give 33 bytes, with the IV at 1..12 and the box
        // at 13..32. The length must fit in one byte.
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secret());
        byte[] iv = cipher.getIV();
        byte[] box = cipher.doFinal(clear);
        byte[] out = new byte[iv.length + 1 + box.length];
        out[0] = (byte) iv.length;
        System.arraycopy(iv, 0, out, 1, iv.length);
        System.arraycopy(box, 0, out, iv.length + 1, box.length);
        return out;
    }

    /** Opens bytes made by {@link #sealBytes}. */
    static byte[] openBytes(byte[] sealed) throws Exception {
        // The mask reads the length byte as unsigned. In the example above, byte 0 is 12, so the
        // IV is bytes 1..12 and doFinal reads 33-1-12 = 20 bytes from offset 13. Short or
        // malformed input throws to the caller.
        int ivLength = sealed[0] & 0xff;
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, secret(),
            new GCMParameterSpec(128, Arrays.copyOfRange(sealed, 1, ivLength + 1)));
        return cipher.doFinal(sealed, ivLength + 1, sealed.length - 1 - ivLength);
    }

    /**
     * Loads the Keystore on each call. The first use creates an AES-GCM key under ALIAS, and later
     * calls return that same key.
     */
    private static SecretKey secret() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        if (keyStore.containsAlias(ALIAS)) {
            return ((KeyStore.SecretKeyEntry) keyStore.getEntry(ALIAS, null)).getSecretKey();
        }
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build());
        return generator.generateKey();
    }

    private static SharedPreferences prefs(Context context) {
        // Uses the application context so the same private preferences file is reached from any
        // context.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // -- Forgetting a device key --

    private static void keepForget(Context context) {
        // Copies the current key, sealed again under "fk"/"fi", and its base under "fb". It does
        // nothing unless both are present and the base is allowed. It must run before clearAuth
        // removes "k", "i" and "base".
        String key = readKey(context);
        String base = prefs(context).getString("base", null);
        if (key == null || base == null || !allowed(base)) return;
        seal(context, key, "fk", "fi");
        prefs(context).edit().putString("fb", base).apply();
    }

    private static void dropForget(Context context) {
        prefs(context).edit().remove("fk").remove("fi").remove("fb").apply();
    }

    /** Tells the server to forget the kept key; the record goes once it has. */
    static void retryForget(Context context) {
        // Returns early when no forget record exists. A record that can't be unsealed, or that has
        // no allowed base, is dropped without contacting the server.
        Context app = context.getApplicationContext();
        if (!prefs(app).contains("fk")) return;
        String key = unseal(app, "fk", "fi");
        String base = prefs(app).getString("fb", null);
        if (key == null || base == null || !allowed(base)) {
            dropForget(app);
            return;
        }
        // A second call made while a request is in flight just returns; the record stays for a
        // later call.
        if (!forgetting.compareAndSet(false, true)) return;
        actions.execute(() -> {
            try {
                // The record is dropped only on a 200 reply and only if the stored key still
                // equals the one sent. Any other reply keeps it for the next retry, and a key kept
                // again meanwhile is not lost.
                if (post(base + "/team/calls/native/forget", key).code == 200
                    && key.equals(unseal(app, "fk", "fi"))) {
                    dropForget(app);
                }
            } finally {
                // Cleared in finally so a failed request still allows a later retry.
                forgetting.set(false);
            }
        });
    }

    // -- Ring lifecycle --

    static Ring current() {
        // A service ring takes priority over a plain ring.
        return ring != null ? ring : plain;
    }

    // The ring the call service runs.
    static Ring ring;

    static boolean inForeground() {
        return foreground;
    }

    static void emit(String event, JSObject detail) {
        // Reads the volatile once, so a listener cleared between the check and the call is not
        // dereferenced.
        Events listener = events;
        if (listener != null) listener.onCallEvent(event, detail);
    }

    private static void emitKept(String event, JSObject detail) {
        Events listener = events;
        if (listener != null) listener.onCallEventKept(event, detail);
    }

    /** The page started this call: it takes over from any ring for it. */
    static void callStarted(Context context, int callId, boolean video) {
        // The route is chosen only when a different call becomes live, so a repeated start for the
        // same id keeps the user's speaker choice. Clearing told makes the next tellRoute report
        // the route.
        if (live != callId) {
            // Pick the starting route once per call.
            AudioManager am = ContextCompat.getSystemService(
                context, AudioManager.class);
            speaker = CallRules.startOnSpeaker(video, headset(am) != null);
            kind = speaker ? "speaker" : "earpiece";
            told = null;
        }
        live = callId;
        // Drops the stored answer for this call and tells the cover it was taken.
        clearPending(callId);
        // A ring for this call, from either the service or a plain notification, is closed because
        // the page now owns the call.
        if (ring != null && ring.call == callId) {
            ring = null;
            IncomingCallActivity.close();
        }
        if (plain != null && plain.call == callId) {
            plain = null;
            IncomingCallActivity.close();
            CallService.cancelPlain(context);
        }
        try {
            ContextCompat.startForegroundService(context, new Intent(context, CallService.class)
                .setAction(CallService.IN_CALL));
        } catch (RuntimeException notPermitted) {
            // The service start may be refused; the call goes on without it.
        }
        CallMedia.started();
        CallCover.sync();
    }

    /** Asks the page to hang up, and ends the call here if it has not by then. */
    static void hangup(Context context) {
        // With no live call, only the service is stopped.
        int id = live;
        if (id == 0) { CallService.stop(context); return; }
        Context app = context.getApplicationContext();
        emit("hangup", ids(id, 0));
        // With no page listening, nobody else will end the call, so it is ended now. Otherwise the
        // page gets HANGUP_WAIT_MS first.
        if (events == null) { endLive(app, id); return; }
        main.postDelayed(() -> endLive(app, id), HANGUP_WAIT_MS);
    }

    /** The cover ended this call: tell the page and retire it here. */
    static void endFromCover(Context context, int callId) {
        if (callId <= 0) return;
        // Removing before putting moves the id to the newest position in insertion order. The loop
        // then evicts from the oldest end until 20 remain.
        coverEnded.remove(callId);
        coverEnded.put(callId, SystemClock.elapsedRealtime());
        while (coverEnded.size() > 20) coverEnded.remove(coverEnded.keySet().iterator().next());
        // A live call is handled like hangup, but through emitKept.
        if (live == callId) {
            Context app = context.getApplicationContext();
            emitKept("hangup", ids(callId, 0));
            if (events == null) { endLive(app, callId); return; }
            main.postDelayed(() -> endLive(app, callId), HANGUP_WAIT_MS);
            return;
        }
        // A call that is not live is declined, and any stored answer for it is dropped.
        emitKept("hangup", ids(callId, 0));
        decline(context, callId);
        if (pending != null && pending.optInt("call") == callId) pending = null;
        CallCover.sync();
    }

    /**
     * Only forwards the choice to the page; no audio state changes here.
     */
    static void muteFromCover(int callId, boolean muted) {
        JSObject data = new JSObject();
        data.put("call", callId);
        data.put("muted", muted);
        emit("mute", data);
    }

    static void refuseStart(Context context, int callId) {
        // The page gets a kept hangup, then the call is retired quietly.
        emitKept("hangup", ids(callId, 0));
        callEnded(context, callId);
    }

    /** A fresh page has no call: end any call still held here. */
    static void pageStarted(Context context) {
        // Any call still live is left over from an earlier page and is ended.
        if (live != 0) endLive(context.getApplicationContext(), live);
    }

    // -- Resolution --

    interface Done { void run(int code, String state); }

    private static final class Reply { int code; String state; }

    /**
     * The key and base are read on the worker thread. If either is missing or the base is not
     * allowed, no request is made and done still runs.
     */
    private static void request(Context context, int callId, String action, Done done) {
        Context app = context.getApplicationContext();
        // State polls get their own thread so they never wait behind actions.
        ExecutorService lane = "state".equals(action) ? polls : actions;
        lane.execute(() -> {
            String key = readKey(app);
            String base = prefs(app).getString("base", null);
            Reply out = key != null && base != null && allowed(base)
                ? post(base + "/team/calls/native/" + callId + "/" + action, key)
                : new Reply();
            // Completion always lands on the main thread.
            main.post(() -> done.run(out.code, out.state));
        });
    }

    /**
     * Redirects are not followed, so a 3xx comes back as its code. The body is always "{}", and
     * the device key travels only in the header.
     */
    private static Reply post(String url, String key) {
        HttpURLConnection conn = null;
        Reply out = new Reply();
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(7000); conn.setReadTimeout(7000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("X-Call-Device", key);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(true);
            try (OutputStream body = conn.getOutputStream()) {
                body.write("{}".getBytes(StandardCharsets.UTF_8));
            }
            out.code = conn.getResponseCode();
            if (out.code == 200) {
                try (InputStream in = conn.getInputStream()) {
                    ByteArrayOutputStream all = new ByteArrayOutputStream();
                    byte[] part = new byte[512];
                    int n;
                    while ((n = in.read(part)) > 0 && all.size() < 4096) all.write(part, 0, n);
                    // state is null when the key is absent. Non-JSON throws and leaves the code
                    // set but the state null.
                    out.state = new JSONObject(all.toString("UTF-8")).optString("state", null);
                }
            }
        } catch (Exception unknown) {
            // Unknown = keep waiting; RING_MS ends the call.
        } finally {
            if (conn != null) conn.disconnect();
        }
        return out;
    }

    /** One status request at a time. */
    private static void ask(Context context, int callId) {
        // While a request is outstanding, further calls return without asking.
        if (asking) return;
        asking = true;
        Context app = context.getApplicationContext();
        request(context, callId, "state", (code, state) -> {
            asking = false;
            // Whether the call is the ring or the live call is decided when the reply arrives, not
            // when it was sent.
            boolean forRing = ring != null && ring.call == callId;
            if (!forRing && live != callId) return;   // nothing in progress
            if (!forRing) {
                // For a live call, CallRules.liveCallOver decides from the code, the state and
                // whether a page is listening.
                if (CallRules.liveCallOver(code, state, events != null)) over(app, callId);
                return;
            }
            if (code == 401 || code == 404) { over(app, callId); return; }
            // Unknown (timeout/5xx): keep it ringing; RING_MS & the grace period bound it.
            if (code != 200 || state == null) return;
            // An answered ring that the server still shows as "ring" gets its answer resent.
            // "answering" and "in" keep it; any other state ends it.
            if (ring.answered) {
                if ("ring".equals(state)) sendAnswer(app, ring);
                else if (!"answering".equals(state) && !"in".equals(state))
                    endRing(app, ring, true);
            } else if (!"ring".equals(state)) {
                endRing(app, ring, true);
            }
        });
    }

    /** The call is over: retire it quietly. */
    static void callEnded(Context context, int callId) {
        // Retires the call without telling the page, then marks it over so a late push for it is
        // ignored.
        if (ring != null && ring.call == callId) endRing(context, ring, false);
        if (plain != null && plain.call == callId) endPlain(context, plain, false);
        markOver(callId);
        endLive(context, callId);
    }

    private static void over(Context context, int callId) {
        // Unlike callEnded, this tells the page the call ended.
        if (ring != null && ring.call == callId) endRing(context, ring, true);
        if (live == callId) { endLive(context, callId); emit("ended", ids(callId, 0)); }
    }

    static void poll(Context context) {
        ticks++;
        long now = SystemClock.elapsedRealtime();
        // While a ring exists, its timeouts and state come first and the live call is not polled.
        if (ring != null) {
            if (!ring.answered && now - ring.at >= RING_MS) { endRing(context, ring, true); return; }
            if (ring.answered && now - ring.answeredAt >= GRACE_MS) { endRing(context, ring, true); return; }
            ask(context, ring.call);
            return;
        }
        // A live call needs little polling — only to catch a remote hangup.
        if (live != 0 && ticks % 4 == 0) ask(context, live);
    }

    // User answered the ring.
    static void answer(Context context) {
        Ring r = current();
        // Repeated answers for the same ring are ignored.
        if (r == null || r.answered) return;
        r.answered = true;
        r.answeredAt = SystemClock.elapsedRealtime();
        answeredCall = r.call;
        answeredName = r.name != null ? r.name : "";
        // The stored answer is the same object emitted below and returned by takePending. The
        // video flag is added to it after it is stored.
        keepPending(r.call, r.room, r.name);
        if (r.video) pending.put("video", true);
        sendAnswer(context, r);
        // A service ring updates the service; a plain ring removes its notification instead.
        if (r == ring) CallService.refresh(context); else CallService.cancelPlain(context);
        emit("answered", pending);
    }

    /** The answered caller's name for {@code callId}, or the app name. */
    static String answeredName(int callId) {
        // Falls back to the app name when the id is 0 or is not the answered call, or when no name
        // was kept.
        if (callId == 0 || callId != answeredCall || answeredName.isEmpty()) return "Example Cargo";
        return answeredName;
    }

    private static void sendAnswer(Context context, Ring r) {
        if (r.sending) return;
        r.sending = true;
        // sending is cleared whatever the outcome. ask resends if the server still shows the ring.
        request(context, r.call, "answer", (code, state) -> r.sending = false);
    }

    // -- Start / end (single owners of each transition) --

    static void endRing(Context context, Ring r, boolean notifyPage) {
        // Only the first caller with this ring acts, so ending twice is harmless.
        if (ring != r) return;   // another owner already moved this ring on
        ring = null;
        markOver(r.call);
        if (pending != null && pending.optInt("call") == r.call) pending = null;
        IncomingCallActivity.close();
        if (notifyPage) emit("ended", ids(r.call, 0));
        // The service keeps running only while a call is live.
        if (live == 0) CallService.stop(context); else CallService.refresh(context);
        CallCover.sync();
    }

    private static void endLive(Context context, int callId) {
        // A stale id, such as from a delayed hangup after the call already ended, does nothing.
        if (live != callId) return;
        live = 0;
        markOver(callId);
        CallMedia.ended(callId);
        told = null;
        // The communication device is cleared only on Android 12 and later, and only when no call
        // service is running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !CallService.isRunning()) {
            try {
                AudioManager am = ContextCompat.getSystemService(
                    context, AudioManager.class);
                // Release the route once no service holds it.
                if (am != null) am.clearCommunicationDevice();
            } catch (RuntimeException cannotRelease) { /* device already gone */ }
        }
        // A waiting ring may ring now that the call is over.
        Ring deferred = plain;
        // CallRules.waitingRingsNow decides from whether a service ring exists, whether the
        // deferred ring has been answered and whether the app is in the foreground.
        if (deferred != null && deferred.waiting
            && CallRules.waitingRingsNow(
                ring != null, true,
                deferred.answered, foreground)) {
            deferred.waiting = false;
            CallService.cancelPlain(context);
            // A running service takes the ring over instead of a second notification.
            if (CallService.isRunning()) {
                plain = null;
                ring = deferred;
            } else {
                CallService.plainRing(context, deferred);
            }
        }
        if (ring != null) CallService.refresh(context);
        if (ring == null) CallService.stop(context);
        CallCover.sync();
    }

    static void decline(Context context, int callId) {
        Ring active = ring;
        // An id of 0 or less means the current service ring.
        if (active != null && callId <= 0) {
            callId = active.call;
        }
        if (callId <= 0) return;
        // Marked over before the request, so a push for this call arriving meanwhile is dropped.
        markOver(callId);
        request(context, callId, "decline", (code, state) -> {});
        // Plain and service rings are checked separately; each one found emits its own "declined".
        if (plain != null && plain.call == callId) {
            endPlain(context, plain, false);
            emit("declined", ids(callId, 0));
        }
        if (active != null && active.call == callId) {
            ring = null;
            if (pending != null && pending.optInt("call") == callId) pending = null;
            IncomingCallActivity.close();
            emit("declined", ids(callId, 0));
        }
        if (live == 0) CallService.stop(context); else CallService.refresh(context);
    }

    private static void endPlain(Context context, Ring r, boolean notifyPage) {
        // Same identity guard as endRing. It also removes the plain notification.
        if (plain != r) return;
        plain = null;
        markOver(r.call);
        if (pending != null && pending.optInt("call") == r.call) pending = null;
        IncomingCallActivity.close();
        CallService.cancelPlain(context);
        if (notifyPage) emit("ended", ids(r.call, 0));
        CallCover.sync();
    }

    private static void markOver(int callId) {
        // Skips ids already present. The oldest are evicted past 30; contains is a linear scan
        // over at most 31 entries.
        if (over.contains(callId)) return;
        over.addLast(callId);
        while (over.size() > 30) over.removeFirst();
    }

    // -- Pushes --

    /** Hands a call push to the main thread and waits up to three seconds for it. */
    static void onPush(Context context, Map<String, String> data) {
        // Fields are parsed on the calling thread. A missing or non-numeric id becomes 0, and a
        // missing video flag counts as no video.
        Context app = context.getApplicationContext();
        int call = toInt(data.get("call"));
        int room = toInt(data.get("room"));
        String name = clean(data.get("name"));
        boolean video = "1".equals(data.get("video"));
        CountDownLatch done = new CountDownLatch(1);
        main.post(() -> {
            try { handlePush(app, call, room, name, video); } finally { done.countDown(); }
        });
        // Waits at most three seconds. On timeout the method returns while handlePush may still
        // run later on the main thread. An interrupt is re-flagged for the caller.
        try { done.await(3, java.util.concurrent.TimeUnit.SECONDS); }
        catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
    }

    private static void handlePush(Context context, int call, int room, String name, boolean video) {
        // A push that arrives with no device key retries the forget request instead of ringing.
        if (!hasKey(context)) { retryForget(context); return; }
        if (call <= 0 || room <= 0) return;
        // CallRules.onCallPush decides from whether the call is already over or live, foreground
        // state, notification permission and the current live, ring and plain state. 0 means
        // ignore and 1 means tell the page; any other value rings here.
        int decision = CallRules.onCallPush(
                over.contains(call) || live == call, foreground,
                NotificationManagerCompat.from(context).areNotificationsEnabled(),
                live, ring != null, plain != null);
        if (decision == 0) return;
        if (decision == 1) {
            emit("incoming", ids(call, room));
            return;
        }
        if (live == 0) {
            Ring incoming = new Ring(call, room, name);
            incoming.video = video;
            ring = incoming;
            try {
                ContextCompat.startForegroundService(context, new Intent(context, CallService.class)
                    .setAction(CallService.RING));
            } catch (RuntimeException refused) {
                // The service could not start: ring without it.
                ring = null;
                startPlain(context, incoming);
            }
            return;
        }
        // A call is live: this ring waits beside it and may take over in endLive.
        Ring second = new Ring(call, room, name);
        second.waiting = true;
        second.video = video;
        // It is watched only if CallService.callWaiting accepts the waiting ring.
        if (CallService.callWaiting(context, second)) watchPlain(context, second);
    }

    /** The no-service ring used when the foreground service cannot start. */
    static void startPlain(Context context, Ring r) {
        Context app = context.getApplicationContext();
        // Shows the notification, then starts the self-polling loop.
        CallService.plainRing(app, r);
        watchPlain(app, r);
    }

    private static void watchPlain(Context context, Ring r) {
        Context app = context.getApplicationContext();
        // plain is always replaced, but the loop is scheduled only once per ring. watched is reset
        // when the loop finds the ring replaced, so watching the same ring again restarts the
        // loop.
        plain = r;
        if (r.watched) return;
        r.watched = true;
        main.postDelayed(() -> pollPlain(app, r), POLL_MS);
    }

    /** The no-service ring has no owner running: it polls for itself. */
    private static void pollPlain(Context context, Ring r) {
        // The loop stops once this ring is no longer the plain ring.
        if (plain != r) { r.watched = false; return; }
        // An answered plain ring is not polled on the server. Only its grace period can end it.
        if (r.answered) {
            if (SystemClock.elapsedRealtime() - r.answeredAt >= GRACE_MS) {
                endPlain(context, r, true);
                return;
            }
            main.postDelayed(() -> pollPlain(context, r), POLL_MS);
            return;
        }
        // A waiting ring's RING_MS counts from when it was created, not from when it began
        // ringing.
        if (SystemClock.elapsedRealtime() - r.at >= RING_MS) {
            endPlain(context, r, true);
            return;
        }
        request(context, r.call, "state", (code, state) -> {
            if (plain != r) { r.watched = false; return; }
            // The answered check is repeated here because the ring may have been answered while
            // the request was in flight.
            boolean ended = !r.answered && (code == 401 || code == 404
                || (code == 200 && !"ring".equals(state)));
            if (ended) endPlain(context, r, true);
            else main.postDelayed(() -> pollPlain(context, r), POLL_MS);
        });
    }

    /** Drops the device key and every ring, and asks the server to forget the key. */
    static void clearAuth(Context context) {
        // The key is kept for forgetting before "k", "i" and "base" are removed; in the other
        // order there would be nothing left to keep.
        keepForget(context);
        prefs(context).edit().remove("k").remove("i").remove("base").apply();
        BgRefresh.clear(context);
        ChatNotify.clearAll(context);
        pending = null;
        // Rings end quietly, without page events.
        if (ring != null) endRing(context, ring, false);
        if (plain != null) endPlain(context, plain, false);
        retryForget(context);
    }

    /** Answers the ring named by an answer intent whose nonce matches. */
    static Ring answerFromIntent(Context context, Intent intent) {
        // Any other intent, or no intent, returns null without touching any ring.
        if (intent == null || !ANSWER_ACTION.equals(intent.getAction())) return null;
        int call = intent.getIntExtra(EXTRA_CALL, 0);
        String nonce = intent.getStringExtra(EXTRA_NONCE);
        // The answer action and nonce are stripped before any check, so the same intent can't
        // answer a second time.
        intent.setAction(Intent.ACTION_MAIN);
        intent.removeExtra(EXTRA_NONCE);
        Ring current = current();
        if (current == null || current.call != call || nonce == null) return null;
        byte[] supplied = nonce.getBytes(StandardCharsets.UTF_8);
        byte[] expected = current.nonce.getBytes(StandardCharsets.UTF_8);
        // MessageDigest.isEqual compares the nonces in time that does not depend on where they
        // differ.
        if (!MessageDigest.isEqual(supplied, expected)) return null;
        answer(context);
        return current;
    }

    static boolean holds(int callId) {
        if (callId <= 0) return false;
        // True for the live call, or for a ring of this call that has been answered.
        if (live == callId) return true;
        Ring a = ring;
        Ring b = plain;
        return (a != null && a.call == callId && a.answered)
            || (b != null && b.call == callId && b.answered);
    }

    static boolean endedOnCover(int callId) {
        // CallRules.endedOnCover judges the time elapsed since the cover ended the call; ids not
        // in the last 20 cover endings give false.
        Long at = coverEnded.get(callId);
        return at != null
            && CallRules.endedOnCover(SystemClock.elapsedRealtime() - at);
    }

    // -- Audio route --

    /** Turns the speaker on or off and returns whether it is on. */
    static boolean setSpeaker(Context context, boolean on) {
        Context app = context.getApplicationContext();
        AudioManager am = ContextCompat.getSystemService(context, AudioManager.class);
        AudioDeviceInfo chosen = null;
        // Clearing told makes the following tellRoute report the route even if it is unchanged.
        told = null;
        // Without an AudioManager, only the remembered state changes.
        if (am == null) {
            speaker = on;
            kind = on ? "speaker" : "earpiece";
            return on;
        }
        boolean routed = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioDeviceInfo target = null;
                // Android 12 and later route by device: the built-in speaker for on, or the
                // preferred headset for off.
                if (on) {
                    for (AudioDeviceInfo device : am.getAvailableCommunicationDevices()) {
                        if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                            target = device;
                            break;
                        }
                    }
                } else {
                    target = headset(am);
                }
                boolean set = false;
                if (target != null) {
                    try {
                        set = am.setCommunicationDevice(target);
                    } catch (RuntimeException refused) {
                        set = false;
                    }
                }
                // Turning the speaker off with no headset, or when the headset can't be set,
                // clears the device to the default route, which counts as routed.
                if (!on && !set) {
                    am.clearCommunicationDevice();
                    routed = true;
                } else {
                    routed = set;
                    chosen = target;
                }
            } else {
                am.setSpeakerphoneOn(on);
            }
        } catch (RuntimeException routeFailed) { /* read back what the device did */ }
        // A successful route on Android 12 or later is trusted as requested. Any other case reads
        // back what the device did.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && routed) {
            speaker = on;
            kind = on ? "speaker"
                : chosen != null ? CallRules.routeKind(chosen.getType())
                : "earpiece";
        } else {
            readRoute(am);
        }
        CallService.routeChanged();
        // Checks again after ROUTE_CHECK_MS, since the route the device settles on may differ from
        // the one just set.
        main.postDelayed(() -> routeCheck(app), ROUTE_CHECK_MS);
        return speaker;
    }

    /** Re-reads the route and tells the page when it changed. */
    static void routeCheck(Context context) {
        // Does nothing without a live call.
        if (live == 0) return;
        AudioManager am = ContextCompat.getSystemService(context, AudioManager.class);
        if (am == null) return;
        boolean wasSpeaker = speaker;
        String wasKind = kind;
        readRoute(am);
        // The service hears about it only on a real change. tellRoute ignores a route that was
        // already told.
        if (wasSpeaker != speaker || !wasKind.equals(kind)) CallService.routeChanged();
        tellRoute();
    }

    /** The communication device moved to {@code device}, or to an unknown one when null. */
    static void routeMoved(Context context, AudioDeviceInfo device) {
        if (live == 0) return;
        // A known device sets the route directly. A null device means the route is read back from
        // the AudioManager.
        if (device != null) {
            speaker = device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
            kind = CallRules.routeKind(device.getType());
        } else {
            AudioManager am = ContextCompat.getSystemService(context, AudioManager.class);
            if (am != null) readRoute(am);
        }
        CallService.routeChanged();
        tellRoute();
    }

    private static void readRoute(AudioManager am) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioDeviceInfo device = am.getCommunicationDevice();
                // On Android 12 and later, a null device keeps the last known route.
                if (device != null) {
                    speaker = device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
                    kind = CallRules.routeKind(device.getType());
                }
            } else {
                speaker = am.isSpeakerphoneOn();
                AudioDeviceInfo device = speaker ? null : headset(am);
                // Before Android 12, a Bluetooth SCO headset counts only while SCO audio is on;
                // otherwise the route reads as earpiece.
                boolean sco = device != null && device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
                kind = speaker ? "speaker"
                    : device != null && (!sco || am.isBluetoothScoOn()) ? CallRules.routeKind(device.getType())
                    : "earpiece";
            }
        } catch (RuntimeException unreadable) { /* keep the last known route */ }
    }

    /** The headset a call should use, or null. */
    private static AudioDeviceInfo headset(AudioManager am) {
        if (am == null) return null;
        try {
            AudioDeviceInfo[] outputs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            // On Android 12 and later the choices are the communication devices; earlier, all
            // outputs.
            AudioDeviceInfo[] choices = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? am.getAvailableCommunicationDevices().toArray(new AudioDeviceInfo[0])
                : outputs;
            int[] types = new int[choices.length];
            // Whether a SCO device also shows up as an A2DP output.
            boolean[] withA2dp = new boolean[choices.length];
            // Marks each SCO choice that also appears among outputs as A2DP from the same device.
            // CallRules.headsetPick then returns an index into choices, or a negative value for
            // none.
            for (int i = 0; i < choices.length; i++) {
                types[i] = choices[i].getType();
                if (types[i] != AudioDeviceInfo.TYPE_BLUETOOTH_SCO) continue;
                for (AudioDeviceInfo output : outputs) {
                    if (output.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
                        && sameDevice(choices[i], output)) {
                        withA2dp[i] = true;
                    }
                }
            }
            int pick = CallRules.headsetPick(types, withA2dp);
            return pick < 0 ? null : choices[pick];
        } catch (RuntimeException unreadable) {
            return null;
        }
    }

    private static boolean sameDevice(AudioDeviceInfo a, AudioDeviceInfo b) {
        // Before Android 9, addresses are not compared, so every pair counts as the same device.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return true;
        String first = a.getAddress();
        String second = b.getAddress();
        // A missing or empty address also counts as a match.
        return first == null || second == null || first.isEmpty() || second.isEmpty()
            || first.equals(second);
    }

    private static void tellRoute() {
        if (live == 0) return;
        // For example "12:true:speaker". The same key as the last one emitted is skipped.
        String state = live + ":" + speaker + ":" + kind;
        if (state.equals(told)) return;
        told = state;
        JSObject data = new JSObject();
        data.put("call", live);
        data.put("speaker", speaker);
        data.put("kind", kind);
        emit("route", data);
    }

    private static JSObject ids(int call, int room) {
        // room is left out when 0 or less, so ids(7, 0) gives only {"call": 7}.
        JSObject data = new JSObject(); data.put("call", call);
        if (room > 0) data.put("room", room);
        return data;
    }

    static void clearPending(int callId) {
        if (pending != null && pending.optInt("call") == callId) pending = null;
        // The cover is told the call was taken even when no stored answer matched.
        CallCover.taken(callId);
    }

    static JSObject takePending() {
        // The 90-second expiry is only checked here, when the answer is read.
        if (pending != null && SystemClock.elapsedRealtime() - pendingAt >= 90_000) pending = null;
        return pending;
    }

    private static void keepPending(int call, int room, String name) {
        JSObject data = ids(call, room);
        data.put("name", name);
        // Replaces any earlier stored answer, including one for a different call.
        pending = data;
        pendingAt = SystemClock.elapsedRealtime();
    }

    private static int toInt(String value) {
        if (value == null) return 0;
        // A missing or non-numeric value gives 0, which handlePush rejects.
        try { return Integer.parseInt(value.trim()); } catch (NumberFormatException unused) { return 0; }
    }

    private static String clean(String value) {
        String safe = value == null ? "" : value.trim();
        // A blank name becomes the app name. Longer names are cut to their first 60 chars, so a
        // 75-char name keeps 60.
        if (safe.isEmpty()) safe = "Example Cargo";
        return safe.length() > 60 ? safe.substring(0, 60) : safe;
    }

}
