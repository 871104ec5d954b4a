/*
 * Runs the client end to end: a @BeforeAll hook launches the capture server as a separate JVM on
 * free ports with one key, reads the server's first output line to learn both ports, and builds
 * one shared client that every test reuses. Tests put mail in through raw SMTP with sendMail, then
 * check what ping, list, get, waitFor, delete and Inbox report. All tests share one server whose
 * captures only grow, so each test keeps apart by using fresh generateTag() tags instead of
 * clearing state.
 */
package app.calritec;

import app.calritec.exception.CalriTecApiException;
import app.calritec.exception.CalriTecAuthException;
import app.calritec.exception.CalriTecNetworkException;
import app.calritec.exception.CalriTecNotFoundException;
import app.calritec.exception.CalriTecTimeoutException;
import app.calritec.model.Capture;
import app.calritec.model.CaptureList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** Drives the client as a caller does, against stubs/CaptureServer.java started as a process. */
class CalriTecTest {

    private static Process server;
    private static String baseUrl;
    private static int smtpPort;
    /**
     * Shared client; startServer pings it, which is what lets address, inbox addresses and
     * sendMail work.
     */
    private static CalriTec mc;

    @BeforeAll
    static void startServer() throws IOException {
        // The relative source path means the tests must run from the project root; the two "0"
        // arguments ask for free ports, and mc_test=tester is the only key the server accepts.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/CaptureServer.java", "0", "0", "mc_test=tester")
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        // Blocks until the server prints its ports line, which comes only after both sockets
        // listen, so no test connects too early. If the process dies first, readLine gives null
        // and String.valueOf turns it into "null", so the assertion fails with that text.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        Matcher ports = Pattern.compile("http port (\\d+), smtp port (\\d+)").matcher(String.valueOf(line));
        assertTrue(ports.find(), "stand-in did not start: " + line);
        baseUrl = "http://localhost:" + ports.group(1);
        smtpPort = Integer.parseInt(ports.group(2));
        // The trailing slash is the builder's to strip.
        mc = CalriTec.builder("mc_test").baseUrl(baseUrl + "/").build();
        // Without this ping the client does not know the username, and mc.address in sendMail
        // throws IllegalStateException.
        mc.ping();
    }

    @AfterAll
    static void stopServer() {
        // The server keeps captures in memory only, so killing the process discards everything
        // from this run.
        server.destroy();
    }

    /** Sends one plain-text mail to {@code username-tag@calritec.app} through the stand-in's SMTP port. */
    private static void sendMail(String tag, String subject, String body) throws IOException {
        try (Socket socket = new Socket("localhost", smtpPort);
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
            // Consumes the 220 greeting, so each readLine in the loop pairs with the command just
            // written.
            in.readLine();
            // The fourth entry writes the Subject header, a blank line, the body and the lone "."
            // in one go, so the server answers it with a single reply once the message ends. Any
            // reply starting with 5, such as 550 for an unknown recipient, becomes an IOException.
            for (String command : List.of("HELO test", "MAIL FROM:<qa@example.com>",
                    "RCPT TO:<" + mc.address(tag) + ">", "DATA",
                    "Subject: " + subject + "\r\n\r\n" + body + "\r\n.", "QUIT")) {
                out.write(command + "\r\n");
                out.flush();
                String reply = in.readLine();
                if (reply.startsWith("5")) throw new IOException(command + ": " + reply);
            }
        }
    }

    @Test
    void pingLearnsUsernameAndKeysAreChecked() {
        assertEquals("tester", mc.ping().username());
        assertEquals("tester-signup@calritec.app", mc.address("signup"));
        assertEquals("tester-signup@calritec.app", mc.inbox("signup").getAddress());

        // A blank key is refused by the builder itself, before any request is made.
        assertThrows(IllegalArgumentException.class, () -> CalriTec.builder(" "));
        CalriTec stranger = CalriTec.builder("mc_unknown").baseUrl(baseUrl).build();
        // The server does not know mc_unknown, answers 401, and the client maps that to
        // CalriTecAuthException.
        assertThrows(CalriTecAuthException.class, stranger::ping);
        // The long poll reads its own responses, so a refused key must surface there too.
        assertThrows(CalriTecAuthException.class, () -> stranger.waitFor("any", Duration.ofSeconds(2)));
    }

