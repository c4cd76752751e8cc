package com.pelviren.shipping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import host.Page;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LaunchTest extends Run {

    /** Records what the intro tells its cover. */
    private static final class Cover implements IntroGL.Host {
        final List<String> told = new CopyOnWriteArrayList<>();
        @Override public void firstFrames() { told.add("frames"); }
        @Override public void fadeStill(float ms) { told.add("fade " + (int) ms); }
        @Override public void failed() { told.add("failed"); }
        @Override public void finished() { told.add("finished"); }
    }

    private IntroGL intro(Cover cover, int mode, long agoMs) {
        return intro(cover, mode, agoMs, null);
    }

    private IntroGL intro(Cover cover, int mode, long agoMs, Bitmap plane) {
        return new IntroGL(cover, mode, 1f, System.nanoTime() - agoMs * 1_000_000L, 0,
            context.getResources(), plane);
    }

    @Test
    public void launchBringsUpTheBridgeAndTheIntroGoesOnceThePageIsReady() {
        assertNotNull(app.getBridge().getPlugin("NativeCall"));
        assertNotNull(app.getBridge().getPlugin("Printer"));
        IntroCover.Js js = (IntroCover.Js) shadowOf(app.getBridge().getWebView()).getJavascriptInterface("TncIntro");
        assertTrue(js.up());
        // The first frame starts the scene.
        app.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
        js.ready();
        assertTrue(Page.await(() -> !js.up(), 15_000));
        assertTrue(js.stats().contains("\"readyAt\""));
    }

    @Test
    public void minimizeAndBack() {
        WebView wv = app.getBridge().getWebView();
        ((MainActivity.AppBridge) shadowOf(wv).getJavascriptInterface("TncAndroid")).minimize();
        Page.await(() -> false, 50);
        assertTrue(shadowOf(app).isTaskMovedToBack());

        screen = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        app = screen.get();
        wv = app.getBridge().getWebView();
        app.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("tncBack"));
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertFalse(shadowOf(app).isTaskMovedToBack());
        shadowOf(wv).setCanGoBack(true);
        app.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        shadowOf(wv).setCanGoBack(false);
        app.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue("0");
        assertTrue(shadowOf(app).isTaskMovedToBack());
    }

    @Test
    public void downloadsGoToDownloadManagerOrTheViewer() {
        DownloadListener dl = shadowOf(app.getBridge().getWebView()).getDownloadListener();
        DownloadManager dm = context.getSystemService(DownloadManager.class);
        dl.onDownloadStart("https://app.example/download/Shipping-2.4.APK", "ua", null, "application/octet-stream", 10);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getDestination().getPath().endsWith("/app-update.apk"));

        dl.onDownloadStart("https://elsewhere.example/tool.apk", "ua", null, "application/vnd.android.package-archive", 10);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(1, shadowOf(dm).getRequestCount());

        dl.onDownloadStart("https://app.example/files/report.pdf", "ua", null, "application/pdf", 10);
        assertEquals(2, shadowOf(dm).getRequestCount());
        DownloadManager.Request pdf = shadowOf(dm).getRequest(1);
        assertTrue(shadowOf(pdf).getDestination().getPath().endsWith("/report.pdf"));
        assertEquals("application/pdf", shadowOf(pdf).getMimeType().toString());
    }

    @Test
    public void introTimeline() {
        // Skip: the short fade, then finished.
        Cover skipped = new Cover();
        intro(skipped, IntroScene.FULL, 0).skip();
        assertTrue(Page.await(() -> skipped.told.contains("finished"), 3000));
        assertTrue(skipped.told.contains("fade " + (int) IntroScene.SKIP_FADE_MS));

        // Ready: nothing moves before it, the cover goes after it.
        Cover waiting = new Cover();
        IntroGL quick = intro(waiting, IntroScene.QUICK, 0);
        quick.go();
        Page.await(() -> false, 400);
        assertFalse(waiting.told.contains("finished"));
        quick.ready();
        assertTrue(Page.await(() -> waiting.told.contains("finished"), 3000));

        // The cap: without go, ready or skip the intro still ends.
        Cover capped = new Cover();
        intro(capped, IntroScene.FULL, (long) IntroScene.CAP_MS + 100);
        assertTrue(Page.await(() -> capped.told.contains("finished"), 3000));
    }

    @Test
    public void glDrawsOnTheSurfaceAndAFailureTellsTheCoverWhileTheClockGoesOn() {
        Cover drawn = new Cover();
        IntroGL ok = intro(drawn, IntroScene.FULL, 0, IntroArt.plane(context.getResources()));
        ok.surfaceCreated(new Surface(new SurfaceTexture(0)));
        ok.surfaceChanged(320, 480);
        assertTrue(Page.await(() -> drawn.told.contains("frames"), 3000));
        ok.abort();

        // A plane that can't be uploaded fails the GL set-up.
        Bitmap gone = IntroArt.plane(context.getResources());
        gone.recycle();
        Cover cover = new Cover();
        IntroGL gl = intro(cover, IntroScene.QUICK, 0, gone);
        gl.surfaceCreated(new Surface(new SurfaceTexture(0)));
        gl.surfaceChanged(320, 480);
        assertTrue(Page.await(() -> cover.told.contains("failed"), 3000));
        gl.go();
        gl.ready();
        assertTrue(Page.await(() -> cover.told.contains("finished"), 3000));
        assertTrue(gl.over);
    }
}
