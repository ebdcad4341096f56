package de.norlalin.htd.android.lib.ausk.ortsaufloesung;

import android.content.Context;

import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.hsm.AuskunftResponseHandler;
import de.norlalin.htd.android.lib.hsm.DepartureConfig;
import de.norlalin.htd.android.lib.util.AppConfig;
import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.vba.VbaConfig;

import java.util.Vector;

/**
 * The type Location resolution.
 */
public final class LocationResolution {

    private int type;
    private String code;
    private String label;
    private String street;
    private String city;
    private String district;
    private boolean cached;
    private boolean visible;
    private boolean strict;
    private boolean partial;
    private int priority;
    private Point point;
    private String note;
    private Vector<Point> entries;
    private boolean hidden;
    private boolean fallback;
    private boolean sticky;
    private boolean enabled;

    /**
     * Create default location resolution.
     *
     * @param context the context
     * @param note    the note
     * @return the location resolution
     */
    public static LocationResolution createDefault(Context context, String note) {

        // Always uses the first departure configuration. An empty array throws here, before any
        // handler state is changed.
        final DepartureConfig dep = AppConfig.getInstance(context).getDepartureConfigs()[0];

        // This changes static handler state shared by every caller, so the usage set here holds
        // until the next factory call.
        AuskunftResponseHandler.configure(dep.getSettings());
        AuskunftResponseHandler.setUsage(2);

        // Priority follows the partial flag: 6 when partial, 4 otherwise.
        return new Builder().setCode(dep.getCode()).setType(1)
                .setPoint(dep.getPoint()).setLabel(dep.getLabel()).setCached(dep.isCached())
                .setStreet(dep.getStreet()).setPartial(dep.isPartial())
                .setPriority(resolveTypeCode(dep.isPartial())).setNote(note)
                .setHidden(true).build();
    }

    /**
     * Create typed location resolution.
     *
     * @param context the context
     * @param note    the note
     * @param type    the type
     * @return the location resolution
     */
    public static LocationResolution createTyped(Context context, String note, int type) {

        AppConfig preferences = AppConfig.getInstance(context);
        // The options row comes from the first selected id, so the selection must be set before
        // this is called.
        int depIdx = PrefsHelper.toInt(FragmentNavigator.getSelection().filters[0]);

        // newBuilder sets handler usage to 2. The 0x20 check below must run after it so that its
        // usage of 1 is the value that stays.
        Builder builder = newBuilder(context, note, type, null)
                .setSticky(true).setVisible(false);

        // Disabled builders read their options from the alternate column
        int conf = preferences.getOptions()[depIdx][0];
        if (!builder.enabled){
            conf = preferences.getOptions()[depIdx][2];
        }
        // The street is replaced only when option bit 2 and feature bit 4 are both set. Otherwise
        // the VBA street from newBuilder is kept.
        if ((conf & 2) == 2) {
            if ((preferences.getFeatures() & 4) == 4) {
                builder.setStreet(preferences.getDepartureConfigs()[0].getStreet());
            }
        }
        if ((conf & 0x20) == 0x20) {
            builder.setFallback(true);
            AuskunftResponseHandler.setUsage(1);
        }

        // newBuilder always sets a fresh Point here because null is passed in, so this is never
        // null. It overrides the type derived there with 4.
        builder.point.setTyp(4);

        // These setters override the strict flag and priority copied from the VBA config. Every
        // typed resolution is therefore non-strict, hidden and priority 4.
        return builder.setStrict(false).setHidden(true).setPriority(4).build();
    }

    /**
     * Create at location resolution.
     *
     * @param context the context
     * @param note    the note
     * @param type    the type
     * @param point   the point
     * @return the location resolution
     */
    public static LocationResolution createAt(Context context, String note, int type, Point point) {
        // A non-empty point is used as given. A null or empty one is replaced by a fresh Point, as
        // in newBuilder.
        return newBuilder(context, note, type, point).build();
    }

    /**
     * Shared setup for the VBA-based factories. It uses the first VBA config and sets handler
     * usage to 2 before configuring it.
     */
    private static Builder newBuilder(Context context, String note, int type, Point point) {

        final VbaConfig descr = AppConfig.getInstance(context).getVbaConfigs()[0];
        AuskunftResponseHandler.setUsage(2);
        AuskunftResponseHandler.configure(descr.getSettings());

        Builder locRes = new Builder()
                .setCode(descr.getCode()).setType(type).setPoint(descr.getPoint())
                .setLabel(descr.getLabel()).setStreet(descr.getStreet()).setCity(descr.getCity())
                .setDistrict(descr.getDistrict()).setCached(descr.isCached())
                .setVisible(descr.isVisible()).setStrict(descr.isStrict())
                .setPartial(descr.isPartial()).setPriority(resolveTypeCode(descr.isPartial()))
                .setNote(note);

        // When no usable point is given, a new one gets a type derived from the config. Partial
        // and strict gives 6. Otherwise it is the priority, which is 6 when partial and 4 when
        // not. So the result is 6 whenever partial is set.
        if (point == null || point.isEmpty()) {
            point = new Point();
            point.setTyp(locRes.partial && locRes.strict ? 6 : locRes.priority);
        }

        // This replaces the config point set in the chain above, so only the given point or the
        // fresh one is kept.
        return locRes.setPoint(point);
    }

    /**
     * Maps the partial flag to the type code used for priority and point type: true gives 6, false
     * gives 4.
     */
    private static int resolveTypeCode(boolean partial) {
        return partial ? 6 : 4;
    }

