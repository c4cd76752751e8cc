/*
 * Runs an Android foreground service that carries one call from ringing through the live call. It
 * plays its own tone and vibration, posts the ring or ongoing-call notification, and while a call
 * is live holds CPU, Wi-Fi and proximity locks, communication audio mode and audio focus. Intents
 * arrive in onStartCommand, and apply() turns the shared CallCore state (ring, live, speaker,
 * kind) into tone, audio and notification changes. A main-looper tick keeps polling that state
 * until finishNow or onDestroy undoes it all. Static helpers reach the running instance through
 * self and also build the notifications, PendingIntents and a plain-notification ring for when the
 * service cannot run.
 */
package com.pelviren.shipping;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.content.ContextCompat;

/** Keeps the call alive and grabs the screen when it's ringing. */
public class CallService extends Service {
	/**
	 * The service's own ring channel is silent; CH_PLAIN carries the sound for the ring posted
	 * without the service.
	 */
	private static final String CH_RING = "team_calls_ring";
	private static final String CH_PLAIN = "team_calls_ring_sound";
	private static final String CH_WAIT = "team_calls_waiting";
	private static final String CH_CALL = "team_calls_live";
	/**
	 * NOTIF belongs to the foreground service, and PLAIN_NOTIF to the plain and waiting rings, so
	 * the service can take its notification down while a plain ring stays.
	 */
	private static final int NOTIF = 4201;
	private static final int PLAIN_NOTIF = 4202;
	/**
	 * Timeout for the screen wake lock in lightScreen, which releases itself after 8 seconds.
	 */
	private static final long LIGHT_MS = 8_000L;
	/** Minimum gap before the ring notification is posted again. */
	static final long HEADS_UP_AGAIN_MS = 4_000L;

	/**
	 * Actions handled in onStartCommand; any action not matched there, END included, goes to
	 * finishNow.
	 */
	static final String RING = "com.pelviren.shipping.call.RING";
	static final String IN_CALL = "com.pelviren.shipping.call.IN_CALL";
	static final String DECLINE = "com.pelviren.shipping.call.DECLINE";
	static final String HANGUP = "com.pelviren.shipping.call.HANGUP";
	static final String END = "com.pelviren.shipping.call.END";
	static final String REFRESH = "com.pelviren.shipping.call.REFRESH";

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to that instance; the
	 * static calls below do nothing when it is null.
	 */
	private static CallService self;

	/** Whether the service is currently running. */
	static boolean isRunning() {
		return self != null;
	}

	/** Can we show the ring as a full-screen takeover right now? */
	static boolean fullScreenAllowed(Context ctx) {
		return canFullScreen(ctx);
	}

