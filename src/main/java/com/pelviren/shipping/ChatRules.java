package com.pelviren.shipping;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.Set;

/**
 * The chat decisions as pure functions. The chat types are the sections of the unread snapshot:
 * "team" (rooms), "agents" (threads by office) and "inbox".
 */
final class ChatRules {

    static final String FAILED = "\u26a0 ";

    private ChatRules() {}

    /** A chat message from a push. */
    static final class Push {
        final String type, id, chat, sender, text;
        final boolean group;
        final int count;
        Push(String type, String id, String chat, String sender, String text, boolean group, int count) {
            this.type = type; this.id = id; this.chat = chat; this.sender = sender;
            this.text = text; this.group = group; this.count = count;
        }
    }

    static String tag(String type, String id) {
        return type + ":" + id;
    }

    static String uri(String type, String id) {
        return "tnc://chat/" + type + "/" + id;
    }

    static boolean isType(String type) {
        return "team".equals(type) || "agents".equals(type) || "inbox".equals(type);
    }

    /** Up to two initials, upper-case, "?" for an empty name. */
    static String initials(String name) {
        StringBuilder out = new StringBuilder();
        int n = 0;
        if (name != null) {
            for (String word : name.trim().split("\\s+")) {
                if (word.isEmpty() || n == 2) continue;
                out.appendCodePoint(Character.toUpperCase(word.codePointAt(0)));
                n++;
            }
        }
        return n == 0 ? "?" : out.toString();
    }

    private static String folded(CharSequence text) {
        return text.toString().trim().replaceAll("\\s+", " ");
    }

    static boolean sameWords(CharSequence line, String text) {
        return line != null && text != null && folded(line).equals(folded(text));
    }

    /** After a reply went out, a newer line from someone else or an own failure line keeps the thread. */
    static boolean keepsAfterSent(boolean fromOther, CharSequence text, long lineAt, long replyAt) {
        if (fromOther) return lineAt > replyAt;
        return text != null && text.toString().startsWith(FAILED);
    }

    /** Our copy wins within 2 s of posting while the platform shows nothing newer. */
    static boolean copyWins(long ageMs, boolean platformShown, long platformNewest, long oursNewest) {
        return ageMs < 2000L && (!platformShown || platformNewest <= oursNewest);
    }

    static String replyText(CharSequence typed) {
        if (typed == null) return null;
        String text = typed.toString().trim();
        return text.isEmpty() ? null : text;
    }

    /** Reply jobs take ids from 1,000,000 up; BgRefresh's are below. */
    static int jobId(String key) {
        return 1_000_000 + Math.floorMod(key.hashCode(), 1_000_000);
    }

    /** 1 sent, 2 try again, 3 failed, 4 may have been sent; the type does not change it. */
    static int onAnswer(String type, int code, int attempts, long sinceMs) {
        if (code >= 200 && code < 300) return 1;
        boolean again = attempts < 3 && sinceMs < 120_000L;
        // -2: the body went out and no answer came; a retry carries the same key.
        if (code == -2) return again ? 2 : 4;
        if (code == 0 || code == 408 || code == 429 || code >= 500) return again ? 2 : 3;
        return 3;
    }

    static int onLate(boolean maybe) {
        return maybe ? 4 : 3;
    }

    /**
     * The chat message of a push, or null when it is none. {@code reply} decides nothing here:
     * ChatNotify offers the inline reply whenever the device holds a key.
     */
    static Push parse(String type, String id, String call, String title, String body, String sender,
                      String chat, String group, String count, String reply) {
        if (call != null && !call.isEmpty()) return null;
        if (!isType(type) || body == null || body.trim().isEmpty()) return null;
        long n;
        try {
            n = Long.parseLong(id == null ? "" : id.trim());
        } catch (NumberFormatException bad) {
            return null;
        }
        if (n <= 0) return null;
        String from = sender != null && !sender.isEmpty() ? sender : title != null ? title : "";
        boolean isGroup = "1".equals(group) || "true".equals(group);
        int many = 1;
        try {
            if (count != null) many = Math.max(1, Integer.parseInt(count.trim()));
        } catch (NumberFormatException bad) {
            many = 1;
        }
        return new Push(type, String.valueOf(n), isGroup ? chat : from, from, body, isGroup, many);
    }

    /** True when the id was seen; else it is remembered, with the last 50 kept. */
    static boolean seenBefore(ArrayDeque<String> recent, String messageId) {
        if (messageId == null) return false;
        if (recent.contains(messageId)) return true;
        recent.addLast(messageId);
        while (recent.size() > 50) recent.removeFirst();
        return false;
    }

    /** The path of a photo reference on the backend, without its query; null for anything else. */
    static String photoPath(String url) {
        if (url == null) return null;
        String ref = url.trim();
        if (!ref.startsWith("/") || ref.startsWith("//") || ref.contains("..") || ref.contains("\\")) {
            return null;
        }
        int q = ref.indexOf('?');
        return q < 0 ? ref : ref.substring(0, q);
    }

    /** True when the reference's exp (seconds) is at or before now. */
    static boolean photoExpired(String url, long nowSec) {
        int q = url == null ? -1 : url.indexOf('?');
        if (q < 0) return false;
        for (String pair : url.substring(q + 1).split("&")) {
            if (!pair.startsWith("exp=")) continue;
            try {
                return Long.parseLong(pair.substring(4).trim()) <= nowSec;
            } catch (NumberFormatException bad) {
                return false;
            }
        }
        return false;
    }

    /** Whether the snapshot says the conversation of a tag was read elsewhere; unknown is unread. */
    static boolean readElsewhere(String tag, Map<String, Integer> team, Map<String, Integer> agents,
                                 int inboxUnread, Set<String> unreadIds) {
        int at = tag == null ? -1 : tag.indexOf(':');
        if (at < 0) return false;
        String type = tag.substring(0, at), id = tag.substring(at + 1);
        if ("team".equals(type) || "agents".equals(type)) {
            Integer unread = ("team".equals(type) ? team : agents).get(id);
            return unread != null && unread == 0;
        }
        if ("inbox".equals(type)) {
            return unreadIds != null ? !unreadIds.contains(id) : inboxUnread == 0;
        }
        return false;
    }
}
