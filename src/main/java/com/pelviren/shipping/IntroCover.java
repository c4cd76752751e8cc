package com.pelviren.shipping;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.lang.ref.WeakReference;

/*
 * The native intro cover, laid over the WebView at launch.
 *
 * Layers, bottom up: the WebView; the still view (sky and the plane's
 * first position, or the brand bitmap after a GL failure); the GL
 * surface view above it. A double tap skips the scene; a launch from a
 * push or a call runs the quick mode.
 */
final class IntroCover implements SurfaceHolder.Callback, IntroGL.Host {
	/**
	 * Tag for log lines; the same string names the page's JavaScript interface.
	 */
	private static final String TAG = "TncIntro";
	/**
	 * Held weakly so this static field never keeps the cover, and through it the activity, alive.
	 * endNow does nothing once it is cleared.
	 */
	private static WeakReference<IntroCover> shown = new WeakReference<>(null);

	private final BridgeActivity act;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final Still still;
	private final SurfaceView sv;
	private final IntroGL gl;
	// wall-clock estimate of when the launch was requested
	private final double launchedAt;
	private final int mode;
	private boolean splashHooked;
	private long lastDown;
	private boolean dropSv;   // GL failed: the surface view was removed
	/**
	 * Volatile because the page reads it through Js.up(), which runs on a WebView thread, not the
	 * main thread.
	 */
	private volatile boolean up = true;
	private boolean ended;
	private boolean lightStatus;
	private boolean lightNav;
	private boolean barsSet;

	@SuppressLint({"ClickableViewAccessibility", "JavascriptInterface"})
	private IntroCover(BridgeActivity a) {
		act = a;
		Bridge bridge = a.getBridge();
		WebView webView = bridge.getWebView();
		long upMs = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
			? android.os.Process.getStartRequestedUptimeMillis()
			: android.os.Process.getStartUptimeMillis();
		// Uptime since the start request, clamped at 0. Example: uptime 10500, requested at 10200,
		// gives 300 ms, so launchedAt is the wall clock minus 300.
		long touchMs = Math.max(0, SystemClock.uptimeMillis() - upMs);
		launchedAt = System.currentTimeMillis() - touchMs;
		mode = modeFor(a, a.getIntent());
		float density = a.getResources().getDisplayMetrics().density;
		Bitmap plane = mode == IntroScene.FULL ? IntroArt.plane(a.getResources()) : null;

		still = new Still(a, plane, density);
		sv = new SurfaceView(a);
		// Draws the GL surface above the window, and so above the WebView and the still view. The
		// translucent format lets the still view show through transparent pixels.
		sv.setZOrderOnTop(true);
		SurfaceHolder holder = sv.getHolder();
		holder.setFormat(PixelFormat.TRANSLUCENT);

		still.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		sv.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

		gl = new IntroGL(this, mode, density, System.nanoTime(), touchMs, a.getResources(), plane);

		// Surface view above the still view.
		ViewGroup.LayoutParams full = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		a.addContentView(still, full);
		a.addContentView(sv, new ViewGroup.LayoutParams(full));

		// Every touch is consumed, so nothing reaches the WebView while the cover is up. Two downs
		// less than 400 ms apart count as a double tap.
		View.OnTouchListener touch = (v, e) -> {
			if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
				long now = SystemClock.uptimeMillis();
				if (now - lastDown < 400) gl.skip();   // double-tap to skip
				lastDown = now;
			}
			return true;
		};
		sv.setOnTouchListener(touch);
		still.setOnTouchListener(touch);

