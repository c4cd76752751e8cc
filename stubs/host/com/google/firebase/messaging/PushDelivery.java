/*
 * Stand-in for push delivery, which is outside the app: hands a received push to the app's
 * messaging service the way the Firebase SDK's receiver does (queued, then the service started).
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;

public final class PushDelivery {
    private PushDelivery() {}

    public static void deliver(Context context, Intent receive) {
        ServiceStarter.getInstance().startMessagingService(context, receive);
    }
}
