/*
 * Bridges a Capacitor web layer to a Bluetooth ESC/POS printer service, and also reports the app
 * version and saves images to the device gallery. load() binds PosprinterService, and the
 * ServiceConnection fills in binder and bound; connect waits for that bind through ensureBound,
 * while print and drawer calls check binder and the connected flag first. Connecting runs on
 * background threads through doConnect and attemptConnect, which retry and watch the dialing flag
 * so that disconnect can cancel an attempt. Print and drawer commands are built as lists of byte
 * arrays inside a ProcessData and sent with WriteSendData.
 */
package com.pelviren.shipping;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.posprinterface.ProcessData;
import net.posprinter.posprinterface.TaskCallback;
import net.posprinter.service.PosprinterService;
import net.posprinter.utils.BitmapProcess;
import net.posprinter.utils.BitmapToByteData;
import net.posprinter.utils.DataForSendToPrinterPos80;

/**
 * Bluetooth ESC/POS receipt printer plugin. Exposes connect / print / drawer
 * to the web side.
 *
 * Binder TaskCallbacks come back on a worker thread, so results are posted to
 * Handler(getMainLooper()) before touching Capacitor's PluginCall.
 */
@CapacitorPlugin(
    name = "Printer",
    permissions = {
        @Permission(alias = "bluetooth", strings = {
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
        })
    }
)
public class PrinterPlugin extends Plugin {

    // Volatile because binder callbacks, plugin calls and the ensureBound poll run on different
    // threads.
    private volatile IMyBinder binder;
    // True once onServiceConnected has stored the binder; ensureBound checks it together with
    // binder != null.
    private volatile boolean bound = false;
    // Set true only by a successful connect, and cleared by disconnect, a failed connect attempt,
    // a failed print or onServiceDisconnected; openDrawer and printImage refuse to send while it
    // is false.
    private volatile boolean connected = false;   // intent/ledger — NOT ground truth (see isConnected)
    // Address of the last successful connect, as reported by isConnected; only disconnect clears
    // it, so it can still hold a value after connected has gone false.
    private volatile String connectedAddress = null;
    // Set by a connect and cleared by disconnect, so attempts still running stop.
    private volatile boolean dialing = false;
    // Main-looper Handler that hands results back to PluginCall from binder callback threads and
    // from runBt threads.
    private final Handler main = new Handler(Looper.getMainLooper());

