// Stand-in for Play services' Nearby Message (not served): a found message's content.
package com.google.android.gms.nearby.messages;

public class Message {

    private final byte[] content;

    public Message(final byte[] content) {
        this.content = content;
    }

    public byte[] getContent() {
        return content;
    }
}
