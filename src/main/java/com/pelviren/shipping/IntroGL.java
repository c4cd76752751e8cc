/*
 * Runs the intro on its own daemon thread. Each turn takes the milliseconds since startNanos and
 * asks IntroScene.decide whether to stay. On the first other answer it starts a fade of
 * IntroScene.fadeMs, tells the host with fadeStill, and when the fade has run calls finished. The
 * UI thread records the first time of go, ready, pageDone and skip in volatile fields, and hands
 * over the surface and its size under lock. EGL is set up once at the start; the window surface is
 * made in frame and dropped when the surface goes, and surfaceGone waits for that. After a GL
 * failure the host hears failed once and the loop keeps its clock, sleeping 16 ms a turn, so the
 * fade still runs.
 */
package com.pelviren.shipping;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Locale;

/*
 * Runs the intro's timeline (IntroScene.decide) on its own thread and draws the scene with
 * EGL14/GLES20 on the surface when there is one. Where EGL fails the host is told and the clock
 * goes on, so finished() always comes, at the latest at IntroScene.CAP_MS.
 */
final class IntroGL implements Runnable {
	/**
	 * Every call comes from the GL thread. firstFrames comes after the second swapped frame,
	 * fadeStill once when the scene leaves, failed at most once, and finished once when the fade
	 * completes.
	 */
	interface Host {
		void firstFrames();
		void fadeStill(float ms);
		void failed();
		void finished();
	}

	/**
	 * Places the unit quad in clip space, with box.xy the top-left corner and box.zw the size.
	 * quad passes a negative height, so the quad grows downward as dp do. Texture coordinates pass
	 * through unchanged.
	 */
	private static final String VS =
		"attribute vec2 p; attribute vec2 t; varying vec2 v; uniform vec4 box;"
		+ "void main(){ v = t; gl_Position = vec4(box.xy + p * box.zw, 0.0, 1.0); }";
	// A textured quad, or a plain colour where the texture is off.
	private static final String FS =
		"precision mediump float; varying vec2 v; uniform sampler2D s; uniform vec4 c; uniform float tex;"
		+ "void main(){ vec4 k = mix(vec4(1.0), texture2D(s, v), tex); gl_FragColor = k * c; }";

	volatile boolean stillGone;
	/**
	 * Set by abort and just before finished; the loop itself stops on aborted, not on this.
	 */
	volatile boolean over;

	private final Host host;
	/**
	 * Picks the scene variant: it is passed to decide, fadeMs and waiting, and compared with FULL
	 * and CALM in draw.
	 */
	private final int mode;
	private final float density;
	/**
	 * Origin of every time here, so t and the event fields are all milliseconds since this reading
	 * and compare directly.
	 */
	private final long startNanos;
	/**
	 * Only reported in stats.
	 */
	private final long touchMs;
	private final Bitmap plane;
	private final Bitmap logo;
	private final int sky;
	private final Object lock = new Object();

	/**
	 * Each stays -1 until its event first happens, then holds milliseconds since startNanos.
	 * decide and waiting receive them as they are, so -1 means not yet.
	 */
	private volatile float goAt = -1, readyAt = -1, pageAt = -1, skipAt = -1, endAt = -1;
	/**
	 * Makes run leave before its next turn without calling finished; stopGl still runs from the
	 * finally block.
	 */
	private volatile boolean aborted;
	// Guarded by lock: the surface to draw on, its size, and whether the GL thread still uses it.
	private Surface surface;
	private int width, height;
	/**
	 * True from window-surface creation until unbind; surfaceGone waits for it to clear.
	 */
	private boolean bound;

	/**
	 * glFailed latches on the first error, so fail reports once and frame draws nothing more.
	 * glRan and frames feed stats and firstFrames.
	 */
	private boolean glFailed, glRan;
	private int frames;
	private EGLDisplay display;
	private EGLContext context;
	private EGLConfig config;
	private EGLSurface window;
	private int program, planeTex, logoTex;
	/**
	 * Layout in dp for the current surface size, rebuilt whenever the size changes.
	 */
	private IntroScene scene;

	/**
	 * brand runs before skyPaint because brand loads the sky colour that the paint takes; the
	 * paint only supplies that colour here. With a null plane the plane is never drawn.
	 */
	IntroGL(Host host, int mode, float density, long startNanos, long touchMs, Resources res, Bitmap plane) {
		this.host = host;
		this.mode = mode;
		this.density = density;
		this.startNanos = startNanos;
		this.touchMs = touchMs;
		this.plane = plane;
		this.logo = IntroArt.brand(res, density);
		this.sky = IntroArt.skyPaint(1f, 1f).getColor();
		// The clock runs from here, so the cap holds even when go() never comes.
		Thread t = new Thread(this, "tnc-intro");
		// A daemon thread never keeps the process alive on its own.
		t.setDaemon(true);
		t.start();
	}

