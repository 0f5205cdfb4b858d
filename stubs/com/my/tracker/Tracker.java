// Stand-in for the tracker library's Tracker: the real one sends events to an analytics service
// that is not rebuilt here. It logs each event it is given, by name and data.
package com.my.tracker;

import android.util.Log;

public class Tracker {

    static final String TAG = "Tracker";

    public void trackBeaconEvent(final String data) {
        Log.i(TAG, "trackBeaconEvent: " + data);
    }

    public void trackPurchaseEvent(final String productInfo, final String purchaseData, final String dataSignature) {
        Log.i(TAG, "trackPurchaseEvent: " + productInfo + " " + purchaseData + " " + dataSignature);
    }
}
