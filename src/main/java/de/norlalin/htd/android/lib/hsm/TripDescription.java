/*
 * Immutable trip text built through TripDescriptionBuilder, in the form "from <A> to <B>". Each
 * side is the name plus ", place" when a place is set. An empty name falls back to the fallback
 * text, and each side is cut to 43 characters. Unset builder fields stay null, and
 * TextUtils.isEmpty treats them as empty.
 */
package de.norlalin.htd.android.lib.hsm;

import android.support.annotation.NonNull;
import android.text.TextUtils;

public final class TripDescription {

  private final String fromName;
  private final String fromPlace;
  private final String toName;
  private final String toPlace;
  private final String fromFallback;
  private final String toFallback;

  private TripDescription(TripDescriptionBuilder builder) {
    fromName = builder.fromName;
    fromPlace = builder.fromPlace;
    toName = builder.toName;
    toPlace = builder.toPlace;
    fromFallback = builder.fromFallback;
    toFallback = builder.toFallback;
  }

  public String describe() {
    // For example, fromName "Central" with place "Town" and toFallback "Stop 5" give "from
    // <Central, Town> to <Stop 5>". With neither name nor fallback set, both sides are empty,
    // giving "from <> to <>".
    final String description = String.format("from <%1$s> to <%2$s>", fromText(), toText());
    return description;
  }

  private String toText() {
    String text = "";
    // The place suffix only accompanies a name; a fallback is shown without it.
    if (!TextUtils.isEmpty(toName)) {
      text = toName + toPlaceSuffix();
    } else if (!TextUtils.isEmpty(toFallback)) {
      text = toFallback;
    }
    return truncate(text);
  }

  private String fromText() {
    String text = "";
    if (!TextUtils.isEmpty(fromName)) {
      text = fromName + fromPlaceSuffix();
    } else if (!TextUtils.isEmpty(fromFallback)) {
      text = fromFallback;
    }
    return truncate(text);
  }

  @NonNull
  private String fromPlaceSuffix() {
    return TextUtils.isEmpty(fromPlace) ? "" : ", " + fromPlace;
  }

  @NonNull
  private String toPlaceSuffix() {
    return TextUtils.isEmpty(toPlace) ? "" : ", " + toPlace;
  }

  @NonNull
  private String truncate(String text) {
    // Keeps at most the first 43 characters, so a 50-character text becomes 43 and one of exactly
    // 43 is unchanged. The cut comes after the place suffix, so a long place can be cut off.
    text = text.length() >= 43 ? text.substring(0, 43) : text;
    return text;
  }


  /**
   * Setters return the builder for chaining. build copies the current values, so later setter
   * calls do not change an already built TripDescription.
   */
  public static final class TripDescriptionBuilder {
    private String fromName;
    private String fromPlace;
    private String toName;
    private String toPlace;
    private String fromFallback;
    private String toFallback;


    public TripDescriptionBuilder() {
    }

    public TripDescriptionBuilder setFromName(String fromName) {
      this.fromName = fromName;
      return this;
    }

    public TripDescriptionBuilder setFromPlace(String fromPlace) {
      this.fromPlace = fromPlace;
      return this;
    }

    public TripDescriptionBuilder setToName(String toName) {
      this.toName = toName;
      return this;
    }

    public TripDescriptionBuilder setToPlace(String toPlace) {
      this.toPlace = toPlace;
      return this;
    }

    public TripDescriptionBuilder setFromFallback(String fromFallback) {
      this.fromFallback = fromFallback;
      return this;
    }

    public TripDescriptionBuilder setToFallback(String toFallback) {
      this.toFallback = toFallback;
      return this;
    }

    public TripDescription build() {
      return new TripDescription(this);
    }
  }
}
