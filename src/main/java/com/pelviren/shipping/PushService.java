package com.pelviren.shipping;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Receives pushes: chat messages go to ChatNotify, calls to CallCore. */
public class PushService extends FirebaseMessagingService {

    @Override
    public void handleIntent(Intent intent) {
        // ChatNotify shows a chat message itself; anything else takes the SDK's way.
        if (!ChatNotify.take(this, intent)) super.handleIntent(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (message.getData().containsKey("call")) CallCore.onPush(this, message.getData());
    }
}
