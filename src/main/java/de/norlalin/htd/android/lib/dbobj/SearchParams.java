/*
 * Models a connection-search request that the Simple XML framework maps to and from a params
 * element. strict = false lets unknown child elements pass, and every element is optional. Times
 * are boxed Longs so an absent element stays null, and the getters turn null into 0, which
 * hasArrivalTime reads as no arrival time. SearchParamsBuilder fills the same fields in code but
 * has no with-method for connectionId, so built instances carry a null id.
 */
package de.norlalin.htd.android.lib.dbobj;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "params", strict = false)
public class SearchParams {

    @Element(name = "start", required = false)
    private StartPoint start;

    @Element(name = "ziel", required = false)
    private ZielPoint destination;

    @Element(name = "ankunft", required = false)
    private Long arrivalTime;

    @Element(name = "abfahrt", required = false)
    private Long departureTime;

    @Element(name = "ipsConnectionId", required = false)
    private String connectionId;

    /**
     * Gives Simple XML a way to create an instance before filling fields from the element.
     */
    public SearchParams() {}

    private SearchParams(final SearchParamsBuilder builder) {
        start = builder.start;
        destination = builder.destination;
        arrivalTime = builder.arrivalTime;
        departureTime = builder.departureTime;
        connectionId = builder.connectionId;
    }

    public StartPoint getStart() {
        return start;
    }

    public ZielPoint getDestination() {
        return destination;
    }

    public long getArrivalTime() {
        // Null, from a missing ankunft element, reads as 0.
        return arrivalTime != null ? arrivalTime : 0;
    }

    public long getDepartureTime() {
        return departureTime != null ? departureTime : 0;
    }

    public String getConnectionId() {
        return connectionId;
    }

    /**
     * Zero and absent are not told apart; an explicit arrival time of 0 also reads as none.
     */
    public boolean hasArrivalTime() {
        return getArrivalTime() != 0;
    }

    public static final class SearchParamsBuilder {
        private StartPoint start;
        private ZielPoint destination;
        /**
         * Primitive, so an arrival time never set on the builder reaches the Long field as 0, not
         * null; the getter reports both cases as 0.
         */
        private long arrivalTime;
        private long departureTime;
        private String connectionId;

        public SearchParamsBuilder withStart(final StartPoint start) {
            this.start = start;
            return this;
        }

        public SearchParamsBuilder withDestination(final ZielPoint destination) {
            this.destination = destination;
            return this;
        }

        public SearchParamsBuilder withArrivalTime(final long arrivalTime) {
            this.arrivalTime = arrivalTime;
            return this;
        }

        public SearchParamsBuilder withDepartureTime(final long departureTime) {
            this.departureTime = departureTime;
            return this;
        }

        public SearchParams build() {
            return new SearchParams(this);
        }
    }
}