	private float now() {
		// For example, 1,500,000,000 ns after start gives 1500.0 ms.
		return (System.nanoTime() - startNanos) / 1e6f;
	}

	/** Starts the scene; later calls do nothing. */
	void go() {
		// The check against -1 keeps the first time; skip, ready and pageDone follow the same
		// pattern.
		if (goAt < 0) goAt = now();
	}

	void skip() {
		if (skipAt < 0) skipAt = now();
	}

	void ready() {
		if (readyAt < 0) readyAt = now();
	}

	void pageDone() {
		if (pageAt < 0) pageAt = now();
	}

	void abort() {
		// The loop checks this flag before each turn; over is set too, so readers see the intro as
		// done without any call to finished.
		aborted = true;
		over = true;
	}

	String stats() {
		// Built by hand with Locale.ROOT, so decimals always use a dot; an event that never came
		// prints as -1.0.
		return String.format(Locale.ROOT,
			"{\"mode\":%d,\"gl\":%b,\"failed\":%b,\"frames\":%d,\"touchMs\":%d,\"goAt\":%.1f,"
				+ "\"readyAt\":%.1f,\"pageAt\":%.1f,\"skipAt\":%.1f,\"endAt\":%.1f}",
			mode, glRan, glFailed, frames, touchMs, goAt, readyAt, pageAt, skipAt, endAt);
	}

	void surfaceCreated(Surface s) {
		// Written on the UI thread; the GL thread picks up a new surface or size on its next
		// frame.
		synchronized (lock) {
			surface = s;
		}
	}

	void surfaceChanged(int w, int h) {
		synchronized (lock) {
			width = w;
			height = h;
		}
	}

