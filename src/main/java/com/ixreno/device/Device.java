/*
 * Holds one Bluetooth peripheral known to DeviceManager: its wrapper, its GATT connection, a
 * last-seen timestamp, and a calibration state loaded from CalibrationStore by address.
 * Calibration messages are saved in the store as hex strings under the device address, and they
 * drive transitions between UNKNOWN, CALIBRATING and CALIBRATED.
 */
package com.ixreno.device;

import java.util.Date;

/**
 * A representation of Bluetooth device.
 */
@SuppressWarnings("unused")
public final class Device
{
    private BluetoothDeviceWrapper wrapper;
    private GattConnection connection;

    private CalibrationState calibrationState;

    private Date createdAt;

    // MARK: - Initialization

    protected Device(BluetoothDeviceWrapper wrapper)
    {
        this.wrapper = wrapper;
        // DeviceManager overwrites this time when the device is advertised again, so it acts as a
        // last-seen time for throttling and pruning.
        createdAt = new Date();

        // DeviceManager.getInstance throws if initialize was never called, so the shared manager
        // must exist before any Device is built.
        if (DeviceManager.getInstance().getContext() == null)
        {
            throw new UnsupportedOperationException("There is no Context in DeviceManager.");
        }

        loadCalibrationState();
    }

    private void loadCalibrationState()
    {
        calibrationState = CalibrationStore.getInstance().getCalibrationState(wrapper.getAddress());
    }

    // MARK: - Accessors

    public CalibrationState getCalibrationState()
    {
        return calibrationState;
    }

    protected boolean processCalibrationMessage(CalibrationMessage message)
    {
        // A message whose byte form is exactly 258 bytes long is rejected before anything is
        // stored or the state changes.
        if (message.toBytes().length == 258)
        {
            return false;
        }

        CalibrationStore.getInstance().putValue(wrapper.getAddress(), "autocalibrationMessage1", ByteUtils.toHexString(message.toBytes()));

        // Returns true only when the state changed. For example, CALIBRATED plus an uncalibrated
        // message becomes CALIBRATING and returns true, while a repeated calibrated message
        // returns false.
        switch (calibrationState)
        {
            case UNKNOWN:
                calibrationState = message.isCalibrated() ? CalibrationState.CALIBRATED : CalibrationState.CALIBRATING;
                return true;
            case CALIBRATING:
            {
                if (message.isCalibrated())
                {
                    calibrationState = CalibrationState.CALIBRATED;
                    return true;
                }
                return false;
            }
            case CALIBRATED:
            {
                if (!message.isCalibrated())
                {
                    calibrationState = CalibrationState.CALIBRATING;
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    protected void storeSecondCalibrationMessage(SecondCalibrationMessage message)
    {
        // The first message must already be stored for this address by processCalibrationMessage;
        // otherwise this throws and stores nothing.
        if (CalibrationStore.getInstance().getValue(wrapper.getAddress(), "autocalibrationMessage1") == null)
        {
            throw new RuntimeException("Received second autocalibration message while there is no first message saved.");
        }
        CalibrationStore.getInstance().putValue(wrapper.getAddress(), "autocalibrationMessage2", ByteUtils.toHexString(message.toBytes()));
    }

    String[] getCalibrationMessages()
    {
        return CalibrationStore.getInstance().getCalibrationMessages(wrapper.getAddress());
    }

    public String getName()
    {
        return wrapper.getName();
    }

    public String getAddress()
    {
        return wrapper.getAddress();
    }

    void setCalibrationState(CalibrationState calibrationState)
    {
        this.calibrationState = calibrationState;
    }

    BluetoothDeviceWrapper getWrapper()
    {
        return wrapper;
    }

    void setConnection(GattConnection connection)
    {
        this.connection = connection;
    }

    GattConnection getConnection()
    {
        return connection;
    }

    Date getCreatedAt()
    {
        return createdAt;
    }

    void setCreatedAt(Date createdAt)
    {
        this.createdAt = createdAt;
    }
}
