/*
 * Converts place texts to and from URL encoding with UTF-8 for request strings. Both directions
 * turn a null text into an empty string.
 */
package de.norlalin.htd.android.lib.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * URL encoding (UTF-8) of place texts in requests.
 */
public final class StringCodec {

    public static String encode(String text) {
        try {
            // A null text gives "" rather than a NullPointerException from URLEncoder, so an unset
            // place can be encoded directly.
            return text == null ? "" : URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this should not occur; it is rethrown
            // unchecked so callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    public static String decode(String text) {
        try {
            return text == null ? "" : URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
