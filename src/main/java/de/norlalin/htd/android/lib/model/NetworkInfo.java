/*
 * Holds a device's mobile network data and maps it to attributes of a "network" XML element. The
 * Resources constructor takes MCC and MNC from the device configuration. It reads MSISDN, country
 * and operator from preferences only when the stored HE_STATUS flag is true. equals and hashCode
 * cover the same five fields. getUnifiedMsisdn rewrites the stored number into a national or
 * international form.
 */
package de.norlalin.htd.android.lib.model;

import android.content.SharedPreferences;
import android.content.res.Resources;

import de.norlalin.htd.android.lib.util.PrefsHelper;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.xml.XmlEntity;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Das Objekt repraesentiert Netzwerk-Informationen eines Gerats.
 */
@Root(name = "network", strict = false)
public class NetworkInfo extends XmlEntity implements Serializable
{
    private static final long serialVersionUID = 1L;
    @Attribute(name = "country", required = false)
    private String country;
    @Attribute(name = "operator", required = false)
    private String operator;
    @Attribute(name = "mcc", required = false)
    private int mcc;
    @Attribute(name = "mnc", required = false)
    private int mnc;
    @Attribute(name = "msisdn", required = false)
    private String msisdn;
    /**
     * Has no XML attribute, so it is never written to or read from XML; only the Resources
     * constructor sets it.
     */
    private boolean status;

    /**
     * Leaves every field at its default: null strings, zero codes and status false.
     */
    public NetworkInfo()
    {
    }

    public NetworkInfo( Resources resources )
    {
        this.mcc = resources.getConfiguration().mcc;
        this.mnc = resources.getConfiguration().mnc;
        // case mnc is set to 65535
        if( this.mnc == 65535 )
        {
            this.mnc = 0;
        }
        SharedPreferences preferences = PrefsHelper.getPreferences();

        // When the flag is false, msisdn, country and operator stay null.
        status = preferences.getBoolean("HE_STATUS", Boolean.FALSE);
        if( status )
        {
            this.msisdn = preferences.getString("HE_MSISDN", "");
            this.country = preferences.getString("HE_COUNTRY", "");
            this.operator = preferences.getString("HE_OPERATOR", "");
        }
    }

    private NetworkInfo(InfoData data) {
        // Unlike the Resources constructor, this one stores the number already unified.
        this.msisdn = getUnifiedMsisdn(data.msisdn);
        this.country = data.country;
        this.operator = data.operator;
        this.mcc = data.mcc;
        this.mnc = data.mnc;
    }

    public boolean getStatus() {
        return status;
    }

    public String getMsisdn()
    {
        return msisdn;
    }

    public String getUnifiedMsisdn()
    {
        return getUnifiedMsisdn(msisdn);
    }

    @Override
    public boolean equals( Object o )
    {
        if( this == o )
        {
            return true;
        }
        if( o == null || getClass() != o.getClass() )
        {
            return false;
        }

        NetworkInfo that = (NetworkInfo) o;

        if( mcc != that.mcc )
        {
            return false;
        }
        if( mnc != that.mnc )
        {
            return false;
        }
        // Compares the raw number, not the unified one, so "4930..." and "030..." count as
        // different.
        if( getMsisdn() != null ? !getMsisdn().equals(that.getMsisdn()) : that.getMsisdn() != null )
        {
            return false;
        }
        if( country != null ? !country.equals(that.country) : that.country != null )
        {
            return false;
        }
        return operator != null ? operator.equals(that.operator) : that.operator == null;

    }

    @Override
    public int hashCode()
    {
        // Uses exactly the fields equals compares, so equal objects get equal hash codes.
        int result = getMsisdn() != null ? getMsisdn().hashCode() : 0;
        result = 31 * result + (country != null ? country.hashCode() : 0);
        result = 31 * result + (operator != null ? operator.hashCode() : 0);
        result = 31 * result + mcc;
        result = 31 * result + mnc;
        return result;
    }

    /**
     * Numbers starting with "49" get that prefix replaced by "0", and all other numbers get "00"
     * put in front. For example, "49301234" becomes "0301234", "431234" becomes "00431234", and an
     * empty or null number gives null.
     */
    private String getUnifiedMsisdn(String msisdn)
    {
        if( StringUtils.isEmpty(msisdn))
        {
            return null;
        }
        else if( msisdn.startsWith("49") )
        {
            // replaceFirst hits the leading "49" because startsWith has just confirmed it is
            // there.
            return msisdn.replaceFirst("49", "0");
        }
        return "00" + msisdn;
    }

    /**
     * Value holder read only by the private constructor, which copies its fields and unifies the
     * number on the way.
     */
    public static final class InfoData
    {
        private String msisdn;
        private String country;
        private String operator;
        private int mcc;
        private int mnc;
    }
}
