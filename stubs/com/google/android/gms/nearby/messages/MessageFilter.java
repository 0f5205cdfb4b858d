// Stand-in for Play services' Nearby MessageFilter (not served): the iBeacon ids a subscription
// accepts, a null major or minor accepting any value.
package com.google.android.gms.nearby.messages;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MessageFilter {

    private final List<Object[]> iBeaconIds;

    private MessageFilter(final List<Object[]> iBeaconIds) {
        this.iBeaconIds = iBeaconIds;
    }

    boolean includes(final byte[] iBeaconId) {
        if (iBeaconId.length != 20) {
            return false;
        }
        final ByteBuffer buffer = ByteBuffer.wrap(iBeaconId);
        final UUID uuid = new UUID(buffer.getLong(), buffer.getLong());
        final short major = buffer.getShort();
        final short minor = buffer.getShort();
        for (final Object[] id : iBeaconIds) {
            if (id[0].equals(uuid) && (id[1] == null || id[1].equals(major))
                && (id[2] == null || id[2].equals(minor))) {
                return true;
            }
        }
        return false;
    }

    public static final class Builder {

        private final List<Object[]> iBeaconIds = new ArrayList<>();

        public Builder includeIBeaconIds(final UUID proximityUuid, final Short major, final Short minor) {
            iBeaconIds.add(new Object[]{proximityUuid, major, minor});
            return this;
        }

        public MessageFilter build() {
            return new MessageFilter(iBeaconIds);
        }
    }
}