	/** The settings page that grants it (API 34+), or the app's details page before that. */
	static Intent fullScreenSettings(Context ctx) {
		Uri uri = Uri.fromParts("package", ctx.getPackageName(), null);
		String action = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
			? android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT
			: android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
		return new Intent(action, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	static void refresh(Context ctx) {
		CallService s = self;
		if (s != null) s.apply();
	}

	static void routeChanged() {
		CallService s = self;
		if (s != null) s.updateProximity();
	}

	/**
	 * The service is finished first, then the plain notification is judged on its own terms.
	 */
	static void stop(Context ctx) {
		CallService s = self;
		if (s != null) s.finishNow();
		// A plain ring stays up, unless it's a waiting call while the app is in front.
		CallCore.Ring plain = CallCore.plain;
		// No plain ring cancels it; a plain non-waiting ring stays; a waiting ring stays while the
		// app is in the background and is cancelled while the app is in front.
		if (plain != null && (!plain.waiting || !CallCore.inForeground())) return;
		NotificationManagerCompat.from(ctx).cancel(PLAIN_NOTIF);
	}

	/**
	 * The tick and the route listener both run on the main thread, so the fields below are only
	 * touched there.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Ringtone tone;
	private Vibrator vibrator;
	private AudioManager audio;
	private PowerManager.WakeLock cpu;
	private AudioFocusRequest focus;
	private WifiManager.WifiLock wifi;
	private PowerManager.WakeLock proximity;
	/** Whether the last startForeground included the microphone type. */
	private boolean micHeld;
	/**
	 * elapsedRealtime of the last ring or call notification post, which keepOnTop uses to space
	 * re-posts.
	 */
	private long shownAt;
	/**
	 * Counts renewMic attempts in a row that did not get the microphone type; success or finishNow
	 * sets it back to 0.
	 */
	private int micFails;
	private boolean inCallAudio;
	/**
	 * The ring the screen was last woken for, compared by reference so each Ring object wakes the
	 * screen at most once.
	 */
	private CallCore.Ring lit;
	/** The route watcher on 12+, held so the stop can take it off again. */
	private Object routeWatch;
	/**
	 * Keeps apply from scheduling a second copy of tick while one is already queued.
	 */
	private boolean ticking;

	private final Runnable tick = new Runnable() {
		public void run() {
			CallCore.poll(CallService.this);
			// Put the ring notification back up if it's due.
			keepOnTop();
			// Retry the microphone type if it wasn't granted.
			renewMic();
			// Re-check the audio route during a call.
			if (inCallAudio) CallCore.routeCheck(CallService.this);
			// Reschedules itself every POLL_MS until finishNow or onDestroy removes it from the
			// handler.
			handler.postDelayed(this, CallCore.POLL_MS);
		}
	};

	@Override public IBinder onBind(Intent intent) { return null; }

	@Override public void onCreate() {
		super.onCreate();
		self = this;
		audio = ContextCompat.getSystemService(this, AudioManager.class);
		channels(this);
	}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives a null action, which falls through to finishNow.
		String act = intent == null ? null : intent.getAction();
		if (RING.equals(act) || IN_CALL.equals(act)) {
			// Goes foreground before anything else so a service started for the foreground posts
			// its notification promptly; CallRules.micType decides from the action and
			// CallCore.live whether the microphone type is wanted.
			goForeground(currentNotification(), CallRules.micType(IN_CALL.equals(act), CallCore.live));
			apply();
			// Nothing left to carry: tear down right away.
			if (CallCore.ring == null && CallCore.live == 0) finishNow();
		} else if (DECLINE.equals(act)) {
			// The call id comes from the extra, defaulting to 0 when it is absent.
			CallCore.decline(this, intent.getIntExtra(CallCore.EXTRA_CALL, 0));
			// If the declined call was the plain ring, CallCore.plain is now null and its
			// notification comes down too.
			if (CallCore.plain == null) NotificationManagerCompat.from(this).cancel(PLAIN_NOTIF);
			if (CallCore.ring == null && CallCore.live == 0) finishNow();
		} else if (HANGUP.equals(act)) {
			CallCore.hangup(this);
		} else if (REFRESH.equals(act)) {
			apply();
		} else {
			finishNow();
		}
		// The system is not asked to recreate the service after it is killed.
		return START_NOT_STICKY;
	}

	/**
	 * Re-derives every output from CallCore state, so calling it repeatedly is harmless: the start
	 * and stop helpers return early when already in the wanted state.
	 */
	private void apply() {
		CallCore.Ring ring = CallCore.ring;
		boolean unanswered = ring != null && !ring.answered;
		boolean aloud = CallRules.ringsAloud(unanswered, CallCore.live);
		boolean live = CallCore.live != 0;

		// Call audio is released as soon as no call is live, before the tone is decided; it is set
		// up only after the tone has been stopped or started.
		if (!live) stopCallAudio();
		if (aloud) startTone(); else stopTone();
		if (live) startCallAudio();

		if (ring != null || live) {
			// The first tick runs 800 ms after the first ring or live state; later passes skip
			// this while ticking stays true.
			if (!ticking) { ticking = true; handler.postDelayed(tick, 800); }
			// Passing live as the audio flag means microphone and camera types are only tried once
			// a call is connected.
			goForeground(currentNotification(), live);
			// Restarts the re-post clock so keepOnTop waits a full HEADS_UP_AGAIN_MS after this
			// post.
			shownAt = SystemClock.elapsedRealtime();
		}
		if (aloud && lit != ring) {
			lit = ring;
			lightScreen();
		}
	}

	private void keepOnTop() {
		CallCore.Ring ring = CallCore.ring;
		// Re-posting only applies to an unanswered ring with no live call.
		if (ring == null || ring.answered || CallCore.live != 0) return;
		// When the incoming-call screen is already up for this call there is nothing to bring
		// back.
		if (canFullScreen(this) && IncomingCallActivity.isOpenFor(ring.call)) return;
		long now = SystemClock.elapsedRealtime();
		// With shownAt at 10,000 and now 13,500 the gap is 3,500, so it waits; from 14,000 on it
		// re-posts. Since this runs per tick, real gaps round up to the next POLL_MS.
		if (now - shownAt < HEADS_UP_AGAIN_MS) return;
		shownAt = now;
		goForeground(ringNotification(this, ring, true), false);
	}

	/** Whether full-screen intents are allowed; only restricted from API 34. */
	private static boolean canFullScreen(Context ctx) {
		// Below API 34 full-screen intents need no separate grant, so this is always true there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
		NotificationManager nm = ContextCompat.getSystemService(ctx, NotificationManager.class);
		return nm != null && nm.canUseFullScreenIntent();
	}

	/** Wake the screen briefly for a ringing call. */
	private void lightScreen() {
		try {
			PowerManager pm = ContextCompat.getSystemService(this, PowerManager.class);
			// Only an off screen is woken; the timed acquire needs no release call, and any
			// runtime failure is swallowed so the ring goes on.
			if (pm == null || pm.isInteractive()) return;
			PowerManager.WakeLock lock = pm.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK
					| PowerManager.ACQUIRE_CAUSES_WAKEUP,
				"tnc:call-light");
			lock.acquire(LIGHT_MS);
		} catch (RuntimeException ignored) {}
	}

