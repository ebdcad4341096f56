/*
 * Holds a postal address as six string fields that start empty. It offers a null-tolerant copy
 * constructor, an XML rendering, value equality and hashing over all six fields, a shallow clone
 * and an emptiness check. The fields are public and mutable, so equality and hash results change
 * whenever a caller reassigns a field.
 */
package de.norlalin.htd.android.lib.util;

import java.io.Serializable;

public class Address implements Serializable, Cloneable {

    public String city = "";
    public String postalCode = "";
    public String street = "";
    public String houseNumber = "";
    public String country = "";
    public String region = "";

    Address() {
    }

    /**
     * A null or empty field in the source becomes "" here, so a copy never carries nulls, even
     * when the source does.
     */
    Address(Address other) {
        city = StringUtils.isEmpty(other.city) ? "" : String.copyValueOf(other.city.toCharArray());
        postalCode = StringUtils.isEmpty(other.postalCode) ? "" : String.copyValueOf(other.postalCode.toCharArray());
        street = StringUtils.isEmpty(other.street) ? "" : String.copyValueOf(other.street.toCharArray());
        houseNumber = StringUtils.isEmpty(other.houseNumber) ? "" : String.copyValueOf(other.houseNumber.toCharArray());
        country = StringUtils.isEmpty(other.country) ? "" : String.copyValueOf(other.country.toCharArray());
        region = StringUtils.isEmpty(other.region) ? "" : String.copyValueOf(other.region.toCharArray());
    }

    public String toXml(boolean pretty) {
        // The tags are emitted in the order plz, ort, strasse, hausNr, land and wrapped in one
        // adresse tag, with the escaping left to XmlTextUtils.createTag.
        return XmlTextUtils.createTag("adresse", XmlTextUtils.createTag("plz", postalCode) + XmlTextUtils.createTag("ort", city) + XmlTextUtils.createTag("strasse", street) + XmlTextUtils.createTag("hausNr", houseNumber) + XmlTextUtils.createTag("land", country));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only exact class matches count, so a subclass instance is never equal to a plain
        // Address.
        if (o == null || getClass() != o.getClass()) return false;

        Address address = (Address) o;

        // Each field is compared null-safely, so two null fields match, but null and "" do not.
        if (city != null ? !city.equals(address.city) : address.city != null) return false;
        if (postalCode != null ? !postalCode.equals(address.postalCode) : address.postalCode != null) return false;
        if (street != null ? !street.equals(address.street) : address.street != null) return false;
        if (houseNumber != null ? !houseNumber.equals(address.houseNumber) : address.houseNumber != null) return false;
        if (country != null ? !country.equals(address.country) : address.country != null) return false;
        return region != null ? region.equals(address.region) : address.region == null;
    }

    @Override
    public int hashCode() {
        // Null fields contribute 0, as does "", so an all-empty address hashes to 0.
        int result = city != null ? city.hashCode() : 0;
        result = 31 * result + (postalCode != null ? postalCode.hashCode() : 0);
        result = 31 * result + (street != null ? street.hashCode() : 0);
        result = 31 * result + (houseNumber != null ? houseNumber.hashCode() : 0);
        result = 31 * result + (country != null ? country.hashCode() : 0);
        result = 31 * result + (region != null ? region.hashCode() : 0);
        return result;
    }

    @Override
    public Object clone() {
        try {
            // Address implements Cloneable, so super.clone does not throw here. The copy is
            // shallow, sharing the immutable String references.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // The checked exception is rethrown unchanged through sneakyThrow, so clone can keep a
            // signature without a throws clause.
            throw sneakyThrow(e);
        }
    }

    /**
     * @return <tt>true</tt> if postal code, city, street, house number
     * and region are all empty, otherwise <tt>false</tt>
     */
    public boolean isEmpty() {
        return StringUtils.isEmpty(postalCode) && StringUtils
                .isEmpty(city) && StringUtils.isEmpty(street) && StringUtils.isEmpty(houseNumber) && StringUtils.isEmpty(region);
    }

    // Rethrows the given exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
