/*
 * Turns RoboSpice request failures into user feedback: a toast, or for HTTP 401 a logout. Both
 * public methods give the same handling for no-network failures. For other network failures, they
 * look for a CodedNetworkException two causes deep. handleSpiceException logs out on 401, parsing
 * the response body for a server message. showSpiceExceptionToast only shows a toast, choosing
 * between the server message and the caller's message. Private helpers do the logout and an
 * empty-safe toast.
 */
package com.obromex.ubi.utils;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.obromex.dd.CodedNetworkException;
import com.obromex.dd.networking.JsonPayload;
import com.octo.android.robospice.exception.NetworkException;
import com.octo.android.robospice.exception.NoNetworkException;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.selective.drive.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkErrorHandler {

    public static void handleSpiceException(SpiceException spiceException, Context context, String message) {
        // A null context ends handling before anything else. Other exception types, and coded
        // errors other than 401, produce no feedback at all.
        if (context == null) {
            return;
        }

        if (spiceException instanceof NoNetworkException) {
            // The cause's own message is preferred. The generic connectivity text is used only
            // when no such message exists.
            if (spiceException.getCause() != null && spiceException.getCause().getMessage() != null) {
                showToast(spiceException.getCause().getMessage(), context);
            } else {
                showToast(context.getString(R.string.check_interent_progress_message), context);
            }
        } else if (spiceException instanceof NetworkException) {
            if (spiceException.getCause().getCause() instanceof CodedNetworkException) {
                CodedNetworkException codedNetworkException = (CodedNetworkException) spiceException.getCause().getCause();
                if (codedNetworkException.getCode() == 401) {
                    try {
                        JsonPayload jsonPayload = new JsonPayload(codedNetworkException.getMessage());
                        // optString yields an empty string when "message" is missing, and
                        // showToast then shows nothing after the logout.
                        logoutWithMessage(context, jsonPayload.optString("message"));
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                        // When the body cannot be parsed, the logout still happens, and the
                        // caller's message is shown instead.
                        logoutWithMessage(context, message);
                    }
                }
            } else {
                // A network failure without a coded cause gets the generic connectivity text.
                showToast(context.getString(R.string.check_interent_progress_message), context);
            }
        }
    }

    public static void showSpiceExceptionToast(SpiceException spiceException, Context context, String message){
        if (spiceException instanceof NoNetworkException) {
            if (spiceException.getCause() != null && spiceException.getCause().getMessage() != null) {
                showToast(spiceException.getCause().getMessage(), context);
            } else {
                showToast(context.getString(R.string.check_interent_progress_message), context);
            }
        } else if (spiceException instanceof NetworkException) {
            if (spiceException.getCause().getCause() instanceof CodedNetworkException) {
                CodedNetworkException codedNetworkException = (CodedNetworkException) spiceException.getCause().getCause();
                if (codedNetworkException.getCode() == 401) {
                    try {
                        JSONObject jsonPayload = new JsonPayload(codedNetworkException.getMessage());
                        // When "error_description" is absent, optJSONObject returns null. The next
                        // line then throws a NullPointerException, which the catch below handles
                        // as a fallback to the caller's message.
                        JSONObject errorDescription = jsonPayload.optJSONObject("error_description");
                        String account = errorDescription.optString("account");
                        // A non-empty account field selects the server's message as a long toast.
                        // Otherwise the caller's message is shown briefly, if there is one.
                        if (account == null || account.isEmpty()) {
                            if (!TextUtils.isEmpty(message)) {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(context, jsonPayload.optString("message"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                        if (!TextUtils.isEmpty(message)) {
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            }
        }
    }

    private static void logoutWithMessage(Context context, String message){
        // The logout runs before the toast, so the message is shown after the session is cleared.
        AppUtils.logout(context, true, false);
        showToast(message, context);
    }

    private static void showToast(String message, Context context) {
        // Empty messages and a null context are skipped, so callers can pass optional text without
        // checking it.
        if (!TextUtils.isEmpty(message) && context != null) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
