package de.norlalin.htd.android.lib.util;

/**
 * The AGB confirmation text: a prefix and the link (the AGB address) shown below it.
 */
public class AgbInfo {

    private final String prefix;
    private final String linkText;

    public AgbInfo(String prefix, String linkText) {
        this.prefix = prefix;
        this.linkText = linkText;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getLinkText() {
        return linkText;
    }
}
