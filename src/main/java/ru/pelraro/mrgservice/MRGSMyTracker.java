package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Bundle;

import com.my.tracker.Tracker;
import com.my.tracker.work.WorkService;

/**
 * The tracker integration, on when the sdk params' "Tracker" bundle has "enable" = "true": it
 * creates the tracker, hands it to the beacon work and starts that work.
 */
public class MRGSMyTracker {

    private static MRGSMyTracker instance = null;

    private final Tracker tracker;

    private MRGSMyTracker(Tracker tracker) {
        this.tracker = tracker;
    }

    public static MRGSMyTracker getInstance() {
        // null until MRGService.service has run init.
        return instance;
    }

    static void init(Context context, Bundle sdkParams) {
        Bundle params = sdkParams == null ? null : sdkParams.getBundle("Tracker");
        boolean enable = params != null && "true".equals(params.getString("enable"));
        // An instance exists even when off, so after init getInstance is non-null and callers
        // check isEnable.
        instance = new MRGSMyTracker(enable ? new Tracker() : null);
        // Only when enabled does the beacon work get a tracker or get scheduled.
        if (enable) {
            WorkService.setTracker(instance.tracker);
            WorkService.scheduleSubscribe(context);
        }
    }

    public boolean isEnable() {
        return tracker != null;
    }

    public void trackPurchaseEvent(String productInfo, String purchaseData, String dataSignature) {
        // Does nothing when the tracker is off.
        if (tracker != null) {
            tracker.trackPurchaseEvent(productInfo, purchaseData, dataSignature);
        }
    }
}
