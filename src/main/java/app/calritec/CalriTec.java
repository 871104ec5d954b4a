package app.calritec;

import app.calritec.exception.CalriTecApiException;
import app.calritec.exception.CalriTecAuthException;
import app.calritec.exception.CalriTecNetworkException;
import app.calritec.exception.CalriTecNotFoundException;
import app.calritec.exception.CalriTecTimeoutException;
import app.calritec.model.Capture;
import app.calritec.model.CaptureList;
import app.calritec.model.LatestResult;
import app.calritec.model.PingResult;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Logger;

/**
 * Client for the capture API. Every request runs synchronously on the calling thread and carries
 * the API key in an X-API-Key header.
 */
public final class CalriTec implements Closeable {

    private static final Logger LOG = Logger.getLogger(CalriTec.class.getName());
    private static final String DEFAULT_BASE_URL = "https://calritec.app";
    private static final int MAX_POLL_SECONDS = 30;
    private static final int SERVER_POLL_BUFFER_SECONDS = 5;

    private static final String[] ADJECTIVES = {
            "angry","bold","brave","calm","cold","cool","dark","dizzy","dusty","eager",
            "fierce","fluffy","funky","fuzzy","glad","gloomy","grumpy","hasty","hungry","icy",
            "itchy","jolly","jumpy","keen","lazy","lucky","mad","mean","moody","muddy",
            "noisy","odd","pale","peppy","proud","quick","quiet","rowdy","rusty","silly",
            "sleepy","sneaky","spooky","swift","tiny","tough","vivid","weird","wild","young"
    };

    private static final String[] ANIMALS = {
            "ant","bear","boar","cat","crab","crow","deer","dove","duck","eel",
            "elk","finch","fox","frog","goat","hawk","hare","ibis","jay","kiwi",
            "lamb","lark","lion","lynx","mink","mole","moth","mule","newt","owl",
            "panda","pig","puma","ram","rat","rook","seal","slug","snail","swan",
            "toad","vole","wasp","wolf","wren","yak","zebra","bat","bee","carp"
    };

    private final String apiKey;
    private final String baseUrl;
    private final Duration requestTimeout;

    private final HttpClient httpClient;
    private final ObjectMapper mapper;

    /**
     * Volatile because ping() may set it on one thread while address() or the timeout hint reads
     * it on another.
     */
    private volatile String username;

    private CalriTec(Builder builder) {
        this.apiKey = builder.apiKey;
        this.baseUrl = builder.baseUrl;
        this.requestTimeout = builder.requestTimeout;
        this.username = builder.username;

        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .build();

        // Unknown JSON fields are ignored, so extra fields in API responses do not break parsing.
        this.mapper = new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Returns a new {@link Builder} for the given API key.
     *
     * @param apiKey Your API key (starts with {@code mc_}). Copy from
     *               <a href="https://calritec.app/admin/api-keys">API Keys</a>.
     */
    public static Builder builder(String apiKey) {
        return new Builder(apiKey);
    }

    /** Fluent builder for {@link CalriTec} instances. */
    public static final class Builder {
        private final String apiKey;
        private String baseUrl = DEFAULT_BASE_URL;
        private Duration requestTimeout = Duration.ofSeconds(10);
        private String username = null;

        private Builder(String apiKey) {
            if (apiKey == null || apiKey.isBlank()) {
                throw new IllegalArgumentException(
                        "CalriTec: API key is required.\n" +
                        "  CalriTec.builder(\"mc_...\").build()\n" +
                        "  or\n" +
                        "  CalriTec.builder(System.getenv(\"CALRITEC_API_KEY\")).build()");
            }
            // Only warns; a key without the prefix is still accepted and used.
            if (!apiKey.startsWith("mc_")) {
                LOG.warning(
                        "[calritec] API key does not start with \"mc_\". " +
                        "Are you sure you copied the full key? " +
                        "Make sure you copied the full key from https://calritec.app/admin/api-keys");
            }
            this.apiKey = apiKey;
        }

        /** Override the default API base URL. Default: {@code https://calritec.app}. */
        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl.replaceAll("/$", "");
            return this;
        }

        /** Default HTTP request timeout. Default: 10 s. */
        public Builder requestTimeout(Duration requestTimeout) {
            this.requestTimeout = requestTimeout;
            return this;
        }

        /**
         * Pre-set your CalriTec username to skip the {@link CalriTec#ping()} call
         * needed to generate capture addresses.
         */
        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public CalriTec build() {
            return new CalriTec(this);
        }
    }

