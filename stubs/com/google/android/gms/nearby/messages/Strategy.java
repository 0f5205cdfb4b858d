// Stand-in for Play services' Nearby Strategy (not served): the stand-in client only scans for
// beacons, so BLE_ONLY is the one strategy.
package com.google.android.gms.nearby.messages;

public class Strategy {

    public static final Strategy BLE_ONLY = new Strategy();

    private Strategy() {
    }
}
