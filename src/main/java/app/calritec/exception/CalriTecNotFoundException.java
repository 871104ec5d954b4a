package app.calritec.exception;

/** Not Found — capture does not exist or has expired. */
public class CalriTecNotFoundException extends CalriTecException {

    public CalriTecNotFoundException(String detail) {
        // Server detail replaces the default text entirely. The code stays "NOT_FOUND".
        super(detail != null
                ? detail
                : "Capture not found. It may have expired, been deleted, or the ID is incorrect.",
                "NOT_FOUND");
    }
}
