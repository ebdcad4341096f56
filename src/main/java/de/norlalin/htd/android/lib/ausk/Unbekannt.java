/*
 * Vehicle for the unbekannt element. Both constructors set type code -2 and the
 * msg_nicht_umsteigen label, the copy constructor after super(vehicle).
 */
package de.norlalin.htd.android.lib.ausk;

import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.client.dao.Vehicle;

public class Unbekannt extends Vehicle {

    public Unbekannt() {
        typeText = FragmentNavigator.getAppContext().getString(R.string.msg_nicht_umsteigen);
        typeCode = -2;
    }

    public Unbekannt(Vehicle vehicle) {
        super(vehicle);
        typeText = FragmentNavigator.getAppContext().getString(R.string.msg_nicht_umsteigen);
        typeCode = -2;
    }

}
