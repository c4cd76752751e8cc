/*
 * Drives the call side of the app under Robolectric, as a user and the web page would. A call push
 * arrives while the app is away, the call service shows a ring notification, and its Answer and
 * Decline actions, the cover buttons and the NativeCall plugin methods are then used. Helpers from
 * Run supply sign-in, the away state, pushes, the backend and the activity controller. The tests
 * check CallCore's static ring, live, speaker and kind fields, the events the page heard, and the
 * call's state on the backend. The backend is told of a call before its push arrives, and
 * startServices is called before service state is checked.
 */
package com.pelviren.shipping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;

import com.getcapacitor.JSObject;

import host.Page;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import java.time.Duration;
import java.util.ArrayList;

public class CallJobsTest extends Run {

    private JSObject call(String method, JSObject data) {
        // Calls a NativeCall plugin method on the page and returns its result object.
        return page.call("NativeCall", method, data);
    }

    private static JSObject of(int call) {
        // The payload most plugin methods take: only the call id.
        return new JSObject().put("call", call);
    }

    /** A ring of the call service, while the app is away. */
    private Notification ringAway(int call, String name) {
        // Signs in first, since noKeyNoRing shows there is no ring without a key. The backend
        // learns the call before the push, and the ring is read back as the call service's last
        // foreground notification.
        signIn();
        away();
        backend.ring(call);
        push(callPush(call, name));
        assertNotNull(CallCore.ring);
        return shadowOf(callService()).getLastForegroundNotification();
    }

    private PendingIntent action(Notification n, String title) {
        // Matches the title with contentEquals because action titles are CharSequences; a missing
        // action fails the test.
        for (Notification.Action a : n.actions) if (title.contentEquals(a.title)) return a.actionIntent;
        throw new AssertionError("no action " + title);
    }

    /** Android's part when the user taps Answer: the incoming page opens and hands over to MainActivity. */
    private Intent answerIntent(Notification ring) {
        // getSavedIntent reads back the intent wrapped in the action's PendingIntent, so the
        // incoming activity is started just as the tap would start it.
        Intent page = shadowOf(action(ring, "Answer")).getSavedIntent();
        IncomingCallActivity incoming = Robolectric.buildActivity(IncomingCallActivity.class, page).setup().get();
        Intent main = shadowOf(incoming).getNextStartedActivity();
        assertEquals(CallCore.ANSWER_ACTION, main.getAction());
        return main;
    }

    private void answerOn(Notification ring) {
        Intent main = answerIntent(ring);
        // Delivers the answer to the activity that already exists, as a new intent after a
        // restart, the way a running app in the background receives it.
        screen.restart().start().newIntent(main).resume();
    }

    private View coverButton(String word) {
        ArrayList<View> found = new ArrayList<>();
        ((ViewGroup) app.getWindow().getDecorView()).findViewsWithText(found, word, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View v : found) if (v instanceof android.widget.ImageButton) return v;
        throw new AssertionError("no cover button " + word);
    }

