package com.ixreno.device;

// This is an object that contains a specific error code
// and returncode from a 'connect' operation.
public final class ConnectionError {
    private ConnectionErrorType errorCode; // The error code that describes the error.
    /**
     * UNKNOWN unless the error type is TEP_ERROR.
     */
    private ReturnCode resultCode; // The result code when error code is TEP_ERROR.

    protected ConnectionError(ReturnCode resultCode) {
        if (resultCode == null) {
            throw new BleException("ConnectionError parameters are missing.");
        }
        errorCode = ConnectionErrorType.TEP_ERROR;
        this.resultCode = resultCode;
    }

    protected ConnectionError(ConnectionErrorType errorCode) {
        if (errorCode == null) {
            throw new BleException("ConnectionError parameters are missing.");
        }
        this.errorCode = errorCode;
        this.resultCode = ReturnCode.UNKNOWN;
    }
    // Getters
    // Will be 'UNKNOWN' when getErrorCode returns some other code than TEP_ERROR
    public ReturnCode getResultCode() {
        return resultCode;
    }
    public ConnectionErrorType getErrorCode() {
        return errorCode;
    }
}
