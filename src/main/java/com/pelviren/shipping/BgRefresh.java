package com.pelviren.shipping;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Background refresh: a job that fetches the unread snapshot from the backend, keeps it for the
 * page and removes chat notifications that were read elsewhere.
 */
public class BgRefresh extends JobService {
    static final int JOB_PERIODIC = 5401;
    static final int JOB_SOON = 5402;
    private static final long PERIOD_MS = 15 * 60_000L;
    private static final long SOON_MS = 5_000L;
    private static final int MAX_BYTES = 1_000_000;
    private static final String PREFS = "tnc_bg";

    /** The channel ChatNotify posts on, named in the stored language. */
    static void chatChannel(Context c) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ContextCompat.getSystemService(c, NotificationManager.class);
        if (nm == null) return;
        nm.createNotificationChannel(new NotificationChannel("chat",
            CallStrings.get(CallCore.lang(c), CallStrings.CH_CHAT), NotificationManager.IMPORTANCE_HIGH));
    }

    static void schedule(Context c) {
        JobScheduler js = c.getSystemService(JobScheduler.class);
        if (js == null) return;
        js.schedule(new JobInfo.Builder(JOB_PERIODIC, new ComponentName(c, BgRefresh.class))
            .setPeriodic(PERIOD_MS)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .build());
    }

    /** One refresh shortly after the app leaves the screen, while a key is stored. */
    static void runSoon(Context c) {
        JobScheduler js = c.getSystemService(JobScheduler.class);
        if (js == null || !CallCore.hasKey(c)) return;
        js.schedule(new JobInfo.Builder(JOB_SOON, new ComponentName(c, BgRefresh.class))
            .setMinimumLatency(SOON_MS)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build());
    }

    static void clear(Context c) {
        JobScheduler js = c.getSystemService(JobScheduler.class);
        if (js != null) {
            js.cancel(JOB_PERIODIC);
            js.cancel(JOB_SOON);
        }
        prefs(c).edit().clear().apply();
    }

    /** The kept snapshot for the page, once: {"data": …, "at": …}; empty when none. */
    static JSObject take(Context c) {
        JSObject r = new JSObject();
        SharedPreferences p = prefs(c);
        String data = p.getString("data", null);
        if (data == null) return r;
        p.edit().remove("data").apply();
        try {
            r.put("data", new JSObject(data));
            r.put("at", p.getLong("at", 0L));
        } catch (Exception unreadable) {
            return new JSObject();
        }
        return r;
    }

    static JSObject status(Context c) {
        JSObject r = new JSObject();
        JobScheduler js = c.getSystemService(JobScheduler.class);
        r.put("scheduled", js != null && js.getPendingJob(JOB_PERIODIC) != null);
        r.put("lastRun", prefs(c).getLong("ran", 0L));
        r.put("lastCode", prefs(c).getInt("code", 0));
        PowerManager pm = c.getSystemService(PowerManager.class);
        r.put("batteryExempt", pm != null && pm.isIgnoringBatteryOptimizations(c.getPackageName()));
        ActivityManager am = c.getSystemService(ActivityManager.class);
        r.put("restricted", Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && am != null && am.isBackgroundRestricted());
        return r;
    }

    /** This app's battery-optimisation settings where they resolve, else its details page. */
    static Intent settingsIntent(Context c) {
        Uri pkg = Uri.fromParts("package", c.getPackageName(), null);
        Intent battery = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg);
        Intent page = battery.resolveActivity(c.getPackageManager()) != null
            ? battery : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg);
        return page.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public boolean onStartJob(JobParameters p) {
        new Thread(() -> {
            refresh(this);
            jobFinished(p, false);
        }, "tnc-bg-refresh").start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters p) {
        return false;
    }

    /** Fetches the snapshot; nothing is sent without a key and an allowed base. */
    static void refresh(Context context) {
        Context c = context.getApplicationContext();
        String key = CallCore.deviceKey(c);
        String base = CallCore.deviceBase(c);
        if (key == null || base == null) return;
        long started = System.currentTimeMillis();
        int code = 0;
        String body = null;
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL(base + "/app/prefetch").openConnection();
            // As CallCore.post: the device key goes only to the URL that passed allowed().
            http.setInstanceFollowRedirects(false);
            http.setConnectTimeout(8_000);
            http.setReadTimeout(15_000);
            http.setRequestMethod("POST");
            http.setRequestProperty("X-Call-Device", key);
            http.setRequestProperty("Content-Type", "application/json");
            http.setDoOutput(true);
            try (OutputStream out = http.getOutputStream()) {
                out.write("{}".getBytes(StandardCharsets.UTF_8));
            }
            code = http.getResponseCode();
            if (code == 200) {
                try (InputStream in = http.getInputStream()) {
                    ByteArrayOutputStream all = new ByteArrayOutputStream();
                    byte[] part = new byte[8192];
                    for (int n; (n = in.read(part)) > 0 && all.size() <= MAX_BYTES; ) all.write(part, 0, n);
                    if (all.size() <= MAX_BYTES) body = all.toString("UTF-8");
                }
            }
        } catch (Exception unreachable) {
            // Kept as code 0; the next run tries again.
        } finally {
            if (http != null) http.disconnect();
        }
        SharedPreferences.Editor e = prefs(c).edit().putLong("ran", started).putInt("code", code);
        if (body != null) e.putString("data", body).putLong("at", started);
        e.apply();
        if (body != null) ChatNotify.reconcile(c, body, started);
    }
}
