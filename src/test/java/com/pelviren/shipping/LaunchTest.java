/*
 * Checks the launched MainActivity through its WebView bridge. The tests cover the registered
 * plugins and the intro's JavaScript interface at start, the page's minimize call and back-button
 * handling, and where WebView downloads are sent. Robolectric shadows record the WebView's
 * evaluated scripts and history moves, the task stack and DownloadManager requests, and each test
 * reads back what the activity did with them.
 */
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
import android.webkit.DownloadListener;
import android.webkit.WebView;

import host.Page;

import org.junit.Test;


public class LaunchTest extends Run {

    @Test
    public void launchBringsUpTheBridgeAndTheIntroGoesOnceThePageIsReady() {
        // Both plugins must already be registered when setup returns.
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

        // A fresh activity puts the task in front again. Back first asks the page through tncBack,
        // and the answer passed to the callback decides what happens next.
        screen = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        app = screen.get();
        wv = app.getBridge().getWebView();
        app.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("tncBack"));
        // "1" means the page took the back press, so the task stays.
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertFalse(shadowOf(app).isTaskMovedToBack());
        shadowOf(wv).setCanGoBack(true);
        app.getOnBackPressedDispatcher().onBackPressed();
        // "0" with history goes back once in the WebView. "0" without history moves the task back.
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
        // A link ending in .APK, in upper case with a generic type, is queued with DownloadManager
        // to a file named app-update.apk.
        dl.onDownloadStart("https://app.example/download/Shipping-2.4.APK", "ua", null, "application/octet-stream", 10);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertTrue(shadowOf(shadowOf(dm).getRequest(0)).getDestination().getPath().endsWith("/app-update.apk"));

        // An APK from elsewhere.example opens through a VIEW intent, and the queue stays at one
        // request.
        dl.onDownloadStart("https://elsewhere.example/tool.apk", "ua", null, "application/vnd.android.package-archive", 10);
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(1, shadowOf(dm).getRequestCount());

        // A PDF is queued under its own file name, with its mime type kept.
        dl.onDownloadStart("https://app.example/files/report.pdf", "ua", null, "application/pdf", 10);
        assertEquals(2, shadowOf(dm).getRequestCount());
        DownloadManager.Request pdf = shadowOf(dm).getRequest(1);
        assertTrue(shadowOf(pdf).getDestination().getPath().endsWith("/report.pdf"));
        assertEquals("application/pdf", shadowOf(pdf).getMimeType().toString());
    }
}
