/*
 * Checks chat notifications built from data pushes. Each type:id pair gets one MessagingStyle
 * thread tagged with that pair under CHAT_ID, plus a summary under SUMMARY_ID. An inline reply
 * goes out as a broadcast that queues a ChatReplyJob, which the test runs by hand against the
 * backend. The periodic BgRefresh job clears threads read elsewhere and leaves a snapshot that the
 * page can take once.
 */
package com.pelviren.shipping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.getcapacitor.JSObject;

import host.Page;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class ChatJobsTest extends Run {
    /**
     * The photo path without a query. chatPush adds an expiry ten minutes ahead, yet the person's
     * key must still equal keyOf of this bare path.
     */
    private static final String PHOTO = "/team/photos/ko.png";

    private void chatPush(String type, int id, String messageId, String text) {
        // Keys laid out as the push SDK delivers them: gcm.notification.title and body carry the
        // text, and google.message_id identifies the message, so a repeat can be recognised.
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("id", String.valueOf(id));
        data.put("gcm.notification.title", "Ko Ko");
        data.put("gcm.notification.body", text);
        data.put("photo", PHOTO + "?exp=" + (System.currentTimeMillis() / 1000 + 600));
        data.put("google.message_id", messageId);
        push(data);
    }

    private Notification shown(String tag) {
        for (StatusBarNotification s : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            // A thread is found by CHAT_ID plus its type:id tag; null means it is not showing.
            if (s.getId() == ChatNotify.CHAT_ID && tag.equals(s.getTag())) return s.getNotification();
        }
        return null;
    }

    private boolean summary() {
        for (StatusBarNotification s : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (s.getId() == ChatNotify.SUMMARY_ID) return true;
        }
        return false;
    }

    private String lastLine(String tag) {
        // Reads back the text of the newest message in the thread's MessagingStyle.
        NotificationCompat.MessagingStyle style =
            NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shown(tag));
        return style.getMessages().get(style.getMessages().size() - 1).getText().toString();
    }

    /** The user types a reply in the notification and sends it. */
    private void reply(String tag, String text) {
        Notification n = shown(tag);
        Notification.Action send = n.actions[0];
        // The system normally fills in the RemoteInput result; here it is added to the saved send
        // intent by hand, then broadcast. The 300 ms wait gives the receiver time to queue the
        // job.
        Intent typed = shadowOf(send.actionIntent).getSavedIntent();
        Bundle results = new Bundle();
        results.putCharSequence(ChatNotify.KEY_TEXT, text);
        RemoteInput.addResultsToIntent(new RemoteInput[] {new RemoteInput.Builder(ChatNotify.KEY_TEXT).build()}, typed, results);
        context.sendBroadcast(typed);
        Page.await(() -> false, 300);
    }

    private static byte[] png() {
        // A 120 by 120 single-colour PNG served by the backend as the sender's photo.
        Bitmap face = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        face.eraseColor(0xFF336699);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        face.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void chatPushShowsOneThreadWithTheSendersPhotoOnce() {
        signIn();
        backend.photo(PHOTO, png());
        away();
        chatPush("team", 12, "msg-1", "Truck is loaded");
        chatPush("team", 12, "msg-1", "Truck is loaded");
        Notification n = shown("team:12");
        assertNotNull(n);
        assertTrue(summary());
        NotificationCompat.MessagingStyle style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n);
        assertEquals(1, style.getMessages().size());
        assertEquals("Truck is loaded", style.getMessages().get(0).getText().toString());
        assertEquals(ChatFaces.keyOf(PHOTO), style.getMessages().get(0).getPerson().getKey());
        assertTrue(backend.received().contains("GET " + PHOTO));
    }

    @Test
    public void inlineReplyIsShownSentOnceAndClearsTheThread() {
        signIn();
        away();
        chatPush("agents", 5, "msg-2", "Where is the container?");
        reply("agents:5", "At the port");
        assertEquals("At the port", lastLine("agents:5"));
        runJob(ChatReplyJob.class, onlyReplyJob());
        assertEquals(1, backend.replies().size());
        assertEquals("agents:5 At the port", backend.replies().get(0));
        assertNull(shown("agents:5"));
    }

    @Test
    public void refusedReplyShowsTheFailureLine() {
        signIn();
        away();
        chatPush("inbox", 9, "msg-3", "Invoice?");
        reply("inbox:9", "Sent yesterday");
        backend.reset();   // the backend no longer knows the device
        runJob(ChatReplyJob.class, onlyReplyJob());
        assertEquals("\u26a0 Not sent: Sent yesterday", lastLine("inbox:9"));
    }

    @Test
    public void unansweredReplyMayHaveBeenSent() {
        signIn();
        away();
        chatPush("team", 14, "msg-4", "Done?");
        reply("team:14", "Yes");
        backend.silent(true);
        int job = onlyReplyJob();
        for (int i = 0; i < 3; i++) runJob(ChatReplyJob.class, job);
        assertEquals(1, backend.replies().size());
        assertTrue(lastLine("team:14").startsWith("\u26a0 May have been sent"));
    }

    private int onlyReplyJob() {
        // Finds the pending job whose service is ChatReplyJob and fails if none was queued.
        for (android.app.job.JobInfo j : context.getSystemService(android.app.job.JobScheduler.class).getAllPendingJobs()) {
            if (j.getService().getClassName().equals(ChatReplyJob.class.getName())) return j.getId();
        }
        throw new AssertionError("no reply job");
    }

    @Test
    public void clearChatRemovesOneThreadAndTheSummaryWithTheLast() {
        signIn();
        away();
        chatPush("team", 21, "msg-5", "One");
        chatPush("agents", 22, "msg-6", "Two");
        page.call("NativeCall", "clearChat", new JSObject().put("type", "team").put("id", 21));
        assertNull(shown("team:21"));
        assertNotNull(shown("agents:22"));
        assertTrue(summary());
        page.call("NativeCall", "clearChat", new JSObject().put("type", "agents").put("id", 22));
        assertFalse(summary());
    }

    @Test
    public void refreshFetchesTheSnapshotOnceAndRemovesChatsReadElsewhere() throws Exception {
        signIn();
        away();
        chatPush("team", 31, "msg-7", "Read me elsewhere");
        chatPush("agents", 32, "msg-8", "Still unread");
        backend.read("team", 31);
        backend.message("agents", 32);
        Page.await(() -> false, 50);
        runJob(BgRefresh.class, BgRefresh.JOB_PERIODIC);
        assertNull(shown("team:31"));
        assertNotNull(shown("agents:32"));

        JSObject first = page.call("NativeCall", "takePrefetch");
        assertEquals(0, first.getJSObject("data").getJSONObject("team").getJSONArray("rooms").getJSONObject(0).optInt("unread", -1));
        assertFalse(page.call("NativeCall", "takePrefetch").has("data"));
        JSObject status = page.call("NativeCall", "backgroundStatus");
        assertTrue(status.getBool("scheduled"));
        assertEquals(200, status.getInteger("lastCode").intValue());
        assertTrue(page.call("NativeCall", "openBackgroundSettings").getBool("opened"));
        assertTrue(page.call("NativeCall", "openFullScreenSettings").getBool("opened"));
    }
}
