// Stand-in for the phone's hidden telephony interface (com.android.internal.telephony.ITelephony),
// which apps declare themselves to reach through reflection: the call controls the app uses.
package com.android.internal.telephony;

public interface ITelephony {
    boolean endCall();

    void answerRingingCall();

    void silenceRinger();
}
