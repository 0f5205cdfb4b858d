// Stand-in for Play services' Nearby SubscribeOptions (not served): the stand-in client only scans
// for beacons, so the filter is all it keeps.
package com.google.android.gms.nearby.messages;

public class SubscribeOptions {

    private final MessageFilter filter;

    private SubscribeOptions(final MessageFilter filter) {
        this.filter = filter;
    }

    MessageFilter getFilter() {
        return filter;
    }

    public static final class Builder {

        private MessageFilter filter;

        public Builder setStrategy(final Strategy strategy) {
            return this;
        }

        public Builder setFilter(final MessageFilter filter) {
            this.filter = filter;
            return this;
        }

        public SubscribeOptions build() {
            // An unset filter stays null here; Play services defaults it to INCLUDE_ALL_MY_TYPES.
            return new SubscribeOptions(filter);
        }
    }
}