    /**
     * Fields are copied by reference. Point and the entries Vector are the builder's own
     * instances, so two builds from one builder share them.
     */
    private LocationResolution(Builder builder) {
        this.type = builder.type;
        this.code = builder.code;
        this.label = builder.label;
        this.street = builder.street;
        this.city = builder.city;
        this.district = builder.district;
        this.enabled = builder.enabled;
        this.cached = builder.cached;
        this.visible = builder.visible;
        this.strict = builder.strict;
        this.partial = builder.partial;
        this.priority = builder.priority;
        this.point = builder.point;
        this.note = builder.note;
        this.entries = builder.entries;
        this.hidden = builder.hidden;
        this.fallback = builder.fallback;
        this.sticky = builder.sticky;
    }

    /**
     * Gets type.
     *
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * Gets code.
     *
     * @return the code
     */
    public String getCode() {
        return code;
    }

    /**
     * Gets label.
     *
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * Gets street.
     *
     * @return the street
     */
    public String getStreet() {
        return street;
    }

    /**
     * Gets city.
     *
     * @return the city
     */
    public String getCity() {
        return city;
    }

    /**
     * Gets district.
     *
     * @return the district
     */
    public String getDistrict() {
        return district;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Is cached boolean.
     *
     * @return the boolean
     */
    public boolean isCached() {
        return cached;
    }

    /**
     * Is visible boolean.
     *
     * @return the boolean
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * Is strict boolean.
     *
     * @return the boolean
     */
    public boolean isStrict() {
        return strict;
    }

    /**
     * Is partial boolean.
     *
     * @return the boolean
     */
    public boolean isPartial() {
        return partial;
    }

    /**
     * Gets priority.
     *
     * @return the priority
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Gets note.
     *
     * @return the note
     */
    public String getNote() {
        return note;
    }

    /**
     * Gets entries.
     *
     * @return the entries
     */
    public Vector<Point> getEntries() {
        return entries;
    }

    /**
     * Is hidden boolean.
     *
     * @return the boolean
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Is fallback boolean.
     *
     * @return the boolean
     */
    public boolean isFallback() {
        return fallback;
    }

    /**
     * Is sticky boolean.
     *
     * @return the boolean
     */
    public boolean isSticky() {
        return sticky;
    }

    /**
     * The type Builder.
     */
    public static final class Builder {

        /**
         * Defaults apply when a setter is not called. The address strings start empty rather than
         * null, visible and enabled start true, and point starts null.
         */
        private boolean enabled = true;
        private int type;
        private String code;
        private String label;
        private String street = "";
        private String city = "";
        private String district = "";
        private boolean cached;
        private boolean visible = true;
        private boolean strict = false;
        private boolean partial = false;
        private int priority;
        private Point point = null;
        private String note;
        /**
         * Created once per builder and handed to every resolution it builds.
         */
        private Vector<Point> entries = new Vector<Point>();
        private boolean hidden = false;
        private boolean fallback = false;
        private boolean sticky = false;

        /**
         * Instantiates a new Builder.
         */
        public Builder() {
        }

        public Builder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * Sets type.
         *
         * @param type the type
         * @return this builder
         */
        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        /**
         * Sets code.
         *
         * @param code the code
         * @return this builder
         */
        public Builder setCode(String code) {
            this.code = code;
            return this;
        }

        /**
         * Sets label.
         *
         * @param label the label
         * @return this builder
         */
        public Builder setLabel(String label) {
            this.label = label;
            return this;
        }

        /**
         * Sets street.
         *
         * @param street the street
         * @return this builder
         */
        public Builder setStreet(String street) {
            this.street = street;
            return this;
        }

        /**
         * Sets city.
         *
         * @param city the city
         * @return this builder
         */
        public Builder setCity(String city) {
            this.city = city;
            return this;
        }

        /**
         * Sets district.
         *
         * @param district the district
         * @return this builder
         */
        public Builder setDistrict(String district) {
            this.district = district;
            return this;
        }

        /**
         * Sets cached.
         *
         * @param cached the cached
         * @return this builder
         */
        public Builder setCached(boolean cached) {
            this.cached = cached;
            return this;
        }

        /**
         * Sets visible.
         *
         * @param visible the visible
         * @return this builder
         */
        public Builder setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        /**
         * Sets strict.
         *
         * @param strict the strict
         * @return this builder
         */
        public Builder setStrict(boolean strict) {
            this.strict = strict;
            return this;
        }

        /**
         * Sets partial.
         *
         * @param partial the partial
         * @return this builder
         */
        public Builder setPartial(boolean partial) {
            this.partial = partial;
            return this;
        }

        /**
         * Sets priority.
         *
         * @param priority the priority
         * @return this builder
         */
        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        /**
         * Sets point.
         *
         * @param point the point
         * @return this builder
         */
        public Builder setPoint(Point point) {
            this.point = point;
            return this;
        }

        /**
         * Sets note.
         *
         * @param note the note
         * @return this builder
         */
        public Builder setNote(String note) {
            this.note = note;
            return this;
        }

        /**
         * Sets hidden.
         *
         * @param hidden the hidden
         * @return this builder
         */
        public Builder setHidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        /**
         * Sets sticky.
         *
         * @param sticky the sticky
         * @return this builder
         */
        public Builder setSticky(boolean sticky) {
            this.sticky = sticky;
            return this;
        }

        /**
         * Sets fallback.
         *
         * @param fallback the fallback
         * @return this builder
         */
        public Builder setFallback(boolean fallback) {
            this.fallback = fallback;
            return this;
        }

        /**
         * Build location resolution.
         *
         * @return the location resolution
         */
        public LocationResolution build() {
            return new LocationResolution(this);
        }
    }
}
