// Stand-in for Play services' Nearby entry point: Play services is a device-side service that is
// not served. It hands out the stand-in MessagesClient.
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.messages.MessagesClient;
import com.google.android.gms.nearby.messages.MessagesOptions;

public final class Nearby {

    private Nearby() {
    }

    /**
     * Ignores options, unlike Play services.
     */
    public static MessagesClient getMessagesClient(final Context context, final MessagesOptions options) {
        return new MessagesClient(context);
    }
}
