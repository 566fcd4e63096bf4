// Stand-in for Google Play services (com.google.android.gms.common.api.Status): the outcome of a
// call, as a status code.
package com.google.android.gms.common.api;

import com.google.android.gms.common.ConnectionResult;

public final class Status implements Result {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode == ConnectionResult.SUCCESS;
    }

    @Override
    public Status getStatus() {
        return this;
    }
}
