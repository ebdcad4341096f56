/*
 * Holds item_id and content_type params built through its Builder; logSelectContent copies this
 * set into a NavigationParams before sending.
 */
package de.norlalin.htd.android.lib.analytics.params;

public final class ItemParams extends ParamsBase {
    private ItemParams(final Builder builder) {
        super(builder.params);
    }

    /*=================================== Builder =======================================*/

    public static final class Builder extends ParamsBuilder {
        public Builder withItemId(String itemId) {
            params.add(new Param<>("item_id", itemId));
            return this;
        }

        public Builder withContentType(String contentType) {
            params.add(new Param<>("content_type", contentType));
            return this;
        }

        /**
         * Each build wraps the builder's own set, so later with calls on the same builder also
         * change objects already built.
         */
        public ItemParams build() {
            return new ItemParams(this);
        }
    }
}
