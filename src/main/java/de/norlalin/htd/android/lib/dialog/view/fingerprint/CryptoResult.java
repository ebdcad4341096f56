/*
 * Pairs a fingerprint CryptoObject with an int purpose; both are fixed by the constructor, and the
 * two getters return them unchanged.
 */
package de.norlalin.htd.android.lib.dialog.view.fingerprint;

import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

public final class CryptoResult {

    private final FingerprintManagerCompat.CryptoObject cryptoObject;

    private final int purpose;

    public CryptoResult(final FingerprintManagerCompat.CryptoObject cryptoObject, final int purpose) {
        this.cryptoObject = cryptoObject;
        this.purpose = purpose;
    }

    public FingerprintManagerCompat.CryptoObject getCryptoObject() {
        return cryptoObject;
    }

    public int getPurpose() {
        return purpose;
    }
}
