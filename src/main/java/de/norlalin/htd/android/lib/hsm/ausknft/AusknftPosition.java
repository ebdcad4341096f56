/*
 * Holds one place value as XML text, with an optional needFromTo attribute, and gives the raw text
 * out only through StringCodec, in encoded or decoded form.
 */
package de.norlalin.htd.android.lib.hsm.ausknft;

import de.norlalin.htd.android.lib.util.StringCodec;
import de.norlalin.htd.android.lib.xml.XmlEntity;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

public class AusknftPosition extends XmlEntity {

    @Text(required = false)
    private String value;

    @Attribute(name = "needFromTo", required = false)
    private Integer needFromTo;

    /**
     * Lets the XML framework create an empty instance and then fill the text and attribute from
     * the parsed element.
     */
    private AusknftPosition() {
        // nothing to do
    }

    /**
     * Leaves needFromTo null, so the attribute is not written for this position.
     */
    public AusknftPosition(final String value) {
        this.value = value;
    }

    public AusknftPosition(final String value, final Integer needFromTo) {
        this.value = value;
        this.needFromTo = needFromTo;
    }

    public String getValueEncoded() {
        return StringCodec.encode(this.value);
    }

    public String getValueDecoded() {
        return StringCodec.decode(this.value);
    }

    public Integer getNeedFromTo() {
        return needFromTo;
    }
}