    // Android delivers these callbacks on the main thread; they only publish or drop the binder,
    // and a disconnect also resets connected so print methods refuse until the next connect.
    private final ServiceConnection conn = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            binder = (IMyBinder) service;
            bound = true;
        }
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
            binder = null;
            connected = false;
        }
    };

    @Override
    public void load() {
        // bindService returns at once; the binder arrives later through conn.
        try {
            Context c = getContext();
            c.bindService(new Intent(c, PosprinterService.class), conn, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            // surfaced properly when a method first calls ensureBound()
        }
    }

    @Override
    protected void handleOnDestroy() {
        // Unbinds what load() or ensureBound bound, so the service and this plugin are let go.
        try { getContext().unbindService(conn); } catch (Exception ignored) {}
    }

    // Returns false before Android S, so on older releases callers skip the permission request and
    // go straight to the work.
    private boolean needsBtPerm() {
        // BLUETOOTH_CONNECT / BLUETOOTH_SCAN are runtime-only from API 31.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            && getPermissionState("bluetooth") != PermissionState.GRANTED;
    }

    // Each call starts a new plain thread, so the retry pauses and the pre-dial disconnect in the
    // connect path don't block the plugin call.
    private void runBt(Runnable r) { new Thread(r).start(); }
    // An interrupt is swallowed, so the pause just ends early.
    private void sleepQuiet(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignored) {} }

    /** Block until onServiceConnected binds, up to ~2s. bindService returns
        before the ServiceConnection callbacks fire, so without this a fast call
        right after load() loses the race and errors "not bound". */
    private boolean ensureBound() {
        // Fast path: already bound, so there is no rebind and no wait.
        if (bound && binder != null) return true;
        try {
            // Binding again with the same conn covers a bind that failed in load() or a service
            // that has since disconnected.
            getContext().bindService(new Intent(getContext(), PosprinterService.class), conn, Context.BIND_AUTO_CREATE);
        } catch (Exception ignored) {}
        // 40 polls of 50 ms give the 2000 ms limit; the calling thread is blocked the whole time.
        for (int i = 0; i < 40; i++) {   // ~2s max
            if (bound && binder != null) return true;
            try { Thread.sleep(50); } catch (InterruptedException ignored) {}
        }
        // One last check after the final sleep, so a bind that lands during the 40th pause still
        // counts.
        return bound && binder != null;
    }

    /** TaskCallback that ignores the result. */
    private TaskCallback noop() {
        // Used for DisconnectCurrentPort calls whose outcome nobody waits for.
        return new TaskCallback() { public void OnSucceed() {} public void OnFailed() {} };
    }

    // Makes one ConnectBtPort try and, on failure, schedules the next try on a new thread after a
    // 700 ms pause; doConnect passes attemptsLeft 2, so there are at most three tries. Every path
    // ends in one resolve or one reject: success, cancellation, a missing binder or running out of
    // tries.
    private void attemptConnect(PluginCall call, String address, int attemptsLeft) {
        // Checked before every try, so a disconnect between retries stops the chain here.
        if (!dialing) {
            main.post(() -> call.reject("Connect cancelled"));
            return;
        }
        // onServiceDisconnected can null the binder between retries.
        if (binder == null) {
            main.post(() -> call.reject("Printer service မအဆင်သင့်သေးပါ"));
            return;
        }
        try {
            binder.ConnectBtPort(address, new TaskCallback() {
                public void OnSucceed() {
                    if (!dialing) {
                        // Disconnected while dialing: the late port is closed again.
                        try { binder.DisconnectCurrentPort(noop()); } catch (Exception ignored) {}
                        main.post(() -> call.reject("Connect cancelled"));
                        return;
                    }
                    // The flag and address are written before the resolve is posted, so a web call
                    // made after the promise settles sees them set.
                    connected = true;
                    connectedAddress = address;
                    main.post(() -> {
                        JSObject ok = new JSObject();
                        ok.put("connected", true);
                        ok.put("address", address);
                        call.resolve(ok);
                    });
                }
                public void OnFailed() {
                    // Cleared before any retry, so print methods refuse while a retry is still in
                    // flight.
                    connected = false;
                    // Example: a first try with 2 fails and retries with 1, that fails and retries
                    // with 0, and a failure with 0 falls through to the final reject; each retry
                    // first drops the port and waits 700 ms.
                    if (attemptsLeft > 0) {
                        // Drop the current port, pause, and retry.
                        runBt(() -> {
                            try { binder.DisconnectCurrentPort(noop()); } catch (Exception ignored) {}
                            sleepQuiet(700);
                            attemptConnect(call, address, attemptsLeft - 1);
                        });
                        return;
                    }
                    main.post(() -> call.reject("Printer နဲ့ ချိတ်လို့မရပါ — printer ဖွင့်ထား/pair လုပ်ထားမလား စစ်ပါ"));
                }
            });
        } catch (Exception e) {
            // A thrown ConnectBtPort is retried like OnFailed but without dropping the port first;
            // connected is cleared only when the last try throws.
            if (attemptsLeft > 0) {
                runBt(() -> { sleepQuiet(700); attemptConnect(call, address, attemptsLeft - 1); });
            } else {
                connected = false;
                main.post(() -> call.reject("Connect failed: " + e.getMessage()));
            }
        }
    }

    // The bind, or the wait of up to 2 s for it, happens on the calling thread and rejects at once
    // if it fails. dialing is set before the dial thread starts, so attemptConnect's first check
    // passes.
    private void doConnect(PluginCall call, String address) {
        if (!ensureBound()) { call.reject("Printer service မအဆင်သင့်သေးပါ — ထပ်စမ်းပါ"); return; }
        dialing = true;
        runBt(() -> {
            // Drop any connection we think is open before dialing.
            if (connected) {
                try { binder.DisconnectCurrentPort(noop()); } catch (Exception ignored) {}
                connected = false;
                // Leaves 400 ms between closing the old port and the first dial.
                sleepQuiet(400);
            }
            // 2 means up to two retries after the first try, so three tries in all.
            attemptConnect(call, address, 2);
        });
    }

    // ── connect ────────────────────────────────────────────────────────────
    @PluginMethod
    public void connect(PluginCall call) {
        // A missing or empty address is rejected before any permission prompt is shown.
        String address = call.getString("address");
        if (address == null || address.isEmpty()) {
            call.reject("address လိုအပ်ပါတယ်");
            return;
        }
        if (needsBtPerm()) {
            // Capacitor holds the call and resumes it in afterPermConnect once the user answers.
            requestPermissionForAlias("bluetooth", call, "afterPermConnect");
            return;
        }
        doConnect(call, address);
    }

    @PermissionCallback
    private void afterPermConnect(PluginCall call) {
        // A denial rejects; a grant re-reads the address from the same call, which connect already
        // checked.
        if (getPermissionState("bluetooth") != PermissionState.GRANTED) {
            call.reject("Bluetooth ခွင့်ပြုချက် လိုအပ်ပါတယ်");
            return;
        }
        doConnect(call, call.getString("address"));
    }

    // ── list bonded (paired) bluetooth devices ─────────────────────────────
    @PluginMethod
    public void listDevices(PluginCall call) {
        if (needsBtPerm()) {
            // Same permission flow as connect, resuming in afterPermList.
            requestPermissionForAlias("bluetooth", call, "afterPermList");
            return;
        }
        doListDevices(call);
    }

    @PermissionCallback
    private void afterPermList(PluginCall call) {
        if (getPermissionState("bluetooth") != PermissionState.GRANTED) {
            call.reject("Bluetooth ခွင့်ပြုချက် လိုအပ်ပါတယ်");
            return;
        }
        doListDevices(call);
    }

    // Lists only bonded devices and starts no discovery. A missing or switched-off adapter still
    // resolves, with an empty list and bluetoothOn false, so the web side can tell "off" apart
    // from "no paired devices".
    private void doListDevices(PluginCall call) {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            JSArray devices = new JSArray();
            if (adapter != null && adapter.isEnabled()) {
                Set<BluetoothDevice> bonded = adapter.getBondedDevices();
                if (bonded != null) {
                    for (BluetoothDevice d : bonded) {
                        JSObject o = new JSObject();
                        // A device with no name falls back to its address, so every entry has a
                        // display name.
                        o.put("name", d.getName() != null ? d.getName() : d.getAddress());
                        o.put("address", d.getAddress());
                        devices.put(o);
                    }
                }
            }
            JSObject ret = new JSObject();
            ret.put("devices", devices);
            ret.put("bluetoothOn", adapter != null && adapter.isEnabled());
            call.resolve(ret);
        } catch (Exception e) {
            // Any exception while querying rejects with its message.
            call.reject("Device list မရနိုင်ပါ: " + e.getMessage());
        }
    }

    // ── native version ─────────────────────────────────────────────────────
    @PluginMethod
    public void getNativeVersion(PluginCall call) {
        try {
            Context ctx = getContext();
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            // getLongVersionCode exists from Android P on; older releases use the int versionCode,
            // widened to long.
            long versionCode = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    ? pi.getLongVersionCode() : pi.versionCode;
            JSObject ret = new JSObject();
            ret.put("versionCode", versionCode);
            ret.put("versionName", pi.versionName);
            String installer = "";
            try {
                // Uses getInstallSourceInfo from Android R on and getInstallerPackageName before
                // that; a null result or any exception becomes "", so installer is always a
                // string.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    installer = pm.getInstallSourceInfo(ctx.getPackageName()).getInstallingPackageName();
                    if (installer == null) installer = "";
                } else {
                    installer = pm.getInstallerPackageName(ctx.getPackageName());
                    if (installer == null) installer = "";
                }
            } catch (Exception ignored) { installer = ""; }
            ret.put("installer", installer);
            ret.put("osVersion", Build.VERSION.RELEASE);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("version lookup failed: " + e.getMessage());
        }
    }

    // ── disconnect ─────────────────────────────────────────────────────────
    @PluginMethod
    public void disconnect(PluginCall call) {
        // The port is closed only when one is believed open; the flags are reset either way.
        if (binder != null && connected) {
            try { binder.DisconnectCurrentPort(noop()); } catch (Exception ignored) {}
        }
        // Clearing dialing cancels a connect in progress: attemptConnect's next check rejects with
        // "Connect cancelled", and a port that opens late is closed again in OnSucceed.
        dialing = false;
        connected = false;
        connectedAddress = null;
        // Always resolves, even when no binder is present.
        call.resolve();
    }

    // ── connection status ──────────────────────────────────────────────────
    @PluginMethod
    public void isConnected(PluginCall call) {
        // Ledger flag only. Actual health is proven on the next print callback.
        JSObject ret = new JSObject();
        ret.put("connected", connected);
        // address can be non-null while connected is false, for example after a failed print,
        // because only disconnect clears it.
        ret.put("address", connectedAddress);
        call.resolve(ret);
    }

    // ── open cash drawer ───────────────────────────────────────────────────
    @PluginMethod
    public void openDrawer(PluginCall call) {
        // Checks only the ledger flag; unlike printImage, a failed drawer pulse leaves connected
        // unchanged.
        if (!connected || binder == null) {
            call.reject("Printer မချိတ်ရသေးပါ");
            return;
        }
        binder.WriteSendData(new TaskCallback() {
            public void OnSucceed() { main.post(call::resolve); }
            public void OnFailed() { main.post(() -> call.reject("Cash drawer ဖွင့်လို့မရပါ")); }
        }, new ProcessData() {
            public List<byte[]> processDataBeforeSend() {
                List<byte[]> d = new ArrayList<>();
                // Only the drawer pulse is sent, with no initialize command before it.
                d.add(DataForSendToPrinterPos80.openCashboxRealtime(0, 255));
                return d;
            }
        });
    }

    // ── print image (base64 PNG) ────────────────────────────────────────────
    @PluginMethod
    public void printImage(PluginCall call) {
        if (!connected || binder == null) {
            call.reject("Printer မချိတ်ရသေးပါ");
            return;
        }
        String base64 = call.getString("data");
        if (base64 == null) {
            call.reject("data (base64 PNG) လိုအပ်ပါတယ်");
            return;
        }
        // Defaults: 576 dots wide, one copy, three feed lines, a partial cut, no drawer pulse and
        // no dithering.
        int widthDots = call.getInt("widthDots", 576);
        // Clamped: copies of 0 or less become 1, and a negative feedLines becomes 0.
        int copies = Math.max(1, call.getInt("copies", 1));
        int feedLines = Math.max(0, call.getInt("feedLines", 3));
        String cutMode = call.getString("cut", "partial");   // "partial" | "full"; anything else skips the cut
        // Boolean.TRUE.equals treats a null result as false.
        boolean openDrawer = Boolean.TRUE.equals(call.getBoolean("cashDrawer", false));
        boolean dither = Boolean.TRUE.equals(call.getBoolean("dither", false));

        // Decode and scale to the paper width.
        final Bitmap bmp;
        try {
            // A data URL such as "data:image/png;base64,<payload>" keeps only what follows the
            // first comma; plain base64 passes through unchanged.
            int comma = base64.indexOf(',');
            if (base64.startsWith("data:") && comma > 0) base64 = base64.substring(comma + 1);
            // Base64.decode throws on malformed input, and the catch turns that into a rejection.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            Bitmap src = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // decodeByteArray returns null for bytes it cannot read as an image.
            if (src == null) { call.reject("ပုံကို ဖတ်လို့မရပါ"); return; }
            // The image is scaled to widthDots before anything is sent, so a bad image rejects
            // without touching the printer.
            bmp = BitmapProcess.compressBmpByYourWidth(src, widthDots);
        } catch (Exception e) {
            call.reject("ပုံ ပြင်ဆင်မှု မအောင်မြင်: " + e.getMessage());
            return;
        }
        // dither picks Dithering, otherwise Threshold, for the raster conversion of every slice.
        final BitmapToByteData.BmpType bmpType = dither ? BitmapToByteData.BmpType.Dithering : BitmapToByteData.BmpType.Threshold;

        // Resolves with {ok: true} once the whole list is written; these callbacks run off the
        // main thread, hence main.post.
        binder.WriteSendData(new TaskCallback() {
            public void OnSucceed() {
                main.post(() -> { JSObject ok = new JSObject(); ok.put("ok", true); call.resolve(ok); });
            }
            public void OnFailed() {
                // Mark the port dead so the user reconnects.
                connected = false;
                main.post(() -> call.reject("Print မအောင်မြင်ပါ — printer ပြန်ချိတ်ပြီး ထပ်စမ်းပါ"));
            }
        }, new ProcessData() {
            // Builds the whole command list for every copy in one pass, so its size grows with
            // copies.
            public List<byte[]> processDataBeforeSend() {
                List<byte[]> data = new ArrayList<>();
                // One fresh job per COPY: init/raster/feed/cut are re-emitted every
                // iteration.
                List<Bitmap> bitList = BitmapProcess.cutBitmap(200, bmp);
                for (int c = 0; c < copies; c++) {
                    data.add(DataForSendToPrinterPos80.initializePrinter());
                    if (openDrawer) {
                        // With cashDrawer set, the pulse follows init in each copy, so three
                        // copies pulse the drawer three times.
                        data.add(DataForSendToPrinterPos80.openCashboxRealtime(0, 255));
                    }
                    for (Bitmap bit : bitList) {
                        data.add(DataForSendToPrinterPos80.printRasterBmp(
                                0, bit, bmpType, BitmapToByteData.AlignType.Center, widthDots));
                    }
                    // Paper feed of lines*30 dots, sent in chunks of at most 255
                    // (one byte per feed command).
                    int remaining = feedLines * 30;
                    // Example: feedLines 3 gives 90 dots in one command; feedLines 10 gives 300,
                    // sent as 255 then 45; feedLines 0 sends none.
                    while (remaining > 0) {
                        int step = Math.min(255, remaining);
                        data.add(DataForSendToPrinterPos80.printAndFeed(step));
                        remaining -= step;
                    }
                    // Any cut value other than "partial" or "full" sends no cut; the comparison is
                    // case-sensitive.
                    if ("partial".equals(cutMode)) {
                        data.add(DataForSendToPrinterPos80.selectCutPagerModerAndCutPager(1));
                    } else if ("full".equals(cutMode)) {
                        data.add(DataForSendToPrinterPos80.selectCutPagerModerAndCutPager(0));
                    }
                }
                return data;
            }
        });
    }

    // ── save a base64 image to the device Gallery (MediaStore) ─────────────
    @PluginMethod
    public void saveImage(PluginCall call) {
        // filename defaults to image.png and becomes the display name; the MIME type is always
        // image/png, whatever the bytes hold.
        String base64 = call.getString("data");
        String filename = call.getString("filename", "image.png");
        if (base64 == null) {
            call.reject("data (base64) လိုအပ်ပါတယ်");
            return;
        }
        try {
            int comma = base64.indexOf(',');
            // Same data-URL stripping as printImage; the decoded bytes are written as they are,
            // with no image check.
            if (base64.startsWith("data:") && comma > 0) base64 = base64.substring(comma + 1);
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);

            Context ctx = getContext();
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, filename);
            values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/png");
            // On API 29+ write to a pending entry, then clear IS_PENDING to publish.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android Q on, the entry goes under Pictures/ShippingManager and stays
                // pending, hidden from other apps, until IS_PENDING is set back to 0.
                values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/ShippingManager");
                values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 1);
            }

            android.net.Uri uri = ctx.getContentResolver().insert(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // insert returns null when the provider refuses the row.
            if (uri == null) {
                call.reject("Gallery ထဲ သိမ်းလို့မရပါ");
                return;
            }
            // try-with-resources closes the stream even when write throws.
            try (java.io.OutputStream os = ctx.getContentResolver().openOutputStream(uri)) {
                if (os == null) { call.reject("ဖိုင် ရေးလို့မရပါ"); return; }
                os.write(bytes);
                os.flush();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // values is cleared first so the update changes only IS_PENDING, not the name,
                // type or path.
                values.clear();
                values.put(android.provider.MediaStore.MediaColumns.IS_PENDING, 0);
                ctx.getContentResolver().update(uri, values, null, null);
            }

            JSObject ret = new JSObject();
            ret.put("ok", true);
            // Returns the content URI so the web side can refer to the saved image.
            ret.put("uri", uri.toString());
            call.resolve(ret);
        } catch (Exception e) {
            // Any thrown error, such as bad base64 or a failed write, rejects with its message.
            call.reject("Save failed: " + e.getMessage());
        }
    }
}
