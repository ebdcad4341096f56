/*
 * Reads a configuration node's children into ordered maps of km types, control questions and
 * countries, a list of ticket types, and two URLs plus an abbreviation. The constructor delegates
 * to load, which can be called again later to reload. A null node makes load parse a built-in
 * default configuration string instead.
 */
package de.norlalin.htd.android.lib.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import de.norlalin.htd.android.lib.network.XmlParser;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Diese Klasse enthält die Konfiguration der KVP.
 */
public class KvpConfig {
    /**
     * LinkedHashMap keeps the entries in XML document order.
     */
    private Map<String, String> kmTypes = new LinkedHashMap<String, String>();
    private Map<String, String> controlQuestions = new LinkedHashMap<String, String>();
    private Map<String, String> countries = new LinkedHashMap<String, String>();
    private Vector<String> ticketTypes = new Vector<String>();
    private String agbUrl = "";
    private String dsUrl = "";
    private String abbreviation = "";

    public KvpConfig(Node conf) {
        load(conf);
    }

    /**
     * Returns the internal map itself, so changes a caller makes to it alter this configuration.
     */
    public Map<String, String> getKmTypes() {
        return kmTypes;
    }

    public Map<String, String> getCountries() {
        return countries;
    }

    public Vector<String> getTicketTypes() {
        return ticketTypes;
    }

    public void load(Node conf) {
        // countries and abbreviation are not reset here, so a second load merges new countries
        // into the old ones and keeps the previous abbreviation when no abbr element is present.
        kmTypes.clear();
        controlQuestions.clear();
        ticketTypes.clear();
        agbUrl = "";
        dsUrl = "";

        NodeList config;
        if (conf == null) {
            final String defConfigStr = "<kvpConfig><mode>0</mode><kmTypen><KM_DPA/><KM_REISEPASS/><KM_KREDITKARTE/><KM_EC/></kmTypen><bezTypen><BEZ_LEV/><BEZ_CREDITCARD/><BEZ_PREPAID/></bezTypen><agb>http://www.mobile-tickets.example/portals/web/x/operator/agb.html</agb><ds>http://www.transit-operator.example/de/Startseite/Interaktiv/Impressum#datenschutz</ds></kvpConfig>";
            // The built-in default has no kontrollFragen, countryList or abbr elements, so those
            // stay as they were.
            config = XmlParser.parse(defConfigStr).getChildNodes();
        } else {
            config = conf.getChildNodes();
        }
        // Children are matched by tag name; others, such as mode, are ignored.
        for (int i = 0; i < config.getLength(); i++) {
            if (config.item(i).getNodeName().equals("kmTypen")) {
                kmTypes.putAll(parseEntries(config.item(i).getChildNodes()));
            } else if (config.item(i).getNodeName().equals("kontrollFragen")) {
                controlQuestions.putAll(parseEntries(config.item(i).getChildNodes()));
            } else if (config.item(i).getNodeName().equals("countryList")) {
                countries.putAll(parseEntries(config.item(i).getChildNodes()));
            } else if (config.item(i).getNodeName().equals("bezTypen")) {
                // Here each child element's tag name is itself the ticket type: <BEZ_LEV/> adds
                // "BEZ_LEV". Whitespace and text nodes are skipped by the ELEMENT_NODE check.
                NodeList types = config.item(i).getChildNodes();
                for (int j = 0; j < types.getLength(); j++) {
                    if (types.item(j).getNodeType() == Node.ELEMENT_NODE) {
                        ticketTypes.add(types.item(j).getNodeName());
                    }
                }
            } else if (config.item(i).getNodeName().equals("agb")) {
                // Takes the value of the first child node, which is the text inside the agb
                // element.
                agbUrl = config.item(i).getChildNodes().item(0).getNodeValue();
            } else if (config.item(i).getNodeName().equals("ds")) {
                dsUrl = config.item(i).getChildNodes().item(0).getNodeValue();
            } else if (config.item(i).getNodeName().equals("abbr")) {
                abbreviation = config.item(i).getChildNodes().item(0).getNodeValue();
            }
        }
    }

    /**
     * Maps each element child's tag name to its displayName attribute when the element has any
     * attributes, and otherwise to the tag name itself. For example, <KM_DPA/> gives
     * KM_DPA→KM_DPA, and <KM_EC displayName="Card"/> gives KM_EC→Card. A repeated tag overwrites
     * the earlier value but keeps its original position.
     */
    public Map<String, String> parseEntries(NodeList list) {
        Map<String, String> entries = new LinkedHashMap<String, String>();
        for (int i = 0; i < list.getLength(); i++) {
            if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
                String key = list.item(i).getNodeName();
                if (list.item(i).getAttributes() != null &&
                        list.item(i).getAttributes().getLength() > 0) {

                    String value = list.item(i).getAttributes().getNamedItem("displayName").getNodeValue();
                    entries.put(key, value);
                } else {
                    entries.put(key, key);
                }
            }
        }
        return entries;
    }
}
