/*
 * Stores a config entry in the flags, title and code fields inherited from FlagItem and reads
 * single bits of flags as booleans.
 */
package de.norlalin.htd.android.lib.hsm;

import de.norlalin.htd.android.lib.client.dao.FlagItem;

public class HsmConfig extends FlagItem {

    private int pv = 0;

    /**
     * type becomes the bit mask. For example, type 18 (0x12) sets bits 0x02 and 0x10, so
     * isFlag2Set and isFlagged return true and the other three checks return false.
     */
    public HsmConfig(int pv, int type, String ef1, String ef2) {
        this.pv = pv;
        this.flags = type;
        this.title = ef1;
        this.code = ef2;
    }

    public String getEf1() {
        return title;
    }

    public String getEf2() {
        return code;
    }
    public int getPv() {
        return pv;
    }

    public boolean isFlag1Set() {
        return (flags & 0x0001) == 0x0001;
    }

    public boolean isFlag2Set() {
        return (flags & 0x0002) == 0x0002;
    }

    public boolean isFlag3Set() {
        return (flags & 0x0004) == 0x0004;
    }

    public boolean isFlag4Set() {
        return (flags & 0x0008) == 0x0008;
    }


    @Override
    public boolean isFlagged() {
        return (flags & 0x0010) == 0x0010;
    }


    @Override
    public String toString() {
        return "HsmConfig: " + "[pv = " + getPv() + "]" + " [type = " + flags + "]" + " [EF1 = " + getEf1() + "]" + " [EF2 = " + getEf2() + "]";
    }

}
