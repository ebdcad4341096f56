/*
 * Holds the input values of the price-level inquiry. Callers fill the client id, destination
 * place, start and destination stop, start place text and price level through the setters, and the
 * getters return every field.
 */
package de.norlalin.htd.android.lib.pauswahl.obj;

/**
 * Input of the price-level inquiry (generic.PreisstufenAuskunftProzess), named after the
 * &lt;inf&gt; elements AuskunftResponseHandler.buildRequestString writes. Fields without a setter
 * keep their defaults (not sent).
 */
public class SelectionRequest
{
	private int clientId;
	private boolean useOrtHst;
	private String ortVon;
	private String ortNach;
	private String hstVon;
	private String hstNach;
	private String rqp;
	private String ortVonText;
	private String datumZeitFrueher;
	private String datumZeitSpaeter;
	private boolean ersteFahrt;
	private boolean letzteFahrt;
	/**
	 * Starts at -1, so an unset price level is distinguishable from an explicit 0.
	 */
	private int preisstufe = -1;

	public int getClientId() { return clientId; }
	public void setClientId(int clientId) { this.clientId = clientId; }
	public boolean useOrtHst() { return useOrtHst; }
	public String getOrtVon() { return ortVon; }
	public String getOrtNach() { return ortNach; }
	public void setOrtNach(String ortNach) { this.ortNach = ortNach; }
	public String getHstVon() { return hstVon; }
	public void setHstVon(String hstVon) { this.hstVon = hstVon; }
	public String getHstNach() { return hstNach; }
	public void setHstNach(String hstNach) { this.hstNach = hstNach; }
	public String getRqp() { return rqp; }
	public String getOrtVonText() { return ortVonText; }
	public void setOrtVonText(String ortVonText) { this.ortVonText = ortVonText; }
	public String getDatumZeitFrueher() { return datumZeitFrueher; }
	public String getDatumZeitSpaeter() { return datumZeitSpaeter; }
	public boolean isErsteFahrt() { return ersteFahrt; }
	public boolean isLetzteFahrt() { return letzteFahrt; }
	public int getPreisstufe() { return preisstufe; }
	public void setPreisstufe(int preisstufe) { this.preisstufe = preisstufe; }
}
