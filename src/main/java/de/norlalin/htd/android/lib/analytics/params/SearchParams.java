/*
 * Carries a single search_term param; logViewSearchResults merges its set into the
 * NavigationParams it sends and skips a null SearchParams.
 */
package de.norlalin.htd.android.lib.analytics.params;

public final class SearchParams extends ParamsBase {
    private SearchParams(final Builder builder) {
        super(builder.params);
    }

    /*=================================== Builder =======================================*/

    public static final class Builder extends ParamsBuilder {
        public Builder withSearchTerm(String searchTerm) {
            params.add(new Param<>("search_term", searchTerm));
            return this;
        }

        public SearchParams build() {
            return new SearchParams(this);
        }
    }
}
