/*
 * XML mapping of one route element with title, detail, via text and image, a pv string and
 * optional product parameters. Every element is optional, so most getters may return null. equals
 * and hashCode work over the same six getter values, so routes parsed from identical elements
 * match in sets and map keys.
 */
package de.norlalin.htd.android.lib.ausk;

import de.norlalin.htd.android.lib.ausk.produktParameter.ProduktParameter;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.xml.XmlEntity;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "route", strict = false)
public class Route extends XmlEntity {

    @Element(required = false, name = "title")
    protected String title;

    @Element(required = false, name = "detail")
    protected String detail;

    @Element(required = false, name = "vias")
    protected String vias;

    @Element(required = false, name = "viaImage")
    protected String viaImage;

    @Element(required = false, name = "pv")
    protected String pv;

    @SuppressWarnings("unused")
    @Element(required = false, name = "produktParameter")
    protected ProduktParameter prodParams = null;

    public Route() {
        // required by frame work
    }

    private Route(RouteBuilder routeBuilder) {
        title = routeBuilder.title;
        detail = routeBuilder.detail;
        vias = routeBuilder.vias;
        viaImage = routeBuilder.viaImage;
        pv = routeBuilder.pv;
        prodParams = routeBuilder.prodParams;
    }

    public String getDetail() {
        return detail;
    }

    public String getVias() {
        return vias;
    }

    public String getViaImage() {
        return viaImage;
    }

    public String getPv() {
        // An empty pv is normalized to "", and both equals and hashCode see this normalized value.
        if (StringUtils.isEmpty(pv)) {
            return "";
        }
        return pv;
    }

    public String getTitle() {
        return title;
    }

    public ProduktParameter getProdParams() {
        return prodParams;
    }

    @Override
    public boolean equals(Object o) {
        boolean isEqual;
        if (this == o) {
            isEqual = true;
        } else if (o != null && getClass() == o.getClass()) {
            Route route = (Route) o;
            // An exact class match is required, so a subclass instance never equals a plain Route
            // even with identical values. prodParams is compared with ProduktParameter's own
            // equals.
            isEqual = (getTitle() != null ? getTitle().equals(route.getTitle()) : route.getTitle() == null)
                    && (getDetail() != null ? getDetail().equals(route.getDetail()) : route.getDetail() == null)
                    && (getVias() != null ? getVias().equals(route.getVias()) : route.getVias() == null)
                    && (getViaImage() != null ? getViaImage().equals(route.getViaImage()) : route.getViaImage() == null)
                    && (getPv() != null ? getPv().equals(route.getPv()) : route.getPv() == null)
                    && (getProdParams() != null ? getProdParams().equals(route.getProdParams()) : route.getProdParams() == null);
        } else {
            isEqual = false;
        }
        return isEqual;
    }

    @Override
    public int hashCode() {
        // A 31-based fold over the same getters equals uses keeps the hashes of equal routes
        // identical. It relies on ProduktParameter.hashCode agreeing with its equals.
        int result = getTitle() != null ? getTitle().hashCode() : 0;
        result = 31 * result + (getDetail() != null ? getDetail().hashCode() : 0);
        result = 31 * result + (getVias() != null ? getVias().hashCode() : 0);
        result = 31 * result + (getViaImage() != null ? getViaImage().hashCode() : 0);
        result = 31 * result + (getPv() != null ? getPv().hashCode() : 0);
        result = 31 * result + (getProdParams() != null ? getProdParams().hashCode() : 0);
        return result;
    }

    public static final class RouteBuilder {
        private String title;
        private String detail;
        private String vias;
        private String viaImage;
        private String pv;
        private ProduktParameter prodParams;
    }
}
