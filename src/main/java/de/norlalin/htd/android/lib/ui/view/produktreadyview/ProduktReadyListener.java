package de.norlalin.htd.android.lib.ui.view.produktreadyview;

/**
 * Receives the product-ready view's clicks as action codes (0 buy, 1 favourite, 2 edit payment,
 * 3 login, 4 add payment method, 6 login, 7 registration, 8 payment info).
 */
public interface ProduktReadyListener {

    void onAction(int action);
}
