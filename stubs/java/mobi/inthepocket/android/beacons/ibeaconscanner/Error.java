package mobi.inthepocket.android.beacons.ibeaconscanner;

/**
 * Stand-in for the iBeacon scanner library's Error (not served): why monitoring could not start.
 */
public enum Error {
    NO_BLUETOOTH_LE,
    BLUETOOTH_OFF
}
