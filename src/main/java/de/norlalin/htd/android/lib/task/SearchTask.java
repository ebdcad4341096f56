/*
 * Builds a place-resolution request from the typed point and the region, posts it, and takes the
 * first resolvePointResponse element of the reply. XmlUtil maps that element to candidate points,
 * and onPostExecute passes them to the callback. The execute parameters are never read; all input
 * comes through the constructor.
 */
package de.norlalin.htd.android.lib.task;

import android.os.AsyncTask;

import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.hsm.ausknft.AusknftProzessRequest;
import de.norlalin.htd.android.lib.network.HttpSender;
import de.norlalin.htd.android.lib.network.MserviceRequest;
import de.norlalin.htd.android.lib.xml.resolvepoint.ResolvePointResponse;
import de.norlalin.htd.android.lib.xml.util.XmlUtil;

import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stop autocomplete: sends the typed place (and stop) as "generic.ResolvePointProzess" and hands
 * the candidates of the resolvePointResponse to the callback on the UI thread. A sticky search
 * lists departure points (usage 1).
 */
public class SearchTask extends AsyncTask<String, Void, Vector<Point>> {

	private final SearchResultCallback callback;
	private final boolean sticky;
	private final Point input;
	private final int kvp;
	private final int asv;

	public SearchTask(SearchResultCallback callback, boolean sticky, Point input, int kvp, int asv) {
		this.callback = callback;
		this.sticky = sticky;
		this.input = input;
		this.kvp = kvp;
		this.asv = asv;
	}

	@Override
	protected Vector<Point> doInBackground(String... params) {
		AusknftProzessRequest.AusknftProzessRequestBuilder request = new AusknftProzessRequest.AusknftProzessRequestBuilder()
				.setRqp("ort").setOrgId(kvp).setOrtVon(input.getOrtText()).setHstVon(input.getPoint()).setVonTyp(input.getTyp());
		// An asv of 0 means none, and the request then goes without that field.
		if (asv != 0)
			request.setAuskunftsSystemVerantwortlicher(asv);
		Vector<Point> result = new Vector<Point>();
		Element response = HttpSender.sendXml(new MserviceRequest("generic.ResolvePointProzess", request.build().toString(), null, null, null, false));
		// A null reply, or one without a resolvePointResponse element, leaves result empty, so the
		// callback still gets a list.
		NodeList nodes = response == null ? null : response.getElementsByTagName("resolvePointResponse");
		if (nodes != null && nodes.getLength() > 0) {
			ResolvePointResponse points = (ResolvePointResponse) XmlUtil.fromNode(ResolvePointResponse.class, nodes.item(0));
			// A null mapping also leaves result empty.
			if (points != null)
				result.addAll(points.getPointList(sticky));
		}
		return result;
	}

	@Override
	protected void onPostExecute(Vector<Point> result) {
		// Runs on the UI thread, so the callback may update views directly.
		callback.onSearchResults(result);
	}
}
