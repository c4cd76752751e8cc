package com.pelviren.shipping;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;

import host.MediaStoreStandIn;

import net.posprinter.service.PosprinterService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;

public class PrinterTest extends Run {
    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Collects every byte written to the printer socket, across calls, until it is reset.
     */
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private JSObject call(String method, JSObject data) {
        return page.call("Printer", method, data);
    }

    /** A bonded printer, its socket's output recorded, and the printer service bound as Android does. */
    private void printer() throws Exception {
        // Grants the Bluetooth permissions and enables the adapter with one bonded device, so
        // listDevices reports Bluetooth on and this address.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice d = adapter.getRemoteDevice(ADDRESS);
        shadowOf(d).setName("RPP80");
        shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(d));
        BluetoothSocket socket = d.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // The socket's output is replaced by a stream that copies into printed. Because the writes
        // are overridden, the pipe never needs a connected reader, and flush does nothing.
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            @Override public void write(int b) { printed.write(b); }
            @Override public void write(byte[] b, int off, int len) { printed.write(b, off, len); }
            @Override public void flush() {}
        });
        // Binding to PosprinterService returns the binder of a real instance built by Robolectric.
        shadowOf(context).setComponentNameAndServiceForBindService(new ComponentName(context, PosprinterService.class),
            Robolectric.buildService(PosprinterService.class).create().get().onBind(null));
    }

    /**
     * Builds a solid-colour PNG of the given size and encodes it as Base64 with no line breaks.
     */
    private static String png(int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Counts occurrences of part in all, overlaps included, by comparing at every start offset.
     * For example, {1,1} in {1,1,1} counts 2.
     */
    private static int count(byte[] all, byte[] part) {
        int n = 0;
        for (int i = 0; i + part.length <= all.length; i++) {
            boolean at = true;
            for (int j = 0; j < part.length && at; j++) at = all[i + j] == part[j];
            if (at) n++;
        }
        return n;
    }

    @Test
    public void printsEachCopyAsEscPosToTheBondedPrinter() throws Exception {
        printer();
        JSObject list = call("listDevices", new JSObject());
        assertTrue(list.getBool("bluetoothOn"));
        assertEquals(ADDRESS, list.getJSONArray("devices").getJSONObject(0).getString("address"));
        // Printing before connect, and connecting without an address, both answer with an error.
        assertTrue(call("printImage", new JSObject().put("data", png(8, 8, Color.BLACK))).has("error"));
        assertTrue(call("connect", new JSObject()).has("error"));

        assertTrue(call("connect", new JSObject().put("address", ADDRESS)).getBool("connected"));
        assertTrue(call("isConnected", new JSObject()).getBool("connected"));
        // The data-URL prefix is accepted as well as plain Base64.
        JSObject ok = call("printImage", new JSObject().put("data", "data:image/png;base64," + png(300, 40, Color.BLACK))
            .put("copies", 2).put("cut", "full").put("cashDrawer", true));
        assertTrue(ok.getBool("ok"));
        byte[] out = printed.toByteArray();
        // The stream opens with ESC @, then the drawer pulse 10 14 01 00 FF because cashDrawer is
        // set. Next comes the GS v 0 raster header with mode 0 and 72 bytes per row, which is 576
        // dots, so the 300-px image is laid out at that width.
        assertArrayEquals(new byte[] {0x1B, 0x40, 0x10, 0x14, 0x01, 0x00, (byte) 0xFF, 0x1D, 0x76, 0x30, 0x00, 72, 0},
            java.util.Arrays.copyOf(out, 13));
        // Two copies give two GS V 0 full cuts and two ESC J 90 feeds.
        assertEquals(2, count(out, new byte[] {0x1D, 0x56, 0x00}));
        assertEquals(2, count(out, new byte[] {0x1B, 0x4A, 90}));

        // Missing data, and Base64 cut to eight characters, both give an error.
        assertTrue(call("printImage", new JSObject()).has("error"));
        assertTrue(call("printImage", new JSObject().put("data", png(1, 1, 0).substring(0, 8))).has("error"));

        printed.reset();
        // openDrawer alone writes just the pulse bytes. After disconnect, the same call gives an
        // error.
        call("openDrawer", new JSObject());
        assertArrayEquals(new byte[] {0x10, 0x14, 0x01, 0x00, (byte) 0xFF}, printed.toByteArray());
        call("disconnect", new JSObject());
        assertFalse(call("isConnected", new JSObject()).getBool("connected"));
        assertTrue(call("openDrawer", new JSObject()).has("error"));
    }

    @Test
    public void savesTheImageInPicturesAndTellsTheVersion() throws Exception {
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        String data = png(10, 10, Color.RED);
        JSObject saved = call("saveImage", new JSObject().put("data", data).put("filename", "receipt.png"));
        assertTrue(saved.getBool("ok"));
        Uri uri = Uri.parse(saved.getString("uri"));
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            // The image lands in Pictures/ShippingManager under the given name with IS_PENDING at
            // 0. The file holds exactly the decoded PNG bytes.
            assertEquals("Pictures/ShippingManager", c.getString(c.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH)));
            assertEquals(0, c.getInt(c.getColumnIndex(MediaStore.MediaColumns.IS_PENDING)));
            assertEquals("receipt.png", c.getString(c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME)));
        }
        assertArrayEquals(Base64.decode(data, Base64.DEFAULT), Files.readAllBytes(media.file(uri).toPath()));

        // The version comes from the test build: code 1, name 1.0, an empty installer and the
        // running Android release.
        JSObject v = call("getNativeVersion", new JSObject());
        assertEquals(1, v.getInteger("versionCode").intValue());
        assertEquals("1.0", v.getString("versionName"));
        assertEquals("", v.getString("installer"));
        assertEquals(Build.VERSION.RELEASE, v.getString("osVersion"));
    }
}
