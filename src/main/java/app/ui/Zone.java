/*
 * Immutable touch zone pairing a label and key with a RectF and a DeckZone style. Equality and
 * hashing cover these four fields, and the string form adds a fixed color of -1.
 */
package app.ui;

import android.graphics.RectF;

public final class Zone {
    public final String label;
    public final String key;
    public final RectF rect;
    public final DeckZone style;

    public Zone(String label, String key, RectF rect, DeckZone style) {
        this.label = label;
        this.key = key;
        this.rect = rect;
        this.style = style;
    }

    @Override 
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Zone)) {
            return false;
        }
        Zone zone = (Zone) other;
        if (!this.label.equals(zone.label)) {
            return false;
        }
        if (!this.key.equals(zone.key)) {
            return false;
        }
        // RectF.equals compares the four coordinates, so two separate rectangles with the same
        // bounds are equal.
        if (!this.rect.equals(zone.rect)) {
            return false;
        }
        return this.style == zone.style;
    }

    @Override 
    public int hashCode() {
        // The hash starts from the label and mixes in the key through StringMixer.hashMix. Rect
        // and then style follow, each step multiplied by 31.
        int hashMix = StringMixer.hashMix(this.key, this.label.hashCode() * 31, 31);
        RectF rectF = this.rect;
        int hashCode = (rectF.hashCode() + hashMix) * 31;
        // The color is fixed at -1.
        return (this.style.hashCode() + hashCode) * 31 - 1;
    }

    @Override 
    public String toString() {
        return "Zone(label=" + this.label + ", key=" + this.key + ", rect=" + this.rect + ", style=" + this.style + ", color=-1)";
    }
}
