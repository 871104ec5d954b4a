package app.calritec.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Latest captures together with a cursor for the next poll.
 *
 * @param items     Captures returned.
 * @param count     Number of items returned.
 * @param nextAfter Cursor to pass as {@code after} on the next poll call.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record LatestResult(
        @JsonProperty("items")      List<Capture> items,
        @JsonProperty("count")      int           count,
        @JsonProperty("next_after") String        nextAfter) {}
