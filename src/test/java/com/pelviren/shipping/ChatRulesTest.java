/*
 * Checks the pure decision helpers in ChatRules by calling them directly with literal inputs, with
 * no Android runtime. The areas covered are how push fields become a chat notice or nothing, which
 * numeric outcome a send answer maps to, when a thread counts as read elsewhere, how photo
 * references are accepted and timed out, and the small text, repeat and id helpers. Each assertion
 * pins one input to one return value, so changing a rule breaks exactly the assertions that cover
 * it.
 */
package com.pelviren.shipping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ChatRulesTest {

    @Test
    public void parseTellsChatMessagesFromEverythingElse() {
        // Each of these five cases returns null: a non-empty third argument, a first argument that
        // is neither team nor agents, an id of "0" or one that is not all digits, and a blank
        // body.
        assertNull(ChatRules.parse("team", "5", "12", "T", "Hi", null, null, null, null, null));
        assertNull(ChatRules.parse("news", "5", null, "T", "Hi", null, null, null, null, null));
        assertNull(ChatRules.parse("team", "0", null, "T", "Hi", null, null, null, null, null));
        assertNull(ChatRules.parse("team", "x5", null, "T", "Hi", null, null, null, null, null));
        assertNull(ChatRules.parse("team", "5", null, "T", " ", null, null, null, null, null));

        // With no separate sender or chat name, the title fills both fields, and a count of "0" is
        // raised to 1. In the group case, the explicit sender, chat name, "true" flag and "3" are
        // taken as given, and an empty third argument does not reject the push.
        ChatRules.Push one = ChatRules.parse("agents", "5", null, "Ko Ko", "Hi", null, null, null, "0", null);
        assertEquals("Ko Ko", one.sender);
        assertEquals("Ko Ko", one.chat);
        assertFalse(one.group);
        assertEquals(1, one.count);
        ChatRules.Push group = ChatRules.parse("team", "8", "", "Title", "Hi", "Ma Ma", "Yard crew", "true", "3", null);
        assertEquals("Ma Ma", group.sender);
        assertEquals("Yard crew", group.chat);
        assertTrue(group.group);
        assertEquals(3, group.count);
    }

    @Test
    public void sendOutcomes() {
        // A 2xx code gives 1 whatever the last two arguments are. 400, 401, 403 and 404 give 3 at
        // once. 0, 408, 429 and 503 give 2 with 2 and 1000, but 3 once the third argument reaches
        // 3 or the fourth reaches 120 000.
        assertEquals(1, ChatRules.onAnswer("team", 200, 1, 0));
        assertEquals(1, ChatRules.onAnswer("team", 204, 3, 500_000));
        for (int refused : new int[] {401, 403, 404, 400}) assertEquals(3, ChatRules.onAnswer("team", refused, 1, 0));
        for (int again : new int[] {0, 408, 429, 503}) {
            assertEquals(2, ChatRules.onAnswer("inbox", again, 2, 1000));
            assertEquals(3, ChatRules.onAnswer("inbox", again, 3, 1000));
            assertEquals(3, ChatRules.onAnswer("inbox", again, 1, 120_000));
        }
        // The code -2 gives 2 at 1 but 4 at 3, so when this code runs out it ends in 4 rather than
        // 3. onLate maps true to 4 and false to 3.
        assertEquals(2, ChatRules.onAnswer("agents", -2, 1, 1000));
        assertEquals(4, ChatRules.onAnswer("agents", -2, 3, 1000));
        assertEquals(4, ChatRules.onLate(true));
        assertEquals(3, ChatRules.onLate(false));
    }

    @Test
    public void readElsewhereOnlyWhenTheSnapshotSaysSo() {
        // The expected results treat each map value as an unread count per id: team:5 with 0 is
        // read elsewhere, agents:6 with 2 is not, and team:9 is absent from the snapshot, so it is
        // not.
        Map<String, Integer> team = Collections.singletonMap("5", 0), agents = Collections.singletonMap("6", 2);
        Set<String> unread = new HashSet<>(Collections.singletonList("7"));
        assertTrue(ChatRules.readElsewhere("team:5", team, agents, -1, null));
        assertFalse(ChatRules.readElsewhere("agents:6", team, agents, -1, null));
        assertFalse(ChatRules.readElsewhere("team:9", team, agents, -1, null));
        // For inbox keys the fourth argument and the set decide. 3 with 8 outside the set counts
        // as read, 0 with 7 in the set does not, 0 with no set does, and -1 with no set does not.
        // A key with any other prefix is not read elsewhere.
        assertTrue(ChatRules.readElsewhere("inbox:8", team, agents, 3, unread));
        assertFalse(ChatRules.readElsewhere("inbox:7", team, agents, 0, unread));
        assertTrue(ChatRules.readElsewhere("inbox:7", team, agents, 0, null));
        assertFalse(ChatRules.readElsewhere("inbox:7", team, agents, -1, null));
        assertFalse(ChatRules.readElsewhere("other:5", team, agents, 0, null));
    }

    @Test
    public void photoReferences() {
        // A relative path is trimmed and its query is dropped. Full URLs, protocol-relative paths,
        // .. segments, backslashes and null all give null.
        assertEquals("/team/photos/a.png", ChatRules.photoPath(" /team/photos/a.png?exp=99&sig=x "));
        assertNull(ChatRules.photoPath("https://evil.example/a.png"));
        assertNull(ChatRules.photoPath("//evil.example/a.png"));
        assertNull(ChatRules.photoPath("/team/../secret"));
        assertNull(ChatRules.photoPath("/team\\a.png"));
        assertNull(ChatRules.photoPath(null));
        // The exp query value is compared with the second argument, and equal counts as expired:
        // exp=100 at 100 is expired, 101 is not, and a path without exp is not.
        assertTrue(ChatRules.photoExpired("/a.png?sig=x&exp=100", 100));
        assertFalse(ChatRules.photoExpired("/a.png?exp=101", 100));
        assertFalse(ChatRules.photoExpired("/a.png", 100));
    }

    @Test
    public void threadsAndRepeats() {
        // With true, a message at 2000 after the 1000 mark is kept and one at 500 is not. With
        // false, the Not-sent text at 0 is kept while plain text at 5000 is not.
        assertTrue(ChatRules.keepsAfterSent(true, "later", 2000, 1000));
        assertFalse(ChatRules.keepsAfterSent(true, "earlier", 500, 1000));
        assertTrue(ChatRules.keepsAfterSent(false, "\u26a0 Not sent: hi", 0, 1000));
        assertFalse(ChatRules.keepsAfterSent(false, "hi", 5000, 1000));
        // copyWins holds at 1999 with true and equal third and fourth arguments, and fails when
        // they differ or at 2000 with false.
        assertTrue(ChatRules.copyWins(1999, true, 10, 10));
        assertFalse(ChatRules.copyWins(1999, true, 11, 10));
        assertFalse(ChatRules.copyWins(2000, false, 0, 10));
        // sameWords compares text after trimming and collapsing runs of whitespace, and null does
        // not match. replyText trims its input and gives null when nothing is left.
        assertTrue(ChatRules.sameWords(" On  my\nway ", "On my way"));
        assertFalse(ChatRules.sameWords(null, "x"));
        assertNull(ChatRules.replyText("  "));
        assertEquals("ok", ChatRules.replyText(" ok "));

        // seenBefore keeps a window of recent ids. null is not recorded, an immediate repeat is
        // caught, and after 50 newer ids m0 has dropped out, so the window holds no more than 50.
        ArrayDeque<String> recent = new ArrayDeque<>();
        assertFalse(ChatRules.seenBefore(recent, null));
        assertFalse(ChatRules.seenBefore(recent, null));
        assertFalse(ChatRules.seenBefore(recent, "m0"));
        assertTrue(ChatRules.seenBefore(recent, "m0"));
        for (int i = 1; i <= 50; i++) ChatRules.seenBefore(recent, "m" + i);
        assertFalse(ChatRules.seenBefore(recent, "m0"));
    }

    @Test
    public void facesAndJobIds() {
        // initials takes the first code point of each of the first two words, uppercased. Doubled
        // spaces make no empty word, a surrogate pair stays whole, and blank input gives "?".
        assertEquals("KK", ChatRules.initials("ko  ko lay"));
        assertEquals("\uD835\uDC00", ChatRules.initials("\uD835\uDC00bc"));
        assertEquals("?", ChatRules.initials(" "));
        // jobId gives the same value for the same string, and the tested ids, "" included, are at
        // or above 1 000 000. That keeps them clear of BgRefresh's fixed job ids, which the last
        // line holds below that mark.
        int id = ChatRules.jobId("5f0c");
        assertEquals(id, ChatRules.jobId("5f0c"));
        assertTrue(id >= 1_000_000 && ChatRules.jobId("") >= 1_000_000);
        assertTrue(BgRefresh.JOB_PERIODIC < 1_000_000 && BgRefresh.JOB_SOON < 1_000_000);
    }
}
