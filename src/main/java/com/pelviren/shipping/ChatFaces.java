package com.pelviren.shipping;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Fetches chat profile photos, rounds them and keeps them as PNG files in the
 * cache directory, keyed by a hash of the photo path.
 *
 * All fetches run on one daemon worker thread. Failed fetches are not retried
 * for a while, and downloads are limited in size, image dimensions and time.
 */
final class ChatFaces {
    private static final String DIR = "chat_faces";
    private static final int SIZE = 96;            // px
    private static final int MAX_SIDE = 4096;      // px — decode guard against a hostile image header
    /**
     * Checked against the declared Content-Length and again against the bytes actually read.
     */
    private static final int MAX_BYTES = 1_500_000;
    private static final int CONNECT_MS = 3000, READ_MS = 3000;
    /**
     * Deadline for the whole body, checked after each read. A single blocked read can still run up
     * to READ_MS past it.
     */
    private static final long TOTAL_MS = 8000;
    /**
     * Counts every file in the directory, including leftover .tmp files.
     */
    private static final int KEEP = 200;
    /**
     * 5 × 60,000 ms = 300,000 ms, so a failed key is skipped for five minutes.
     */
    private static final long FAILED_QUIET_MS = 5 * 60_000L;
    static final long WAIT_MS = 1000L;

    /** Bumped by clear(): a fetch that was already under way must not write
        photos after the cache has been cleared. */
    private static volatile int signIn;

