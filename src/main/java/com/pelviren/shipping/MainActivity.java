/*
 * Hosts the app's WebView on a Capacitor bridge and adds native behaviour around it: plugins, a
 * delegating chrome client, a call cover or the intro cover at launch, download routing and back
 * handling. A static weak reference exposes the live instance through current(). Lifecycle
 * callbacks keep call state in step: onPause and onResume report foreground to CallCore, and
 * onStop notifies the cover and schedules a background refresh.
 */
package com.pelviren.shipping;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class MainActivity extends BridgeActivity {

	// The current activity, if any.
	private static WeakReference<MainActivity> here = new WeakReference<>(null);

	// Hosts whose .apk downloads are fetched with DownloadManager.
	private static final String[] APK_HOSTS = { "app.example", "downloads.example" };
	private static final String APK_MIME = "application/vnd.android.package-archive";

	static MainActivity current() {
		return here.get();
	}

	// An https .apk under /download/ on one of our hosts.
	static boolean isOurApk(Uri uri) {
		if (uri == null) return false;
		// The path is lowercased before the checks, so "/Download/App.APK" matches; a null path
		// becomes empty and fails startsWith.
		String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase(Locale.ROOT);
		if (!"https".equalsIgnoreCase(uri.getScheme())) return false;
		boolean host = false;
		// A null host matches no entry, since equalsIgnoreCase returns false for null.
		for (String k : APK_HOSTS) host |= k.equalsIgnoreCase(uri.getHost());
		return host && path.startsWith("/download/") && path.endsWith(".apk");
	}

	void closeJsDialogs() {   // dismiss open JS dialogs
		CallChrome cc = chrome;
		if (cc != null) cc.closeAll();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (CallCover.eats(this, event)) return true;   // the cover owns the keys
		return super.dispatchKeyEvent(event);
	}

	private CallChrome chrome;
	private boolean made;   // set in onCreate; onNewIntent waits for it

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Both plugins are registered ahead of super.onCreate, which builds the bridge that loads
		// them.
		registerPlugin(PrinterPlugin.class);
		registerPlugin(NativeCallPlugin.class);
		super.onCreate(savedInstanceState);
		here = new WeakReference<>(this);
		// Keep the app out of recents screenshots (Android 13+).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) try { setRecentsScreenshotEnabled(false); }
		catch (RuntimeException ignored) {}
		// The delegating chrome client; closeJsDialogs relies on it.
		try {
			CallChrome cc = new CallChrome(getBridge());
			getBridge().getWebView().setWebChromeClient(cc);
			chrome = cc;
		} catch (Throwable t) {
			// With chrome left null, closeJsDialogs does nothing and popupsGuarded reports false.
			chrome = null;
		}
		made = true;
		// The intro attaches only when CallCover.show returns false.
		if (!CallCover.show(this, CallCore.answerFromIntent(this, getIntent()), true))
			IntroCover.attach(this);   // no intro under a call cover

		try {
			// Our own .apk downloads go to DownloadManager; any other .apk
			// is handed to the system viewer.
			getBridge().getWebView().setDownloadListener((dl, ua, cd, mime, len) -> {
				try {
					Uri u = Uri.parse(dl);
					String name, type;
					// Our own updates get a fixed file name and the package MIME type, whatever
					// the server's headers say.
					if (isOurApk(u)) {
						name = "app-update.apk";
						type = APK_MIME;
					} else {
						name = URLUtil.guessFileName(dl, cd, mime);
						// Empty guesses fall back to "download" and a generic binary type, so the
						// request never gets an empty name or type.
						if (name == null || name.isEmpty()) name = "download";
						type = mime == null || mime.isEmpty() ? "application/octet-stream" : mime;
						String lower = name.toLowerCase(Locale.ROOT);
						// Any other .apk, found by file suffix or declared type, skips
						// DownloadManager and goes to the system viewer.
						if (lower.endsWith(".apk")
							|| APK_MIME.equalsIgnoreCase(type)) {
							startActivity(new Intent(Intent.ACTION_VIEW, u));
							return;
						}
					}
					DownloadManager.Request r = new DownloadManager.Request(u);
					r.setMimeType(type);
					r.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
					r.setNotificationVisibility(
						DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
					r.allowScanningByMediaScanner();
					DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
					// Without a DownloadManager nothing is enqueued, but the toast still shows.
					if (dm != null) dm.enqueue(r);
					Toast.makeText(this,
						"Downloading\u2026 (Notification \u1019\u103e\u102c \u1000\u103c\u100a\u1037\u103a\u1015\u102b)",
						Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					// Any failure while building or enqueueing the request falls back to opening
					// the link.
					try {   // hand the link to the system
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(dl)));
					} catch (Exception ignored) {}
				}
			});
		} catch (Exception ignored) {
		}

		try {
			// Exposes minimize() to the page as TncAndroid.
			getBridge().getWebView().addJavascriptInterface(new AppBridge(), "TncAndroid");
			getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
				@Override
				public void handleOnBackPressed() {
					if (CallCover.covers(MainActivity.this)) return;
					WebView wv = getBridge().getWebView();
					// The script yields 1 only when window.tncBack exists and runs without
					// throwing; the callback receives that result as the string "1".
					wv.evaluateJavascript(
						"(function(){try{if(window.tncBack){window.tncBack();return 1}}catch(e){}return 0})()",
						r -> {   // "1" -> the page handled it
							if ("1".equals(r)) return;
							// Order of fallbacks: the page's own handler, then WebView history,
							// then the task moves to the back instead of finishing.
							if (wv.canGoBack()) wv.goBack(); else MainActivity.this.moveTaskToBack(true);
						}
					);
				}
			});
		} catch (Exception ignored) {}
	}

	@Override
	public void onDestroy() {
		CallCover.gone(this);
		// The reference is cleared only if it still points here, so a newer instance that has
		// already registered keeps its entry.
		if (here.get() == this) here = new WeakReference<>(null);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// An intent that arrives before onCreate sets made is stored by setIntent but shows no
		// cover here.
		if (!made) return;   // onCreate has not shown a cover yet
		CallCover.show(this, CallCore.answerFromIntent(this, intent), false);
	}

	@Override
	public void onPause() {
		CallCore.setForeground(false);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		CallCore.setForeground(!CallCover.overLock());
		CallCover.sync();
	}

	@Override
	public void onStop() {
		super.onStop();
		CallCover.stopped(this);
		BgRefresh.runSoon(this);
	}

	boolean popupsGuarded() { return chrome != null; }

	public class AppBridge {
		@JavascriptInterface
		public void minimize() {
			// JavascriptInterface methods run on a WebView background thread, so the task move is
			// posted to the UI thread.
			runOnUiThread(() -> moveTaskToBack(true));
		}
	}
}
