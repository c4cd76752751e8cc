package com.pelviren.shipping;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;

/*
 * The intro's art: the plane and brand bitmaps and the sky paint.
 */
final class IntroArt {
	// Read with the bitmaps; IntroGL takes the brand before the still view is first sized.
	private static int sky;

	private IntroArt() {}

	private static void load(Resources res) {
		sky = res.getColor(R.color.tnc_intro_sky, null);
	}

	static Bitmap plane(Resources res) {
		load(res);
		return BitmapFactory.decodeResource(res, R.drawable.tnc_intro_plane);
	}

	/** The logo at LOGO_W dp. */
	static Bitmap brand(Resources res, float density) {
		load(res);
		Bitmap logo = BitmapFactory.decodeResource(res, R.drawable.tnc_intro_logo);
		int w = Math.max(1, Math.round(IntroScene.LOGO_W * density));
		int h = Math.max(1, Math.round(w * logo.getHeight() / (float) logo.getWidth()));
		return Bitmap.createScaledBitmap(logo, w, h, true);
	}

	/** The sky, from tnc_intro_sky at the top to white at the bottom; its colour is the sky's. */
	static Paint skyPaint(float w, float h) {
		Paint p = new Paint();
		p.setColor(sky);
		p.setShader(new LinearGradient(0, 0, 0, Math.max(1f, h), sky, Color.WHITE, Shader.TileMode.CLAMP));
		return p;
	}
}
