package de.norlalin.htd.android.lib.adapter;

import android.content.Context;

import de.norlalin.htd.android.lib.model.NetworkInfo;

/**
 * The device's part of a registration request: its network info (mcc, mnc and, where the network
 * reported them, number, country and operator) as a {@code <network .../>} element.
 */
public final class RegisterPayloadProvider {

    private static final RegisterPayloadProvider INSTANCE = new RegisterPayloadProvider();

    private RegisterPayloadProvider() {
    }

    public static RegisterPayloadProvider getInstance() {
        return INSTANCE;
    }

    public String getPayload(Context context) {
        return new NetworkInfo(context.getResources()).toString();
    }
}
