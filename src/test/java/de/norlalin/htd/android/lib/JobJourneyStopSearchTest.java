package de.norlalin.htd.android.lib;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 26: the stop input's autocomplete (SearchTask, generic.ResolvePointProzess) and the resolution of a picked
 * place (generic.AuskunftProzess), on the journey planner's destination.
 */
public class JobJourneyStopSearchTest extends JobJourneySupport {

	@Before
	public void openStartInput() throws Exception {
		startApp();
		open(R.id.btn_auskunft_vba);
		click(R.id.vba_destination_edittext);
	}

	@Test
	public void typedWordsListMatchingStopsAndAPlaceWithOneStopMovesOn() throws Exception {
		assertEquals(1, search("Lind Sch"));
		assertTrue(view(R.id.point_list_error_message).getVisibility() != android.view.View.VISIBLE);
		assertEquals(2, search("Stein"));
		// the place's one stop becomes the destination (not the start)
		clickText("Steinfeld ");
		assertEquals("Steinfeld Schulzentrum", text(R.id.vba_destination_edittext));
		assertEquals("", text(R.id.vba_start_edittext));
	}

	@Test
	public void emptyFieldAndNoMatchAreShown() throws Exception {
		assertEquals(0, search("Xyz"));
		assertEquals(android.view.View.VISIBLE, view(R.id.point_list_error_message).getVisibility());
		type(R.id.inputOrt, "");
		click(R.id.btn_OA_Weiter);
		assertEquals(host.getString(R.string.err_feld_leer), ShadowToast.getTextOfLatestToast());
	}
}