    /**
     * Confirm your API key is valid and retrieve your CalriTec username.
     * Call this once after construction to enable {@link CalriTec#address} and {@link Inbox#getAddress()}.
     *
     * @throws app.calritec.exception.CalriTecAuthException if the API key is invalid.
     * @throws app.calritec.exception.CalriTecNetworkException if the server is unreachable.
     */
    public PingResult ping() {
        PingResult result = request("/v1/ping", "GET", null, requestTimeout, PingResult.class);
        // Stored so later address() and generate() calls work without a username from the builder.
        this.username = result.username();
        return result;
    }

    /**
     * Wait up to 60 seconds for the first email delivered to {@code tag}.
     *
     * @return The captured email payload.
     * @throws app.calritec.exception.CalriTecTimeoutException if no email arrives in time.
     */
    public Capture waitFor(String tag) {
        return waitFor(tag, WaitOptions.builder().build());
    }

    /**
     * Wait up to the given duration for the first email delivered to {@code tag}.
     *
     * @param timeout Maximum time to wait.
     * @return The captured email payload.
     * @throws app.calritec.exception.CalriTecTimeoutException if no email arrives in time.
     */
    public Capture waitFor(String tag, Duration timeout) {
        return waitFor(tag, WaitOptions.builder().timeout(timeout).build());
    }

    /**
     * Wait for the first email delivered to {@code tag} with full custom options.
     *
     * @param tag      The capture tag.
     * @param options  Timeout, per-poll timeout, and {@code after} filter.
     * @return The captured email payload.
     * @throws app.calritec.exception.CalriTecTimeoutException if no email arrives in time.
     */
    public Capture waitFor(String tag, WaitOptions options) {
        // pollSeconds is clamped to 1–30 whole seconds. toSeconds truncates, so 500 ms becomes 0
        // and then 1, and 45 s becomes 30.
        long totalMs = options.getTimeout().toMillis();
        long deadline = System.currentTimeMillis() + totalMs;
        int pollSeconds = (int) Math.min(
                Math.max(1, options.getPollTimeout().toSeconds()), MAX_POLL_SECONDS);

        // The default window reaches 60 s back, so a message that landed just before this call is
        // still found.
        Instant after = options.getAfter() != null
                ? options.getAfter()
                : Instant.now().minus(60, ChronoUnit.SECONDS);

        // A zero or negative timeout skips the loop and throws the timeout exception at once.
        while (System.currentTimeMillis() < deadline) {
            long remainingMs = deadline - System.currentTimeMillis();
            // Time passes between the loop test and this read, so the remaining time is checked
            // again before requesting.
            if (remainingMs <= 0) break;

            // Never asks the server to hold longer than the time left, rounded down but at least 1
            // s. With 4,500 ms left and pollSeconds 10 it asks for 4, so the last request can end
            // slightly past the deadline.
            int effectivePoll = (int) Math.min(pollSeconds, Math.max(1, remainingMs / 1000));

            LatestResult result = pollLatest(tag, effectivePoll, after);
            // null means the server's long poll expired (HTTP 408); the same after value is reused
            // on the next pass.
            if (result != null) {
                if (!result.items().isEmpty()) {
                    // Only the first item is returned, even if several arrived.
                    return result.items().get(0);
                }
                // Advances to the server's cursor so the next poll skips the window already
                // checked.
                after = Instant.parse(result.nextAfter());
            }
        }

        String hint = username != null
                ? "Make sure you're sending to " + username + "-" + tag + "@calritec.app."
                : "Check that you're sending to the right address (call ping() first to get your username).";
        // Reported in seconds: 60,000 ms becomes 60.0.
        throw new CalriTecTimeoutException(tag, totalMs / 1000.0, hint);
    }

