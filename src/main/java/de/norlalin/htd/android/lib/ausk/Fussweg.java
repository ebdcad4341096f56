/*
 * Presents a walking leg as a Vehicle. Both constructors set type code -1, the ausk_Fussweg label,
 * and empty line and direction; the copy constructor does so after super(vehicle), overriding
 * those four values.
 */
package de.norlalin.htd.android.lib.ausk;

import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.client.dao.Vehicle;

import org.simpleframework.xml.Root;

@Root(name = "fussweg", strict = false)
public class Fussweg extends Vehicle {

    public Fussweg() {
        typeCode = -1;
        typeText = FragmentNavigator.getAppContext().getString(R.string.ausk_Fussweg);
        line = "";
        direction = "";
    }

    public Fussweg(Vehicle vehicle) {
        super(vehicle);

        typeCode = -1;
        typeText = FragmentNavigator.getAppContext().getString(R.string.ausk_Fussweg);
        line = "";
        direction = "";
    }
}
