/*
 * Collects trip, ticket and price fields as params through its Builder. Calling the same with
 * method twice gives two params with one key, and Param compares by key only.
 */
package de.norlalin.htd.android.lib.analytics.params;

/**
 * Trip, ticket and price fields. They are sent by merging them into a NavigationParams with
 * logPurchase.
 */
public final class TravelParams extends ParamsBase {
    /**
     * Shares the builder's set rather than copying it.
     */
    private TravelParams(final Builder builder) {
        super(builder.params);
    }

    /*=================================== Builder =======================================*/

    public static final class Builder extends ParamsBuilder {
        public Builder withOrigin(String origin) {
            params.add(new Param<>("origin", origin));
            return this;
        }

        public Builder withDestination(String destination) {
            params.add(new Param<>("destination", destination));
            return this;
        }

        /**
         * The only method here that stores a non-string value. The Double is kept as is and shows
         * through its toString when serialized, e.g. 12.5 as "12.5".
         */
        public Builder withValue(Double value) {
            params.add(new Param<>("value", value));
            return this;
        }

        public Builder withCurrency(String currency) {
            params.add(new Param<>("currency", currency));
            return this;
        }

        public Builder withStartDate(String startDate) {
            params.add(new Param<>("start_date", startDate));
            return this;
        }

        public Builder withEndDate(String endDate) {
            params.add(new Param<>("end_date", endDate));
            return this;
        }

        public Builder withFavorite(boolean isFavorite) {
            // Stored as the text "true" or "false", not as a Boolean.
            params.add(new Param<>("is_favorite", isFavorite ? "true" : "false"));
            return this;
        }

        public Builder withTicketName(String ticketName) {
            params.add(new Param<>("ticket_name", ticketName));
            return this;
        }

        public Builder withProductId(int productId) {
            // Converted to text, e.g. 42 becomes "42".
            params.add(new Param<>("product_id", String.valueOf(productId)));
            return this;
        }

        public Builder withProductName(String productName) {
            params.add(new Param<>("product_name", productName));
            return this;
        }

        public TravelParams build() {
            return new TravelParams(this);
        }
    }
}
