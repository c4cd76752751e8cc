package com.pelviren.shipping;

import android.media.AudioDeviceInfo;
import android.os.Build;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * The call decisions as pure functions of the state their callers pass in, so each rule can be
 * read and tested on its own.
 */
final class CallRules {

    private CallRules() {}

    /** Lower-case hex SHA-256 of the UTF-8 bytes. */
    static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }

    /** A video call starts on the speaker unless a headset is there; a voice call on the earpiece. */
    static boolean startOnSpeaker(boolean video, boolean headset) {
        return video && !headset;
    }

    /** 0 drops the push, 1 hands it to the page, 2 rings here. */
    static int onCallPush(boolean over, boolean foreground, boolean notificationsOn, int live,
                          boolean ringing, boolean plainRinging) {
        if (over) return 0;
        if (foreground) return 1;
        // One ring at a time; without notifications neither the ring nor its page can show.
        if (ringing || plainRinging || !notificationsOn) return 0;
        return 2;
    }

    /** A call ended on the cover refuses a late start for GRACE_MS. */
    static boolean endedOnCover(long sinceMs) {
        return sinceMs < CallCore.GRACE_MS;
    }

    static String routeKind(int audioDeviceType) {
        switch (audioDeviceType) {
            case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                return "speaker";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
            case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
            case AudioDeviceInfo.TYPE_BLE_HEADSET:
                return "bluetooth";
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
            case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
            case AudioDeviceInfo.TYPE_USB_HEADSET:
                return "headset";
            default:
                return "earpiece";
        }
    }

    static boolean heldAtEar(String kind) {
        return "earpiece".equals(kind);
    }

    /**
     * The headset a call should use, -1 for none: wired or USB first, then BLE, then a SCO device
     * that is also an A2DP output, then any SCO device.
     */
    static int headsetPick(int[] types, boolean[] withA2dp) {
        int ble = -1, scoA2dp = -1, sco = -1;
        for (int i = 0; i < types.length; i++) {
            int t = types[i];
            if (t == AudioDeviceInfo.TYPE_WIRED_HEADSET || t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || t == AudioDeviceInfo.TYPE_USB_HEADSET) return i;
            if (t == AudioDeviceInfo.TYPE_BLE_HEADSET && ble < 0) ble = i;
            if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
                if (withA2dp[i] && scoA2dp < 0) scoA2dp = i;
                if (sco < 0) sco = i;
            }
        }
        return ble >= 0 ? ble : scoA2dp >= 0 ? scoA2dp : sco;
    }

    /**
     * Whether a live call is over. Without a listening page nothing carries the call's media,
     * which runs in the page; unknown answers (0, 5xx, a null state) keep the call.
     */
    static boolean liveCallOver(int code, String state, boolean pageListening) {
        if (!pageListening || code == 401 || code == 404) return true;
        return code == 200 && state != null
            && !"ring".equals(state) && !"answering".equals(state) && !"in".equals(state);
    }

    static boolean waitingRingsNow(boolean serviceRing, boolean liveOver, boolean answered,
                                   boolean foreground) {
        return liveOver && !serviceRing && !answered && !foreground;
    }

    static boolean micType(boolean inCallStart, int live) {
        return inCallStart || live != 0;
    }

    static boolean ringsAloud(boolean unanswered, int live) {
        return unanswered && live == 0;
    }

    /** From API 30, Android 14 refuses a microphone type started from the background. */
    static boolean renewMic(int sdk, int live, boolean micHeld, boolean foreground, boolean granted) {
        return sdk >= Build.VERSION_CODES.R && live != 0 && !micHeld && foreground && granted;
    }

    /** Service type sets to try in order: bit 1 microphone, bit 2 camera. */
    static int[] serviceTries(boolean wantMic, boolean wantCam) {
        if (wantMic && wantCam) return new int[] {3, 1};
        if (wantMic) return new int[] {1};
        return new int[0];
    }

    static boolean screenOffAtEar(boolean inCallAudio, boolean speaker, boolean camera, boolean inPip) {
        return inCallAudio && !speaker && !camera && !inPip;
    }

    /** 0 draw, 1 take the cover down, 2 show the end and step back, 3 leave the lock screen. */
    static int coverNext(boolean lock, boolean sealed, boolean lost, boolean live, boolean taken,
                         long readyMs) {
        if (lost) return lock || sealed ? 2 : 1;
        if (lock && !sealed) return 3;
        if (!lock && live && taken && readyMs >= 0) return 1;
        return 0;
    }

    /** The call clock: "m:ss", or "h:mm:ss" from one hour. */
    static String clock(long ms) {
        long s = Math.max(0, ms) / 1000;
        long h = s / 3600, m = s % 3600 / 60, sec = s % 60;
        return h > 0
            ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, sec)
            : String.format(Locale.ROOT, "%d:%02d", m, sec);
    }

    /**
     * Whether the cover goes over the lock screen, so a voice call is talked without unlocking.
     * {@code ahead} (the page already runs behind the cover) does not change the answer: a cover
     * opened by the answer intent and one shown ahead of a running page go over alike.
     */
    static boolean talkLocked(int sdk, boolean ahead, boolean sealed, boolean deviceLocked,
                              boolean video, boolean micGranted) {
        return sdk >= Build.VERSION_CODES.O_MR1 && sealed && deviceLocked && !video && micGranted;
    }
}
