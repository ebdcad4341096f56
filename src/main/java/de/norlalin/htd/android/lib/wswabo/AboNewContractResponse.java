/*
 * Maps the XML response element newAboContractProcessResponse to a status and a message.
 * strict=false skips unknown elements, and either field stays null when its element is missing.
 */
package de.norlalin.htd.android.lib.wswabo;

import de.norlalin.htd.android.lib.xml.XmlEntity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "newAboContractProcessResponse", strict = false)
public class AboNewContractResponse extends XmlEntity {

    @Element(name="status", required = false)
    private String status;

    @Element(name="message", required = false)
    private String message;

    public AboNewContractResponse() {
        super();
    }

    public String getStatus() {
        return this.status;
    }
    public String getMessage() {
        return this.message;
    }
}
