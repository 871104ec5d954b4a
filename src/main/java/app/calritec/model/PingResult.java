package app.calritec.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Result of a ping call.
 *
 * @param status          Status reported by the server.
 * @param username        Your account username.
 * @param addressTemplate Inbound address pattern.
 * @param example         An example address.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record PingResult(
        @JsonProperty("status")           String status,
        @JsonProperty("username")         String username,
        @JsonProperty("address_template") String addressTemplate,
        @JsonProperty("example")          String example) {}
