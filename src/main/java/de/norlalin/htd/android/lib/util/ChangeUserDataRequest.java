/*
 * Holds a user's data as a map from element name to text, plus a separate Address object. The
 * Element constructor fills both from a reply, the typed getters and setters read and change them
 * through a few private helpers, and toRequestData turns them back into XML elements. Absent text
 * values read as "", absent dates as null, and setting a text to null drops its element from the
 * request. equals and hashCode compare the map and the address, so a copy() taken before editing
 * can show whether anything changed.
 */
package de.norlalin.htd.android.lib.util;

import android.text.TextUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The user's data as generic.ChangeUserDataProcess reads (getUserData) and writes (setUserData)
 * it: one element per value (names below) and the address as {@code <adresse>}. Dates are
 * yyyy-MM-dd.
 */
public class ChangeUserDataRequest {

    /**
     * Text values by element name; LinkedHashMap keeps the order in which each name was first read
     * or set, which is the order toRequestData writes them.
     */
    private final Map<String, String> values = new LinkedHashMap<>();
    /**
     * Starts empty, so the address getters work on a request built with the no-argument
     * constructor.
     */
    private Address address = new Address();

    public ChangeUserDataRequest() {
    }

    /** Reads the elements of a getUserData reply. */
    public ChangeUserDataRequest(Element data) {
        // Walks the direct children only; text and other non-element nodes, such as whitespace
        // between tags, are skipped.
        for (Node n = data.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                // The address is nested, so its five parts are read from child elements instead of
                // from the node's own text.
                if (n.getNodeName().equals("adresse")) {
                    address.postalCode = XmlTextUtils.getText((Element) n, "plz");
                    address.city = XmlTextUtils.getText((Element) n, "ort");
                    address.street = XmlTextUtils.getText((Element) n, "strasse");
                    address.houseNumber = XmlTextUtils.getText((Element) n, "hausNr");
                    address.country = XmlTextUtils.getText((Element) n, "land");
                } else {
                    // Any other element is kept under its own name, even an unknown one, so it is
                    // sent back unchanged; a repeated name keeps the last text.
                    values.put(n.getNodeName(), XmlTextUtils.getText(n));
                }
            }
        }
    }

    /**
     * Used to keep the state before editing: the new map holds the same strings, and the address
     * gets its own object so address setters on one request do not change the other.
     */
    public ChangeUserDataRequest copy() {
        ChangeUserDataRequest copy = new ChangeUserDataRequest();
        copy.values.putAll(values);
        copy.address = new Address(address);
        return copy;
    }

    /** The values as elements for setUserData; the flag is passed on to Address.toXml. */
    public String toRequestData(boolean pretty) {
        StringBuilder xml = new StringBuilder();
        // Values are HTML-encoded so characters such as & or < in a name do not break the XML; the
        // element names are written as they are.
        for (Map.Entry<String, String> value : values.entrySet()) {
            xml.append(XmlTextUtils.createTag(value.getKey(), TextUtils.htmlEncode(value.getValue())));
        }
        // The address element always comes after the other values.
        return xml.append(address.toXml(pretty)).toString();
    }

    /**
     * Absent keys read as "", so callers never get null from the text getters.
     */
    private String get(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    /**
     * Null removes the key so its element is left out of the request instead of being sent empty.
     */
    private void set(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /**
     * An absent or unparsable value gives null, as DateFormatter.parse returns null for null or
     * unknown text.
     */
    private Date getDate(String key) {
        Calendar cal = DateFormatter.parse(values.get(key));
        return cal == null ? null : cal.getTime();
    }

    /**
     * Stores the date part only, e.g. 5 March 1990 becomes "1990-03-05"; the date must not be
     * null.
     */
    private void setDate(String key, Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        values.put(key, DateFormatter.formatRequestDate(cal, false));
    }

    /** Salutation, names and birth date, to see whether they changed. */
    public String getPersonalData() {
        // Absent parts stay empty between the separators, e.g. salutation "Frau" with nothing else
        // gives "Frau|||".
        return get("anrede") + "|" + get("vorname") + "|" + get("nachname") + "|" + get("geburtsdatum");
    }

    @Override
    public boolean equals(Object o) {
        // Map equality ignores entry order, so requests read in different element orders but with
        // equal values are equal.
        return o instanceof ChangeUserDataRequest && values.equals(((ChangeUserDataRequest) o).values)
                && address.equals(((ChangeUserDataRequest) o).address);
    }

    @Override
    public int hashCode() {
        return values.hashCode() * 31 + address.hashCode();
    }

    /**
     * Returns the live object: changes to it show in this request and in toRequestData.
     */
    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public String getSalutation() {
        return get("anrede");
    }

    public void setSalutation(String v) {
        set("anrede", v);
    }

    public String getFirstName() {
        return get("vorname");
    }

    public void setFirstName(String v) {
        set("vorname", v);
    }

    public String getLastName() {
        return get("nachname");
    }

    public void setLastName(String v) {
        set("nachname", v);
    }

    public Date getBirthDate() {
        return getDate("geburtsdatum");
    }

    public void setBirthDate(Date v) {
        setDate("geburtsdatum", v);
    }

    public String getPlaceOfBirth() {
        return get("geburtsort");
    }

    public String getEmail() {
        return get("email");
    }

    public void setEmail(String v) {
        set("email", v);
    }

    public String getEmailInfoDisabled() {
        return get("emailInfoDisabled");
    }

    public void setEmailInfoDisabled(String v) {
        set("emailInfoDisabled", v);
    }

    public String getStreet() {
        return address.street;
    }

    public void setStreet(String v) {
        address.street = v;
    }

    public String getHouseNumber() {
        return address.houseNumber;
    }

    public void setHouseNumber(String v) {
        address.houseNumber = v;
    }

    public String getZipCode() {
        return address.postalCode;
    }

    public void setZipCode(String v) {
        address.postalCode = v;
    }

    public String getCity() {
        return address.city;
    }

    public void setCity(String v) {
        address.city = v;
    }

    public String getCountry() {
        return address.country;
    }

    public void setCountry(String v) {
        address.country = v;
    }

    /** BEZ_LEV (direct debit), BEZ_CREDITCARD or BEZ_PREPAID. */
    public String getPaymentProcedure() {
        return get("bezahlverfahren");
    }

    public void setPaymentProcedure(String v) {
        set("bezahlverfahren", v);
    }

    public String getAccountOwner() {
        return get("kontoinhaber");
    }

    public void setAccountOwner(String v) {
        set("kontoinhaber", v);
    }

    public String getIban() {
        return get("iban");
    }

    public void setIban(String v) {
        set("iban", v);
    }

    public String getBic() {
        return get("bic");
    }

    public void setBic(String v) {
        set("bic", v);
    }

    public String getDirectDebitAllowed() {
        return get("lastschriftErlaubt");
    }

    public void setDirectDebitAllowed(String v) {
        set("lastschriftErlaubt", v);
    }

    public String getPaymentWithoutSignatureAllowed() {
        return get("ohneUnterschrift");
    }

    public void setPaymentWithoutSignatureAllowed(String v) {
        set("ohneUnterschrift", v);
    }

    public String getCardType() {
        return get("kartentyp");
    }

    public void setCardType(String v) {
        set("kartentyp", v);
    }

    public String getCardOwner() {
        return get("karteninhaber");
    }

    public void setCardOwner(String v) {
        set("karteninhaber", v);
    }

    public String getCardNumber() {
        return get("kartennummer");
    }

    public void setCardNumber(String v) {
        set("kartennummer", v);
    }

    /** The stored card's description; null removes it. */
    public void setCardInfo(String v) {
        set("karteninfo", v);
    }

    public Date getExpiryDate() {
        return getDate("ablaufdatum");
    }

    public void setExpiryDate(Date v) {
        // A null expiry date removes the value, unlike setBirthDate and setValidity, which need a
        // date.
        if (v == null) {
            values.remove("ablaufdatum");
        } else {
            setDate("ablaufdatum", v);
        }
    }

    /** "-1" stands for a stored CVC that is not shown. */
    public String getCvc() {
        return get("cvc");
    }

    public void setCvc(String v) {
        set("cvc", v);
    }

    /** The control medium (KM_...) that identifies the user at ticket inspection. */
    public String getMediumType() {
        return get("kontrollmedium");
    }

    public void setMediumType(String v) {
        set("kontrollmedium", v);
    }

    public String getMediumNumber() {
        return get("kontrollmediumNr");
    }

    public void setMediumNumber(String v) {
        set("kontrollmediumNr", v);
    }

    public Date getValidity() {
        return getDate("kontrollmediumGueltigkeit");
    }

    public void setValidity(Date v) {
        setDate("kontrollmediumGueltigkeit", v);
    }
}
