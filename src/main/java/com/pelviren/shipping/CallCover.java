/*
 * Draws a full-screen call face as a view layered over MainActivity's content and keeps at most
 * one such cover, in the static field up. show() reuses or builds the cover, then target() binds
 * it to a ring, may lift the window over the lock screen, and runs look(). look() runs again every
 * tick, on unlock broadcasts and on keyguard-dismiss callbacks; it asks CallRules.coverNext
 * whether to redraw, start leaving, or remove the cover. remove() undoes what the constructor
 * changed on the page, the bar colours, back handling and the receiver. A mute choice made before
 * CallMedia reports a state is held in static fields until takeMuted hands it over.
 */
package com.pelviren.shipping;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.lifecycle.Lifecycle;

import androidx.core.graphics.Insets;

import com.getcapacitor.WebViewListener;

/**
 * The call face drawn in MainActivity's own window, over the page, while a
 * call is up. It can also show over the lock screen.
 */
final class CallCover {
	private static final String TAG = "TncCallCover";

	// #10141B
	private static final int BG = Color.rgb(16, 20, 27);
	/**
	 * Period of the tick loop that re-runs look(); the status clock therefore advances in
	 * half-second steps.
	 */
	private static final long TICK_MS = 500L;
	// Delays before asking to dismiss the keyguard: the first ask, and retries.
	private static final long UNLOCK_ASK_MS = 350L;
	private static final long UNLOCK_AGAIN_MS = 1000L;
	// A loaded page counts as ready after this long, even without ready().
	private static final long PAGE_QUIET_MS = 4000L;

	/**
	 * Static so the static askUnlock can post delayed asks even when no cover exists; instance
	 * work goes through main, where remove() cancels the tick.
	 */
	private static final Handler ui = new Handler(Looper.getMainLooper());

	// The one cover that is up, if any.
	private static CallCover up;
	/**
	 * Tracks whether up is set; volatile because Js.up() reads it on the JavaScript bridge thread
	 * rather than the main thread.
	 */
	private static volatile boolean shown;
	// True while the cover is shown over the lock screen.
	private static volatile boolean overLock;

	/**
	 * True only for a cover of this exact activity instance that has not been removed yet.
	 */
	static boolean covers(MainActivity act) {
		final CallCover c = up;
		return c != null && c.act == act && !c.removed;
	}

	static boolean isShown() {
		return shown;
	}

	// The call this cover shows; 0 = none.
	private int call;
	// A mute wish made on the cover before the media layer knows the call's
	// mute state, and whether it has been handed over.
	private static int mutedCall;
	private static boolean mutedWish;
	/**
	 * Set once takeMuted has handed the wish over, so each call's wish is delivered at most once.
	 */
	private static boolean mutedTold;
	/**
	 * Set when the rules report the call is over: the cover shows Ended, disables its buttons and
	 * stays until the device is unlocked or the activity stops.
	 */
	private boolean leaving;
	/**
	 * Set through taken(callId) and passed to CallRules.coverNext.
	 */
	private boolean taken;
	private boolean removed;
	private boolean listening;
	/**
	 * True while this cover has the window shown over the lock screen; overLock is the static copy
	 * read elsewhere.
	 */
	private boolean lock;
	/**
	 * Records that enterLock added FLAG_SECURE, so leaveLock clears it only when this cover set
	 * it.
	 */
	private boolean secured;
	/**
	 * Bar icon appearance saved before the cover forced dark-background icons; barsSet tells
	 * remove() the save worked and may be restored.
	 */
	private boolean lightStatus;
	private boolean lightNav;
	private boolean barsSet;
	/**
	 * elapsedRealtime stamp of when the call was first seen live, base of the status clock; -1
	 * means not yet.
	 */
	private long liveAt = -1L;
	/**
	 * Stamp of the last page load reported by the bridge; -1 until one arrives.
	 */
	private long pageAt = -1L;
	/**
	 * Stamp at which the page counted as ready; -1 until then.
	 */
	private long readyAt = -1L;
	// The page-load listener of a cover shown via intent, dropped again by remove().
	private WebViewListener pageLoads;
	// De-duplicate first unlock requests for the same call.
	private static int askedCall;
	/**
	 * Time of the last first ask, for the five-second de-duplication in askUnlock.
	 */
	private static long askedAt;

