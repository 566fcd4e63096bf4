/*
 * Receives loaded values tagged LOCAL or REMOTE, and errors tagged with the origin that failed.
 */
package com.obromex.dd.networking.datamanager.base;

public interface DataListener<T> {
    void onData(DataSource source, T data);
    void onError(Origin origin, boolean last, Exception e);

    enum DataSource { REMOTE, LOCAL }
    enum Origin { CACHE, DATABASE, NETWORK }
}
