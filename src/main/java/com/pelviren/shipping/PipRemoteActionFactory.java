/*
 * Wraps the RemoteAction constructor: icon, title, content description and pending intent pass
 * straight through in that order, with no checks or defaults.
 */
package com.pelviren.shipping;

import android.app.PendingIntent;
import android.app.RemoteAction;
import android.graphics.drawable.Icon;

// Creates a RemoteAction (API 26+) for picture-in-picture controls.
public abstract class PipRemoteActionFactory {

    public static RemoteAction create(Icon icon, CharSequence title, CharSequence contentDescription, PendingIntent pendingIntent) {
        return new RemoteAction(icon, title, contentDescription, pendingIntent);
    }
}