    @Test
    void waitForFindsEarlierAndArrivingMailAndTimesOut() throws Exception {
        String early = CalriTec.generateTag();
        sendMail(early, "Sent before", "code 4821");
        // Mail captured before the call is still returned: waitFor does not only wait for new
        // arrivals.
        assertEquals("Sent before", mc.waitFor(early).subject());

        String late = CalriTec.generateTag();
        // The 1.5 s delay makes the mail arrive while waitFor is already blocked in its long poll,
        // so this checks that a waiting poll is woken up.
        Thread sender = new Thread(() -> {
            try {
                Thread.sleep(1500);
                sendMail(late, "Sent during", "code 93017");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        sender.start();
        Capture arrived = mc.waitFor(late, Duration.ofSeconds(15));
        sender.join();
        assertEquals("Sent during", arrived.subject());
        // "93017" is taken from the body "code 93017".
        assertEquals("93017", arrived.otp());

        String silent = CalriTec.generateTag();
        CalriTecTimeoutException timeout =
                assertThrows(CalriTecTimeoutException.class, () -> mc.waitFor(silent, Duration.ofSeconds(1)));
        // The timeout message names the full address, e.g. tester-<tag>@calritec.app.
        assertTrue(timeout.getMessage().contains("tester-" + silent + "@calritec.app"), timeout.getMessage());
    }

    @Test
    void listFiltersByTagLimitAndAfter() throws IOException {
        String tag = CalriTec.generateTag();
        sendMail(tag, "first", "one");
        sendMail(tag, "second", "two");
        sendMail(CalriTec.generateTag(), "elsewhere", "three");

        CaptureList byTag = mc.list(ListOptions.builder().tag(tag).build());
        // Newest first: "second" comes before "first", and the mail to another tag is left out.
        assertEquals(List.of("second", "first"), byTag.items().stream().map(Capture::subject).toList());
        assertEquals(2, byTag.count());

        // Limit 1 keeps only the newest match.
        CaptureList limited = mc.list(ListOptions.builder().tag(tag).limit(1).build());
        assertEquals(List.of("second"), limited.items().stream().map(Capture::subject).toList());

        // Index 1 is the older capture, "first". The after filter is strictly later, so "first"
        // itself drops out; this needs the two captures to have different timestamps.
        Instant firstAt = Instant.parse(byTag.items().get(1).receivedAt());
        CaptureList after = mc.list(ListOptions.builder().tag(tag).after(firstAt).build());
        assertEquals(List.of("second"), after.items().stream().map(Capture::subject).toList());
    }

    @Test
    void getFetchesByIdAndRejectsUnknownOrBlankIds() throws IOException {
        String tag = CalriTec.generateTag();
        sendMail(tag, "Your code 558120", "Enter it to sign in.");
        // The SMTP reply gives no capture id, so the test reads it back from list.
        String id = mc.list(ListOptions.builder().tag(tag).build()).items().get(0).id();

        Capture capture = mc.get(id);
        assertEquals("Your code 558120", capture.subject());
        // Here the code comes from the subject line, since the body has no digits.
        assertEquals("558120", capture.otp());

        // An unknown id gives a 404 from the server, mapped to CalriTecNotFoundException; a blank
        // id is refused by the client before any request.
        assertThrows(CalriTecNotFoundException.class, () -> mc.get("no-such-id"));
        assertThrows(IllegalArgumentException.class, () -> mc.get(" "));
    }

    @Test
    void deleteRemovesOnlyThatTag() throws IOException {
        String gone = CalriTec.generateTag();
        String kept = CalriTec.generateTag();
        sendMail(gone, "a", "a");
        sendMail(kept, "b", "b");

        // Delete acts on a tag, not on an id, and removes every capture of that tag.
        mc.delete(gone);

        assertEquals(0, mc.list(ListOptions.builder().tag(gone).build()).count());
        assertEquals(1, mc.list(ListOptions.builder().tag(kept).build()).count());
        CalriTec refused = CalriTec.builder("mc_wrong").baseUrl(baseUrl).build();
        // A refused delete must throw instead of silently doing nothing.
        assertThrows(CalriTecAuthException.class, () -> refused.delete(kept));
    }

    @Test
    void inboxActsOnItsOwnTagOnly() throws IOException {
        Inbox inbox = mc.inbox(CalriTec.generateTag());
        String other = CalriTec.generateTag();
        sendMail(other, "not mine", "x");
        sendMail(inbox.getTag(), "mine", "y");

        // Only the inbox's own tag counts, so the earlier mail to other is not returned.
        assertEquals("mine", inbox.waitFor(Duration.ofSeconds(5)).subject());
        assertEquals(1, inbox.list().count());
        // A tag set in the options is replaced by the inbox's own.
        assertEquals("mine", inbox.list(ListOptions.builder().tag(other).build()).items().get(0).subject());

        inbox.clear();
        assertEquals(0, inbox.list().count());
        // Clearing the inbox removes only its own tag's captures; the other tag still has its one
        // capture.
        assertEquals(1, mc.list(ListOptions.builder().tag(other).build()).count());
    }

    @Test
    void addressesNeedTheUsernameAndTagsHaveTheirForm() {
        CalriTec fresh = CalriTec.builder("mc_test").baseUrl(baseUrl).build();
        // fresh was never pinged, so it has no username to build addresses with.
        assertThrows(IllegalStateException.class, () -> fresh.address("x"));
        assertThrows(IllegalStateException.class, fresh::generate);
        // Creating the inbox succeeds; only asking for its address fails.
        assertThrows(IllegalStateException.class, () -> fresh.inbox("x").getAddress());

        // The form is two lowercase words and six hex digits, e.g. "amber-river-3f9a0c".
        assertTrue(CalriTec.generateTag().matches("[a-z]+-[a-z]+-[0-9a-f]{6}"));
        GenerateResult generated = mc.generate();
        assertEquals("tester-" + generated.tag() + "@calritec.app", generated.email());
    }

    @Test
    void unreachableAndRefusedRequestsMapToExceptions() throws IOException {
        int closedPort;
        // Binding port 0 and closing the socket at once yields a port nothing listens on, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        CalriTec offline = CalriTec.builder("mc_test").baseUrl("http://localhost:" + closedPort).build();
        assertThrows(CalriTecNetworkException.class, offline::ping);

        CalriTecApiException refused = assertThrows(CalriTecApiException.class,
                () -> mc.list(ListOptions.builder().limit(0).build()));
        // A limit of 0 is rejected by the server with status 400, and the client exposes both that
        // status and the error code.
        assertEquals(400, refused.getStatusCode());
        assertEquals("INVALID_LIMIT", refused.getCode());
    }
}