    /**
     * List all captured emails across all tags.
     *
     * @return A list of captures.
     */
    public CaptureList list() {
        return list(ListOptions.builder().build());
    }

    /**
     * List captured emails with optional filters.
     *
     * @param options  Filter by tag, time window, and/or limit.
     * @return A list of captures.
     */
    public CaptureList list(ListOptions options) {
        // LinkedHashMap keeps insertion order, so the query string is always built as tag, limit,
        // after.
        Map<String, String> params = new LinkedHashMap<>();
        if (options.getTag() != null) params.put("tag", options.getTag());
        if (options.getLimit() != null) params.put("limit", String.valueOf(options.getLimit()));
        if (options.getAfter() != null) params.put("after", options.getAfter().toString());

        return request("/v1/captures", "GET", params, requestTimeout, CaptureList.class);
    }

    /**
     * Fetch a single capture by its ID.
     *
     * @param captureId The capture ID.
     * @return The capture payload.
     */
    public Capture get(String captureId) {
        if (captureId == null || captureId.isBlank()) {
            throw new IllegalArgumentException("captureId is required");
        }
        // The ID is URL-encoded so characters such as '/' stay inside a single path segment.
        return request("/v1/captures/" + encode(captureId), "GET", null, requestTimeout, Capture.class);
    }

    /**
     * Delete all captured emails for a tag.
     *
     * @param tag The capture tag whose inbox should be cleared.
     */
    public void delete(String tag) {
        if (tag == null || tag.isBlank()) throw new IllegalArgumentException("tag is required");
        // Void.class makes request() return null after the status check, without parsing a body.
        request("/v1/captures/" + encode(tag), "DELETE", null, requestTimeout, Void.class);
    }

    /**
     * Return an {@link Inbox} handle scoped to {@code tag}.
     * Lets you call {@code inbox.waitFor()}, {@code inbox.list()}, etc. without repeating the tag.
     *
     * @param tag A unique name for this test inbox.
     */
    public Inbox inbox(String tag) {
        if (tag == null || tag.isBlank()) throw new IllegalArgumentException("tag is required");
        return new Inbox(this, tag);
    }

    /**
     * Build the full capture address for a tag. Requires {@link #username} to be set
     * via {@link Builder#username}, or a prior {@link #ping()} call.
     *
     * @param tag The capture tag (local part before {@code @}).
     * @return e.g. {@code "user-signup-test@calritec.app"}
     * @throws IllegalStateException if the username has not been resolved yet.
     */
    public String address(String tag) {
        if (username == null) {
            throw new IllegalStateException(
                    "Cannot generate address: username is not known yet. " +
                    "Call mc.ping() first, or set .username(\"...\") on the builder.");
        }
        return username + "-" + tag + "@calritec.app";
    }

    /**
     * Generate a random tag in adjective-animal-hex format (e.g. {@code "brave-fox-a1b2c3"}).
     * The suffix is six random hex digits.
     */
    public static String generateTag() {
        ThreadLocalRandom rng = ThreadLocalRandom.current();
        String adj    = ADJECTIVES[rng.nextInt(ADJECTIVES.length)];
        String animal = ANIMALS[rng.nextInt(ANIMALS.length)];
        // nextInt(0x1000000) yields 0 to 16,777,215, which fits exactly six hex digits; %06x
        // zero-pads, so 255 becomes "0000ff".
        String suffix = String.format("%06x", rng.nextInt(0x1000000));
        return adj + "-" + animal + "-" + suffix;
    }

    /**
     * Generate a fresh unique tag and its full capture address in one call.
     * Requires {@link #username} — call {@link #ping()} first or set via builder.
     *
     * @throws IllegalStateException if the username has not been resolved yet.
     */
    public GenerateResult generate() {
        // address() throws IllegalStateException before any result is built when the username is
        // unknown.
        String tag = generateTag();
        return new GenerateResult(tag, address(tag));
    }

    /**
     * @return The resolved username, or {@code null} if {@link #ping()} has not been called
     *         and no username was supplied via the builder.
     */
    public String getUsername() {
        return username;
    }

