package com.pelviren.shipping;

/*
 * Flight geometry and timing as pure functions: no GL, no Android views.
 */
final class IntroScene {
	// frame timeline in ms
	static final float LOGO_FROM_MS = 2100f;
	static final float LOGO_MS = 2700f;
	static final float FLY_MS = 3100f;
	static final float DUE_MS = 4100f;
	static final float CAP_MS = 20000f;
	static final float CALM_DUE_MS = 950f;
	static final float WAIT_SHOW_MS = 500f;
	// how long a loaded page may stay not-ready before the cover goes anyway
	static final float PAGE_GRACE_MS = 4000f;
	static final float FADE_MS = 600f;
	static final float CALM_FADE_MS = 350f;   // the reduced-motion swap
	static final float SKIP_FADE_MS = 250f;
	static final float START_SCALE = 0.3214f;
	static final float LOGO_W = 112f;
	static final float GAP = 8f;
	// plane aspect ratio (height / width)
	static final float PLANE_AR = 0.39270833f;

	static final int FULL = 0, CALM = 1, QUICK = 2;     // modes
	static final int STAY = 0, GO = 1, GO_SKIP = 2;     // decide()

	final float w, h, pw, ph, x0, y0, x1, y1;

	IntroScene(float w, float h) {
		this.w = w;
		this.h = h;
		// Example, w=400, h=800: cx=120, pw=560, ph≈219.9, half≈78.5, x0=32, y0≈574.5, x1=632,
		// y1≈-241.5 (the first term is the smaller).
		float min = Math.min(w, 900f);
		float cx = w / 2f - Math.min(w * 1.4f, 900f) / 2f + min / 2f;
		float half = min * PLANE_AR / 2f;
		pw = min * 1.4f;
		ph = pw * PLANE_AR;
		// starts low on the left and exits off the top right
		x0 = cx - 0.22f * w;
		y0 = 0.62f * h + half;
		x1 = cx + w * 1.28f;
		y1 = Math.min(half - h * 0.4f, -64f - ph / 2f);
	}

	/** CSS cubic-bezier(x1,y1,x2,y2) as a function of time. */
	static float bezier(float x1, float y1, float x2, float y2, float t) {
		// Outside 0..1 the curve is pinned to its end points.
		if (t <= 0) return 0;
		if (t >= 1) return 1;
		// Coefficients of the polynomial form, so x(u) = ((ax*u + bx)*u + cx)*u, and the same for
		// y.
		double cx = x1 * 3.0, bx = (x2 - x1) * 3.0 - cx, ax = 1.0 - cx - bx;
		double cy = y1 * 3.0, by = (y2 - y1) * 3.0 - cy, ay = 1.0 - cy - by;
		// Newton on x(u)=t; bisection when the slope flattens or Newton
		// does not converge.
		double u = t;
		boolean found = false;
		for (int i = 0; i < 8; i++) {
			double x = ((ax * u + bx) * u + cx) * u - t;
			if (Math.abs(x) < 1e-7) {
				found = true;
				break;
			}
			double dx = (3 * ax * u + 2 * bx) * u + cx;
			if (Math.abs(dx) < 1e-6) break;
			u -= x / dx;
		}
		if (!found) {
			double lo = 0, hi = 1;
			u = t;
			for (int j = 0; j < 60; j++) {
				double xv = ((ax * u + bx) * u + cx) * u;
				if (Math.abs(xv - t) < 1e-7) break;
				// Bisection needs x(u) to be increasing. This holds when both x control points lie
				// in 0..1, as in every call here.
				if (t > xv) lo = u;
				else hi = u;
				u = (lo + hi) / 2;
			}
		}
		// y control points outside 0..1 (logo uses 1.4) make the result overshoot 1.
		return (float) (((ay * u + by) * u + cy) * u);
	}

	static float clamp(float v) { return v < 0 ? 0 : v > 1 ? 1 : v; }

	// plane position and scale, progress 0..1 of the flight
	float planeX(float p) { return x0 + (x1 - x0) * p; }
	float planeY(float p) { return y0 + (y1 - y0) * p; }

	/**
	 * Goes from 0.3214 at p=0 to exactly 1.0 at p=1.
	 */
	static float planeScale(float p) { return p * 0.6786f + START_SCALE; }
	static float flight(float t) { return bezier(0.4f, 0.1f, 0.6f, 0.95f, t / FLY_MS); }
	static float logo(float t) {
		if (t <= LOGO_FROM_MS) return 0;
		float p = (t - LOGO_FROM_MS) / (LOGO_MS - LOGO_FROM_MS);
		return bezier(0.2f, 1.4f, 0.4f, 1.0f, p);
	}
	// a small floor keeps the logo alpha above zero
	static float logoAlpha(float t) { return clamp(0.998f * logo(t) + 0.002f); }
	/**
	 * The logo curve overshoots, so the scale briefly goes above 1.0. The alpha is clamped
	 * instead.
	 */
	static float logoScale(float t) { return 0.4f + 0.60f * logo(t); }
	static float fade(float t, float dur) {
		return 1 - bezier(0.42f, 0, 1, 1, t / dur);
	}

	static float dueMs(int mode) {
		return mode == FULL ? DUE_MS : mode == CALM ? CALM_DUE_MS : 0;
	}
	static float fadeMs(int mode, boolean skipped) {
		return skipped ? SKIP_FADE_MS : mode == CALM ? CALM_FADE_MS
			: mode == QUICK ? SKIP_FADE_MS : FADE_MS;
	}

	// loader dot alpha: .3 → .85 → .3 per 1.2s cycle, staggered 0.2s per
	// dot, fading in over the first 0.3s. Reduced motion holds a steady .5.
	static float dot(int i, float tMs, boolean reduced) {
		float fade = clamp(tMs / 300f);
		if (reduced) return 0.5f * fade;
		// The double modulo keeps the phase in 0..1200 even when tMs < i*200, such as at start for
		// later dots.
		float ph = (((tMs - i * 200f) % 1200f) + 1200f) % 1200f;
		float env = (float) (0.5 - 0.5 * Math.cos((ph / 1200f) * 2.0 * Math.PI));
		return (0.30f + 0.55f * env) * fade;
	}

	/**
	 * Whether the handoff may begin. Skip comes first, the hard cap second;
	 * before the show is due nothing moves, after it the page being ready
	 * (or loaded past the grace period) lets the cover go.
	 */
	static int decide(float now, float boot, float goAt, int mode,
	                  float readyAt, float pageAt, float skipAt) {
		// A negative time means that event has not happened yet.
		if (skipAt >= 0) return GO_SKIP;
		if (now - boot >= CAP_MS) return GO;
		// Until go has been called, only a skip or the 20 s cap lets the cover go.
		if (now < (goAt < 0 ? Float.MAX_VALUE : dueMs(mode) + goAt)) return STAY;
		if (readyAt >= 0) return GO;
		if (pageAt >= 0 && now - pageAt >= PAGE_GRACE_MS) return GO;
		return STAY;
	}

	static boolean waiting(float now, float goAt, int mode, float readyAt) {
		// Example: FULL waits 4100 + 500 = 4600 ms after go, CALM 950 + 1200 = 2150, and QUICK
		// 1200, all with no ready signal.
		return goAt >= 0 && readyAt < 0
			&& now - goAt >= dueMs(mode) + (mode == FULL ? WAIT_SHOW_MS : 1200f);
	}
}
