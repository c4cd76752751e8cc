/*
 * Checks CallRules' pure decisions case by case. Only AudioDeviceInfo's type constants and
 * CallCore's grace time come from the rest of the app. Each assertion pins one row of a decision,
 * often by flipping a single argument from a passing case.
 */
package com.pelviren.shipping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioDeviceInfo;

import org.junit.Test;

public class CallRulesTest {

    @Test
    public void pushDecision() {
        assertEquals(0, CallRules.onCallPush(true, false, true, 0, false, false));
        assertEquals(1, CallRules.onCallPush(false, true, true, 0, true, false));
        assertEquals(0, CallRules.onCallPush(false, false, true, 0, true, false));
        assertEquals(0, CallRules.onCallPush(false, false, true, 5, false, true));
        assertEquals(0, CallRules.onCallPush(false, false, false, 0, false, false));
        assertEquals(2, CallRules.onCallPush(false, false, true, 0, false, false));
        assertEquals(2, CallRules.onCallPush(false, false, true, 5, false, false));
    }

    @Test
    public void liveCallOverOnlyOnAClearAnswer() {
        assertTrue(CallRules.liveCallOver(0, null, false));
        assertTrue(CallRules.liveCallOver(401, null, true));
        assertTrue(CallRules.liveCallOver(404, null, true));
        assertTrue(CallRules.liveCallOver(200, "ended", true));
        for (String state : new String[] {"ring", "answering", "in"}) assertFalse(CallRules.liveCallOver(200, state, true));
        assertFalse(CallRules.liveCallOver(0, null, true));
        assertFalse(CallRules.liveCallOver(503, "ended", true));
        assertFalse(CallRules.liveCallOver(200, null, true));
    }

    @Test
    public void routesAndHeadsetChoice() {
        assertEquals("speaker", CallRules.routeKind(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER));
        assertEquals("bluetooth", CallRules.routeKind(AudioDeviceInfo.TYPE_BLE_HEADSET));
        assertEquals("headset", CallRules.routeKind(AudioDeviceInfo.TYPE_USB_HEADSET));
        assertEquals("earpiece", CallRules.routeKind(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE));
        assertTrue(CallRules.heldAtEar("earpiece"));
        assertFalse(CallRules.heldAtEar("bluetooth"));

        int sco = AudioDeviceInfo.TYPE_BLUETOOTH_SCO, ble = AudioDeviceInfo.TYPE_BLE_HEADSET;
        int wired = AudioDeviceInfo.TYPE_WIRED_HEADSET, ear = AudioDeviceInfo.TYPE_BUILTIN_EARPIECE;
        // headsetPick returns an index. A wired headset at 2 beats both Bluetooth kinds, BLE beats
        // SCO, the flagged one wins between two SCO devices, SCO beats the earpiece, and an
        // earpiece alone gives -1.
        assertEquals(2, CallRules.headsetPick(new int[] {sco, ble, wired}, new boolean[3]));
        assertEquals(1, CallRules.headsetPick(new int[] {sco, ble}, new boolean[2]));
        assertEquals(1, CallRules.headsetPick(new int[] {sco, sco}, new boolean[] {false, true}));
        assertEquals(0, CallRules.headsetPick(new int[] {sco, ear}, new boolean[2]));
        assertEquals(-1, CallRules.headsetPick(new int[] {ear}, new boolean[1]));
        assertTrue(CallRules.startOnSpeaker(true, false));
        assertFalse(CallRules.startOnSpeaker(true, true));
        assertFalse(CallRules.startOnSpeaker(false, false));
    }

