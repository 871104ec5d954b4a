package app.calritec;

import app.calritec.model.Capture;
import app.calritec.model.CaptureList;

import java.time.Duration;

/**
 * A lightweight handle to a single tagged inbox. All operations are scoped to
 * the tag — no need to repeat it on every call.
 *
 * <pre>{@code
 * Inbox inbox = mc.inbox("signup-test-" + System.currentTimeMillis());
 * ui.signUp(inbox.getAddress(), "secret");
 * Capture email = inbox.waitFor();
 * }</pre>
 */
public final class Inbox {

    private final CalriTec client;
    private final String tag;

    /**
     * Package-private: instances come from CalriTec.inbox, which rejects a null or blank tag
     * before constructing one.
     */
    Inbox(CalriTec client, String tag) {
        this.client = client;
        this.tag = tag;
    }

    /** @return The tag this inbox is scoped to. */
    public String getTag() {
        return tag;
    }

    /**
     * @return The full capture address for this tag; feed this into UI automation or SMTP tests.
     *         Requires the username to be known — call {@link CalriTec#ping()} or pass via builder.
     */
    public String getAddress() {
        // Throws IllegalStateException until the client knows its username, either from ping() or
        // from the builder.
        return client.address(tag);
    }

    /**
     * Wait up to 60 seconds for the first email delivered to this inbox.
     *
     * @return The captured email payload.
     * @throws app.calritec.exception.CalriTecTimeoutException if no email arrives in time.
     */
    public Capture waitFor() {
        return client.waitFor(tag);
    }

    /**
     * Wait up to the specified duration for the first email to this inbox.
     *
     * @param timeout Maximum wait duration.
     * @return The captured email payload.
     */
    public Capture waitFor(Duration timeout) {
        return client.waitFor(tag, timeout);
    }

    /**
     * Wait for the first email matching the given {@link WaitOptions}.
     *
     * @return The captured email payload.
     */
    public Capture waitFor(WaitOptions options) {
        return client.waitFor(tag, options);
    }

    /** @return All captures stored under this inbox tag. */
    public CaptureList list() {
        return client.list(ListOptions.builder().tag(tag).build());
    }

    /**
     * Return captures for this tag matching the given filter options.
     * The {@code tag} field in {@code options} is ignored; the inbox tag is always used.
     */
    public CaptureList list(ListOptions options) {
        // Rebuilt rather than passed through, so the inbox tag replaces any tag the caller set;
        // only after and limit are carried over.
        ListOptions.Builder builder = ListOptions.builder()
                .tag(tag)
                .after(options.getAfter());
        // Builder.limit takes a primitive int, so a null limit must be skipped here; unboxing it
        // would throw NullPointerException.
        if (options.getLimit() != null) {
            builder.limit(options.getLimit());
        }
        return client.list(builder.build());
    }

    /** Delete all captured emails scoped to this inbox. */
    public void clear() {
        client.delete(tag);
    }

    @Override
    public String toString() {
        return "Inbox{tag='" + tag + "'}";
    }
}
