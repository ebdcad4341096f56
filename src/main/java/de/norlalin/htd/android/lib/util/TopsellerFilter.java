package de.norlalin.htd.android.lib.util;

/**
 * A topseller near the user's location: its area and quality, 1-based like the tariff entries.
 */
public class TopsellerFilter {

    private final int area;
    private final int quality;

    public TopsellerFilter(int area, int quality) {
        this.area = area;
        this.quality = quality;
    }

    public int getArea() {
        return area;
    }

    public int getQuality() {
        return quality;
    }

    @Override
    public String toString() {
        return "TopsellerFilter [area=" + area + ", quality=" + quality + "]";
    }
}