    @Override
    public void close() {
    }


    /**
     * Single long-poll request. Returns null on HTTP 408, the parsed result on 200, and throws for
     * any other status.
     */
    private LatestResult pollLatest(String tag, int timeoutSeconds, Instant after) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("timeout", String.valueOf(timeoutSeconds));
        params.put("after", after.toString());

        // The HTTP timeout exceeds the server hold by 5 s so the client does not abort a poll the
        // server may still keep open: a 10 s poll gets 15 s.
        Duration clientTimeout = Duration.ofSeconds(timeoutSeconds + SERVER_POLL_BUFFER_SECONDS);
        String path = "/v1/latest/" + encode(tag);

        HttpRequest req = buildRequest(path, "GET", params, clientTimeout);
        HttpResponse<String> response;
        try {
            response = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new CalriTecNetworkException(baseUrl, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that was cleared when the exception was thrown, so
            // callers can still see the interruption.
            Thread.currentThread().interrupt();
            throw new CalriTecNetworkException(baseUrl, e);
        }

        if (response.statusCode() == 408) {
            return null;
        }
        if (response.statusCode() != 200) {
            throwApiError(response.statusCode(), response.body());
        }
        return parseBody(response.body(), LatestResult.class);
    }

    private <T> T request(String path, String method, Map<String, String> params,
                           Duration timeout, Class<T> type) {
        HttpRequest req = buildRequest(path, method, params, timeout);

        HttpResponse<String> response;
        try {
            response = httpClient.send(req, HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new CalriTecNetworkException(baseUrl, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CalriTecNetworkException(baseUrl, e);
        }

        if (!isSuccess(response.statusCode())) {
            throwApiError(response.statusCode(), response.body());
        }

        // 204 responses and Void callers have no body to parse.
        if (response.statusCode() == 204 || type == Void.class) {
            return null;
        }

        return parseBody(response.body(), type);
    }

    private HttpRequest buildRequest(String path, String method,
                                      Map<String, String> params, Duration timeout) {
        String url = baseUrl + path;

        if (params != null && !params.isEmpty()) {
            url = url + "?" + buildQueryString(params);
        }

        HttpRequest.Builder req = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("X-API-Key", apiKey)
                .header("Accept", "application/json")
                .timeout(timeout);

        // Only DELETE and GET requests are built; any other method string is sent as GET.
        if ("DELETE".equals(method)) {
            req.DELETE();
        } else {
            req.GET();
        }

        return req.build();
    }

    /**
     * Always throws. The body is parsed best-effort: if it is not JSON, code stays UNKNOWN_ERROR
     * and detail stays null. The API's message field becomes the error code.
     */
    private void throwApiError(int status, String body) {
        String code = "UNKNOWN_ERROR";
        String detail = null;
        try {
            JsonNode node = mapper.readTree(body);
            if (node.has("message")) code = node.get("message").asText();
            if (node.has("detail")) detail = node.get("detail").asText();
        } catch (Exception ignored) {
        }

        switch (status) {
            case 401 -> throw new CalriTecAuthException(detail);
            case 404 -> throw new CalriTecNotFoundException(detail);
            default  -> throw new CalriTecApiException(status, code, detail);
        }
    }

    private <T> T parseBody(String body, Class<T> type) {
        try {
            return mapper.readValue(body, type);
        } catch (Exception e) {
            // Status 200 is reported for every parse failure, whatever 2xx status actually came
            // back.
            throw new CalriTecApiException(200, "INVALID_RESPONSE",
                    "Failed to parse API response: " + e.getMessage());
        }
    }

    private static boolean isSuccess(int status) {
        return status >= 200 && status < 300;
    }

    private static String buildQueryString(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        params.forEach((k, v) -> {
            // The separator goes only between pairs, never before the first.
            if (!sb.isEmpty()) sb.append('&');
            sb.append(encode(k)).append('=').append(encode(v));
        });
        return sb.toString();
    }

    /**
     * Form-style UTF-8 encoding: a space becomes "+" and '/' becomes "%2F".
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
