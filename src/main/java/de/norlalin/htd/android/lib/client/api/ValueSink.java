/*
 * Receives key-value pairs, with a separate callback for text values.
 */
package de.norlalin.htd.android.lib.client.api;

public interface ValueSink<T> {

    void accept(String key, T value);
    void acceptText(String key, String value);
}
