/*
 * XML mapping of an info element whose text and URL are both optional, so either getter may return
 * null. No setters exist, so values come from parsing or the builder constructor.
 */
package de.norlalin.htd.android.lib.ausk;

import de.norlalin.htd.android.lib.xml.XmlEntity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "info", strict = false)
public final class Info extends XmlEntity {
    @Element(required = false, name = "infoText")
    private String infoText;

    @Element(required = false, name = "infoURL")
    private String infoURL;

    private Info() {
    }

    private Info(InfoBuilder infoBuilder) {
        infoText = infoBuilder.text;
        infoURL = infoBuilder.url;
    }

    public String getInfoText() {
        return infoText;
    }

    public String getInfoURL() {
        return infoURL;
    }

    public static final class InfoBuilder {
        private String text;
        private String url;
    }
}
