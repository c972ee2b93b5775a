package kz.gov.quaberex.kalkan.exception;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Exception carrying an error code (PCSCCode, OCSPCode) and named values such as the status word
 * or the retry count; the values are part of the message.
 */
public class KalkanException extends Exception {

    private final Enum<?> errorCode;
    /**
     * Keeps insertion order, so values print in the order they were set; setting a name again
     * replaces its value in place.
     */
    private final Map<String, Object> values = new LinkedHashMap<String, Object>();

    public KalkanException(Enum<?> errorCode) {
        this.errorCode = errorCode;
    }

    public KalkanException(String message, Enum<?> errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public KalkanException(Throwable cause, Enum<?> errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }

    /**
     * Returns this, so values can be chained on the throw expression.
     */
    public KalkanException set(String name, Object value) {
        values.put(name, value);
        return this;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public Enum<?> getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        // For example, code E, message m and value n=1 give "E: m {n=1}". With the cause
        // constructor, the message is the cause's toString.
        return errorCode + (message == null ? "" : ": " + message) + (values.isEmpty() ? "" : " " + values);
    }
}
