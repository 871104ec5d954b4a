/*
 * Builds the exception for a rejected API key, quoting the server's detail when it is non-null and
 * otherwise a generic rejection line, always with the UNAUTHORIZED code.
 */
package app.calritec.exception;

/** Unauthorized — the API key was rejected. */
public class CalriTecAuthException extends CalriTecException {

    public CalriTecAuthException(String serverDetail) {
        super(buildMessage(serverDetail), "UNAUTHORIZED");
    }

    /**
     * Static so it can run inside the super(...) arguments, before the instance exists.
     */
    private static String buildMessage(String detail) {
        return "Authentication failed. "
                + (detail != null
                ? "Server said: \"" + detail + "\". "
                : "Your API key was rejected. ")
                + "Make sure your key is valid and has not been revoked. "
                + "Keys look like: mc_xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx. "
                + "Find your keys at https://console.example/admin/api-keys";
    }
}
