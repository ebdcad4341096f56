/*
 * Vehicle with a duration that stays 0 unless Teilstrecke.getVehicle creates one for a leg lacking
 * a vehicle element and sets whole minutes.
 */
package de.norlalin.htd.android.lib.ausk;

import de.norlalin.htd.android.lib.client.dao.Vehicle;

import org.simpleframework.xml.Root;

@Root(name = "fahrzeug", strict = false)
public class Fahrzeug extends Vehicle {

    protected int duration = 0;

    public Fahrzeug() {
        super();
    }

    private Fahrzeug(FahrzeugBuilder builder) {
        setDuration(builder.duration);
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public static final class FahrzeugBuilder extends Vehicle.Builder {
        private int duration;
    }
}
