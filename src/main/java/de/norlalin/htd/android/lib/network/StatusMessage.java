/*
 * Immutable pair of a message and a numeric code; the code is 0 when only the message is given.
 */
package de.norlalin.htd.android.lib.network;

public class StatusMessage {

    private String message;
    private int code;

    public StatusMessage(String message, int code) {
        this.message = message;
        this.code = code;
    }

    public StatusMessage(String message) {
        this.message = message;
        this.code = 0;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }

}
