/*
 * Turns incoming chat pushes into one MessagingStyle notification per conversation, all posted
 * under CHAT_ID and told apart by a per-conversation tag, with an untagged group summary. take and
 * the reply paths rebuild a thread with styleOf, which reads it through shown (a copy of what was
 * last posted here, kept for two seconds, or the platform's active notification). They then hand
 * it to post, which records the posted lines in kept. An inline reply goes through replied: the
 * text is shown at once and a job is scheduled that calls send, after which failed or sent update
 * or remove the thread. reconcile cancels threads that a backend snapshot reports as read
 * elsewhere. kept is read and changed only while holding LOCK, so a read, rebuild and post of a
 * thread cannot interleave with another one.
 */
package com.pelviren.shipping;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.MessagingStyle;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat message notifications: one MessagingStyle notification per conversation,
 * grouped under a summary, with an inline reply that is sent by a scheduled job.
 */
final class ChatNotify {
    /**
     * Every conversation shares this id, and only the tag separates them, so lookups here always
     * match on both id and tag.
     */
    static final int CHAT_ID = 5101;
    /**
     * The summary is posted without a tag, and summaryShown relies on that by looking for this id
     * with a null tag.
     */
    static final int SUMMARY_ID = 5100;
    static final String GROUP = "tnc_chats";

    /**
     * Extra keys shared by the reply broadcast intent and the job's PersistableBundle, so the job
     * can read back what replied stored.
     */
    static final String X_TYPE = "type", X_ID = "id", X_CHAT = "chat", X_GROUP = "group";
    /** Reply time (epoch ms). */
    static final String X_AT = "at";
    /** The per-Send idempotency key, forwarded to the backend with the reply. */
    static final String X_KEY = "key";
    static final String X_TEXT = "text";

    /**
     * With a per-conversation data URI set on it, each conversation's reply intent is a distinct
     * PendingIntent even though every one uses request code 5300.
     */
    static final String REPLY_ACTION = "com.pelviren.shipping.chat.REPLY";
    /**
     * Result key of the RemoteInput, read back in replied from the reply intent.
     */
    static final String KEY_TEXT = "tnc_reply_text";

    /** The message count carried in the notification's extras. */
    private static final String N_COUNT = "tnc_count";

    /**
     * Push message ids already handled, handed to ChatRules.seenBefore; it is guarded by its own
     * monitor, not LOCK.
     */
    private static final ArrayDeque<String> recent = new ArrayDeque<>();
    /**
     * Guards kept and every read, rebuild and post of a thread.
     */
    private static final Object LOCK = new Object();

    /** What we last posted per conversation; preferred over the platform's copy
     *  for a short while after posting (see {@link #shown}). */
    private static final class Kept {
        final List<MessagingStyle.Message> lines;
        final int count;
        /**
         * Elapsed-realtime post time, used for the two-second expiry in shown; zero for copies
         * built from the platform by system.
         */
        final long at;
        /** Wall-clock post time, compared with reconcile's snapshot time. */
        final long wall;
        Kept(List<MessagingStyle.Message> lines, int count, long at, long wall) {
            this.lines = lines; this.count = count; this.at = at; this.wall = wall;
        }
    }
    /**
     * Keyed by conversation tag; every call to shown drops entries of all conversations that are
     * two seconds old or more.
     */
    private static final Map<String, Kept> kept = new HashMap<>();

    /** Stable faces: the same sender is always the same colour. */
    private static final int[] FACES =
            {0xFF0EA5E9, 0xFF10B981, 0xFFF59E0B, 0xFF8B5CF6,
                    0xFFEF4444, 0xFF14B8A6, 0xFFEC4899, 0xFF6366F1};

    private ChatNotify() {}

