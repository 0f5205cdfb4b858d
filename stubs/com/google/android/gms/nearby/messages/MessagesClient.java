// Stand-in for Play services' Nearby MessagesClient: the device-side beacon scanning is not
// served. It keeps each subscribed PendingIntent with its filter, per app, and beaconSeen plays a
// beacon coming into range for tests.
package com.google.android.gms.nearby.messages;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class MessagesClient {

    private static final String EXTRA_MESSAGE = "com.google.android.gms.nearby.messages.MESSAGE";

    private static final Map<Context, Map<PendingIntent, MessageFilter>> subscriptions = new WeakHashMap<>();

    private final Context context;

    public MessagesClient(final Context context) {
        this.context = context.getApplicationContext();
    }

    private Map<PendingIntent, MessageFilter> appSubscriptions() {
        synchronized (subscriptions) {
            Map<PendingIntent, MessageFilter> map = subscriptions.get(context);
            if (map == null) {
                map = new LinkedHashMap<>();
                subscriptions.put(context, map);
            }
            return map;
        }
    }

    public Task<Void> subscribe(final PendingIntent pendingIntent, final SubscribeOptions options) {
        synchronized (subscriptions) {
            appSubscriptions().put(pendingIntent, options.getFilter());
        }
        return new Task<>(null, null);
    }

    public Task<Void> unsubscribe(final PendingIntent pendingIntent) {
        synchronized (subscriptions) {
            appSubscriptions().remove(pendingIntent);
        }
        return new Task<>(null, null);
    }

    /**
     * Only onFound is called here; Play services also reports lost messages through onLost.
     */
    public void handleIntent(final Intent intent, final MessageListener listener) {
        final byte[] content = intent.getByteArrayExtra(EXTRA_MESSAGE);
        if (content != null) {
            listener.onFound(new Message(content));
        }
    }

    /**
     * For tests, the device side: an iBeacon with this 20-byte id (proximity UUID, major, minor)
     * is seen. Each subscription whose filter includes it is sent the message; returns how many.
     */
    public int beaconSeen(final byte[] iBeaconId) throws PendingIntent.CanceledException {
        final Map<PendingIntent, MessageFilter> matched = new LinkedHashMap<>();
        synchronized (subscriptions) {
            for (final Map.Entry<PendingIntent, MessageFilter> entry : appSubscriptions().entrySet()) {
                if (entry.getValue().includes(iBeaconId)) {
                    matched.put(entry.getKey(), entry.getValue());
                }
            }
        }
        for (final PendingIntent pendingIntent : matched.keySet()) {
            pendingIntent.send(context, 0, new Intent().putExtra(EXTRA_MESSAGE, iBeaconId));
        }
        return matched.size();
    }
}
