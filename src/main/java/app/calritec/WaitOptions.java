package app.calritec;

import java.time.Duration;
import java.time.Instant;

/**
 * Options for {@link CalriTec#waitFor(String, WaitOptions)}.
 */
public final class WaitOptions {

    /** Total time to wait for an email. Default: 60 seconds. */
    private final Duration timeout;

    /**
     * How long the server long-polls per request (1–30 s). The SDK chains
     * requests automatically until {@link #timeout} is reached. Default: 10 s.
     */
    private final Duration pollTimeout;

    /**
     * Only return emails delivered after this instant.
     * Defaults to {@code Instant.now()} minus a 60-second buffer at call time.
     */
    private final Instant after;

    /**
     * Values are stored unchecked; waitFor clamps pollTimeout to 1–30 whole seconds and treats a
     * zero or negative timeout as already expired.
     */
    private WaitOptions(Builder b) {
        this.timeout = b.timeout;
        this.pollTimeout = b.pollTimeout;
        this.after = b.after;
    }

    public Duration getTimeout() { return timeout; }
    public Duration getPollTimeout() { return pollTimeout; }
    public Instant getAfter() { return after; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private Duration timeout = Duration.ofSeconds(60);
        private Duration pollTimeout = Duration.ofSeconds(10);
        /**
         * Null leaves the default to waitFor, which computes it when the wait starts, not when
         * these options are built.
         */
        private Instant after = null;

        private Builder() {}

        public Builder timeout(Duration timeout) { this.timeout = timeout; return this; }
        public Builder pollTimeout(Duration pollTimeout) { this.pollTimeout = pollTimeout; return this; }
        public Builder after(Instant after) { this.after = after; return this; }

        public WaitOptions build() { return new WaitOptions(this); }
    }
}
