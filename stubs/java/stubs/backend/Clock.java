package stubs.backend;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Time stamps of the stand-in backend (stand-in for the tenant's API server), in the API's UTC form. */
final class Clock {

    private Clock() {
    }

    static String now() {
        return format(new Date());
    }

    static String format(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }

    /**
     * Reads a time stamp in the API's form ("...Z" or with an offset); null when it isn't one. An
     * offset's "+" sent unencoded in a query arrives as a space.
     */
    static Date parse(String text) {
        if (text == null) return null;
        text = text.replaceAll(" (\\d{2}:?\\d{2})$", "+$1");
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd HH:mm:ss"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.parse(text);
            } catch (Exception ignored) {
            }
        }
        return null;
    }
}
