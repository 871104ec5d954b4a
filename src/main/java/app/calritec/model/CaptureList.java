package app.calritec.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * List of captures.
 *
 * @param items Captures returned.
 * @param count Number of items returned.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record CaptureList(
        @JsonProperty("items") List<Capture> items,
        @JsonProperty("count") int count) {}
