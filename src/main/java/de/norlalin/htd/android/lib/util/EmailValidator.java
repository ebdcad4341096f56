/*
 * Accepts an address that matches Android's email pattern once trimmed; null is rejected.
 */
package de.norlalin.htd.android.lib.util;

import android.util.Patterns;

public class EmailValidator {

    public boolean isValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }
}
