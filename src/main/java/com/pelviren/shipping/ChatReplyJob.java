/*
 * Runs each delivered reply on its own worker thread, serialised per reply key by a lock object.
 * The worker sends the reply through ChatNotify and lets ChatRules turn the HTTP code, attempt
 * count and age into an outcome. Outcome 1 marks the key sent, and 2 asks the scheduler for a
 * retry while keeping the attempt count. Any other value settles the key as given up and shows a
 * failure notification. All static maps and sets are guarded by the monitor of tries, and
 * onStopJob only raises a flag that the worker checks after sending.
 */
package com.pelviren.shipping;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.BaseBundle;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Sends a chat reply typed in a notification. Each reply key is handled once:
 * keys already sent or given up on are remembered, so a re-delivered job
 * finishes without sending again.
 */
public class ChatReplyJob extends JobService {
    /**
     * Attempt count per key, kept across rescheduled runs until the key settles, so ChatRules sees
     * 1, 2, 3 on successive deliveries.
     */
    private static final Map<String, Integer> tries = new HashMap<>();
    /**
     * Bounded history sets: remember evicts in insertion order beyond 100 entries, so only the
     * latest 100 keys in each set are recognised.
     */
    private static final Set<String> sent = new LinkedHashSet<>();
    private static final Set<String> maybe = new LinkedHashSet<>();
    private static final Set<String> over = new LinkedHashSet<>();
    /**
     * One lock per key, created on first use and dropped once the key settles. A run that stops
     * early or is rescheduled leaves the lock in place for the next delivery.
     */
    private static final Map<String, Object> locks = new HashMap<>();
    /** Stop flags by job id, set by onStopJob. */
    private static final Map<Integer, AtomicBoolean> runs = new ConcurrentHashMap<>();

    private static boolean has(Set<String> set, String nonce) {
        synchronized (tries) {
            return set.contains(nonce);
        }
    }

    private static void remember(Set<String> set, String nonce) {
        synchronized (tries) {
            set.add(nonce);
            while (set.size() > 100) set.remove(set.iterator().next());
        }
    }

    @Override
    public boolean onStartJob(JobParameters p) {
        BaseBundle b = p.getExtras();
        final String type = b.getString(ChatNotify.X_TYPE);
        final String id = b.getString(ChatNotify.X_ID);
        final String text = b.getString(ChatNotify.X_TEXT);
        final String nonce = b.getString(ChatNotify.X_KEY);
        final String peer = b.getString(ChatNotify.X_CHAT);
        final boolean group = b.getInt(ChatNotify.X_GROUP, 0) == 1;
        final long at = b.getLong(ChatNotify.X_AT, System.currentTimeMillis());
        // Missing extras end the job at once, and returning false tells the scheduler that no work
        // is pending.
        if (type == null || id == null || text == null || nonce == null) return false;

        AtomicBoolean stop = new AtomicBoolean();
        runs.put(p.getJobId(), stop);
        // The work runs off the main thread, and returning true below keeps the job alive until
        // jobFinished is called.
        Thread worker = new Thread(() -> {
            Object lock;
            synchronized (tries) {
                lock = locks.get(nonce);
                if (lock == null) {
                    lock = new Object();
                    locks.put(nonce, lock);
                }
            }
            synchronized (lock) {
                run(p, stop, type, id, text, nonce, peer, group, at);
            }
            // The two-argument remove clears only this run's flag, not one that a newer run with
            // the same job id has registered.
            runs.remove(p.getJobId(), stop);
        }, "tnc-chat-reply");
        worker.start();
        return true;
    }

    private void run(JobParameters p, AtomicBoolean stop, String type, String id, String text,
                     String nonce, String peer, boolean group, long at) {
        if (has(sent, nonce) || has(over, nonce)) {
            synchronized (tries) {
                locks.remove(nonce);
            }
            jobFinished(p, false);
            return;
        }
        int attempts;
        synchronized (tries) {
            attempts = tries.containsKey(nonce) ? tries.get(nonce) + 1 : 1;
            tries.put(nonce, attempts);
        }
        // 120000 ms is two minutes from when the reply was typed. For example, a run 130000 ms
        // later skips sending and asks ChatRules.onLate, which is told whether an earlier attempt
        // got code -2.
        boolean expired = System.currentTimeMillis() - at >= 120000L;
        int code = expired ? -1 : ChatNotify.send(this, type, id, text, nonce);
        int outcome = expired ? ChatRules.onLate(has(maybe, nonce))
                : ChatRules.onAnswer(type, code, attempts,
                System.currentTimeMillis() - at);
        if (outcome == 1) remember(sent, nonce);
        else if (code == -2) remember(maybe, nonce);
        // After a stop request, an unsettled run returns without calling jobFinished, since
        // onStopJob already asked for a reschedule. tries and the lock stay in place for that next
        // run.
        if (stop.get() && outcome != 1) return;
        if (outcome == 2) {
            jobFinished(p, true);
            return;
        }
        Log.i("TncChat", "reply " + type + ": http " + code
                + ", try " + attempts + " -> " + outcome);
        synchronized (tries) {
            // Any outcome other than 1 settles the key as given up, before its lock goes, so a
            // re-delivery that takes a new lock already finds the key settled.
            if (outcome != 1) remember(over, nonce);
            tries.remove(nonce);
            locks.remove(nonce);
        }
        if (outcome == 1) {
            ChatNotify.sent(this, type, id, at);
        } else {
            // Posts the failure notice up to three times, waiting 1200 ms after each attempt and
            // stopping as soon as ChatNotify.showsFailure reports the notice present.
            for (int i = 0; i < 3; i++) {
                ChatNotify.failed(this, type, id, peer, group, text,
                        outcome == 4);
                try {
                    Thread.sleep(1200);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
                if (ChatNotify.showsFailure(this, type, id, text,
                        outcome == 4)) break;
            }
        }
        jobFinished(p, false);
    }

    @Override
    public boolean onStopJob(JobParameters p) {
        AtomicBoolean stop = runs.get(p.getJobId());
        if (stop != null) stop.set(true);
        return true;    // ask for the job to be rescheduled
    }
}