	/** Returns once the GL thread has let go of the surface, or after half a second. */
	void surfaceGone() {
		synchronized (lock) {
			// A null surface makes the next frame unbind. lock.wait releases the lock so that
			// frame can run, and unbind's notifyAll wakes this loop early. It waits in 50 ms
			// slices for up to 500 ms; on interrupt it restores the flag and returns at once.
			surface = null;
			long until = System.currentTimeMillis() + 500;
			while (bound && System.currentTimeMillis() < until) {
				try {
					lock.wait(50);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	@Override
	public void run() {
		// Local values set on the first non-STAY decision and never changed after, so later
		// decisions cannot restart or lengthen the fade.
		float fadeFrom = -1, fadeMs = 0;
		try {
			// A failed start does not end the loop: frame then returns false on every turn and the
			// clock keeps going.
			startGl();
			while (!aborted) {
				float t = now();
				int d = IntroScene.decide(t, 0, goAt, mode, readyAt, pageAt, skipAt);
				if (d != IntroScene.STAY && fadeFrom < 0) {
					fadeFrom = t;
					fadeMs = IntroScene.fadeMs(mode, d == IntroScene.GO_SKIP);
					host.fadeStill(fadeMs);
				}
				// For example, a fade started at 2000 ms with fadeMs 300 ends on the first turn at
				// or after 2300 ms. That turn records endAt and returns, and finally tears down
				// GL.
				if (fadeFrom >= 0 && t - fadeFrom >= fadeMs) {
					endAt = t;
					over = true;
					host.finished();
					return;
				}
				// The scene is fully opaque until the fade starts; after that, fade maps the
				// elapsed part of fadeMs to an alpha.
				float alpha = fadeFrom < 0 ? 1f : IntroScene.fade(t - fadeFrom, fadeMs);
				// A drawn frame leads straight to the next turn; with nothing to draw on, the loop
				// sleeps 16 ms so it does not spin.
				if (!frame(t, alpha)) sleep(16);
			}
		} finally {
			stopGl();
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is restored; run still carries on with its next turn.
			Thread.currentThread().interrupt();
		}
	}

	private void fail(Throwable why) {
		// Only the first failure is logged and reported; frame then sees glFailed and stops
		// drawing.
		if (glFailed) return;
		glFailed = true;
		android.util.Log.w("TncIntro", "no GL", why);
		host.failed();
	}

	/**
	 * Initializes the default display, picks one RGBA 8-8-8-8 config that can render ES 2, and
	 * creates an ES 2 context. No surface exists yet. Any failure nulls the context, so no frame
	 * is drawn for the rest of the run.
	 */
	private void startGl() {
		try {
			display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
			int[] version = new int[2];
			// eglInitialize writes the major version at index 0 and the minor at index 1.
			if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1))
				throw new IllegalStateException("eglInitialize");
			EGLConfig[] configs = new EGLConfig[1];
			int[] n = new int[1];
			int[] want = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
				EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
			// n[0] counts the matches, so zero matches is a failure even when the call returns
			// true.
			if (!EGL14.eglChooseConfig(display, want, 0, configs, 0, 1, n, 0) || n[0] < 1)
				throw new IllegalStateException("eglChooseConfig");
			config = configs[0];
			context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
				new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
			if (context == null || context == EGL14.EGL_NO_CONTEXT) throw new IllegalStateException("eglCreateContext");
		} catch (Throwable t) {
			context = null;
			fail(t);
		}
	}

	/**
	 * Runs on the GL thread from run's finally block. unbind goes first, so the window is
	 * destroyed and surfaceGone is woken before the context and display go. Errors are swallowed
	 * because the intro is ending anyway.
	 */
	private void stopGl() {
		try {
			unbind();
			if (context != null) EGL14.eglDestroyContext(display, context);
			if (display != null) EGL14.eglTerminate(display);
		} catch (Throwable ignored) {
		}
		context = null;
	}

	/** Lets go of the window surface and tells surfaceGone. */
	private void unbind() {
		// Detaches the context before destroying the surface. bound is cleared and waiters
		// notified even when there was no window, so a waiting surfaceGone always wakes.
		synchronized (lock) {
			if (window != null) {
				try {
					EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
					EGL14.eglDestroySurface(display, window);
				} catch (Throwable ignored) {
				}
				window = null;
			}
			bound = false;
			lock.notifyAll();
		}
	}

	/** Draws one frame; false when there was nothing to draw on. */
	private boolean frame(float t, float alpha) {
		if (glFailed || context == null) return false;
		int w, h;
		synchronized (lock) {
			// If the surface is gone or invalid, the window made on it is dropped so the UI side
			// can release the surface.
			if (surface == null || !surface.isValid()) {
				if (window != null) unbind();
				return false;
			}
			w = width;
			h = height;
			// Width and height stay 0 until surfaceChanged, so nothing is drawn before the first
			// size arrives.
			if (w <= 0 || h <= 0) return false;
			try {
				// The window surface is made on the first usable frame and again after every
				// unbind. The program survives with the context, so setUp runs only while program
				// is 0.
				if (window == null) {
					window = EGL14.eglCreateWindowSurface(display, config, surface, new int[] {EGL14.EGL_NONE}, 0);
					if (window == null || window == EGL14.EGL_NO_SURFACE) throw new IllegalStateException("window");
					bound = true;
					if (!EGL14.eglMakeCurrent(display, window, window, context)) throw new IllegalStateException("current");
					if (program == 0) setUp();
				}
				// The scene is sized in dp, so 1080 by 1920 px at density 3 gives a 360 by 640
				// scene.
				if (scene == null || scene.w != w / density || scene.h != h / density)
					scene = new IntroScene(w / density, h / density);
				// Drawing and swapping happen under lock, so surfaceGone cannot clear the surface
				// in the middle of a frame.
				draw(t, alpha, w, h);
				if (!EGL14.eglSwapBuffers(display, window)) throw new IllegalStateException("swap");
			} catch (Throwable e) {
				// Any EGL or GL error is reported once and the window dropped; glFailed then keeps
				// every later frame from drawing.
				fail(e);
				unbind();
				return false;
			}
		}
		glRan = true;
		// frames only grows, so firstFrames fires exactly once, on the second drawn frame.
		if (++frames == 2) host.firstFrames();
		return true;
	}

	private void setUp() {
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VS));
		GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, FS));
		// Attributes are bound to 0 and 1 before linking so they match the glVertexAttribPointer
		// indices below.
		GLES20.glBindAttribLocation(program, 0, "p");
		GLES20.glBindAttribLocation(program, 1, "t");
		GLES20.glLinkProgram(program);
		int[] ok = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, ok, 0);
		if (ok[0] == 0) throw new IllegalStateException(GLES20.glGetProgramInfoLog(program));
		// One unit square, position and texture coordinates alike.
		float[] quad = {0, 0, 1, 0, 0, 1, 1, 1};
		FloatBuffer fb = ByteBuffer.allocateDirect(quad.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		fb.put(quad).position(0);
		// Both attributes read the same eight floats, so each corner's texture coordinate equals
		// its position in the unit square.
		GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, fb);
		GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 0, fb);
		GLES20.glEnableVertexAttribArray(0);
		GLES20.glEnableVertexAttribArray(1);
		// Standard alpha blending, so the fade alpha, the logo's alpha and the dots' alpha show
		// against the sky.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		// With no plane bitmap planeTex stays 0, and draw skips the plane.
		planeTex = plane == null ? 0 : texture(plane);
		logoTex = texture(logo);
	}

	private static int shader(int type, String code) {
		int s = GLES20.glCreateShader(type);
		GLES20.glShaderSource(s, code);
		GLES20.glCompileShader(s);
		return s;
	}

	/**
	 * Linear filtering and edge clamping, with level 0 uploaded from the bitmap; the new texture
	 * is left bound.
	 */
	private static int texture(Bitmap b) {
		int[] id = new int[1];
		GLES20.glGenTextures(1, id, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, b, 0);
		return id[0];
	}

	/** The sky, the plane along its flight, the logo, and the loader dots while waiting. */
	private void draw(float t, float alpha, int w, int h) {
		GLES20.glViewport(0, 0, w, h);
		// Every channel is scaled by alpha as well as alpha itself, so the clear colour is
		// premultiplied; at alpha 0.5 each sky channel is halved.
		GLES20.glClearColor(Color.red(sky) / 255f * alpha, Color.green(sky) / 255f * alpha,
			Color.blue(sky) / 255f * alpha, alpha);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glUseProgram(program);
		// Time since go, held at 0 until go has come.
		float since = goAt < 0 ? 0 : t - goAt;
		// The plane flies only after go: flight turns elapsed ms into a progress p, which sets
		// both its place and its scale.
		if (planeTex != 0 && goAt >= 0) {
			float p = IntroScene.flight(since);
			float s = IntroScene.planeScale(p);
			quad(w, h, planeTex, scene.planeX(p), scene.planeY(p), scene.pw * s, scene.ph * s, alpha);
		}
		// Outside the full scene the logo stands as it ends.
		float lt = mode == IntroScene.FULL ? since : IntroScene.LOGO_MS;
		float size = IntroScene.LOGO_W * IntroScene.logoScale(lt);
		float cy = scene.h / 2f;
		// The logo's height keeps the bitmap's aspect ratio, so a 300 by 100 bitmap drawn 120 dp
		// wide is 40 dp tall.
		quad(w, h, logoTex, scene.w / 2f, cy, size, size * logo.getHeight() / logo.getWidth(),
			alpha * IntroScene.logoAlpha(lt));
		if (IntroScene.waiting(t, goAt, mode, readyAt)) {
			// Three dots at offsets of -2, 0 and +2 GAP from the centre line, 0.75 logo widths
			// below the logo's centre, each with its own alpha from dot.
			for (int i = 0; i < 3; i++) {
				float a = IntroScene.dot(i, t, mode == IntroScene.CALM);
				quad(w, h, 0, scene.w / 2f + (i - 1) * IntroScene.GAP * 2, cy + IntroScene.LOGO_W * 0.75f,
					IntroScene.GAP, IntroScene.GAP, alpha * a);
			}
		}
	}

	/** One quad centred at (cx, cy) in dp; texture 0 draws a dark dot. */
	private void quad(int w, int h, int tex, float cx, float cy, float qw, float qh, float a) {
		// Converts dp to pixels, then to clip space. For example, with w 1080, density 3, cx 180
		// and qw 100, x is (180 - 50) * 3 = 390 px, which gives a left edge of 390 / 1080 * 2 - 1
		// ≈ -0.278 and a width of 300 / 1080 * 2 ≈ 0.556.
		float x = (cx - qw / 2f) * density, y = (cy - qh / 2f) * density;
		GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "box"),
			x / w * 2f - 1f, 1f - y / h * 2f, qw * density / w * 2f, -qh * density / h * 2f);
		GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "tex"), tex == 0 ? 0f : 1f);
		// Untextured quads draw at 0.2 grey; textured ones keep their own colours.
		float k = tex == 0 ? 0.2f : 1f;
		GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "c"), k, k, k, a);
		// With texture 0, tex is set to 0, so the shader ignores whatever texture is bound and no
		// bind is needed.
		if (tex != 0) GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}
}
