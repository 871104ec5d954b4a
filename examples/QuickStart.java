import app.calritec.CalriTec;
import app.calritec.Inbox;
import app.calritec.model.Capture;

/**
 * Waits for the first email sent to a fresh capture address and prints its subject and OTP.
 * Reads the API key from CALRITEC_API_KEY and, when set, the server from CALRITEC_BASE_URL.
 */
public class QuickStart {
    public static void main(String[] args) {
        CalriTec.Builder builder = CalriTec.builder(System.getenv("CALRITEC_API_KEY"));
        String baseUrl = System.getenv("CALRITEC_BASE_URL");
        if (baseUrl != null) builder.baseUrl(baseUrl);
        CalriTec mc = builder.build();

        mc.ping();
        Inbox inbox = mc.inbox(CalriTec.generateTag());
        System.out.println("Send an email to " + inbox.getAddress());

        Capture email = inbox.waitFor();
        System.out.println("Subject: " + email.subject());
        System.out.println("OTP: " + email.otp());
    }
}