    /**
     * A single thread runs every fetch and keep() in turn, so pruning and writing never overlap.
     * As a daemon thread it does not keep the process alive.
     */
    private static final ExecutorService ONE = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "tnc-chat-face");
        t.setDaemon(true);
        return t;
    });
    private static final ConcurrentHashMap<String, Long> failed = new ConcurrentHashMap<>();
    /**
     * A key is present from queuing until its task ends, so the same photo is never queued twice.
     */
    private static final ConcurrentHashMap<String, Boolean> underWay = new ConcurrentHashMap<>();

    private ChatFaces() {
    }

    /** True while a fetch is running. */
    static boolean busy() {
        return !underWay.isEmpty();
    }

    /** The kept photo for a key as a round bitmap, or null. */
    static Bitmap cached(Context c, String url) {
        try {
            // Only 32 lowercase hex characters reach the file path, so the argument cannot name a
            // file outside DIR.
            if (!isKey(url)) return null;
            File f = file(c, url);
            return f.isFile() ? BitmapFactory.decodeFile(f.getPath()) : null;
        } catch (Throwable t) {
            return null;
        }
    }

    /** Forgets the photos and the failures. */
    static void clear(Context c) {
        try {
            // Bumped before deleting, so a fetch that finishes after this point sees a different
            // generation.
            signIn++;
            failed.clear();
            File[] files = new File(c.getCacheDir(), DIR).listFiles();
            if (files != null) for (File f : files) f.delete();
        } catch (Throwable ignored) {
        }
    }

    private static boolean failedLately(String key) {
        Long at = failed.get(key);
        return at != null && SystemClock.elapsedRealtime() - at < FAILED_QUIET_MS;
    }

    /** Starts fetching the URL's photo if it is not yet kept. The future yields
        the key of the kept photo, or null. Null means there is nothing for the
        caller to wait for. */
    static Future<String> fetch(Context c, String url) {
        try {
            String path = ChatRules.photoPath(url);
            String host = CallCore.deviceBase(c);
            if (path == null || host == null) return null;
            // Expiry is checked in seconds.
            if (ChatRules.photoExpired(url, System.currentTimeMillis() / 1000L)) return null;
            String key = keyOf(path);
            String fetchUrl = url.trim();
            if (failedLately(key)) return null;
            // A second caller for a key already under way gets null.
            if (underWay.putIfAbsent(key, Boolean.TRUE) != null) return null;

            Context app = c.getApplicationContext();
            // The generation is captured here on the caller's thread. The task compares it with
            // signIn to detect a clear() in between.
            int generation = signIn;
            try {
                return ONE.submit(() -> {
                    try {
                        if (file(app, key).isFile()) return key;
                        if (failedLately(key)) return null;
                        // The request always goes over HTTPS to the host of the device base, on
                        // the default port. The trimmed URL string is used only as the file part.
                        byte[] body = get(new URL("https", new URL(host).getHost(), fetchUrl));
                        Bitmap round = round(body);
                        // A failure is recorded only if no clear() ran since queuing. This way
                        // stale failures do not survive a clear.
                        if (round == null || generation != signIn || !keep(app, key, round)) {
                            if (generation == signIn) {
                                // Past 500 entries the whole map is dropped rather than evicting
                                // single keys.
                                if (failed.size() > 500) failed.clear();
                                failed.put(key, SystemClock.elapsedRealtime());
                            }
                            return null;
                        }
                        // A clear() ran while keep() was writing, so the new file is removed.
                        if (generation != signIn) {
                            file(app, key).delete();
                            return null;
                        }
                        failed.remove(key);
                        return key;
                    } catch (Throwable t) {
                        // Network and I/O errors are recorded whatever the generation.
                        if (failed.size() > 500) failed.clear();
                        failed.put(key, SystemClock.elapsedRealtime());
                        return null;
                    } finally {
                        // The key is always released, so a later fetch for it can start.
                        underWay.remove(key);
                    }
                });
            } catch (Throwable t) {
                // For example, a RejectedExecutionException.
                underWay.remove(key);      // the task could not be queued
                return null;
            }
        } catch (Throwable t) {
            return null;
        }
    }

    private static File file(Context c, String key) {
        return new File(new File(c.getCacheDir(), DIR), key + ".png");
    }

    private static boolean isKey(String key) {
        return key != null && key.matches("[0-9a-f]{32}");
    }

    /** Cache key: the first 32 hex characters of the path's SHA-256. */
    static String keyOf(String path) {
        return CallRules.sha256(path).substring(0, 32);
    }

    /** The key of the URL's kept photo, or null if none is kept. */
    static String kept(Context c, String url) {
        try {
            String path = ChatRules.photoPath(url);
            if (path == null) return null;
            String key = keyOf(path);
            return file(c, key).isFile() ? key : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static byte[] get(URL url) throws Exception {
        long deadline = SystemClock.elapsedRealtime() + TOTAL_MS;
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(CONNECT_MS);
            c.setReadTimeout(READ_MS);
            // Redirects are not followed. A 3xx reply fails the 200 check below.
            c.setInstanceFollowRedirects(false);
            c.setUseCaches(false);
            if (c.getResponseCode() != 200) return null;
            // An unknown length (-1) passes here. The read loop then enforces the cap.
            if (c.getContentLength() > MAX_BYTES) return null;
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[16384];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                    // The buffer can pass MAX_BYTES by up to one 16 KiB read before this check
                    // drops it.
                    if (out.size() > MAX_BYTES || SystemClock.elapsedRealtime() > deadline) return null;
                }
                return out.toByteArray();
            }
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** Decodes the image with a power-of-two sample size that keeps its short
        side at least SIZE, then centre-crops it into a SIZE-pixel circle. */
    private static Bitmap round(byte[] body) {
        if (body == null || body.length == 0) return null;
        BitmapFactory.Options probe = new BitmapFactory.Options();
        probe.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(body, 0, body.length, probe);
        // Bytes that are not a decodable image leave no positive size.
        if (probe.outWidth <= 0 || probe.outHeight <= 0) return null;
        if (probe.outWidth > MAX_SIDE || probe.outHeight > MAX_SIDE) return null;
        int sample = 1;
        while (Math.min(probe.outWidth, probe.outHeight) / (sample * 2) >= SIZE) sample *= 2;
        BitmapFactory.Options decode = new BitmapFactory.Options();
        decode.inSampleSize = sample;
        Bitmap src = BitmapFactory.decodeByteArray(body, 0, body.length, decode);
        if (src == null) return null;
        int side = Math.min(src.getWidth(), src.getHeight());
        Bitmap out = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        BitmapShader shader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        float scale = SIZE / (float) side;
        // Translate first, so the centred square starts at the origin, then scale it to SIZE.
        // Example: 125×100 gives side 100, a shift of -12.5, and a scale of 0.96.
        m.setTranslate(-(src.getWidth() - side) / 2f, -(src.getHeight() - side) / 2f);
        m.postScale(scale, scale);
        shader.setLocalMatrix(m);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);
        Canvas canvas = new Canvas(out);
        canvas.drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f, paint);
        return out;
    }

    private static boolean keep(Context c, String key, Bitmap round) throws Exception {
        File dir = new File(c.getCacheDir(), DIR);
        if (!dir.isDirectory() && !dir.mkdirs()) return false;
        File[] all = dir.listFiles();
        // Deletes the all.length − KEEP + 1 oldest files by modification time. Example: 200 files,
        // delete 1, and 199 plus the new one makes 200.
        if (all != null && all.length >= KEEP) {
            Arrays.sort(all, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (int i = 0; i <= all.length - KEEP; i++) all[i].delete();
        }
        // Written under a temporary name and then renamed, so cached() never decodes a
        // half-written PNG.
        File temp = new File(dir, key + ".tmp");
        File png = file(c, key);
        try (FileOutputStream out = new FileOutputStream(temp)) {
            if (!round.compress(Bitmap.CompressFormat.PNG, 100, out)) return false;
        }
        // Also succeeds when the rename fails but a PNG for the key already exists.
        return temp.renameTo(png) || png.isFile();
    }
}
