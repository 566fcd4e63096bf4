/*
 * Holds the settings needed to open a connection: the profile, a connection id and exactly 64
 * bytes of license data, given either raw or as a hex key. Both constructors check their input, so
 * any instance they build has a non-null profile and 64-byte license data. An instance can be
 * turned into Java-serialized bytes and read back, so a configuration can be stored and restored.
 * LicenseMessage reads the getters to build the license payload sent to the peripheral.
 */
package com.ixreno.device;


import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class ConnectionConfiguration implements Serializable {
    private ConnectionProfile profile; // Profile of the device
    private Integer connectionId; // Connection identifier
    private LicenseType licenseType;
    /**
     * Written into the profile byte of the license payload only when licenseType is TEMPORARY;
     * both constructors set PERMANENT and 0, so the profile code is sent instead.
     */
    private int temporaryValue; // Value sent instead of the profile for a TEMPORARY license
    private byte[] licenseData; // License data

    // Constructor

    /**
     * Creates a ConnectionConfiguration
     * @param profile          Profile of the device
     * @param connectionId     Connection identifier
     * @param licenseData      License data
     */
    public ConnectionConfiguration(ConnectionProfile profile, int connectionId, byte[] licenseData) {
        // The null checks run first, so validateLicenseData never receives null.
        if (profile == null || licenseData == null) {
            throw new BleException("Some of the ConnectionConfiguration parameters are empty.");
        }
        validateLicenseData(licenseData);

        this.connectionId = connectionId;
        // The caller's array is stored as given, not copied.
        this.licenseData = licenseData;
        this.profile = profile;
        licenseType = LicenseType.LICENSE_TYPE_PERMANENT;
        temporaryValue = 0;
    }

    /**
     * Creates a ConnectionConfiguration
     * @param profile          Profile of the device
     * @param connectionId     Connection identifier
     * @param licenseKey       License key as hex string
     */
    public ConnectionConfiguration(ConnectionProfile profile, Integer connectionId, String licenseKey) {
        // A 128-character hex key gives the required 64 bytes; a 126-character key gives 63 bytes
        // and is rejected by the length check in the target constructor.
        this(profile, connectionId, parseLicenseKey(licenseKey));
    }

    /**
     * Uses standard Java serialization of the whole object. If writing fails, the stack trace is
     * printed and null is returned instead of bytes.
     */
    byte[] serialize() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutput out = null;
        try {
            //Serialization of object
            out = new ObjectOutputStream(bos);
            out.writeObject(this);
            out.flush();
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    bos.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    private static byte[] parseLicenseKey(String licenseKey) {
        if (licenseKey == null) {
            throw new BleException("License key must not be null");
        }

        byte[] result = ByteUtils.hexToBytes(licenseKey);
        // hexToBytes returns an empty array for an empty string, so an empty key is rejected here;
        // keys that are not hex or have odd length already throw BleException inside hexToBytes.
        if (result == null || result.length == 0) {
            throw new BleException("License key contains invalid hex string");
        }
        return result;
    }

    private void validateLicenseData(byte[] licenseData) {
        if (licenseData.length != 64) throw new BleException("LicenseData is not exactly 64 bytes.");
    }

    /**
     * Returns null for null input, for bytes that cannot be read and for an unknown class. A
     * stream holding some other type makes the cast throw ClassCastException, which this catch
     * does not handle.
     */
    static ConnectionConfiguration deserialize(byte[] serialized) {
        if (serialized == null) {
            return null;
        }

        ConnectionConfiguration o = null;
        ByteArrayInputStream bis = new ByteArrayInputStream(serialized);
        ObjectInput in = null;
        try {
            in = new ObjectInputStream(bis);
            o = (ConnectionConfiguration) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return o;
    }

    // Getters
    public int getConnectionId()  {
        return connectionId;
    }

    /**
     * Returns the stored array itself, so a caller shares it with this object.
     */
    public byte[] getLicenseData() { return licenseData; }

    public ConnectionProfile getProfile() {
        return profile;
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public int getTemporaryValue() {
        return temporaryValue;
    }
}
