package com.pelviren.shipping;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebChromeClient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Capacitor's chrome client, with the page's alert, confirm and prompt dialogs kept track of, so
 * the call cover can close them all before it goes over the lock screen.
 */
class CallChrome extends BridgeWebChromeClient {
	// Each open dialog with the result it still owes the page.
	private final Map<Dialog, JsResult> open = new LinkedHashMap<>();

	CallChrome(Bridge bridge) {
		super(bridge);
	}

	/** Dismisses every open dialog and cancels its result. */
	void closeAll() {
		for (Map.Entry<Dialog, JsResult> e : new LinkedHashMap<>(open).entrySet()) {
			open.remove(e.getKey());
			e.getValue().cancel();
			e.getKey().dismiss();
		}
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
		return show(view, new AlertDialog.Builder(view.getContext()).setMessage(message), result, null, false);
	}

	@Override
	public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		return show(view, new AlertDialog.Builder(view.getContext()).setMessage(message), result, null, true);
	}

	@Override
	public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
			JsPromptResult result) {
		EditText input = new EditText(view.getContext());
		input.setText(defaultValue);
		return show(view, new AlertDialog.Builder(view.getContext()).setMessage(message).setView(input),
			result, input, true);
	}

	private boolean show(WebView view, AlertDialog.Builder b, JsResult result, EditText input,
			boolean withCancel) {
		// No dialog on a finishing activity, as in Capacitor's client.
		if (view.getContext() instanceof Activity && ((Activity) view.getContext()).isFinishing()) {
			result.cancel();
			return true;
		}
		AlertDialog[] made = new AlertDialog[1];
		b.setPositiveButton(android.R.string.ok, (d, w) -> {
			if (open.remove(made[0]) == null) return;
			if (input != null) ((JsPromptResult) result).confirm(input.getText().toString());
			else result.confirm();
		});
		if (withCancel) {
			b.setNegativeButton(android.R.string.cancel, (d, w) -> {
				if (open.remove(made[0]) != null) result.cancel();
			});
		}
		b.setOnCancelListener(d -> {
			if (open.remove(made[0]) != null) result.cancel();
		});
		made[0] = b.create();
		open.put(made[0], result);
		made[0].show();
		return true;
	}
}
