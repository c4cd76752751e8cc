package com.pelviren.shipping;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * The full-screen incoming-call page the ring notification opens, also over the lock screen.
 * Answer hands the ring to MainActivity, which answers it and shows the call cover.
 */
public class IncomingCallActivity extends Activity {

	private static WeakReference<IncomingCallActivity> open = new WeakReference<>(null);

	private int call;

	/** Finishes the open page, if any. */
	static void close() {
		IncomingCallActivity a = open.get();
		if (a != null) a.finish();
	}

	static boolean isOpenFor(int callId) {
		IncomingCallActivity a = open.get();
		return a != null && a.call == callId && !a.isFinishing();
	}

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true);
			setTurnScreenOn(true);
		}
		open = new WeakReference<>(this);
		take(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		take(intent);
	}

	@Override
	protected void onDestroy() {
		if (open.get() == this) open = new WeakReference<>(null);
		super.onDestroy();
	}

	private void take(Intent intent) {
		call = intent.getIntExtra(CallCore.EXTRA_CALL, 0);
		CallCore.Ring ring = CallCore.current();
		// A stale start: the ring it was made for is gone.
		if (ring == null || ring.call != call) {
			finish();
			return;
		}
		if (intent.getBooleanExtra("answer", false)) {
			answer(ring);
			return;
		}
		String l = CallCore.lang(this);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER);
		root.setBackgroundColor(CallCover.getBackgroundColor());
		String name = intent.getStringExtra(CallCore.EXTRA_NAME);
		root.addView(text(name != null ? name : ring.name, 24));
		root.addView(text(CallStrings.get(l, ring.video ? CallStrings.INCOMING_VIDEO : CallStrings.INCOMING), 15));
		LinearLayout buttons = new LinearLayout(this);
		buttons.setGravity(Gravity.CENTER);
		buttons.addView(button(CallStrings.get(l, CallStrings.DECLINE), Color.rgb(220, 38, 38), () -> {
			CallCore.decline(this, call);
			finish();
		}));
		buttons.addView(button(CallStrings.get(l, CallStrings.ANSWER), Color.rgb(22, 163, 74), () -> answer(ring)));
		root.addView(buttons);
		setContentView(root);
	}

	/** Opens MainActivity with the ring's nonce; MainActivity answers it and shows the cover. */
	private void answer(CallCore.Ring ring) {
		startActivity(new Intent(this, MainActivity.class)
			.setAction(CallCore.ANSWER_ACTION)
			.putExtra(CallCore.EXTRA_CALL, ring.call)
			.putExtra(CallCore.EXTRA_NONCE, ring.nonce)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
		finish();
	}

	private TextView text(String s, int sp) {
		TextView t = new TextView(this);
		t.setText(s);
		t.setTextColor(Color.WHITE);
		t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		t.setGravity(Gravity.CENTER);
		t.setPadding(0, 0, 0, 24);
		return t;
	}

	private Button button(String label, int color, Runnable r) {
		Button b = new Button(this);
		b.setText(label);
		b.setTextColor(Color.WHITE);
		b.setBackgroundColor(color);
		b.setOnClickListener(v -> r.run());
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
		p.setMargins(24, 48, 24, 0);
		b.setLayoutParams(p);
		return b;
	}
}