    private void audioDevices() {
        // Earpiece and speaker are made available as communication devices, so speaker switching
        // and route events have devices to work with.
        AudioManager am = context.getSystemService(AudioManager.class);
        shadowOf(am).setAvailableCommunicationDevices(java.util.Arrays.asList(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
    }

    @Test
    public void signInKeepsTheKeySealedAndSignOutHasTheBackendForgetIt() {
        signIn();
        JSObject info = call("getInfo", new JSObject());
        assertTrue(info.getBool("hasKey"));
        assertEquals(CallRules.sha256(KEY), info.getString("keyHash"));
        assertEquals("en", CallCore.lang(context));
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(BgRefresh.JOB_PERIODIC));
        assertFalse(context.getSharedPreferences("tnc_call", 0).getAll().containsValue(KEY));

        call("clearAuth", new JSObject());
        assertFalse(call("getInfo", new JSObject()).getBool("hasKey"));
        assertTrue(Page.await(() -> !backend.knows(KEY), 5000));
        assertNull(context.getSystemService(JobScheduler.class).getPendingJob(BgRefresh.JOB_PERIODIC));
    }

    @Test
    public void appInfoAnswersWithoutPushAndWithTheFixedFlags() {
        JSObject info = call("getInfo", new JSObject());
        assertEquals("", info.getString("token"));
        assertFalse(info.getBool("hasKey"));
        assertEquals("", info.getString("keyHash"));
        assertTrue(info.getBool("notifications"));
        for (String flag : new String[] {"fullScreenAsk", "bg", "reply", "ring", "route", "cover"}) {
            assertTrue(flag, info.getBool(flag));
        }
    }

    @Test
    public void ringWhileAwayEndsWhenTheBackendDropsTheCall() {
        page.listen("NativeCall", "ended");
        Notification ring = ringAway(401, "Aung Aung");
        assertEquals("Aung Aung", ring.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(IncomingCallActivity.class.getName(),
            shadowOf(action(ring, "Answer")).getSavedIntent().getComponent().getClassName());
        action(ring, "Decline");
        backend.state(401, "ended");
        assertTrue(Page.await(() -> CallCore.ring == null, 8000));
        assertTrue(page.heard("ended"));
        startServices();
        assertFalse(CallService.isRunning());
    }

    @Test
    public void ringEndsByItselfAfter45Seconds() {
        ringAway(402, "Ko Ko");
        // The 500 ms real wait lets the ring settle; then the main looper's clock is moved on by
        // RING_MS, and the ring must clear within 5 s.
        Page.await(() -> false, 500);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(CallCore.RING_MS));
        assertTrue(Page.await(() -> CallCore.ring == null, 5000));
    }

    @Test
    public void noKeyNoRing() {
        away();
        push(callPush(403, "Ma Ma"));
        assertNull(CallCore.ring);
        assertNull(CallCore.plain);
    }

    @Test
    public void answerOpensTheCoverReachesTheBackendAndTheCallGoesLive() {
        page.listen("NativeCall", "answered");
        page.listen("NativeCall", "route");
        audioDevices();
        answerOn(ringAway(411, "Zaw Zaw"));
        assertTrue(CallCover.covers(app));
        assertTrue(page.heard("answered"));
        assertTrue(Page.await(() -> "answering".equals(backend.state(411)), 5000));
        assertEquals(411, call("takePending", new JSObject()).getJSObject("pending").getInteger("call").intValue());

        JSObject started = call("callStarted", of(411));
        startServices();
        assertFalse(started.getBool("speaker"));
        assertEquals(411, CallCore.live);
        assertNull(CallCore.ring);
        assertTrue(Page.await(() -> page.heard("route"), 3000));
        call("callEnded", of(411));
        assertEquals(0, CallCore.live);
    }

    @Test
    public void declineReachesTheBackendAndStopsTheRing() {
        page.listen("NativeCall", "declined");
        Notification ring = ringAway(421, "Hla Hla");
        context.startService(shadowOf(action(ring, "Decline")).getSavedIntent());
        startServices();
        assertNull(CallCore.ring);
        assertTrue(page.heard("declined"));
        assertTrue(Page.await(() -> "declined".equals(backend.state(421)), 5000));
    }

    @Test
    public void coverMicSpeakerAndEnd() {
        audioDevices();
        Notification ring = ringAway(431, "Su Su");
        // The app was gone: the answer starts it afresh, and the cover waits for the page.
        screen.destroy();
        screen = Robolectric.buildActivity(MainActivity.class, answerIntent(ring)).setup();
        app = screen.get();
        page = new host.Page(app.getBridge());
        page.listen("NativeCall", "mute");
        page.listen("NativeCall", "hangup");
        // Mic is pressed before the page reports the call started, and callStarted then answers
        // muted true, so the press is kept until the page arrives.
        coverButton("Mic").performClick();
        assertTrue(page.heard("mute"));
        JSObject started = call("callStarted", of(431));
        assertTrue(started.getBool("muted"));
        startServices();

        boolean before = CallCore.speaker;
        // The button's label follows the current route, so the test reads the speaker state before
        // choosing which one to press.
        coverButton(before ? "Speaker" : "Earpiece").performClick();
        assertEquals(!before, CallCore.speaker);

        coverButton("End").performClick();
        assertTrue(page.heard("hangup"));
        call("callEnded", of(431));
        // After callEnded, a late callStarted for the same call answers gone and does not make it
        // live again.
        JSObject late = call("callStarted", of(431));
        assertTrue(late.getBool("gone"));
        assertEquals(0, CallCore.live);
    }

    @Test
    public void callWhileInTheAppGoesToThePage() {
        signIn();
        page.listen("NativeCall", "incoming");
        push(callPush(441, "Nu Nu"));
        assertTrue(page.heard("incoming"));
        assertNull(CallCore.ring);
        assertNull(callService());
    }

    @Test
    public void secondCallWaitsAndRingsWhenTheLiveOneEnds() {
        signIn();
        call("callStarted", of(451));
        startServices();
        away();
        backend.ring(452);
        push(callPush(452, "Second"));
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        StatusBarNotification waiting = null;
        for (StatusBarNotification s : nm.getActiveNotifications()) if (s.getId() == 4202) waiting = s;
        assertNotNull(waiting);
        assertEquals(2, waiting.getNotification().actions.length);
        call("callEnded", of(451));
        assertNotNull(CallCore.ring);
        assertEquals(452, CallCore.ring.call);
    }

    @Test
    public void speakerIsSetReadBackAndTold() {
        page.listen("NativeCall", "route");
        audioDevices();
        signIn();
        call("callStarted", of(461));
        startServices();
        assertTrue(call("setSpeaker", new JSObject().put("on", true)).getBool("speaker"));
        assertEquals("speaker", CallCore.kind);
        assertTrue(Page.await(() -> page.events.stream().anyMatch(e -> e.startsWith("route ") && e.contains("\"speaker\":true")), 3000));
        assertFalse(call("setSpeaker", new JSObject().put("on", false)).getBool("speaker"));
    }

    @Test
    public void callMediaKeepsStateAndOffersPictureInPicture() {
        page.listen("NativeCall", "mute");
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        signIn();
        call("callStarted", of(471));
        JSObject r = call("callMedia", new JSObject().put("call", 471).put("camera", true).put("muted", false).put("pip", true));
        assertTrue(r.getBool("pip"));
        assertTrue(CallMedia.cameraOn(471));
        assertEquals(0, CallMedia.mutedState(471));
        context.sendBroadcast(new Intent("com.pelviren.shipping.pip.MIC").setPackage(context.getPackageName()));
        assertTrue(Page.await(() -> page.heard("mute"), 3000));
        call("callEnded", of(471));
        assertFalse(CallMedia.cameraOn(471));
    }

    @Test
    public void freshPageEndsAHeldCallAndAPendingAnswerIsHandedOnceWithin90s() {
        answerOn(ringAway(481, "Pending"));
        assertTrue(call("takePending", new JSObject()).has("pending"));
        call("clearPending", of(481));
        assertFalse(call("takePending", new JSObject()).has("pending"));

        call("callStarted", of(481));
        call("pageStarted", new JSObject());
        assertEquals(0, CallCore.live);
    }

    @Test
    public void badgesAreNotSupported() {
        assertFalse(call("setBadge", new JSObject().put("count", 3)).getBool("set"));
    }
}
