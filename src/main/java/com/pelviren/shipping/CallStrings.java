/*
 * Holds fixed label rows in a static map that is filled once when the class loads, keyed by
 * language code and read by position using the int ids declared below. get is the reading path,
 * and it substitutes the English row when a code has no row of its own. has, langs and row expose
 * the map without that fallback. The class writes to the map only in its static block.
 */
package com.pelviren.shipping;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Labels for the call screen and its notifications, one row per language.
 * A language without a row falls back to English.
 */
final class CallStrings {
    /**
     * Ids are positions in every row, so each row must list its labels in exactly this order.
     * COUNT is one past the last id and equals the length of the rows, 24.
     */
    static final int INCOMING = 0, ANSWER = 1, DECLINE = 2, END = 3, ON_CALL = 4, CONNECTING = 5,
            CH_RING = 6, CH_CALL = 7, UNLOCK = 8, CH_CHAT = 9, END_ANSWER = 10, REPLY = 11,
            NOT_SENT = 12, YOU = 13, CH_WAIT = 14, MAYBE_SENT = 15, INCOMING_VIDEO = 16,
            UNLOCK_APP = 17, MIC = 18, MUTED = 19, SPEAKER = 20, EARPIECE = 21, HEADSET = 22,
            ENDED = 23,
            COUNT = 24;

    /**
     * Keyed by exact language code strings such as "en". Because it is a HashMap, a null code
     * looks up as absent instead of throwing.
     */
    private static final Map<String, String[]> labelsByLang = new HashMap<>();

    static {
        // get falls back to the English row, so this row must exist and must hold an entry for
        // every id.
        labelsByLang.put("en", new String[]{"Incoming call", "Answer", "Decline", "End", "On a call",
                "Connecting…", "Incoming calls", "Ongoing calls", "Unlock to talk", "Chats", "End & answer",
                "Reply", "Not sent", "You", "Call waiting", "May have been sent — open the app",
                "Incoming video call", "Unlock to open the app", "Mic", "Muted", "Speaker", "Earpiece",
                "Headset", "Call ended"});
        labelsByLang.put("my", new String[]{"\u1016\u102f\u1014\u103a\u1038\u101d\u1004\u103a\u1014\u1031\u101e\u100a\u103a",
                "\u1016\u103c\u1031\u1019\u100a\u103a", "\u1004\u103c\u1004\u103a\u1038\u1019\u100a\u103a",
                "\u1016\u102f\u1014\u103a\u1038\u1001\u103b\u1019\u100a\u103a",
                "\u1016\u102f\u1014\u103a\u1038\u1015\u103c\u1031\u102c\u1014\u1031\u101e\u100a\u103a",
                "\u1001\u103b\u102d\u1010\u103a\u1006\u1000\u103a\u1014\u1031\u101e\u100a\u103a\u2026",
                "\u101d\u1004\u103a\u101c\u102c\u101e\u1031\u102c\u1016\u102f\u1014\u103a\u1038\u1019\u103b\u102c\u1038",
                "\u1016\u102f\u1014\u103a\u1038\u1015\u103c\u1031\u102c\u1014\u1031\u1019\u103e\u102f",
                "\u1016\u102f\u1014\u103a\u1038\u1016\u103d\u1004\u1037\u103a\u1015\u103c\u102e\u1038 \u1015\u103c\u1031\u102c\u1015\u102b",
                "\u1001\u103b\u1010\u103a\u1019\u103b\u102c\u1038",
                "\u1001\u103b\u1015\u103c\u102e\u1038 \u1016\u103c\u1031\u1019\u100a\u103a",
                "\u1015\u103c\u1014\u103a\u1005\u102c",
                "\u1019\u1015\u102d\u102f\u1037\u101b\u101e\u1031\u1038\u1015\u102b", "\u101e\u1004\u103a",
                "\u1014\u1031\u102c\u1000\u103a\u1011\u1015\u103a \u1016\u102f\u1014\u103a\u1038\u101d\u1004\u103a\u1019\u103e\u102f",
                "\u1015\u102d\u102f\u1037\u1015\u103c\u102e\u1038\u101e\u102c\u1038 \u1016\u103c\u1005\u103a\u1014\u102d\u102f\u1004\u103a\u101e\u100a\u103a \u2014 App \u1016\u103d\u1004\u1037\u103a\u1005\u1005\u103a\u1015\u102b",
                "\u1017\u102e\u1012\u102e\u101a\u102d\u102f\u1016\u102f\u1014\u103a\u1038\u101d\u1004\u103a\u1014\u1031\u101e\u100a\u103a",
                "App \u101e\u102f\u1036\u1038\u101b\u1014\u103a \u1016\u102f\u1014\u103a\u1038\u1016\u103d\u1004\u1037\u103a\u1015\u102b",
                "\u1019\u102d\u102f\u1000\u103a", "\u1019\u102d\u102f\u1000\u103a\u1015\u102d\u1010\u103a",
                "\u1005\u1015\u102e\u1000\u102c", "\u1014\u102c\u1038\u1000\u1015\u103a",
                "\u1014\u102c\u1038\u1000\u103c\u1015\u103a",
                "Call \u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e"});
        labelsByLang.put("ja", new String[]{"着信中", "応答", "拒否", "終了", "通話中", "接続中…", "着信",
                "通話中", "ロック解除して通話", "チャット", "終了して応答", "返信", "未送信", "あなた",
                "割込み着信", "送信済みの可能性 — アプリで確認", "ビデオ通話の着信", "ロック解除でアプリを開く",
                "マイク", "ミュート", "スピーカー", "受話口", "イヤホン", "通話終了"});
        labelsByLang.put("ko", new String[]{"수신 전화", "받기", "거절", "종료", "통화 중", "연결 중…",
                "수신 전화", "통화 중", "잠금 해제 후 통화", "채팅", "종료 후 받기", "답장", "전송 안 됨", "나",
                "통화 대기", "전송되었을 수 있음 — 앱에서 확인", "영상 통화 수신", "잠금 해제 후 앱 열기", "마이크",
                "음소거", "스피커", "수화기", "헤드셋", "통화 종료"});
    }

    private CallStrings() {
    }

    /**
     * Looks up the row for the code and indexes it by id. For example, get("fr", ANSWER) finds no
     * row, takes the English one and returns "Answer". An id outside 0..COUNT-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    static String get(String lang, int id) {
        String[] row = labelsByLang.get(lang);
        return (row != null ? row : labelsByLang.get("en"))[id];
    }

    /**
     * Matches the key exactly, with no fallback, so a regional code like "en-US" reports false
     * even though get would still return English.
     */
    static boolean has(String lang) {
        return labelsByLang.containsKey(lang);
    }

    /**
     * Returns the map's live key view, not a copy, so removing a code from it removes that row.
     */
    static Set<String> langs() {
        return labelsByLang.keySet();
    }

    /**
     * Unlike get, this returns null for a code without a row. It hands out the stored array
     * itself, so writing into it changes what get returns.
     */
    static String[] row(String lang) {
        return labelsByLang.get(lang);
    }
}