		holder.addCallback(this);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
			try {
				// Once this listener is set, the system splash stays until v.remove() is called.
				// splashHooked is set only if setting it did not throw.
				a.getSplashScreen().setOnExitAnimationListener(v -> {
					v.remove();   // drop the system splash, then start the scene
					gl.go();
				});
				splashHooked = true;
			} catch (Throwable t) {
				Log.w(TAG, "splash", t);
			}
		}
		// After the first draw: start after 100ms when no splash hook is
		// set, and after 1.5s in any case.
		still.firstDraw = () -> {
			// With these two paths and the splash listener, gl.go can be called up to three times.
			if (!splashHooked) main.postDelayed(gl::go, 100);
			main.postDelayed(gl::go, 1500);
		};
		webView.addJavascriptInterface(new Js(), "TncIntro");
		bridge.addWebViewListener(new WebViewListener() {
			@Override public void onPageLoaded(WebView view) { gl.pageDone(); }
		});

		try {
			WindowInsetsControllerCompat c = WindowCompat.getInsetsController(
				a.getWindow(), a.getWindow().getDecorView());
			// The previous bar appearance is kept so end() can restore it.
			lightStatus = c.isAppearanceLightStatusBars();
			lightNav = c.isAppearanceLightNavigationBars();
			c.setAppearanceLightStatusBars(true);
			c.setAppearanceLightNavigationBars(true);
			barsSet = true;
		} catch (Throwable ignored) {
		}
	}

	static void attach(BridgeActivity a) {
		try {
			shown = new WeakReference<>(new IntroCover(a));
		} catch (Throwable t) {
			Log.w(TAG, "no native intro", t);
		}
	}

	static void endNow() {   // unmount the intro where it stands
		IntroCover c = shown.get();
		// A second call after end() returns here.
		if (c == null || c.ended) return;
		try {
			c.gl.abort();
			c.end();
		} catch (Throwable t) {
			Log.w(TAG, "end", t);
		}
	}

	// Hide the still view, then mark it gone two frames later.
	@Override public void firstFrames() {
		main.post(() -> {
			still.setVisibility(View.GONE);
			// Two nested frame callbacks, so stillGone is set only after two more frames have
			// passed since the view was hidden.
			Choreographer.getInstance().postFrameCallback(x -> Choreographer.getInstance()
				.postFrameCallback(y -> gl.stillGone = true));
		});
	}

	@Override public void fadeStill(float ms) {
		main.post(() -> still.animate().alpha(0)
			.setDuration((long) ms).setInterpolator(new PathInterpolator(0.42f, 0f, 1f, 1f)).withLayer());
	}

	@Override public void failed() {
		main.post(() -> {
			try {
				still.showBrand(IntroArt.brand(act.getResources(), still.density));
			} catch (Throwable ignored) {
			}
			still.setVisibility(View.VISIBLE);
			// Set before removing sv, because removing it destroys its surface. surfaceDestroyed
			// then sees dropSv and leaves the intro running on the still view.
			dropSv = true;
			removeView(sv);
		});
	}

	@Override public void finished() {
		main.post(this::end);
	}

	@Override public void surfaceCreated(SurfaceHolder h) { gl.surfaceCreated(h.getSurface()); }

	@Override public void surfaceChanged(SurfaceHolder h, int format, int width, int height) {
		gl.surfaceChanged(width, height);
	}

	@Override public void surfaceDestroyed(SurfaceHolder h) {
		gl.surfaceGone();
		// Also reached after end() or failed() remove the view. Only a loss mid-scene ends the
		// intro.
		if (gl.over || dropSv) return;
		gl.abort();   // surface lost mid-scene: end the intro
		main.post(this::end);
	}

	private void end() {
		// Runs on the main thread. Repeat calls are no-ops.
		if (ended) return;
		ended = true;
		up = false;
		removeView(still);   // the WebView is exposed from here on
		removeView(sv);
		if (barsSet) try {
			WindowInsetsControllerCompat c = WindowCompat.getInsetsController(
				act.getWindow(), act.getWindow().getDecorView());
			c.setAppearanceLightStatusBars(lightStatus);
			c.setAppearanceLightNavigationBars(lightNav);
		} catch (Throwable ignored) {
		}
	}

	private static void removeView(View v) {
		if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
	}

	static int modeFor(Context ctx, Intent intent) {
		Bundle e = intent == null ? null : intent.getExtras();
		// launched from a push or a call: quick mode
		if (e != null && (intent.hasExtra("google.message_id") || intent.hasExtra(CallCore.EXTRA_CALL)))
			return IntroScene.QUICK;
		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				if (!ValueAnimator.areAnimatorsEnabled()) return IntroScene.CALM;
			} else if (Settings.Global.getFloat(ctx.getContentResolver(),
				"animator_duration_scale", 1f) == 0f) return IntroScene.CALM;
			return IntroScene.FULL;
		} catch (Throwable t) {
			return IntroScene.FULL;
		}
	}

	/** JavaScript interface exposed to the page as TncIntro. */
	public final class Js {
		@JavascriptInterface public double launchedAt() { return IntroCover.this.launchedAt; }
		@JavascriptInterface public boolean up() { return IntroCover.this.up; }
		@JavascriptInterface public String stats() { return IntroCover.this.gl.stats(); }
		@JavascriptInterface public void skip() { IntroCover.this.gl.skip(); }
		@JavascriptInterface public void ready() { gl.ready(); }
	}

	/**
	 * Draws the sky and the plane at its start position, or the brand
	 * bitmap once GL has failed.
	 */
	static final class Still extends View {
		final float density;
		private Paint sky;
		private IntroScene scene;
		private final Paint img = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private final Bitmap plane;
		private Bitmap brand;
		/**
		 * Cleared before it runs, so it runs only once even if the callback causes another draw.
		 */
		Runnable firstDraw;   // run once, on the first draw

		Still(Context c, Bitmap p, float d) {
			super(c);
			plane = p;
			density = d;
		}

		@Override protected void onSizeChanged(int w, int h, int ow, int oh) {
			// The sky paint is rebuilt on every size change. The scene is built only once, in dp,
			// from the first non-zero size. Example: 1080 px at density 2.625 gives a width of
			// about 411.4 dp.
			sky = IntroArt.skyPaint(w, h);
			if (scene == null && w > 0 && h > 0) scene = new IntroScene(w / density, h / density);
		}

		@Override protected void onDraw(Canvas c) {
			if (firstDraw != null) {
				Runnable r = firstDraw;
				firstDraw = null;
				r.run();
			}
			// Nothing is drawn until the view has a size.
			if (sky == null) return;
			c.drawRect(0, 0, getWidth(), getHeight(), sky);
			if (brand != null) {
				// The brand bitmap is centred and not scaled.
				float l = (getWidth() - brand.getWidth()) / 2f;
				float top = (getHeight() - brand.getHeight()) / 2f;
				c.drawBitmap(brand, l, top, img);
				return;
			}
			if (plane == null || scene == null) return;
			// Progress 0 gives scale 0.3214, the start of the flight.
			float s = IntroScene.planeScale(0);
			float pw = scene.pw * s * density, ph = scene.ph * s * density;
			float cx = scene.planeX(0) * density, cy = scene.planeY(0) * density;
			c.drawBitmap(plane, null, new RectF(cx - pw / 2, cy - ph / 2, cx + pw / 2, cy + ph / 2), img);
		}

		void showBrand(Bitmap b) {
			brand = b;
			invalidate();
		}
	}
}
