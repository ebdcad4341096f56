/*
 * Decides whether an entered PIN is acceptable.
 */
package de.norlalin.htd.android.lib.callback;

public interface PinValidator {
    boolean isValid(String pin);
}
