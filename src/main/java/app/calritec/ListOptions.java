package app.calritec;

import java.time.Instant;

/**
 * Immutable set of filters for CalriTec.list; each field left null is omitted from the query
 * string.
 */
public final class ListOptions {

    /** Filter to captures delivered to this tag. */
    private final String tag;

    /** Only return captures delivered after this instant. */
    private final Instant after;

    /** Maximum number of items to return. */
    private final Integer limit;

    private ListOptions(Builder b) {
        this.tag = b.tag;
        this.after = b.after;
        this.limit = b.limit;
    }

    public String getTag() { return tag; }
    public Instant getAfter() { return after; }
    public Integer getLimit() { return limit; }

    public static Builder builder() { return new Builder(); }

    public static final class Builder {
        private String tag = null;
        private Instant after = null;
        private Integer limit = null;

        private Builder() {}

        public Builder tag(String tag) { this.tag = tag; return this; }
        public Builder after(Instant after) { this.after = after; return this; }
        /**
         * Takes a primitive int, so a limit can never be set back to null; to omit it, leave this
         * uncalled.
         */
        public Builder limit(int limit) { this.limit = limit; return this; }

        public ListOptions build() { return new ListOptions(this); }
    }
}
