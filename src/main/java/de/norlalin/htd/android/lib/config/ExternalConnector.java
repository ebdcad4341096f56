/*
 * A serializable bag of values passed between another app and this one. The caller sets the start
 * function and its inputs, and the same object comes back with the result code and any answers.
 * Every field is plain state with a getter and a setter. Nothing is checked or derived here, so an
 * unset field reads as 0, false or null.
 */
package de.norlalin.htd.android.lib.config;

import java.io.Serializable;
import java.util.HashMap;

/**
 * What another app hands over with the intent extra EXTERNAL_CONNECTOR: the start function to run and
 * its arguments; the app returns it with the result (1 = done, 2 = failed) and any answer filled in.
 */
public class ExternalConnector implements Serializable {

    /**
     * Selects what the app does on start; its meaning is decided by the code that reads it.
     */
    private int startFunction;
    /**
     * Stays 0 until the app sets it, so an object without an answer can be told apart from one
     * that has one.
     */
    private int result;
    /**
     * Used as a number only; nothing here links it to the favourites map.
     */
    private int favorit;
    private int topseller;
    private int initialKvp;
    private String auskunftRequest;
    private String auskunftRequestID;
    private String webViewTitle;
    private String webViewUrl;
    private String navigateTo;
    private String ticketkaufResponse;
    private String msisdn;
    /**
     * Stored and returned as given; no encoding happens here.
     */
    private String pin;
    private boolean confirmTicket;
    /**
     * Any array the caller passes is kept as it is, without a length check.
     */
    private double[] geoCoordinate;
    /**
     * HashMap and its Integer and String contents are serializable, so the maps travel with the
     * object.
     */
    private HashMap<Integer, String> topsellers;
    private HashMap<Integer, String> favoriten;

    public int getStartFunction() {
        return startFunction;
    }

    public void setStartFunction(int startFunction) {
        this.startFunction = startFunction;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getFavorit() {
        return favorit;
    }

    public void setFavorit(int favorit) {
        this.favorit = favorit;
    }

    public int getTopseller() {
        return topseller;
    }

    public void setTopseller(int topseller) {
        this.topseller = topseller;
    }

    public int getInitialKvp() {
        return initialKvp;
    }

    public void setInitialKvp(int initialKvp) {
        this.initialKvp = initialKvp;
    }

    public String getAuskunftRequest() {
        return auskunftRequest;
    }

    public void setAuskunftRequest(String auskunftRequest) {
        this.auskunftRequest = auskunftRequest;
    }

    public String getAuskunftRequestID() {
        return auskunftRequestID;
    }

    public void setAuskunftRequestID(String auskunftRequestID) {
        this.auskunftRequestID = auskunftRequestID;
    }

    public String getWebViewTitle() {
        return webViewTitle;
    }

    public void setWebViewTitle(String webViewTitle) {
        this.webViewTitle = webViewTitle;
    }

    public String getWebViewUrl() {
        return webViewUrl;
    }

    public void setWebViewUrl(String webViewUrl) {
        this.webViewUrl = webViewUrl;
    }

    public String getNavigateTo() {
        return navigateTo;
    }

    public void setNavigateTo(String navigateTo) {
        this.navigateTo = navigateTo;
    }

    public String getTicketkaufResponse() {
        return ticketkaufResponse;
    }

    public void setTicketkaufResponse(String ticketkaufResponse) {
        this.ticketkaufResponse = ticketkaufResponse;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public boolean isConfirmTicket() {
        return confirmTicket;
    }

    public void setConfirmTicket(boolean confirmTicket) {
        this.confirmTicket = confirmTicket;
    }

    public double[] getGeoCoordinate() {
        // Returns the stored array itself, so changes to it also change this object.
        return geoCoordinate;
    }

    public void setGeoCoordinate(double[] geoCoordinate) {
        this.geoCoordinate = geoCoordinate;
    }

    public HashMap<Integer, String> getTopsellers() {
        // Returns the stored map itself; changes made by the caller show up in this object.
        return topsellers;
    }

    public void setTopsellers(HashMap<Integer, String> topsellers) {
        this.topsellers = topsellers;
    }

    public HashMap<Integer, String> getFavoriten() {
        // Like getTopsellers, this hands out the stored map without copying it.
        return favoriten;
    }

    public void setFavoriten(HashMap<Integer, String> favoriten) {
        this.favoriten = favoriten;
    }
}
