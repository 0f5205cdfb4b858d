// Stand-in for Play services' Nearby MessagesOptions (not served); the stand-in client asks no
// permissions, so the value is not kept.
package com.google.android.gms.nearby.messages;

public class MessagesOptions {

    public static final class Builder {

        public Builder setPermissions(final int permissions) {
            return this;
        }

        public MessagesOptions build() {
            return new MessagesOptions();
        }
    }
}