    /** The visible chat notification of a conversation (our tag). */
    private static StatusBarNotification active(Context c, String type, String id) {
        NotificationManager nm = ContextCompat.getSystemService(c, NotificationManager.class);
        if (nm == null) return null;
        String tag = ChatRules.tag(type, id);
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            if (sbn.getId() == CHAT_ID && tag.equals(sbn.getTag())) return sbn;
        }
        return null;
    }

    /** Removes one conversation's notification, and the summary when no other chat is left. */
    static void clear(Context context, String type, String id) {
        try {
            Context c = context.getApplicationContext();
            synchronized (LOCK) {
                NotificationManagerCompat nm = NotificationManagerCompat.from(c);
                String tag = ChatRules.tag(type, id);
                // The copy is dropped first so that a later shown cannot bring back the cancelled
                // thread's lines.
                kept.remove(tag);
                nm.cancel(tag, CHAT_ID);
                NotificationManager sys = ContextCompat.getSystemService(c, NotificationManager.class);
                if (sys != null) {
                    boolean more = false;
                    for (StatusBarNotification sbn : sys.getActiveNotifications()) {
                        // The own tag is skipped, so the just-cancelled notification never counts
                        // as another chat whether or not the list still holds it.
                        if (sbn.getId() == CHAT_ID && !tag.equals(sbn.getTag())) {
                            more = true; break;
                        }
                    }
                    if (!more) nm.cancel(SUMMARY_ID);
                }
            }
        } catch (RuntimeException ignored) {}
    }

    /** Removes every chat notification, the summary and the cached faces. */
    static void clearAll(Context context) {
        try {
            Context c = context.getApplicationContext();
            // Faces are cleared outside LOCK; if the manager is missing, kept is still emptied but
            // nothing is cancelled.
            ChatFaces.clear(c);
            synchronized (LOCK) {
                kept.clear();
                NotificationManager nm = ContextCompat.getSystemService(c, NotificationManager.class);
                if (nm == null) return;
                for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                    if (sbn.getId() == CHAT_ID) nm.cancel(sbn.getTag(), CHAT_ID);
                }
                nm.cancel(SUMMARY_ID);
            }
        } catch (RuntimeException ignored) {}
    }

    /**
     * Zero when the conversation is not shown, so callers start counting from nothing.
     */
    private static int countOf(Context context, String type, String id) {
        Kept kept = shown(context, type, id);
        return kept == null ? 0 : kept.count;
    }

    /**
     * String.valueOf lets numeric extras be read as text; an absent key gives null.
     */
    private static String extra(Bundle extras, String key) {
        Object value = extras.get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Draws a 96-pixel circle in a colour picked from the name's hash, with the name's initials in
     * white. The modulo is taken before Math.abs, so the index is always 0 to 7: a hash of -13
     * gives -13 % 8 = -5, then 5, which is 0xFF14B8A6.
     */
    private static Bitmap face(String name) {
        Bitmap bm = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(FACES[Math.abs(name.hashCode() % FACES.length)]);
        canvas.drawCircle(48, 48, 48, paint);

        paint.setColor(0xFFFFFFFF);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(96 * 0.42f);
        paint.setTextAlign(Paint.Align.CENTER);
        String text = ChatRules.initials(name);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // Centres the text vertically: exactCenterY is negative above the baseline, so bounds from
        // -29 to 1 give a centre of -14 and a baseline at 62, and the glyphs span 33 to 63 around
        // 48.
        canvas.drawText(text, 48, 48 - bounds.exactCenterY(), paint);
        return bm;
    }

    /** The failure line shown in the thread for a reply that did not go out. */
    private static String failMark(Context context, String chosen, boolean suspected) {
        String mark = CallStrings.get(CallCore.lang(context), suspected ? CallStrings.MAYBE_SENT : CallStrings.NOT_SENT);
        // The leading warning sign and space are what holdsMine looks for to spot failure lines.
        return "\u26a0 " + mark + ": " + chosen;
    }

    /** Shows a failed reply in the thread: the own line with that text is replaced
     *  by the failure line, unless that failure line is already there. */
    static void failed(Context context,
                       String type,
                       String id,
                       String chat,
                       boolean group,
                       String text,
                       boolean suspected) {
        try {
            Context c = context.getApplicationContext();
            synchronized (LOCK) {
                MessagingStyle style = styleOf(c, type, id);
                List<MessagingStyle.Message> lines = style.getMessages();
                String mark = failMark(c, text, suspected);
                // Only own lines (no person) count, so a sender who typed the same words does not
                // stop the failure line from being added.
                boolean shown = false;
                for (MessagingStyle.Message line : lines) {
                    if (line.getPerson() == null && ChatRules.sameWords(line.getText(), mark)) {
                        shown = true;
                    }
                }
                if (!shown) {
                    int stale = -1;
                    // Searches from the end, so only the latest own line with this text is
                    // replaced and earlier identical replies stay.
                    for (int i = lines.size() - 1; i >= 0; i--) {
                        MessagingStyle.Message line = lines.get(i);
                        if (line.getPerson() == null
                                && ChatRules.sameWords(line.getText(), text)) {
                            stale = i;
                            break;
                        }
                    }
                    if (stale >= 0) lines.remove(stale);
                    style.addMessage(mark, System.currentTimeMillis(), (Person) null);
                }
                // The count is kept at least 1, so a failure on a thread that was not shown still
                // posts with a count.
                post(c, type, id, chat == null ? "" : chat, group, style,
                        Math.max(1, countOf(c, type, id)), null, false);
            }
        } catch (RuntimeException ignored) {}
    }

    /**
     * FLAG_UPDATE_CURRENT lets a re-post refresh the extras of the same PendingIntent. From
     * Android S mutability must be stated; the reply intent is mutable so the system can add the
     * RemoteInput results.
     */
    private static int flags(boolean mutable) {
        int base = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return base | (mutable ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE);
        }
        return base | (mutable ? 0 : PendingIntent.FLAG_IMMUTABLE);
    }

    /** Whether the thread ends with an own line or holds a failure line. */
    private static boolean holdsMine(Kept copy) {
        if (copy == null || copy.lines.isEmpty()) return false;
        List<MessagingStyle.Message> lines = copy.lines;
        if (lines.get(lines.size() - 1).getPerson() == null) return true;
        for (MessagingStyle.Message line : lines) {
            if (line.getPerson() == null && line.getText() != null
                    && line.getText().toString().startsWith("\u26a0 ")) {
                return true;
            }
        }
        return false;
    }

    /** Shows whether the failure line for this reply is visible; true when that cannot be told. */
    static boolean showsFailure(Context context, String type, String id,
                                String chosen, boolean suspected) {
        try {
            Context c = context.getApplicationContext();
            synchronized (LOCK) {
                StatusBarNotification active = active(c, type, id);
                if (active != null) {
                    MessagingStyle style = MessagingStyle.extractMessagingStyleFromNotification(
                            active.getNotification());
                    if (style == null) return false;
                    String mark = failMark(c, chosen, suspected);
                    for (MessagingStyle.Message line : style.getMessages()) {
                        // Unlike failed, any line counts here, whatever its sender.
                        if (ChatRules.sameWords(line.getText(), mark)) return true;
                    }
                    return false;
                }
            }
            return true;
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** Posts the chat notification, with an inline reply when the device is signed
     *  in, and the group summary when it is not shown yet. */
    private static void post(Context c, String type, String id, String chat, boolean group,
                             MessagingStyle style, int count, String dedupe, boolean alert) {
        String lang = CallCore.lang(c);
        String tag = ChatRules.tag(type, id);
        // A title is set only for group chats; one-to-one threads get null.
        style.setConversationTitle(group ? chat : null);
        style.setGroupConversation(group);

        Bundle extras = new Bundle();
        // The count is stored in the notification's own extras so system can recover it from the
        // platform's copy later.
        extras.putInt(N_COUNT, count);

        // alert goes straight into setOnlyAlertOnce: reply echoes pass true, so an update of a
        // shown thread stays silent, while pushes and failures pass false.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(c, "chat")
                .setSmallIcon(R.drawable.ic_stat_tnc)
                .setColor(ContextCompat.getColor(c, R.color.tnc_notif))
                .setStyle(style)
                .setContentTitle(chat)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setGroup(GROUP)
                .setAutoCancel(true)
                .setOnlyAlertOnce(alert)
                .setNumber(count)
                .setShowWhen(true)
                .addExtras(extras)
                .setContentIntent(open(c, type, id, chat, dedupe));

        // The reply action is offered only with a device key, since send cannot go out without one
        // and would return 401.
        if (CallCore.deviceKey(c) != null) {
            PendingIntent pi = PendingIntent.getBroadcast(c, 5300,
                    new Intent(c, ChatReplyReceiver.class).setAction(REPLY_ACTION)
                            .setData(Uri.parse(ChatRules.uri(type, id)))
                            .putExtra(X_TYPE, type).putExtra(X_ID, id).putExtra(X_CHAT, chat)
                            .putExtra(X_GROUP, group),
                    flags(true));
            String label =
                    CallStrings.get(lang, CallStrings.REPLY);
            // The reply needs an unlocked device, opens no activity and offers no generated
            // replies.
            builder.addAction(new NotificationCompat.Action.Builder(
                    R.drawable.ic_stat_tnc, label, pi)
                    .addRemoteInput(
                            new RemoteInput.Builder(KEY_TEXT).setLabel(label).build())
                    .setSemanticAction(NotificationCompat.Action.SEMANTIC_ACTION_REPLY)
                    .setShowsUserInterface(false)
                    .setAuthenticationRequired(true)
                    .setAllowGeneratedReplies(false)
                    .build());
        }

        NotificationManagerCompat nm = NotificationManagerCompat.from(c);
        nm.notify(tag, CHAT_ID, builder.build());
        // A copy of the lines is stored together with both clocks, so shown can prefer it for two
        // seconds and reconcile can compare its wall time with the snapshot.
        kept.put(tag, new Kept(new ArrayList<>(style.getMessages()), count,
                SystemClock.elapsedRealtime(), System.currentTimeMillis()));
        // The summary is posted only when missing; GROUP_ALERT_CHILDREN keeps it silent so only
        // the chat notifications alert.
        if (!summaryShown(c)) {
            nm.notify(SUMMARY_ID, new NotificationCompat.Builder(c, "chat")
                    .setSmallIcon(R.drawable.ic_stat_tnc)
                    .setColor(ContextCompat.getColor(c, R.color.tnc_notif))
                    .setStyle(new NotificationCompat.InboxStyle())
                    .setGroup(GROUP).setGroupSummary(true)
                    .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                    .setAutoCancel(true)
                    .setContentIntent(open(c, null, null, null, null))
                    .build());
        }
    }

    /**
     * Removes chat notifications posted before {@code before} whose conversation
     * the backend's unread snapshot reports as read elsewhere, unless the thread
     * still holds an own reply or a failure line.
     */
    static void reconcile(Context context, String json, long before) {
        try {
            Context c = context.getApplicationContext();
            JSONObject root = new JSONObject(json);
            Map<String, Integer> team = unreadOf(root.optJSONObject("team"), "rooms", "id");
            Map<String, Integer> agents = unreadOf(root.optJSONObject("agents"), "threads", "office_id");
            JSONObject inbox = root.optJSONObject("inbox");
            // -1 stands for an unknown inbox count when the snapshot has no inbox section.
            int inboxUnread = inbox == null ? -1 : whole(inbox.opt("unread"));
            Set<String> unreadIds = null;
            JSONArray ids;
            // The id list is used only when unread_ids_full is exactly Boolean true. A list such
            // as [3, "4"] is dropped whole because "4" is a string, which whole rejects, so
            // unreadIds stays null.
            if (inbox != null && Boolean.TRUE.equals(inbox.opt("unread_ids_full"))) {
                ids = inbox.optJSONArray("unread_ids");
            } else {
                ids = null;
            }
            if (ids != null) {
                // Only a list of valid ids is used; one bad entry leaves it unknown.
                Set<String> parsed = new HashSet<>();
                boolean complete = true;
                for (int i = 0; i < ids.length(); i++) {
                    int n = whole(ids.opt(i));
                    if (n < 0) {
                        complete = false;
                        break;
                    }
                    parsed.add(String.valueOf(n));
                }
                if (complete) unreadIds = parsed;
            }
            NotificationManager nm = ContextCompat.getSystemService(c, NotificationManager.class);
            // Without a manager nothing can be listed or cancelled, so the pass ends.
            if (nm == null) return;
            synchronized (LOCK) {
                boolean cancelled = false;
                boolean remaining = false;
                for (StatusBarNotification sbn : nm.getActiveNotifications()) {
                    if (sbn.getId() != CHAT_ID || sbn.getTag() == null) continue;
                    String tag = sbn.getTag();
                    Kept copy = kept.get(tag);
                    // Both the platform's post time and our own post time must precede the
                    // snapshot, so a thread updated after the snapshot was taken is never removed
                    // on its strength.
                    if (sbn.getPostTime() < before && (copy == null || copy.wall < before)
                            && ChatRules.readElsewhere(tag, team, agents, inboxUnread, unreadIds)) {
                        // When no copy is kept, the platform's lines are used to check for own
                        // replies and failure lines.
                        if (copy == null) copy = system(sbn);
                        if (!holdsMine(copy)) {
                            kept.remove(tag);
                            nm.cancel(tag, CHAT_ID);
                            cancelled = true;
                            continue;
                        }
                    }
                    // Set for every chat notification that stays, whether or not it matched, so
                    // the summary is not cancelled under a live chat.
                    remaining = true;
                }
                // The summary goes only when this pass removed a chat and none are left.
                if (cancelled && !remaining) nm.cancel(SUMMARY_ID);
            }
        } catch (Throwable ignored) {}
    }

    /** Handles an inline reply: shows it in the thread at once and schedules the send. */
    static void replied(Context context, Intent intent) {
        Context c = context.getApplicationContext();
        String type = intent.getStringExtra(X_TYPE);
        String id = intent.getStringExtra(X_ID);
        String chat = intent.getStringExtra(X_CHAT);
        boolean group = intent.getBooleanExtra(X_GROUP, false);
        // A reply intent without type or id is ignored, and nothing is re-posted.
        if (type == null || id == null) return;
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        String text = ChatRules.replyText(results == null ? null : results.getCharSequence(KEY_TEXT));
        if (chat == null) chat = "";
        if (text == null) {
            // Even an empty reply re-posts the thread, since the system keeps the reply field busy
            // until the notification is updated.
            repost(c, type, id, chat, group, null, true);
            return;
        }
        // A 32-character hex key, sent as the idempotency key and also turned into the job id.
        String key = UUID.randomUUID().toString().replace("-", "");
        // The reply is shown before the job exists; if scheduling fails, failed swaps this line
        // for the failure line.
        repost(c, type, id, chat, group, text, true);
        PersistableBundle job = new PersistableBundle();
        job.putString(X_TYPE, type);
        job.putString(X_ID, id);
        job.putString(X_CHAT, chat);
        job.putInt(X_GROUP, group ? 1 : 0);
        job.putString(X_TEXT, text);
        job.putString(X_KEY, key);
        job.putLong(X_AT, System.currentTimeMillis());
        if (!schedule(c, job, key)) {
            failed(c, type, id, chat, group, text, false);
        }
    }

    /**
     * Adds an own line when text is given and re-posts with the current count, so a reply does not
     * raise the unread number.
     */
    private static void repost(Context c, String type, String id, String chat, boolean group,
                               String text, boolean alert) {
        try {
            synchronized (LOCK) {
                MessagingStyle style = styleOf(c, type, id);
                if (text != null) {
                    style.addMessage(text, System.currentTimeMillis(), (Person) null);
                }
                post(c, type, id, chat, group, style, countOf(c, type, id), null, alert);
            }
        } catch (RuntimeException ignored) {}
    }

    /** Schedules ChatReplyJob, expedited where the platform allows it. */
    private static boolean schedule(Context c, PersistableBundle extras, String key) {
        JobScheduler scheduler = c.getSystemService(JobScheduler.class);
        if (scheduler == null) return false;
        // The job id is derived from the key, so each reply gets its own job.
        int jobId = ChatRules.jobId(key);
        ComponentName service = new ComponentName(c, ChatReplyJob.class);
        try {
            // From Android S an expedited job is tried first; if it is refused or throws, the
            // plain job with a zero override deadline is scheduled instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    if (scheduler.schedule(new JobInfo.Builder(jobId, service).setExtras(extras)
                            .setBackoffCriteria(10_000L, JobInfo.BACKOFF_POLICY_LINEAR)
                            .setExpedited(true).build()) == JobScheduler.RESULT_SUCCESS) {
                        return true;
                    }
                } catch (RuntimeException ignored) {}
            }
            return scheduler.schedule(new JobInfo.Builder(jobId, service).setExtras(extras)
                    .setBackoffCriteria(10_000L, JobInfo.BACKOFF_POLICY_LINEAR)
                    .setOverrideDeadline(0L).build()) == JobScheduler.RESULT_SUCCESS;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Sends a reply to the backend. Returns the HTTP status, 401 without device
     *  credentials, 0 when the request did not go out and -2 when no answer came. */
    static int send(Context context, String type, String id, String text, String key) {
        Context c = context.getApplicationContext();
        String device = CallCore.deviceKey(c);
        String home = CallCore.deviceBase(c);
        // Missing credentials are reported as 401 without any network use.
        if (device == null || home == null) return 401;

        HttpURLConnection http = null;
        try {
            try {
                JSONObject json = new JSONObject();
                json.put("kind", type);
                // A non-numeric id throws here and is reported as 0, like any other failure before
                // the request is written.
                json.put("id", Long.parseLong(id));
                json.put("text", text);
                json.put("key", key);
                http = (HttpURLConnection) new URL(home + "/app/reply").openConnection();
                // Redirects are not followed, so a 3xx status comes back as the result.
                http.setInstanceFollowRedirects(false);
                http.setConnectTimeout(8_000);
                http.setReadTimeout(30_000);
                http.setUseCaches(false);
                http.setRequestMethod("POST");
                http.setRequestProperty("X-Call-Device", device);
                http.setRequestProperty("Content-Type", "application/json");
                http.setDoOutput(true);
                try (OutputStream out = http.getOutputStream()) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (Exception e) {
                return 0;
            }
            try {
                // Reading the status waits for the answer up to the 30-second read timeout; a
                // failure here becomes -2, since the body may already have gone out.
                return http.getResponseCode();
            } catch (Exception e) {
                return -2;
            }
        } finally {
            // The connection is released on every path, including the early returns inside the
            // try.
            if (http != null) http.disconnect();
        }
    }

    static void sent(Context context, String type, String id) {
        // Passes Long.MAX_VALUE as the reply time for callers that have none.
        sent(context, type, id, Long.MAX_VALUE);
    }

    /** After a reply went out: clears the conversation unless a line must stay. */
    static void sent(Context context, String type, String id, long at) {
        synchronized (LOCK) {
            try {
                // If any line must stay according to ChatRules.keepsAfterSent, the thread is left
                // untouched; an error in this check falls through to clear.
                Kept copy = shown(context.getApplicationContext(), type, id);
                if (copy != null) {
                    for (MessagingStyle.Message line : copy.lines) {
                        if (ChatRules.keepsAfterSent(line.getPerson() != null, line.getText(),
                                line.getTimestamp(), at)) {
                            return;
                        }
                    }
                }
            } catch (RuntimeException ignored) {}
            // clear takes LOCK again, which the reentrant monitor allows while it is already held
            // here.
            clear(context, type, id);
        }
    }

    /** The current thread of a conversation: our recent copy when it wins over the platform's. */
    private static Kept shown(Context c, String type, String id) {
        String tag = ChatRules.tag(type, id);
        long now = SystemClock.elapsedRealtime();
        Iterator<Kept> it = kept.values().iterator();
        while (it.hasNext()) {
            // Purges expired copies of all conversations, so a copy competes with the platform
            // only during its first two seconds.
            if (now - it.next().at >= 2000L) it.remove();
        }
        Kept platform = system(active(c, type, id));
        Kept ours = kept.get(tag);
        // ChatRules.copyWins weighs the copy's age, whether the platform shows the thread, and the
        // newest timestamps on each side.
        if (ours != null && ChatRules.copyWins(now - ours.at, platform != null,
                platform == null ? 0L : newest(platform.lines), newest(ours.lines))) {
            return ours;
        }
        return platform;
    }

    /**
     * Returns 0 for an empty thread.
     */
    private static long newest(List<MessagingStyle.Message> lines) {
        long newest = 0L;
        for (MessagingStyle.Message line : lines) newest = Math.max(newest, line.getTimestamp());
        return newest;
    }

    /** A notification field, under either key form the push may use. */
    private static String note(Bundle extras, String key) {
        // The long key form is tried first, and the short form only when the long one is absent.
        String value = extra(extras, "gcm.notification." + key);
        return value != null ? value : extra(extras, "gcm.n." + key);
    }

    /** A tap opens the chat, or the app for the summary. */
    private static PendingIntent open(
            Context c,
            String type,
            String id,
            String chat,
            String itemId) {
        Intent launch = new Intent(c, MainActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (type != null) {
            launch.setData(Uri.parse(ChatRules.uri(type, id)))
                    // Without a message id, one stable value per chat.
                    .putExtra("google.message_id",
                            itemId == null || itemId.isEmpty()
                                    ? "tnc-" + ChatRules.tag(type, id) : itemId)
                    .putExtra("type", type)
                    .putExtra("id", id)
                    .putExtra("title", chat);
        }
        // The summary uses request code 5200 and every chat 5201; chats are still told apart by
        // their data URI. The fallback message id "tnc-" plus the tag stays the same for each
        // chat.
        return PendingIntent.getActivity(c, type == null ? 5200 : 5201, launch, flags(false));
    }

    /** A sender with a face: the cached photo when there is one, else generated initials. */
    private static Person person(Context c, String name, String photo) {
        Bitmap bm = photo == null ? null : ChatFaces.cached(c, photo);
        Person.Builder person = new Person.Builder().setName(name)
                .setIcon(IconCompat.createWithBitmap(bm != null ? bm : face(name)));
        // A key is set only when a cached photo was found; styleOf reads it back to reapply the
        // photo to older lines.
        if (bm != null) person.setKey(photo);
        return person.build();
    }

    /** True when the push is a chat message that was shown (or already seen). */
    static boolean take(Context context, Intent intent) {
        try {
            // Anything but a message-receive broadcast with extras, received while the app is in
            // the background, is left to other handling by returning false.
            if (intent == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
                return false;
            }
            Bundle extras = intent.getExtras();
            if (extras == null) return false;
            if (CallCore.inForeground()) return false;

            ChatRules.Push chat = ChatRules.parse(extra(extras, "type"), extra(extras, "id"),
                    extra(extras, "call"), note(extras, "title"),
                    note(extras, "body"), extra(extras, "sender"), extra(extras, "chat"),
                    extra(extras, "group"), note(extras, "notification_count"),
                    extra(extras, "reply"));
            if (chat == null) return false;
            Context c = context.getApplicationContext();
            if (!NotificationManagerCompat.from(c).areNotificationsEnabled()) return false;
            synchronized (recent) {
                // A repeated message id counts as handled, so it returns true without posting
                // again.
                if (ChatRules.seenBefore(recent, extra(extras, "google.message_id"))) return true;
            }
            BgRefresh.chatChannel(c);

            String photo = extra(extras, "photo");
            // The face fetch is waited on only when no fetch was already busy. Foreground is
            // checked again after the wait, because the app may have come forward during it.
            String bundled = ChatFaces.kept(c, photo);
            if (bundled == null) {
                boolean busy = ChatFaces.busy();
                Future<String> pending = ChatFaces.fetch(c, photo);
                if (pending != null && !busy) {
                    try {
                        bundled = pending.get(ChatFaces.WAIT_MS, TimeUnit.MILLISECONDS);
                    } catch (Exception ignored) {
                        bundled = null;
                    }
                    if (CallCore.inForeground()) return false;
                }
            }

            synchronized (LOCK) {
                Person sender = person(c, chat.sender, bundled);
                // The style is rebuilt before the new line is added, so the sender's photo can
                // also be applied to earlier lines of the same sender.
                MessagingStyle style = styleOf(c, chat.type, chat.id, chat.sender, bundled);
                style.addMessage(chat.text, System.currentTimeMillis(), sender);
                // The push's count is added to the count already shown.
                post(c, chat.type, chat.id, chat.chat, chat.group, style,
                        countOf(c, chat.type, chat.id) + chat.count,
                        extra(extras, "google.message_id"), false);
            }
            return true;
        } catch (Throwable t) {
            // Any failure, including a Throwable, reports the push as not handled, so it is not
            // lost.
            return false;
        }
    }

    /** Unread counts by id from one section of the snapshot. */
    private static Map<String, Integer> unreadOf(
            JSONObject section, String list, String idKey) {
        // Rows are skipped unless the id is above zero and the unread count is a valid
        // non-negative integer. {"id":7,"unread":2} maps "7" to 2, while an id given as the string
        // "7" is dropped.
        Map<String, Integer> unread = new HashMap<>();
        JSONArray rows = section == null ? null : section.optJSONArray(list);
        if (rows == null) return unread;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            int id = whole(row.opt(idKey));
            int n = whole(row.opt("unread"));
            if (id > 0 && n >= 0) unread.put(String.valueOf(id), n);
        }
        return unread;
    }

    /** A non-negative integer that fits an int, else -1. */
    private static int whole(Object value) {
        // Only Integer and Long pass; 2.0 gives -1, and so does 3000000000, which is above
        // Integer.MAX_VALUE.
        if (!(value instanceof Integer) && !(value instanceof Long)) return -1;
        long n = ((Number) value).longValue();
        return n < 0 || n > Integer.MAX_VALUE ? -1 : (int) n;
    }

    private static boolean summaryShown(Context c) {
        NotificationManager nm = ContextCompat.getSystemService(c, NotificationManager.class);
        if (nm == null) return false;
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            if (sbn.getId() == SUMMARY_ID && sbn.getTag() == null) return true;
        }
        return false;
    }

    /** The platform's copy of a shown chat notification. */
    private static Kept system(StatusBarNotification sbn) {
        // Both times are zero, a missing style gives an empty thread, and a negative stored count
        // is raised to 0.
        if (sbn == null) return null;
        MessagingStyle style = MessagingStyle.extractMessagingStyleFromNotification(sbn.getNotification());
        List<MessagingStyle.Message> lines = style == null ? new ArrayList<>() : style.getMessages();
        return new Kept(lines, Math.max(0, sbn.getNotification().extras.getInt(N_COUNT, 0)), 0L, 0L);
    }

    /**
     * Without sender or photo, earlier lines keep only the photo keys they already have.
     */
    private static MessagingStyle styleOf(Context c, String type, String id) {
        return styleOf(c, type, id, null, null);
    }

    /** A fresh style holding the last seven lines of the shown thread; a sender's
     *  photo is reapplied to earlier lines that lack it. */
    private static MessagingStyle styleOf(Context c, String type, String id, String sender, String photo) {
        // Own lines have no person and are shown under this localized "you" user.
        Person me = new Person.Builder().setName(CallStrings.get(CallCore.lang(c), CallStrings.YOU)).build();
        MessagingStyle style = new MessagingStyle(me);
        Kept copy = shown(c, type, id);
        if (copy != null) {
            List<MessagingStyle.Message> lines = copy.lines;
            // Keeps at most the last seven lines: ten lines give indices 3 to 9.
            for (int i = Math.max(0, lines.size() - 7); i < lines.size(); i++) {
                MessagingStyle.Message line = lines.get(i);
                Person from = line.getPerson();
                Person again = null;
                String name = from != null && from.getName() != null ? from.getName().toString() : null;
                String key = from == null ? null : from.getKey();
                // Lines of the current sender that have no photo key get the new photo, matched by
                // display name.
                if (key == null && photo != null && name != null && name.equals(sender)) {
                    key = photo;
                }
                CharSequence text = line.getText();
                long at = line.getTimestamp();
                if (name != null) {
                    // Each sender is rebuilt with person, so the face bitmap is looked up or drawn
                    // again; own lines stay without a person.
                    again = person(c, name, key);
                }
                style.addMessage(text, at, again);
            }
        }
        return style;
    }
}
