/*
 * Stores per-device calibration messages, plus the last connected device and its configuration.
 * Every method branches on inMemory. In debug mode the data lives in HashMaps and in fields of the
 * single instance. Otherwise it lives in SharedPreferences files: one named by the device address,
 * and a shared one named lastConnectedDeviceData. Byte data is kept as hex strings and converted
 * back with ByteUtils. Preference access goes through DeviceManager's context, so that context
 * must be available before any non-debug call.
 */
package com.ixreno.device;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

final class CalibrationStore {

    /**
     * Captured once when the instance is created, so every method uses the same backend for the
     * life of the singleton.
     */
    private boolean inMemory = DebugMode.isEnabled();
    private HashMap<String, HashMap<String, String>> memoryStore;
    private static CalibrationStore instance;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    static CalibrationStore getInstance() {
        if (instance == null) {
            instance = new CalibrationStore();
        }
        return instance;
    }

    private CalibrationStore() {
        if (inMemory) {
            memoryStore = new HashMap<>();
        }
    }


    /**
     * Missing autocalibrationMessage1 gives UNKNOWN. Otherwise the hex is parsed as a
     * CalibrationMessage: a nonzero byte 27 gives CALIBRATED and zero gives CALIBRATING. A stored
     * value shorter than 28 bytes, or with other header bytes, makes that constructor throw
     * BleException.
     */
    CalibrationState getCalibrationState(String address) {
        String hex = null;
        if (inMemory) {
            HashMap<String, String> map = memoryStore.get(address);
            if (map != null) {
                hex = map.get("autocalibrationMessage1");
            }
        } else {
            SharedPreferences prefs = DeviceManager.getInstance().getContext().getSharedPreferences(address, Context.MODE_PRIVATE);
            hex = prefs.getString("autocalibrationMessage1", null);
        }

        CalibrationState state;
        if (hex == null) {
            state = CalibrationState.UNKNOWN;
        } else {
            byte[] data = ByteUtils.hexToBytes(hex);
            CalibrationMessage calibrationMessage = new CalibrationMessage(data);
            if (calibrationMessage.isCalibrated()) {
                state = CalibrationState.CALIBRATED;
            } else {
                state = CalibrationState.CALIBRATING;
            }
        }
        return state;
    }

    /**
     * In memory, the per-address map is created on first use and put back so that a new map is
     * kept.
     */
    void putValue(String address, String key, String value) {
        if (inMemory) {
            HashMap<String, String> map = memoryStore.get(address);
            if (map == null) {
                map = new HashMap<>();
            }
            map.put(key, value);
            memoryStore.put(address, map);
        } else {
            SharedPreferences prefs = DeviceManager.getInstance().getContext().getSharedPreferences(address, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // Replacing the first calibration message drops any stored second one, so
            // getCalibrationMessages will not pair a new first message with an older second.
            if (key.equals("autocalibrationMessage1")) {
                editor.remove("autocalibrationMessage2");
            }
            editor.putString(key, value);
            // apply commits asynchronously, but later reads through getSharedPreferences for the
            // same name already see the new value.
            editor.apply();
        }
    }

    /**
     * Returns null when the device has no entry or the key is absent.
     */
    String getValue(String address, String key) {
        String result = null;
        if (inMemory) {
            HashMap<String, String> map = memoryStore.get(address);
            if (map != null) {
                result = map.get(key);
            }
        } else {
            SharedPreferences prefs = DeviceManager.getInstance().getContext().getSharedPreferences(address, Context.MODE_PRIVATE);
            result = prefs.getString(key, null);
        }
        return result;
    }

    /**
     * Returns null when there is no first message, even if a second exists. Otherwise it returns
     * one or two hex strings, with the first message first.
     */
    String[] getCalibrationMessages(String address) {
        String message1 = null;
        String message2 = null;
        if (inMemory) {
            HashMap<String, String> map = memoryStore.get(address);
            if (map != null) {
                message1 = map.get("autocalibrationMessage1");
                message2 = map.get("autocalibrationMessage2");
            }
        } else {
            SharedPreferences prefs = DeviceManager.getInstance().getContext().getSharedPreferences(address, Context.MODE_PRIVATE);
            message1 = prefs.getString("autocalibrationMessage1", null);
            message2 = prefs.getString("autocalibrationMessage2", null);
        }

        if (message1 == null) {
            return null;
        } else if (message2 != null) {
            return new String[]{message1, message2};
        } else {
            return new String[]{message1};
        }
    }

    /**
     * Debug-mode copies of the last connection, held only in this instance's memory.
     */
    private String lastConnectedDevice;
    private String lastConfig;

    /**
     * Serializes the configuration to hex and records it together with the address; each call
     * overwrites the previous pair.
     */
    void saveLastConnected(String address, ConnectionConfiguration configuration) {
        String hex = ByteUtils.toHexString(configuration.serialize());
        if (inMemory) {
            lastConnectedDevice = address;
            lastConfig = hex;
        } else {
            SharedPreferences prefs = DeviceManager.getInstance().getContext().getSharedPreferences("lastConnectedDeviceData", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("LastConfig", hex);
            edit.putString("LastConnectedDevice", address);
            edit.apply();
        }
    }

    String getLastConnectedDevice() {
        if (inMemory) {
            return lastConnectedDevice;
        } else {
            SharedPreferences prefs = DeviceManager.getInstance().getContext().getSharedPreferences("lastConnectedDeviceData", Context.MODE_PRIVATE);
            return prefs.getString(
                    "LastConnectedDevice",
                    null
            );
        }
    }

    /**
     * Returns null when nothing was saved; otherwise it turns the stored hex back into bytes and
     * deserializes a configuration from them.
     */
    ConnectionConfiguration getLastConfig() {
        String hex = null;
        if (inMemory) {
            hex = lastConfig;
        } else {
            SharedPreferences prefs = DeviceManager.getInstance().getContext().getSharedPreferences("lastConnectedDeviceData", Context.MODE_PRIVATE);
            hex = prefs.getString("LastConfig", null);
        }

        if (hex == null) return null;

        return ConnectionConfiguration.deserialize(ByteUtils.hexToBytes(hex));
    }
}
