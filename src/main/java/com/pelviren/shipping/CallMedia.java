package com.pelviren.shipping;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The media state of the call that the page reports (camera, mute, picture-in-picture wish), and
 * picture-in-picture for it, with mic and end actions.
 */
final class CallMedia {
    private static final String MIC = "com.pelviren.shipping.pip.MIC";
    private static final String END = "com.pelviren.shipping.pip.END";

    static volatile boolean inPip;

    private static WeakReference<Activity> host = new WeakReference<>(null);
    private static boolean listening;
    private static int call;
    private static boolean camera;
    private static int muted = -1;
    private static boolean pip;

    private static final BroadcastReceiver actions = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            if (MIC.equals(i.getAction()) && call != 0) CallCore.muteFromCover(call, muted != 1);
            else if (END.equals(i.getAction())) CallCore.hangup(c);
        }
    };

    private CallMedia() {}

    static void install(Activity a) {
        if (a == null) return;
        host = new WeakReference<>(a);
        Context app = a.getApplicationContext();
        if (!listening) {
            IntentFilter f = new IntentFilter(MIC);
            f.addAction(END);
            ContextCompat.registerReceiver(app, actions, f, ContextCompat.RECEIVER_NOT_EXPORTED);
            listening = true;
        }
        if (a instanceof ComponentActivity) {
            ((ComponentActivity) a).addOnPictureInPictureModeChangedListener(info -> {
                inPip = info.isInPictureInPictureMode();
                // The screen may go off at the ear only outside picture-in-picture.
                CallService.routeChanged();
            });
        }
    }

    static void set(Context c, int callId, boolean cameraOn, boolean isMuted, boolean wantsPip) {
        call = callId;
        camera = cameraOn;
        muted = isMuted ? 1 : 0;
        pip = wantsPip;
        CallService.routeChanged();
        update();
    }

    static boolean supported(Context c) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    static void started() {
        update();
    }

    static void ended(int callId) {
        if (call != callId) return;
        call = 0;
        camera = false;
        muted = -1;
        pip = false;
        update();
    }

    static boolean cameraOn(int callId) {
        return callId != 0 && call == callId && camera;
    }

    /** -1 unknown, 0 open, 1 muted. */
    static int mutedState(int callId) {
        return callId != 0 && call == callId ? muted : -1;
    }

    /** Offers picture-in-picture for the live call the page wants it for; never over the lock screen. */
    static void update() {
        Activity a = host.get();
        if (a == null || !supported(a)) return;
        boolean on = pip && call != 0 && CallCore.live == call && !CallCover.overLock();
        try {
            PictureInPictureParams.Builder b = PipParamsFactory.createBuilder();
            List<RemoteAction> list = new ArrayList<>();
            if (on) {
                String l = CallCore.lang(a);
                boolean m = muted == 1;
                String micWord = CallStrings.get(l, m ? CallStrings.MUTED : CallStrings.MIC);
                list.add(PipRemoteActionFactory.create(
                    Icon.createWithResource(a, m ? R.drawable.ic_pip_mic_off : R.drawable.ic_pip_mic),
                    micWord, micWord, action(a, MIC, 4301)));
                String endWord = CallStrings.get(l, CallStrings.END);
                list.add(PipRemoteActionFactory.create(Icon.createWithResource(a, R.drawable.ic_pip_end),
                    endWord, endWord, action(a, END, 4302)));
            }
            b.setActions(list);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) b.setAutoEnterEnabled(on);
            a.setPictureInPictureParams(b.build());
        } catch (RuntimeException refused) {
            // The activity does not support picture-in-picture.
        }
    }

    private static PendingIntent action(Context c, String what, int code) {
        return PendingIntent.getBroadcast(c, code, new Intent(what).setPackage(c.getPackageName()),
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
