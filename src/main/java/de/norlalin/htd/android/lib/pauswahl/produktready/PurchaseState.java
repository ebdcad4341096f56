/*
 * Saves and restores a purchase's uid and PIN under two fixed bundle keys, which fromBundle and
 * writeTo share, so a state written with writeTo reads back unchanged.
 */
package de.norlalin.htd.android.lib.pauswahl.produktready;

import android.os.Bundle;

/**
 * uid and PIN of a purchase in progress, kept across the fragment's recreation.
 */
public class PurchaseState {

    private String uid = "";
    private String pin = "";

    public static PurchaseState fromBundle(Bundle bundle) {
        PurchaseState state = new PurchaseState();
        // Missing keys read as empty strings, so a fresh bundle gives an empty state.
        state.uid = bundle.getString("purchase_uid", "");
        state.pin = bundle.getString("purchase_pin", "");
        return state;
    }

    public void writeTo(Bundle bundle) {
        bundle.putString("purchase_uid", uid);
        bundle.putString("purchase_pin", pin);
    }

    public String getUid() {
        return uid;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
