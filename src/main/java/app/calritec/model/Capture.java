package app.calritec.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One captured email. Included in both {@link CaptureList#items()} and {@link LatestResult#items()}.
 *
 * @param id         Unique identifier for this capture.
 * @param tag        Tag of the address the email was sent to.
 * @param subject    Email subject line.
 * @param otp        Extracted one-time password, if any.
 * @param bodyText   Plain-text body.
 * @param bodyHtml   HTML body.
 * @param latencyMs  Delivery latency in milliseconds.
 * @param status     Capture status.
 * @param receivedAt Timestamp of receipt.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record Capture(
        @JsonProperty("id")          String id,
        @JsonProperty("tag")         String tag,
        @JsonProperty("subject")     String subject,
        @JsonProperty("otp")         String otp,
        @JsonProperty("body_text")   String bodyText,
        @JsonProperty("body_html")   String bodyHtml,
        @JsonProperty("latency_ms")  int    latencyMs,
        @JsonProperty("status")      String status,
        @JsonProperty("received_at") String receivedAt) {}
