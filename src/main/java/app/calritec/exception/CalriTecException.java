package app.calritec.exception;

/**
 * Base of every error the CalriTec client raises. Unchecked, so callers catch it where they
 * choose; the machine-readable code tells the kinds apart.
 */
public class CalriTecException extends RuntimeException {

    private final String code;

    public CalriTecException(String message, String code) {
        super(message);
        this.code = code;
    }

    public CalriTecException(String message, String code, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    /** Error code, e.g. {@code "NOT_FOUND"}, or the API's own code for an API error. */
    public String getCode() { return code; }
}
