/*
 * Feeds reply bodies and HTTP status codes straight to the response classes' parse methods, with
 * no network, and checks the error message the model gives. A JSON "message" counts as the error
 * only when parsed with an error status; field errors are collected and joined; a body that is not
 * JSON is kept as it is; and a 401 is thrown rather than parsed.
 */
package com.obromex.dd.networking.responses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.obromex.dd.CodedNetworkException;
import com.octo.android.robospice.exception.NetworkException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The error replies every screen checks through getModel().getErrorMessage(). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ErrorReplyTest {

    @Test
    public void errorBodyMessageIsTheErrorText() throws Exception {
        MessageResponse response = new MessageResponse();
        // Parsed with status 404, the message field becomes the error message.
        response.parseWithStatus("{\"message\":\"Vehicle not found\"}", 404);
        assertEquals("Vehicle not found", response.getModel().getErrorMessage());

        MessageResponse ok = new MessageResponse();
        ok.parse("{\"message\":\"Saved\"}");
        // Plain parse() with no status treats the same field as ordinary content, so there is no
        // error.
        assertNull(ok.getModel().getErrorMessage());
    }

    @Test
    public void fieldErrorsAreCollectedAndShown() throws Exception {
        ErrorAwareTextResponse response = new ErrorAwareTextResponse();
        response.parseWithStatus("{\"errors\":[{\"field\":\"imei\",\"value\":\"1\",\"message\":\"IMEI taken\"},"
                + "{\"field\":\"imei\",\"value\":\"2\",\"message\":\"IMEI invalid\"}]}", 422);
        // Both entries are kept, even though they name the same field.
        assertEquals(2, response.getModel2().getFieldErrors().size());
        // The field messages are joined with a newline, in the order they arrived.
        assertEquals("IMEI taken\nIMEI invalid", response.getModel2().getErrorMessage());
    }

    @Test
    public void bodyThatIsNotJsonIsKeptAsMessage() throws Exception {
        TextResponse response = new TextResponse();
        response.parseWithStatus("Bad Gateway", 502);
        // The raw text becomes the error message unchanged.
        assertEquals("Bad Gateway", response.getModel().getErrorMessage());
    }

    @Test
    public void unauthorizedThrowsWithCodeAndBody() throws Exception {
        String body = "{\"message\":\"Wrong password\",\"error_description\":{\"account\":\"\"}}";
        try {
            // A 401 throws instead of filling the model.
            new MessageResponse().parseWithStatus(body, 401);
            fail();
        } catch (NetworkException e) {
            // The cause is a CodedNetworkException holding the status code, with the whole raw
            // body as its message.
            assertTrue(e.getCause() instanceof CodedNetworkException);
            assertEquals(401, ((CodedNetworkException) e.getCause()).getCode());
            assertEquals(body, e.getCause().getMessage());
        }
    }
}
