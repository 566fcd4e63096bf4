/*
 * States that CalibrationStore derives from the stored first calibration message.
 */
package com.ixreno.device;

public enum CalibrationState {

    UNKNOWN,
    CALIBRATING,
    CALIBRATED

}
