/*
 * Lets the user pick a start for a stop query from the device location, on top of the shared
 * AuskunftFragment input screen. When a location arrives, it becomes the start point in the static
 * AuskunftResponseHandler and showFragment() opens the HsmParamsFragment that createResultFragment
 * supplies. A null location shows the no-GPS dialog instead. Clicks on any other view go to the
 * superclass.
 */
package de.norlalin.htd.android.lib.hsm;

import android.location.Location;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.ausk.AuskunftFragment;
import de.norlalin.htd.android.lib.ausk.ortsaufloesung.LocationResolution;
import de.norlalin.htd.android.lib.dbobj.Point;
import de.norlalin.htd.android.lib.dialog.DialogFactory;
import de.norlalin.htd.android.lib.location.LocationFetcher;
import de.norlalin.htd.android.lib.location.LocationRequester;

public class HsmInputFragment extends AuskunftFragment {

  @Override
  public Fragment createResultFragment() {
    return new HsmParamsFragment();
  }

  @Override
  public LocationResolution onFinished() {
    return LocationResolution.createDefault(getContext(), getString(R.string.menu_HSM));
  }
  
  @Override
  public void onClick(View v) {
    if(v.getId() == R.id.btnLocalize) {
      FragmentActivity activity = getActivity();
      // The host activity is cast to LocationRequester, so it must implement that interface. A
      // detached fragment with no activity ignores the tap.
      if (activity != null) {
        ((LocationRequester) activity).deliverLocation(new LocationFetcher.LocationListener() {
          @Override
          public void onLocationReceived(Location loc) {
            if(loc == null) {
              DialogFactory.ErrorDialogs.showNoGpsDialog(getActivity());
            } else {
              // The new start point joins the received location with the handler's current pv
              // value.
              AuskunftResponseHandler.setStart(new Point(loc, AuskunftResponseHandler.getPv()));
              showFragment();
            }
          }
        });
      }
    } else {
      super.onClick(v);
    }
  }

  @Override
  public String getScreenName() {
    return "HSMInput";
  }
}
