/*
 * Maps the XML response element getAboContractStatusProcessResponse. AboMenuAdapter reads its
 * subscription status and ticket-present flag to decide which menu entries are enabled. Unknown
 * elements are skipped, and a missing element leaves its field null.
 */
package de.norlalin.htd.android.lib.wswabo;

import de.norlalin.htd.android.lib.xml.XmlEntity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "getAboContractStatusProcessResponse", strict = false)
public class AboStatusContractResponse extends XmlEntity {

    @Element(name="status", required = false)
    private String status;

    @Element(name="subscriptionStatus", required = false)
    private String subscriptionStatus;

    @Element(name="message", required = false)
    private String message;

    @Element(name="wswAboTicketId", required = false)
    private String wswAboTicketId;

    /**
     * A boxed Boolean, so it is null rather than false when the element is absent.
     */
    @Element(name="wswAboTicketPresent", required = false)
    private Boolean wswAboTicketPresent;

    @Element(name="ticketType", required = false)
    private String ticketType;

    public AboStatusContractResponse() {
        super();
    }

    public String getMessage() {
        return this.message;
    }

    public String getWswAboTicketId() {
        return wswAboTicketId;
    }

    public Boolean isAboTicketPresent() {
        return wswAboTicketPresent;
    }

    public String getTicketType() {
        return ticketType;
    }

    public String getSubscriptionStatus() {
        return subscriptionStatus;
    }
}
