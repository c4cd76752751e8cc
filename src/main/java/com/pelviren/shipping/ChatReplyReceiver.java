/*
 * Filters broadcasts to the reply action and passes the intent on, discarding any runtime
 * exception so that a failed hand-off cannot crash the receiving process.
 */
package com.pelviren.shipping;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands replies typed in chat notifications to ChatNotify.
 */
public class ChatReplyReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        if (i == null || !ChatNotify.REPLY_ACTION.equals(i.getAction())) return;
        try {
            ChatNotify.replied(c, i);
        } catch (RuntimeException ignored) {
        }
    }
}
