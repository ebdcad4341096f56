/*
 * Maps an item element carrying one integer code, and builds lists of such items from arrays of
 * codes.
 */
package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.xml.XmlEntity;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "item", strict = false)
public class ItemTransportmittel extends XmlEntity {

    /**
     * Creates one item per array entry, in the same order and with duplicates kept: {3, 5} gives
     * items with codes 3 and 5, and an empty array gives an empty list.
     */
    public static List<ItemTransportmittel> getListByCodeArr(int[] transportmittelArr) {
        List<ItemTransportmittel> listItemTransportmittel = new ArrayList<>();

        for (int singleTransportmittel : transportmittelArr) {
            ItemTransportmittel temp = new ItemTransportmittel(singleTransportmittel);
            listItemTransportmittel.add(temp);
        }
        return listItemTransportmittel;
    }

    @Element(name = "code", required = false)
    private int code;


    private ItemTransportmittel() {
    }

    public ItemTransportmittel(final int code) {
        this.code = code;
    }
}