	private final MainActivity act;
	private final Handler main = new Handler(Looper.getMainLooper());
	// Back does nothing while the cover is up.
	private final OnBackPressedCallback back = new OnBackPressedCallback(true) {
		@Override
		public void handleOnBackPressed() {
		}
	};

	private final String lang;
	/**
	 * The WebView's parent when it is a View, else the WebView itself, so the hiding below applies
	 * to the whole page container.
	 */
	private final View web;
	/**
	 * Accessibility and focus settings of web before the cover changed them, restored by remove().
	 */
	private final int webA11y;
	private final int webFocus;
	private final Root root;
	private final TextView avatar;
	private final TextView title;
	private final TextView status;
	private final TextView micCap;
	private final TextView spkCap;
	private final ImageButton mic;
	private final ImageButton spk;
	private final TextView hint;

	/**
	 * Registered on the application context for ACTION_USER_PRESENT and unregistered by remove().
	 */
	private final BroadcastReceiver unlocked = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent i) {
			// Re-check once the user has unlocked.
			main.post(CallCover::sync);
		}
	};

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			// A tick left over from a replaced or removed cover stops here instead of
			// rescheduling.
			if (up != CallCover.this) return;
			look();
			// The state probe may have ended the cover — re-checking instead
			// of rescheduling blind keeps a tick chain from outliving it.
			if (up != CallCover.this) return;
			main.postDelayed(this, TICK_MS);
		}
	};

	/**
	 * Publishes itself in up and sets shown before building any view, so if a later step throws,
	 * show()'s catch can still find and fail() this half-built cover.
	 */
	@SuppressLint({"ClickableViewAccessibility", "JavascriptInterface"})
	private CallCover(MainActivity a, boolean viaIntent) {
		act = a;
		up = this;
		shown = true;
		lang = CallCore.lang(act);
		IntroCover.endNow();

		final WebView wv = a.getBridge().getWebView();
		web = wv.getParent() instanceof View ? (View) wv.getParent() : wv;
		webA11y = web.getImportantForAccessibility();
		webFocus = web instanceof ViewGroup
			? ((ViewGroup) web).getDescendantFocusability()
			: 0;

		root = new Root(a);

		avatar = text(30, Color.WHITE, false);
		avatar.setGravity(Gravity.CENTER);
		// Decorative — never double the name that follows.
		avatar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		final GradientDrawable ad = new GradientDrawable();
		ad.setShape(GradientDrawable.OVAL);
		ad.setColor(Color.argb(0x5A, 0x0E, 0xA5, 0xE9));
		avatar.setBackground(ad);
		// The avatar circle is 88dp square and shows the first character of the name.
		root.addView(avatar, new LinearLayout.LayoutParams(dp(88), dp(88)));

		title = text(22, Color.WHITE, true);
		title.setMaxLines(2);
		title.setEllipsize(TruncateAt.END);
		root.addView(title, row(16));

		status = text(14, Color.argb(190, 255, 255, 255), false);
		root.addView(status, row(6));

		// weight 3 above · weight 2 below.
		root.addView(new View(a), new LinearLayout.LayoutParams(1, 0, 3f));

		final LinearLayout controls = new LinearLayout(a);
		controls.setOrientation(LinearLayout.HORIZONTAL);
		controls.setGravity(Gravity.CENTER);
		micCap = text(13, Color.argb(220, 255, 255, 255), false);
		spkCap = text(13, Color.argb(220, 255, 255, 255), false);
		final TextView endCap = text(
			13, Color.argb(220, 255, 255, 255), false);
		endCap.setText(CallStrings.get(lang, CallStrings.END));
		mic = round(R.drawable.ic_pip_mic, 0f);
		spk = round(R.drawable.ic_call_speaker, 0f);
		final ImageButton end = round(R.drawable.ic_call_notif, 135f);
		end.setBackground(disc(Color.rgb(220, 38, 38)));
		end.setContentDescription(CallStrings.get(lang, CallStrings.END));
		mic.setOnClickListener((v) -> { pressMic(); });
		spk.setOnClickListener((v) -> { pressSpeaker(); });
		end.setOnClickListener((v) -> {
			// Reads call at click time, since target() and look() can switch the call after the
			// button was built.
			CallCore.endFromCover(a, call);
		});
		controls.addView(col(mic, micCap));
		controls.addView(col(spk, spkCap));
		controls.addView(col(end, endCap));
		root.addView(controls, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		));

		// Tap to ask for an unlock; shown only over the lock screen.
		hint = text(13, Color.argb(230, 255, 255, 255), false);
		hint.setText(CallStrings.get(lang, CallStrings.UNLOCK_APP));
		hint.setPadding(dp(16), dp(9), dp(16), dp(9));
		final GradientDrawable hd = new GradientDrawable();
		hd.setCornerRadius(dp(20));
		hd.setColor(Color.argb(40, 255, 255, 255));
		hint.setBackground(hd);
		hint.setOnClickListener((v) -> { askUnlock(); });
		final LinearLayout.LayoutParams hl = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.WRAP_CONTENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		);
		hl.topMargin = dp(20);
		root.addView(hint, hl);

		root.addView(new View(a), new LinearLayout.LayoutParams(1, 0, 2f));

		// Pad the face clear of the system bars and the display cutout.
		root.fit(a.getResources().getConfiguration());
		// Insets arrive only after attachment; requestApplyInsets below triggers the first pass,
		// and each pass repads through root.bars.
		ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
			final Insets tb = insets.getInsets(
				WindowInsetsCompat.Type.systemBars()
					| WindowInsetsCompat.Type.displayCutout()
			);
			root.bars(tb.left, tb.top, tb.right, tb.bottom);
			return insets;
		});
		// Added on top of the existing content, so the page stays alive underneath while the cover
		// hides it.
		a.addContentView(root, new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT
		));
		ViewCompat.requestApplyInsets(root);

		// Hide the page from accessibility and focus while the cover is up,
		// and close the keyboard.
		web.setImportantForAccessibility(
			View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
		);
		if (web instanceof ViewGroup) {
			((ViewGroup) web).setDescendantFocusability(
				ViewGroup.FOCUS_BLOCK_DESCENDANTS
			);
		}
		// Focus moves from the page to the cover and the keyboard is closed only if the WebView
		// still has a window token.
		wv.clearFocus();
		root.requestFocus();
		final InputMethodManager imm = ContextCompat.getSystemService(a, InputMethodManager.class);
		if (imm != null && wv.getWindowToken() != null) {
			imm.hideSoftInputFromWindow(wv.getWindowToken(), 0);
		}

		a.getOnBackPressedDispatcher().addCallback(back);
		try {
			// barsSet becomes true only when reading and setting both appearances succeeded; any
			// failure leaves the bars untouched on removal.
			final WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(a.getWindow(), a.getWindow().getDecorView());
			lightStatus = ic.isAppearanceLightStatusBars();
			lightNav = ic.isAppearanceLightNavigationBars();
			ic.setAppearanceLightStatusBars(false);
			ic.setAppearanceLightNavigationBars(false);
			barsSet = true;
		} catch (Throwable ignore) {}

		// A cover shown ahead of the page counts as ready at once; via intent readyAt stays -1
		// until Js.ready() runs, or PAGE_QUIET_MS after a page load.
		if (!viaIntent) {
			readyAt = SystemClock.elapsedRealtime();
		} else {
			// The page reports readiness through TncIntro; until then its
			// load time is tracked.
			wv.addJavascriptInterface(new Js(), "TncIntro");
			pageLoads = new WebViewListener() {
				@Override
				public void onPageLoaded(WebView v) {
					// Posted to main so pageAt is written on the same thread that reads it in
					// look().
					main.post(() -> { pageAt = SystemClock.elapsedRealtime(); });
				}
			};
			a.getBridge().addWebViewListener(pageLoads);
		}

		ContextCompat.registerReceiver(a.getApplicationContext(), unlocked,
			new IntentFilter(Intent.ACTION_USER_PRESENT), ContextCompat.RECEIVER_NOT_EXPORTED);
		listening = true;
		// The first tick comes after TICK_MS; target() already runs look() right away.
		main.postDelayed(tick, TICK_MS);
	}

	/** Shows the cover for a ring on the current activity, ahead of the page. */
	static void ahead(CallCore.Ring r) {
		// Skips the cover when there is no current activity or it is finishing or destroyed.
		final MainActivity a = MainActivity.current();
		if (a != null && !a.isFinishing() && !a.isDestroyed()) {
			show(a, r, false);
		}
	}

	/**
	 * @param viaIntent true when the page is still to report that it is ready.
	 */
	static boolean show(
		MainActivity a, CallCore.Ring r, boolean viaIntent
	) {
		if (r == null || a == null) return false;
		try {
			CallCover c = up;
			// A cover belonging to another activity instance is removed without animation before a
			// new one is built here.
			if (c != null && c.act != a) {
				// A cover of another activity is not this one's.
				c.remove(false);
				c = null;
			}
			if (c == null) c = new CallCover(a, viaIntent);
			c.target(r, !viaIntent);
			// True only if the cover is still up after target(); its look() may already have
			// removed it.
			return up == c;
		} catch (Throwable t) {
			// A failed cover must not take the app down: undo it and fall
			// back to asking for an unlock.
			Log.w(TAG, "no call cover", t);
			// up may point at a cover whose constructor threw; fail() rolls that partial state
			// back.
			if (up != null) up.fail();
			up = null;
			shown = false;
			askUnlock(a, r.call, 0);
			return false;
		}
	}

	/** Undo a half-built cover. */
	private void fail() {
		// Each step is guarded separately so a failing lock rollback does not stop the removal.
		try { leaveLock(); } catch (Throwable ignore) {}
		try { remove(false); } catch (Throwable ignore) {}
	}

	/** Called when the activity stops: a cover that is leaving goes. */
	static void stopped(MainActivity a) {
		final CallCover c = up;
		// Only a leaving cover goes on stop; an active call keeps its cover across a stop.
		if (c != null && c.act == a && c.leaving) c.remove(false);
	}

	static void gone(MainActivity a) {
		final CallCover c = up;
		// Any cover of this activity goes, whatever its state.
		if (c != null && c.act == a) c.remove(false);
	}

	/** Swallows every key but the volume keys while over the lock screen or leaving. */
	static boolean eats(MainActivity a, KeyEvent e) {
		final CallCover c = up;
		if (c != null && c.act == a && (c.lock || c.leaving)) {
			// Returns true to consume the key: while locked or leaving, Back or Enter is
			// swallowed, but Volume Up still reaches the system.
			final int key = e.getKeyCode();
			return key != KeyEvent.KEYCODE_VOLUME_UP
				&& key != KeyEvent.KEYCODE_VOLUME_DOWN
				&& key != KeyEvent.KEYCODE_VOLUME_MUTE;
		}
		return false;
	}

	static void sync() {
		final CallCover c = up;
		if (c != null) c.look();
	}

	/**
	 * Call id 0 never matches, so an unset call carries no wish.
	 */
	static boolean wantsMuted(int callId) {
		return callId != 0 && mutedCall == callId && mutedWish;
	}

	static boolean takeMuted(int callId) {
		// The first call for a matching wish returns true and marks it told; later calls return
		// false until pressMic or target resets mutedTold.
		if (!wantsMuted(callId) || mutedTold) return false;
		mutedTold = true;
		return true;
	}

	static void taken(int callId) {
		final CallCover c = up;
		if (c != null && c.call == callId) c.taken = true;
	}

	private static void askUnlock(
		MainActivity a, int callId, int tries
	) {
		// requestDismissKeyguard needs API 26, so older devices get no ask.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || a == null) return;
		if (tries == 0) {
			final long now = SystemClock.elapsedRealtime();
			// Example: two first asks for call 7 within 5000 ms, the second is dropped; retries
			// with tries > 0 skip this check.
			if (askedCall == callId && now - askedAt < 5000L) return;
			askedCall = callId;
			askedAt = now;
		}
		// Ask after a short delay; a declined ask is retried a few times.
		ui.postDelayed(() -> {
			final KeyguardManager km =
				a.getSystemService(KeyguardManager.class);
			// Re-checked when the delay ends, since the device may have been unlocked, the cover
			// may be over the lock screen, or the call may be gone meanwhile.
			if (km == null || !km.isKeyguardLocked() || overLock) return;
			if (a.isFinishing() || a.isDestroyed()) return;
			if (!CallCore.holds(callId)) return;
			try {
				km.requestDismissKeyguard(a, new KeyguardManager.KeyguardDismissCallback() {
					@Override
					public void onDismissSucceeded() {
						sync();
					}

					@Override
					public void onDismissError() {
						// Up to three retries, so at most four asks, each retry 1000 ms after a
						// declined one.
						if (tries < 3) askUnlock(a, callId, tries + 1);
					}
				});
			} catch (RuntimeException e) {
				Log.w(TAG, "unlock", e);
			}
		}, tries == 0 ? UNLOCK_ASK_MS : UNLOCK_AGAIN_MS);
	}

	// ---- internals -----------------------------------------------------

	static int getBackgroundColor() {
		return BG;
	}

	static boolean overLock() {
		return overLock;
	}

	private static GradientDrawable disc(int color) {
		final GradientDrawable d = new GradientDrawable();
		d.setShape(GradientDrawable.OVAL);
		d.setColor(color);
		return d;
	}

	/**
	 * Converts dp to pixels for this display; at density 2.0, dp(24) gives 48.
	 */
	private int dp(int v) {
		return Math.round(TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, v, act.getResources().getDisplayMetrics()
		));
	}

	private ImageButton round(int icon, float rotation) {
		final ImageButton b = new ImageButton(act);
		b.setImageResource(icon);
		b.setColorFilter(Color.WHITE);
		b.setRotation(rotation);
		// Inactive buttons sit on a faint white disc; paint() swaps this for the active look.
		b.setBackground(disc(Color.argb(41, 255, 255, 255)));
		return b;
	}

	private TextView text(int sp, int color, boolean bold) {
		final TextView t = new TextView(act);
		t.setTextColor(color);
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
		t.setGravity(Gravity.CENTER);
		return t;
	}

	private LinearLayout.LayoutParams row(int topDp) {
		final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		);
		p.topMargin = dp(topDp);
		return p;
	}

	private View col(ImageButton b, TextView cap) {
		final LinearLayout l = new LinearLayout(act);
		l.setOrientation(LinearLayout.VERTICAL);
		l.setGravity(Gravity.CENTER_HORIZONTAL);
		l.addView(b, new LinearLayout.LayoutParams(dp(64), dp(64)));
		cap.setMaxLines(1);
		cap.setEllipsize(TruncateAt.END);
		// The caption repeats the button's description.
		cap.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
			dp(88), LinearLayout.LayoutParams.WRAP_CONTENT
		);
		p.topMargin = dp(8);
		l.addView(cap, p);
		return l;
	}

	/** An active button is drawn inverted. */
	private void paint(ImageButton b, boolean active, boolean enabled) {
		// Active means a light disc with a dark icon; a disabled button is also faded to 40%
		// alpha.
		b.setBackground(disc(active
			? Color.rgb(243, 244, 246) : Color.argb(41, 255, 255, 255)));
		b.setColorFilter(active ? Color.rgb(17, 19, 24) : Color.WHITE);
		b.setEnabled(enabled);
		b.setAlpha(enabled ? 1f : 0.4f);
	}

	/** The media layer's mute state if known, else the cover's own wish. */
	private boolean muted() {
		// mutedState below 0 means unknown, 1 means muted; only when unknown does the cover's own
		// wish decide.
		final int known = CallMedia.mutedState(call);
		if (known >= 0) return known == 1;
		return wantsMuted(call);
	}

	private void pressMic() {
		if (leaving) return;
		// The new wish is the opposite of what the button currently shows.
		final boolean wish = !muted();
		// The wish is stored only while the media layer has no state; moving it to another call
		// resets mutedTold so the new call's wish can be handed over.
		if (CallMedia.mutedState(call) < 0) {
			if (mutedCall != call) mutedTold = false;
			mutedCall = call;
			mutedWish = wish;
		}
		CallCore.muteFromCover(call, wish);
		// Redraws at once instead of waiting for the next tick; passing true shows the hint
		// whenever the cover is locked or leaving.
		draw(SystemClock.elapsedRealtime(), true);
	}

	private void pressSpeaker() {
		// The speaker can only be toggled while this cover's call is the live one.
		if (leaving || CallCore.live != call) return;
		CallCore.setSpeaker(act, !CallCore.speaker);
		look();
	}

	/**
	 * Shows the cover over the lock screen. Any failure rolls back to the
	 * plain state.
	 */
	private void enterLock() {
		// setShowWhenLocked needs API 27; the cover also stays off the lock screen unless
		// act.popupsGuarded() holds.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 || !act.popupsGuarded()) return;
		try {
			act.closeJsDialogs();
			// lock is set before any side effect, so a failure midway makes leaveLock treat the
			// state as held and restore foreground and media.
			lock = true;
			overLock = true;
			CallCore.setForeground(false);
			// FLAG_SECURE keeps the window out of screenshots and non-secure displays while it
			// shows over the lock screen.
			act.getWindow().addFlags(
				android.view.WindowManager.LayoutParams.FLAG_SECURE
			);
			secured = true;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
				web.setAccessibilityDataSensitive(
					View.ACCESSIBILITY_DATA_SENSITIVE_YES
				);
			}
			act.setShowWhenLocked(true);
			CallMedia.update();
		} catch (Throwable t) {
			Log.w(TAG, "not over the lock screen", t);
			leaveLock();
		}
	}

	/**
	 * Can run more than once: flags are cleared each time, but foreground and media are restored
	 * only when lock was set.
	 */
	private void leaveLock() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			try { act.setShowWhenLocked(false); }
			catch (Throwable t) { Log.w(TAG, "lock-screen right", t); }
		}
		final boolean held = lock;
		lock = false;
		overLock = false;
		if (secured) {
			secured = false;
			try {
				act.getWindow().clearFlags(
					android.view.WindowManager.LayoutParams.FLAG_SECURE
				);
			} catch (Throwable ignore) {}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && web != null) {
				try {
					web.setAccessibilityDataSensitive(
						View.ACCESSIBILITY_DATA_SENSITIVE_AUTO
					);
				} catch (Throwable ignore) {}
			}
		}
		if (!held) return;
		// The app counts as in the foreground again only if the activity is at least RESUMED.
		CallCore.setForeground(act.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED));
		CallMedia.update();
	}

	private void look() {
		if (removed) return;
		final long at = SystemClock.elapsedRealtime();
		final KeyguardManager km = act.getSystemService(KeyguardManager.class);
		// A missing KeyguardManager is treated as locked.
		final boolean sealed = km == null || km.isKeyguardLocked();
		if (leaving) {
			// A leaving cover goes as soon as the device is unlocked, fading out.
			if (!sealed) remove(true);
			else draw(at, sealed);
			return;
		}
		// Over the lock screen, follow whichever call is live now.
		if (lock && !CallCore.holds(call)) {
			final int head = CallCore.live;
			if (head != 0) {
				call = head;
				// The clock restarts for the newly followed call.
				liveAt = -1L;
				title.setText(CallCore.answeredName(head));
			}
		}
		final boolean live = CallCore.live == call;
		final boolean lost = !CallCore.holds(call);
		if (live && liveAt < 0) liveAt = at;
		// Page readiness: JS called in, or the page has been loaded for
		// PAGE_QUIET_MS.
		if (readyAt < 0 && pageAt >= 0 && at - pageAt >= PAGE_QUIET_MS) readyAt = at;
		// Age of readiness in ms, or -1 while unready; example: readyAt 1200 ms ago gives 1200.
		final long ready = readyAt >= 0 ? at - readyAt : -1L;
		// Codes 1 to 3 are handled below; any other value just redraws.
		int next = CallRules.coverNext(lock, sealed, lost, live, taken, ready);
		// 3: leave the lock screen, then decide again without it.
		if (next == 3) {
			leaveLock();
			next = CallRules.coverNext(false, sealed, lost, live, taken, ready);
		}
		if (next == 2) {
			// 2: show the end and step back from the screen.
			leaving = true;
			leaveLock();
			draw(at, sealed);
			// Sends the task behind others so the lock screen returns once the cover steps back.
			try { act.moveTaskToBack(true); } catch (RuntimeException ignore) {}
		} else if (next == 1) {
			// 1: take the cover down.
			remove(true);
		} else {
			draw(at, sealed);
		}
	}

	/**
	 * bare carries whether the keyguard is locked and only controls whether the unlock hint shows.
	 */
	private void draw(long nowMs, boolean bare) {
		final boolean live = CallCore.live == call && !leaving;
		// Ended while leaving or once the call is no longer held; the clock once live and stamped;
		// otherwise Connecting.
		status.setText(leaving || !CallCore.holds(call)
			? CallStrings.get(lang, CallStrings.ENDED)
			: (live && liveAt >= 0
				? CallRules.clock(nowMs - liveAt)
				: CallStrings.get(lang, CallStrings.CONNECTING)));
		final boolean muted = muted();
		mic.setImageResource(muted
			? R.drawable.ic_pip_mic_off : R.drawable.ic_pip_mic);
		paint(mic, muted, !leaving);
		final String micWord = CallStrings.get(lang, muted ? CallStrings.MUTED : CallStrings.MIC);
		micCap.setText(micWord);
		mic.setContentDescription(micWord);
		final boolean spk = live && CallCore.speaker;
		// Speaker when live with speaker on; Headset when live and the call kind is not held at
		// the ear; otherwise Earpiece. The button is enabled only while live.
		final String spkWord = CallStrings.get(lang,
			spk ? CallStrings.SPEAKER
			: live && !CallRules.heldAtEar(CallCore.kind) ? CallStrings.HEADSET : CallStrings.EARPIECE);
		spkCap.setText(spkWord);
		this.spk.setContentDescription(spkWord);
		paint(this.spk, spk, live);
		// INVISIBLE rather than GONE keeps the hint's space, so the column does not shift when it
		// toggles.
		hint.setVisibility(
			(lock || leaving) && bare ? View.VISIBLE : View.INVISIBLE
		);
	}

	private void target(CallCore.Ring r, boolean ahead) {
		// State resets only for a new call or to revive a leaving cover; a repeat ring for the
		// same call keeps the clock.
		if (call != r.call || leaving) {
			call = r.call;
			taken = false;
			leaving = false;
			liveAt = -1;
			// A wish kept for this call survives; any other call's wish is cleared.
			if (mutedCall != call) {
				mutedCall = call;
				mutedTold = false;
				mutedWish = false;
			}
			final String n = r.name != null && !r.name.isEmpty()
				? r.name : "Northwind Freight";
			// Takes the first code point, so a name starting with a surrogate pair keeps the whole
			// character.
			avatar.setText(n.substring(0, n.offsetByCodePoints(0, 1)));
			title.setText(n);
		}
		final KeyguardManager km = act.getSystemService(KeyguardManager.class);
		// Unlike look(), a missing KeyguardManager counts as unlocked here.
		final boolean sealed = km != null && km.isKeyguardLocked();

		final boolean micGranted = ContextCompat.checkSelfPermission(act,
			Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
		if (!lock && CallRules.talkLocked(
			Build.VERSION.SDK_INT, ahead, sealed,
			km != null && km.isDeviceLocked(), r.video, micGranted
		)) {
			enterLock();
		}
		// When the cover is not over the lock screen but the device is locked, the user is asked
		// to unlock.
		if (!lock && sealed) askUnlock(act, call, 0);
		look();
	}

	/**
	 * The removed flag makes this run once; up and shown are cleared only if this cover is still
	 * the one up.
	 */
	private void remove(boolean animated) {
		if (removed) return;
		removed = true;
		if (up == this) {
			up = null;
			shown = false;
		}
		leaveLock();
		main.removeCallbacks(tick);
		if (pageLoads != null) act.getBridge().removeWebViewListener(pageLoads);
		if (listening) {
			listening = false;
			try {
				act.getApplicationContext().unregisterReceiver(unlocked);
			} catch (RuntimeException ignore) { /* already gone */ }
		}
		back.remove();
		// A cover whose constructor threw may not have set web and root, hence the null checks.
		if (web != null && root != null) {
			web.setImportantForAccessibility(webA11y);
			if (web instanceof ViewGroup) {
				((ViewGroup) web).setDescendantFocusability(webFocus);
			}
		}
		if (barsSet) {
			try {
				final WindowInsetsControllerCompat ic = WindowCompat
					.getInsetsController(act.getWindow(), act.getWindow().getDecorView());
				ic.setAppearanceLightStatusBars(lightStatus);
				ic.setAppearanceLightNavigationBars(lightNav);
			} catch (Throwable ignore) {}
		}
		if (root == null) return;
		final Runnable gone = () -> {
			if (root.getParent() instanceof ViewGroup) {
				((ViewGroup) root.getParent()).removeView(root);
			}
			try { act.getBridge().getWebView().requestFocus(); }
			catch (Throwable ignore) {}
		};
		// Fades out over 180 ms and then detaches; a detached root is removed at once because no
		// animation would run.
		if (animated && root.isAttachedToWindow()) {
			root.animate().alpha(0f).setDuration(180).withEndAction(gone);
		} else {
			gone.run();
		}
	}

	/**
	 * Called from the hint tap; unlike the static form it has no de-duplication, delay or retries.
	 */
	private void askUnlock() {
		final KeyguardManager km = act.getSystemService(KeyguardManager.class);
		if (km != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			km.requestDismissKeyguard(act, new KeyguardManager.KeyguardDismissCallback() {
				@Override
				public void onDismissSucceeded() {
					sync();
				}
			});
		}
	}

	/** The cover's full-screen column, padded clear of the system bars. */
	private final class Root extends LinearLayout {
		/**
		 * Last system-bar and cutout insets, kept so fit() can repad without new insets.
		 */
		private int left;
		private int topInset;
		private int right;
		private int bottom;
		// Top padding in dp; smaller on short screens.
		private int base = 48;

		Root(Context c) {
			super(c);
			setOrientation(LinearLayout.VERTICAL);
			setGravity(Gravity.CENTER_HORIZONTAL);
			setBackgroundColor(BG);
			setClickable(true);
			setFocusable(true);
			setFocusableInTouchMode(true);
			setSoundEffectsEnabled(false);
			setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
		}

		/**
		 * Example: 24dp at density 2.0 with a 30px left inset gives 78px of left padding.
		 */
		void bars(int l, int t, int r, int b) {
			left = l;
			topInset = t;
			right = r;
			bottom = b;
			setPadding(
				dp(24) + left,
				dp(base) + topInset,
				dp(24) + right,
				dp(24) + bottom
			);
		}

		/**
		 * A screen under 440dp tall hides the avatar and cuts the top padding to 12dp; a height of
		 * 0 means undefined and counts as tall.
		 */
		void fit(Configuration cfg) {
			final boolean shortScreen = cfg.screenHeightDp > 0
				&& cfg.screenHeightDp < 440;
			avatar.setVisibility(shortScreen ? View.GONE : View.VISIBLE);
			base = shortScreen ? 12 : 48;
			bars(left, topInset, right, bottom);
		}

		@Override
		protected void onConfigurationChanged(Configuration cfg) {
			super.onConfigurationChanged(cfg);
			fit(cfg);
		}

		@Override
		public boolean onGenericMotionEvent(MotionEvent e) {
			// Swallows mouse and other generic motion too, so none reaches the page.
			return true;
		}

		// Consumes every touch so none reaches the page beneath.
		@Override
		@SuppressLint("ClickableViewAccessibility")
		public boolean onTouchEvent(MotionEvent e) {
			// super still runs so the clickable root keeps its normal touch and focus handling.
			super.onTouchEvent(e);
			return true;
		}
	}

	/**
	 * Registered as TncIntro only for covers shown via intent; skip, launchedAt and stats return
	 * fixed values.
	 */
	public final class Js {
		@JavascriptInterface
		public boolean up() {
			return CallCover.isShown();
		}

		@JavascriptInterface
		public void ready() {
			// Posted to main so readyAt is written on the thread that reads it in look(); a repeat
			// call keeps the first stamp.
			main.post(() -> {
				if (readyAt < 0) readyAt = SystemClock.elapsedRealtime();
			});
		}

		@JavascriptInterface
		public void skip() {
		}

		@JavascriptInterface
		public double launchedAt() {
			return 0d;
		}

		@JavascriptInterface
		public String stats() {
			return "{}";
		}
	}
}
