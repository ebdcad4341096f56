package de.norlalin.htd.android.lib.navigation.model;

import java.io.Serializable;

/**
 * The purchase a login hands on to the payment screen that follows it.
 */
public final class NavigationModel implements Serializable {

    private final String currency;
    private final String price;
    private final String ticket;

    public NavigationModel(String currency, String price, String ticket, String pin) {
        this.currency = currency;
        this.price = price;
        this.ticket = ticket;
    }

    public String getCurrency() {
        return currency;
    }

    public String getPrice() {
        return price;
    }

    public String getTicket() {
        return ticket;
    }
}
