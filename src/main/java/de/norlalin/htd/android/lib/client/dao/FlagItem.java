/*
 * Holds a flags bitmask with a title and code; isFlagged tests bit 0x10 alone.
 */
package de.norlalin.htd.android.lib.client.dao;

public class FlagItem {

    protected int flags = 0;
    protected String title = "";
    protected String code = "";

    public FlagItem() {
    }

    public boolean isFlagged() {
        return (this.flags & 0x10) == 0x10;
    }

}
