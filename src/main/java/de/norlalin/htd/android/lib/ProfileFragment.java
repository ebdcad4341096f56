package de.norlalin.htd.android.lib;

import android.os.Bundle;

import de.norlalin.htd.android.lib.api.ServerUrls;

/**
 * The user's profile page of the abo portal (start function 7).
 */
public class ProfileFragment extends NightTimetableFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleText(getString(R.string.login_title_profile));
		setUrl(ServerUrls.AboUrls.getProfileUrl());
	}

	@Override
	protected String getScreenName() {
		return "Profile";
	}
}
