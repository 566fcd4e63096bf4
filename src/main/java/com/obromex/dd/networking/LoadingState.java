package com.obromex.dd.networking;

/**
 * Told how a request started by a helper goes: loading or not, and whether it succeeded.
 */
public interface LoadingState {

    void setLoading(boolean loading);

    void setSuccessful(boolean successful);
}
