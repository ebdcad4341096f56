/*
 * Describes a downloadable file and derives its local file name and availability. getDisplayName
 * turns the stored base name into readable text. buildFileName appends a suffix taken from the
 * matching organisation's name in the database org list, followed by the extension. getFile
 * resolves that name through UiUtils. isAvailable goes through getFile on every call, so each
 * availability check reads the org list again, and it stores the result in available.
 */
package de.norlalin.htd.android.lib.client.dao;

import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.util.OrgListEntry;
import de.norlalin.htd.android.lib.util.UiUtils;
import de.norlalin.htd.android.lib.FragmentNavigator;

import java.io.File;
import java.util.Date;

public class DownloadFile {

    protected int number = 0;
    protected Date created = new Date();
    protected String baseName = "";
    protected String extension = "";
    protected int orgId = 0;
    protected boolean available = false;

    public DownloadFile() {
    }

    public int getNumber() {
        return number;
    }

    public String getBaseName(){
        return baseName;
    }

    public String getDisplayName() {
        String name = baseName;
        // zweistelliges Zahlenpräfix "NN_" entfernen
        if (name.length() > 2 && name.charAt(2) == '_') {
            try {
                Integer.parseInt(name.substring(0, 2));
                name = name.substring(3);
            } catch (NumberFormatException e) {
                // kein numerisches Präfix
            }
        }
        // Umlaut codes are replaced before underscores become spaces; otherwise "__ae" would turn
        // into blanks. For example, "01_Gr__uene_Linie" loses its prefix, becomes "Grüne_Linie",
        // then "Grüne Linie".
        name = name.replaceAll("__ae", "ä");
        name = name.replaceAll("__oe", "ö");
        name = name.replaceAll("__ue", "ü");
        name = name.replaceAll("__Ae", "Ä");
        name = name.replaceAll("__Oe", "Ö");
        name = name.replaceAll("__Ue", "Ü");
        name = name.replaceAll("__ss", "ß");
        name = name.replaceAll("_", " ").trim();
        return name;
    }

    public String getExtension() {
        return extension;
    }

    public Date getCreated() {
        return created;
    }

    public String buildFileName() {

        String orgName = "";
        // The last org whose id equals orgId wins. With no match orgName stays empty and the
        // result reads like "Grüne Linie .pdf".
        for (OrgListEntry o : DatabaseHelper.getInstance(FragmentNavigator.getAppContext()).getOrgList()) {
            orgName = (o.getOrgId() == orgId ? o.getName() : orgName);
        }
        // ab der ersten Klammer verwenden, ohne Schrägstriche
        int i = orgName.indexOf('(');
        if (i != -1) {
            orgName = orgName.substring(i).replace("/", "");
        }
        // Org "Verbund (Nord/Süd)" with extension "pdf" gives "Grüne Linie (NordSüd).pdf". A name
        // without "(" is used whole, with its slashes kept.
        return getDisplayName() + " " + orgName + "." + extension;
    }

    public boolean isAvailable(){
        File file = getFile();
        available = (file == null ? false : file.exists());
        return available;
    }

    public File getFile(){
        return UiUtils.getLocalFile(FragmentNavigator.getAppContext(), buildFileName());
    }
}
