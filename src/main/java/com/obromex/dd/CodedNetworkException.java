/*
 * A RoboSpice NetworkException that also carries an integer code, fixed at construction and read
 * through getCode.
 */
package com.obromex.dd;

import com.octo.android.robospice.exception.NetworkException;

public class CodedNetworkException extends NetworkException {

    private final int code;

    public CodedNetworkException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
