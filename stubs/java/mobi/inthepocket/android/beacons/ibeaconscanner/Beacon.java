package mobi.inthepocket.android.beacons.ibeaconscanner;

import java.util.UUID;

/**
 * Stand-in for the iBeacon scanner library's Beacon (mobi.inthepocket ibeaconscanner, not served):
 * the region an app monitors, named by proximity UUID, major and minor.
 */
public final class Beacon {
    private final UUID uuid;
    private final int major;
    private final int minor;

    private Beacon(UUID uuid, int major, int minor) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public UUID getUUID() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Beacon)) return false;
        Beacon other = (Beacon) o;
        return uuid.equals(other.uuid) && major == other.major && minor == other.minor;
    }

    @Override
    public int hashCode() {
        return uuid.hashCode() * 31 * 31 + major * 31 + minor;
    }

    public static final class Builder {
        private UUID uuid;
        private int major;
        private int minor;

        public Builder setUUID(String uuid) {
            this.uuid = UUID.fromString(uuid);
            return this;
        }

        public Builder setMajor(int major) {
            this.major = major;
            return this;
        }

        public Builder setMinor(int minor) {
            this.minor = minor;
            return this;
        }

        public Beacon build() {
            if (uuid == null) throw new IllegalArgumentException("A beacon needs a proximity UUID");
            return new Beacon(uuid, major, minor);
        }
    }
}
