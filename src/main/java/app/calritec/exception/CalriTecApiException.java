package app.calritec.exception;

/**
 * Error response from the CalriTec API.
 */
public class CalriTecApiException extends CalriTecException {

    private final int    statusCode;
    private final String detail;

    public CalriTecApiException(int statusCode, String code, String detail) {
        // When the server sends no detail, the message falls back to the error code. The code is
        // always passed to the base class either way.
        super(detail != null
                ? "API error (" + statusCode + "): " + detail
                : "API error (" + statusCode + "): " + code, code);
        this.statusCode = statusCode;
        this.detail     = detail;
    }

    /** HTTP status code returned by the API. */
    public int    getStatusCode() { return statusCode; }

    /** Raw detail string from the API error body. */
    public String getDetail()     { return detail; }
}