    @Test
    public void coverSteps() {
        // coverNext returns a step from 0 to 3. The grace rule changes exactly at GRACE_MS: one
        // millisecond less still counts as ended on the cover.
        assertEquals(2, CallRules.coverNext(true, false, true, false, false, -1));
        assertEquals(2, CallRules.coverNext(false, true, true, false, false, -1));
        assertEquals(1, CallRules.coverNext(false, false, true, false, false, -1));
        assertEquals(3, CallRules.coverNext(true, false, false, true, true, 10));
        assertEquals(1, CallRules.coverNext(false, false, false, true, true, 0));
        assertEquals(0, CallRules.coverNext(false, false, false, true, true, -1));
        assertEquals(0, CallRules.coverNext(false, false, false, true, false, 10));
        assertEquals(0, CallRules.coverNext(true, true, false, true, true, 10));
        assertTrue(CallRules.endedOnCover(CallCore.GRACE_MS - 1));
        assertFalse(CallRules.endedOnCover(CallCore.GRACE_MS));
        // The clock shows m:ss and adds hours when needed. 999 ms shows as 0:00, and 3,725,000 ms
        // is 1 h 2 min 5 s, shown as 1:02:05.
        assertEquals("0:00", CallRules.clock(999));
        assertEquals("1:05", CallRules.clock(65_000));
        assertEquals("1:02:05", CallRules.clock(3_725_000));
    }

    @Test
    public void talkOverTheLockScreenOnlyForASecuredVoiceCallWithTheMic() {
        // The first argument is the API level: 27 passes and 26 fails. From a passing case at 34,
        // a false third, fourth or sixth argument or a true fifth one each give false alone, while
        // a false second argument still passes.
        assertTrue(CallRules.talkLocked(27, true, true, true, false, true));
        assertTrue(CallRules.talkLocked(34, false, true, true, false, true));
        assertFalse(CallRules.talkLocked(26, true, true, true, false, true));
        assertFalse(CallRules.talkLocked(34, true, false, true, false, true));
        assertFalse(CallRules.talkLocked(34, true, true, false, false, true));
        assertFalse(CallRules.talkLocked(34, true, true, true, true, true));
        assertFalse(CallRules.talkLocked(34, true, true, true, false, false));
    }

    @Test
    public void serviceAudioRules() {
        // serviceTries returns its tries in order: {3, 1} with both flags, {1} with the first
        // only, and none without it.
        assertArrayEquals(new int[] {3, 1}, CallRules.serviceTries(true, true));
        assertArrayEquals(new int[] {1}, CallRules.serviceTries(true, false));
        assertArrayEquals(new int[0], CallRules.serviceTries(false, false));
        // renewMic passes at 30 and fails at 29, and fails when the second argument is 0, when the
        // third is true, or when the fourth or fifth is false.
        assertTrue(CallRules.renewMic(30, 7, false, true, true));
        assertFalse(CallRules.renewMic(29, 7, false, true, true));
        assertFalse(CallRules.renewMic(34, 0, false, true, true));
        assertFalse(CallRules.renewMic(34, 7, true, true, true));
        assertFalse(CallRules.renewMic(34, 7, false, false, true));
        assertFalse(CallRules.renewMic(34, 7, false, true, false));
        assertTrue(CallRules.micType(true, 0));
        assertTrue(CallRules.micType(false, 7));
        assertFalse(CallRules.micType(false, 0));
        assertTrue(CallRules.ringsAloud(true, 0));
        assertFalse(CallRules.ringsAloud(true, 7));
        assertTrue(CallRules.waitingRingsNow(false, true, false, false));
        assertFalse(CallRules.waitingRingsNow(true, true, false, false));
        assertFalse(CallRules.waitingRingsNow(false, true, true, false));
        assertFalse(CallRules.waitingRingsNow(false, true, false, true));
        assertTrue(CallRules.screenOffAtEar(true, false, false, false));
        assertFalse(CallRules.screenOffAtEar(true, true, false, false));
        assertFalse(CallRules.screenOffAtEar(true, false, true, false));
        assertFalse(CallRules.screenOffAtEar(true, false, false, true));
    }

    @Test
    public void keyHash() {
        // The hash comes back as 64 lowercase hex characters, the form getInfo's keyHash is
        // compared with.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", CallRules.sha256("abc"));
    }
}
