// Stand-in for Play services' Nearby MessageListener (not served).
package com.google.android.gms.nearby.messages;

public abstract class MessageListener {

    public abstract void onFound(Message message);
}
