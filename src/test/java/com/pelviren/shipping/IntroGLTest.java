/*
 * Drives IntroGL against a recording cover to check its timeline and its GL set-up, under
 * Robolectric's legacy graphics. Each IntroGL gets a start time moved back by a chosen number of
 * milliseconds, so the cap can be tested without waiting for it. The cover appends every callback
 * to a copy-on-write list, and the tests poll that list with Page.await until the expected entry
 * appears or the wait times out.
 */
package com.pelviren.shipping;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import host.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The intro's timeline and GL; Robolectric gives a GL surface only in its legacy graphics. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class IntroGLTest {

    /** Records what the intro tells its cover. */
    private static final class Cover implements IntroGL.Host {
        /**
         * Each callback becomes one string. fadeStill truncates its duration to an int, so
         * expectations build the same string with the same cast.
         */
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
        // The start is now minus agoMs converted to nanoseconds, on System.nanoTime's clock. For
        // example, CAP_MS + 100 makes the intro already 100 ms past its cap.
        return new IntroGL(cover, mode, 1f, System.nanoTime() - agoMs * 1_000_000L, 0,
            RuntimeEnvironment.getApplication().getResources(), plane);
    }

    @Test
    public void introTimeline() {
        // Skip: the short fade, then finished.
        Cover skipped = new Cover();
        // skip alone, with no go or ready, fades for SKIP_FADE_MS and then finishes.
        intro(skipped, IntroScene.FULL, 0).skip();
        assertTrue(Page.await(() -> skipped.told.contains("finished"), 3000));
        assertTrue(skipped.told.contains("fade " + (int) IntroScene.SKIP_FADE_MS));

        // Ready: nothing moves before it, the cover goes after it.
        Cover waiting = new Cover();
        IntroGL quick = intro(waiting, IntroScene.QUICK, 0);
        // After go but before ready, 400 ms pass with no finish. The cover ends only after ready
        // is called.
        quick.go();
        Page.await(() -> false, 400);
        assertFalse(waiting.told.contains("finished"));
        quick.ready();
        assertTrue(Page.await(() -> waiting.told.contains("finished"), 3000));

        // The cap: without go, ready or skip the intro still ends.
        Cover capped = new Cover();
        // With no call at all, the moved-back start is enough to reach finished within 3 s.
        intro(capped, IntroScene.FULL, (long) IntroScene.CAP_MS + 100);
        assertTrue(Page.await(() -> capped.told.contains("finished"), 3000));
    }

    @Test
    public void glDrawsOnTheSurfaceAndAFailureTellsTheCoverWhileTheClockGoesOn() {
        Cover drawn = new Cover();
        // The real plane on a live surface yields first frames once the size is set. abort and
        // surfaceGone then end the drawing before the surface is released.
        IntroGL ok = intro(drawn, IntroScene.FULL, 0, IntroArt.plane(RuntimeEnvironment.getApplication().getResources()));
        Surface first = new Surface(new SurfaceTexture(0));
        ok.surfaceCreated(first);
        ok.surfaceChanged(320, 480);
        assertTrue(Page.await(() -> drawn.told.contains("frames"), 3000));
        ok.abort();
        ok.surfaceGone();
        first.release();

        // A plane that can't be uploaded fails the GL set-up.
        Bitmap gone = IntroArt.plane(RuntimeEnvironment.getApplication().getResources());
        // A recycled bitmap can't be uploaded, so the GL set-up reports failed. go and ready still
        // reach finished and set over, because the timeline does not depend on the GL set-up.
        gone.recycle();
        Cover cover = new Cover();
        IntroGL gl = intro(cover, IntroScene.QUICK, 0, gone);
        Surface second = new Surface(new SurfaceTexture(0));
        gl.surfaceCreated(second);
        gl.surfaceChanged(320, 480);
        assertTrue(Page.await(() -> cover.told.contains("failed"), 3000));
        gl.go();
        gl.ready();
        assertTrue(Page.await(() -> cover.told.contains("finished"), 3000));
        assertTrue(gl.over);
        second.release();
    }
}
