package app.calritec.exception;

/** Raised when no email arrives for a tag within the timeout. */
public class CalriTecTimeoutException extends CalriTecException {

    private final String tag;
    private final double waitedSeconds;

    public CalriTecTimeoutException(String tag, double waitedSeconds, String hint) {
        super(buildMessage(tag, waitedSeconds, hint), "TIMEOUT");
        this.tag           = tag;
        this.waitedSeconds = waitedSeconds;
    }

    /** Tag that was being waited on. */
    public String getTag()           { return tag; }

    /** Seconds elapsed before giving up. */
    public double getWaitedSeconds() { return waitedSeconds; }

    private static String buildMessage(String tag, double waitedSeconds, String hint) {
        // %.0f rounds to whole seconds, so 29.6 prints as "30s". getWaitedSeconds keeps the exact
        // value.
        String msg = String.format(
                "No email arrived for tag \"%s\" within %.0fs.", tag, waitedSeconds);
        // A null hint adds nothing, not even a trailing space.
        return hint != null ? msg + " " + hint : msg;
    }
}
