package app.calritec.exception;

/** Network error — could not reach the CalriTec API. */
public class CalriTecNetworkException extends CalriTecException {

    public CalriTecNetworkException(String baseUrl, Throwable cause) {
        // The message names only the base URL. The underlying failure stays reachable as the
        // cause.
        super("Could not reach the CalriTec API at " + baseUrl
                + ". Check your network connection and firewall settings.",
                "NETWORK_ERROR", cause);
    }
}