	private Notification currentNotification() {
		CallCore.Ring ring = CallCore.ring;
		String l = CallCore.lang(this);
		// Three states: an unanswered ring with no live call shows the ring notification; an
		// answered ring not yet live shows connecting; otherwise the ongoing-call style with a
		// hang-up action.
		if (ring != null && !ring.answered && CallCore.live == 0) {
			return ringNotification(this, ring, true);
		}
		NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH_CALL)
			.setSmallIcon(R.drawable.ic_call_notif)
			.setCategory(NotificationCompat.CATEGORY_CALL)
			.setPriority(NotificationCompat.PRIORITY_LOW)
			.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
			.setOngoing(true)
			.setOnlyAlertOnce(true)
			.setContentIntent(openApp(this));
		if (ring != null && CallCore.live == 0) {
			// Answered, still connecting.
			b.setContentTitle(ring.name).setContentText(CallStrings.get(l, CallStrings.CONNECTING));
		} else {
			b.setContentTitle(CallStrings.get(l, CallStrings.ON_CALL));
			// The hang-up PendingIntent sends HANGUP back to this service under request code 4214,
			// apart from the other codes used here.
			b.setStyle(NotificationCompat.CallStyle.forOngoingCall(
				new Person.Builder().setName(CallStrings.get(l, CallStrings.ON_CALL)).setImportant(true).build(),
				PendingIntent.getService(this, 4214,
					new Intent(this, CallService.class).setAction(HANGUP), piFlags())));
		}
		return b.build();
	}

	/**
	 * Retry the microphone foreground type while a live call lacks it,
	 * giving up after three failed tries.
	 */
	private void renewMic() {
		// CallRules.renewMic decides from the API level, live call, held type, foreground state
		// and permission whether another try is worth making.
		if (!CallRules.renewMic(Build.VERSION.SDK_INT, CallCore.live,
				micHeld, CallCore.inForeground(),
				granted(Manifest.permission.RECORD_AUDIO))) return;
		if (micFails >= 3) return;
		goForeground(currentNotification(), true);
		// From 0 failures, three tries without the type reach 3 and stop further tries; a try that
		// gets the type resets to 0.
		micFails = micHeld ? 0 : micFails + 1;
	}

	/** Go foreground with the widest service types allowed, noting whether the mic was among them. */
	private void goForeground(Notification n, boolean audio) {
		try {
			// Before API 30 no microphone or camera type is requested and micHeld is left
			// unchanged.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					startForeground(NOTIF, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
				} else {
					startForeground(NOTIF, n);
				}
				return;
			}
			boolean wantMic = audio && granted(Manifest.permission.RECORD_AUDIO);
			// Camera is only considered when the microphone is wanted and CallMedia reports the
			// camera on.
			boolean wantCam = wantMic && CallMedia.cameraOn(CallCore.live)
				&& granted(Manifest.permission.CAMERA);
			// Each entry from CallRules.serviceTries is a bit set: 1 adds microphone, 2 adds
			// camera, so 3 asks for phone call, microphone and camera. The first set
			// startForeground accepts wins.
			for (int want : CallRules.serviceTries(wantMic, wantCam)) {
				int types = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
				if ((want & 1) != 0) types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
				if ((want & 2) != 0) types |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
				try {
					startForeground(NOTIF, n, types);
					micHeld = (types & ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) != 0;
					return;
				} catch (RuntimeException ignored) {
					// Fall through to the next set of types.
				}
			}
			// Keep the microphone type already held during a live call.
			if (micHeld && CallCore.live != 0) return;
			// Last resort with the phone-call type alone; a failure here reaches the outer catch.
			startForeground(NOTIF, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
			micHeld = false;
		} catch (RuntimeException failed) {
			// Can't go foreground: fall back to a plain ring notification.
			if (CallCore.ring != null) {
				CallCore.Ring r = CallCore.ring;
				CallCore.ring = null;
				CallCore.startPlain(this, r);
			}
			stopSelf();
		}
	}

	private boolean granted(String permission) {
		return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Clears every flag as well as stopping output, so a later start of this instance begins with
	 * no tick, no mic state and no failure count.
	 */
	private void finishNow() {
		handler.removeCallbacks(tick);
		ticking = false;
		micHeld = false;
		micFails = 0;
		stopTone();
		stopCallAudio();
		try {
			// STOP_FOREGROUND_REMOVE takes the notification down along with the foreground state.
			stopForeground(STOP_FOREGROUND_REMOVE);
		} catch (RuntimeException ignored) {}
		NotificationManagerCompat.from(this).cancel(NOTIF);
		stopSelf();
	}

	private void startTone() {
		// Already ringing means nothing to start, which keeps repeated apply calls from stacking
		// tones.
		if (tone != null || vibrator != null) return;
		if (audio == null) return;
		int mode = audio.getRingerMode();
		// Normal ringer mode gets tone and vibration, vibrate mode gets vibration only, silent
		// mode gets neither.
		if (mode == AudioManager.RINGER_MODE_NORMAL) {
			try {
				Uri uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
				// Falls back to the system default ringtone URI when no actual ringtone is set.
				if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
				tone = RingtoneManager.getRingtone(this, uri);
				if (tone != null) {
					tone.setAudioAttributes(new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
						.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
						.build());
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
						// Looping is only set from API 28; before that the tone plays once.
						tone.setLooping(true);
					}
					tone.play();
				}
			} catch (RuntimeException ignored) {
				// A failed ringtone leaves tone null, and vibration below still runs.
				tone = null;
			}
		}
		if (mode != AudioManager.RINGER_MODE_SILENT) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				vibrator = ContextCompat.getSystemService(this, VibratorManager.class).getDefaultVibrator();
			} else {
				vibrator = ContextCompat.getSystemService(this, Vibrator.class);
			}
			if (vibrator != null) {
				// No delay, then 800 ms on and 800 ms off, repeated from index 0 until stopTone
				// cancels it.
				long[] pattern = {0, 800, 800};
				AudioAttributes attrs = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0), attrs);
				} else {
					vibrator.vibrate(pattern, 0, attrs);
				}
			}
		}
	}

	private void stopTone() {
		if (tone != null) {
			try { tone.stop(); } catch (RuntimeException ignored) {}
			tone = null;
		}
		if (vibrator != null) {
			vibrator.cancel();
			vibrator = null;
		}
	}

	private void startCallAudio() {
		// Guarded so a second apply during the same call does not create a second set of locks.
		if (inCallAudio) return;
		inCallAudio = true;
		PowerManager pm = ContextCompat.getSystemService(this, PowerManager.class);
		if (pm != null) {
			cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "tnc:call");
			// Four hours (14,400,000 ms), after which the CPU lock releases itself if
			// stopCallAudio never ran.
			cpu.acquire(4 * 60 * 60 * 1000L);
			// Lets the screen go off while held to the ear, where the device supports it.
			if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
				// Only created here; updateProximity acquires or releases it as the route and
				// speaker change.
				proximity = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "tnc:call-ear");
			}
		}
		WifiManager wm = ContextCompat.getSystemService(
			getApplicationContext(), WifiManager.class);
		if (wm != null) {
			// Low-latency Wi-Fi from API 29, the high-performance mode before that.
			int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
				? WifiManager.WIFI_MODE_FULL_LOW_LATENCY : WifiManager.WIFI_MODE_FULL_HIGH_PERF;
			wifi = wm.createWifiLock(mode, "tnc:call");
			// A refused Wi-Fi lock is dropped so stopCallAudio does not try to release it.
			try { wifi.acquire(); } catch (RuntimeException ignored) { wifi = null; }
		}
		if (audio != null) {
			audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
					.setAudioAttributes(new AudioAttributes.Builder()
						.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
						.setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
					.build();
				audio.requestAudioFocus(focus);
			}
		}
		watchRoute();
		// Re-applies CallCore's current speaker choice now that communication mode is set.
		CallCore.setSpeaker(this, CallCore.speaker);
		updateProximity();
	}

	private void stopCallAudio() {
		if (!inCallAudio) return;
		inCallAudio = false;
		// Releases everything startCallAudio took, each only if it is still held.
		unwatchRoute();
		if (proximity != null && proximity.isHeld()) proximity.release();
		proximity = null;
		if (cpu != null && cpu.isHeld()) cpu.release();
		cpu = null;
		if (wifi != null && wifi.isHeld()) wifi.release();
		wifi = null;
		if (audio != null) {
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					audio.clearCommunicationDevice();
				} else {
					audio.setSpeakerphoneOn(false);
				}
			} catch (RuntimeException ignored) {}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focus != null) {
				audio.abandonAudioFocusRequest(focus);
			}
			focus = null;
			audio.setMode(AudioManager.MODE_NORMAL);
		}
		// Resets the shared route state so the next call starts on the earpiece with the speaker
		// off.
		CallCore.speaker = false;
		CallCore.kind = "earpiece";
	}

	/** Turn off the screen under your face while you're held to your ear. */
	private void updateProximity() {
		if (proximity == null) return;
		// The screen goes off only when CallRules allows it for this speaker, camera and
		// picture-in-picture state and the current route counts as held at the ear.
		boolean hold = CallRules.screenOffAtEar(inCallAudio, CallCore.speaker,
				CallMedia.cameraOn(CallCore.live), CallMedia.inPip)
			&& CallRules.heldAtEar(CallCore.kind);
		if (hold) {
			if (!proximity.isHeld()) proximity.acquire(4 * 60 * 60 * 1000L);
		} else if (proximity.isHeld()) {
			// The release waits until nothing is near the sensor, so the screen does not light
			// against the face.
			proximity.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
		}
	}

	/** One watcher for communication device changes for the whole call. */
	private void watchRoute() {
		// From API 31 only, and at most one listener per call, since routeWatch stays set until
		// unwatchRoute.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || audio == null || routeWatch != null) return;
		try {
			// Each communication device change is handed to CallCore.routeMoved on the main
			// executor.
			AudioManager.OnCommunicationDeviceChangedListener l = device ->
				CallCore.routeMoved(this, device);
			audio.addOnCommunicationDeviceChangedListener(ContextCompat.getMainExecutor(this), l);
			// Kept as Object and cast back in unwatchRoute, so this field's type does not name the
			// API 31 listener.
			routeWatch = l;
		} catch (RuntimeException ignored) {}
	}

	private void unwatchRoute() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || audio == null || routeWatch == null) return;
		try {
			audio.removeOnCommunicationDeviceChangedListener(
				(AudioManager.OnCommunicationDeviceChangedListener) routeWatch);
		} catch (RuntimeException ignored) {}
		routeWatch = null;
	}

	@Override public void onDestroy() {
		handler.removeCallbacks(tick);
		stopTone();
		stopCallAudio();
		// A newer instance that already set self is left in place.
		if (self == this) self = null;
		super.onDestroy();
	}

	private static void channels(Context ctx) {
		// Channels exist only from API 26; before that the notification priority does the work.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		NotificationManager nm = ContextCompat.getSystemService(ctx, NotificationManager.class);
		if (nm == null) return;
		String l = CallCore.lang(ctx);

		// Silent ring: the service plays the tone itself.
		NotificationChannel ring = new NotificationChannel(CH_RING,
			CallStrings.get(l, CallStrings.CH_RING), NotificationManager.IMPORTANCE_HIGH);
		// No channel sound or vibration, because startTone drives both while the service runs.
		ring.setSound(null, null);
		ring.enableVibration(false);
		ring.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		ring.setBypassDnd(false);
		nm.createNotificationChannel(ring);

		// Ring with sound, for when the service can't run.
		NotificationChannel plain = new NotificationChannel(CH_PLAIN,
			CallStrings.get(l, CallStrings.CH_RING), NotificationManager.IMPORTANCE_HIGH);
		// The plain channel rings and vibrates on its own, since no service is there to play the
		// tone.
		plain.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),
			new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
		plain.enableVibration(true);
		plain.setVibrationPattern(new long[]{0, 800, 800, 800, 800});
		plain.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		nm.createNotificationChannel(plain);

		NotificationChannel wait = new NotificationChannel(CH_WAIT,
			CallStrings.get(l, CallStrings.CH_WAIT), NotificationManager.IMPORTANCE_HIGH);
		wait.setSound(null, null);
		wait.enableVibration(true);
		// A single 250 ms buzz for a waiting call, with no sound.
		wait.setVibrationPattern(new long[]{0, 250});
		wait.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		nm.createNotificationChannel(wait);

		// Low importance keeps the ongoing-call notification from alerting.
		NotificationChannel call = new NotificationChannel(CH_CALL,
			CallStrings.get(l, CallStrings.CH_CALL), NotificationManager.IMPORTANCE_LOW);
		call.setSound(null, null);
		call.enableVibration(false);
		nm.createNotificationChannel(call);
	}

	/** Shows a second incoming call while one is already going. */
	static boolean callWaiting(Context ctx, CallCore.Ring ring) {
		try {
			// Channels are created again here because this can run without the service ever
			// starting.
			channels(ctx);
			String l = CallCore.lang(ctx);
			// Uses PLAIN_NOTIF, so it replaces any plain ring already showing; the END_ANSWER
			// action opens the ring page with answer set.
			NotificationManagerCompat.from(ctx).notify(PLAIN_NOTIF,
				new NotificationCompat.Builder(ctx, CH_WAIT)
					.setSmallIcon(R.drawable.ic_call_notif)
					.setContentTitle(ring.name)
					.setContentText(CallStrings.get(l, ring.video ? CallStrings.INCOMING_VIDEO : CallStrings.INCOMING))
					.setCategory(NotificationCompat.CATEGORY_CALL)
					.setPriority(NotificationCompat.PRIORITY_HIGH)
					.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
					.setOngoing(true)
					.setOnlyAlertOnce(true)
					.setAutoCancel(false)
					.setTimeoutAfter(CallCore.RING_MS)
					.setContentIntent(ringPage(ctx, ring, false))
					.addAction(0, CallStrings.get(l, CallStrings.DECLINE), declineIntent(ctx, ring))
					.addAction(0, CallStrings.get(l, CallStrings.END_ANSWER), ringPage(ctx, ring, true))
					.build());
			return true;
		} catch (SecurityException | IllegalArgumentException e) {
			// Posting failures with these two exceptions are reported as false instead of thrown.
			return false;
		}
	}

	/** Rings through a plain notification, without the service. */
	static void plainRing(Context ctx, CallCore.Ring ring) {
		try {
			channels(ctx);
			NotificationManagerCompat.from(ctx).notify(PLAIN_NOTIF, ringNotification(ctx, ring, false));
		} catch (SecurityException | IllegalArgumentException ignored) {}
	}

	static void cancelPlain(Context ctx) {
		NotificationManagerCompat.from(ctx).cancel(PLAIN_NOTIF);
	}

	/**
	 * The incoming-call notification. From the service it goes on the silent
	 * channel, since the service rings itself; otherwise it rings insistently.
	 */
	static Notification ringNotification(Context ctx, CallCore.Ring ring, boolean inService) {
		String l = CallCore.lang(ctx);
		Person caller = new Person.Builder().setName(ring.name).setImportant(true).build();
		PendingIntent open = ringPage(ctx, ring, false);
		PendingIntent answer = ringPage(ctx, ring, true);
		PendingIntent decline = declineIntent(ctx, ring);
		// Decides both the full-screen intent and whether CallStyle replaces the plain Decline and
		// Answer buttons.
		boolean fullScreen = canFullScreen(ctx);
		// The service channel is silent and re-posted by keepOnTop, so only the plain ring alerts
		// just once.
		NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, inService ? CH_RING : CH_PLAIN)
			.setSmallIcon(R.drawable.ic_call_notif)
			.setContentTitle(ring.name)
			.setContentText(CallStrings.get(l, ring.video ? CallStrings.INCOMING_VIDEO : CallStrings.INCOMING))
			.setCategory(NotificationCompat.CATEGORY_CALL)
			.setPriority(NotificationCompat.PRIORITY_MAX)
			.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
			.setOngoing(true)
			.setAutoCancel(false)
			.setOnlyAlertOnce(!inService)
			.setTimeoutAfter(CallCore.RING_MS)
			.setContentIntent(open)
			.addPerson(caller);
		// Plain action buttons only for a ring outside the service without full-screen rights;
		// every other case uses CallStyle with the same decline and answer intents.
		if (!inService && !fullScreen) {
			b.addAction(0, CallStrings.get(l, CallStrings.DECLINE), decline);
			b.addAction(0, CallStrings.get(l, CallStrings.ANSWER), answer);
		} else {
			b.setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, decline, answer));
		}
		if (fullScreen) {
			b.setFullScreenIntent(open, true);
		}
		Notification n = b.build();
		if (!inService) {
			// The plain channel's sound repeats until the user acts, because nothing else keeps
			// ringing.
			n.flags |= Notification.FLAG_INSISTENT;
		}
		return n;
	}

	static PendingIntent ringPage(Context ctx, CallCore.Ring ring, boolean answer) {
		Intent page = new Intent(ctx, IncomingCallActivity.class)
			.putExtra(CallCore.EXTRA_CALL, ring.call)
			.putExtra(CallCore.EXTRA_ROOM, ring.room)
			.putExtra(CallCore.EXTRA_NAME, ring.name)
			.putExtra("answer", answer)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Separate request codes 4211 and 4212 keep the open and answer PendingIntents apart;
		// FLAG_UPDATE_CURRENT makes both carry the latest ring's extras.
		return PendingIntent.getActivity(ctx, answer ? 4212 : 4211, page, piFlags());
	}

	static PendingIntent declineIntent(Context ctx, CallCore.Ring ring) {
		Intent decline = new Intent(ctx, CallService.class)
			.setAction(DECLINE)
			.putExtra(CallCore.EXTRA_CALL, ring.call);
		// Request code 4213 holds one decline intent at a time, updated to the latest call id.
		return PendingIntent.getService(ctx, 4213, decline, piFlags());
	}

	/** Opens the app from the ongoing-call notification. */
	private static PendingIntent openApp(Context ctx) {
		Intent open = new Intent(ctx, MainActivity.class)
			.setAction(Intent.ACTION_MAIN)
			.addCategory(Intent.CATEGORY_LAUNCHER)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return PendingIntent.getActivity(ctx, 4210, open, piFlags());
	}

	private static int piFlags() {
		// Every PendingIntent here is immutable and has its extras replaced on each rebuild.
		return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
	}
}
