/*
 * Maps the XML response element transferAboContractProcessResponse to a status and a message.
 * Unknown elements are skipped, and a missing element leaves its field null.
 */
package de.norlalin.htd.android.lib.wswabo;

import de.norlalin.htd.android.lib.xml.XmlEntity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "transferAboContractProcessResponse", strict = false)
public class AboTransferContractResponse extends XmlEntity {

    @Element(name="status", required = false)
    private String status;

    @Element(name="message", required = false)
    private String message;

    public AboTransferContractResponse() {
        super();
    }

    public String getStatus() {
        return this.status;
    }

    public String getMessage() {
        return this.message;
    }
}
