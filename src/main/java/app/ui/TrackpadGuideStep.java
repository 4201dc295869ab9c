/*
 * An immutable title and body pair. equals accepts null fields, while hashCode needs both fields
 * non-null.
 */
package app.ui;

import kotlin.jvm.internal.Intrinsics;

public final class TrackpadGuideStep {
    public final String title;
    public final String body;

    public TrackpadGuideStep(String title, String body) {
        this.title = title;
        this.body = body;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TrackpadGuideStep)) {
            return false;
        }
        TrackpadGuideStep trackpadGuideStep = (TrackpadGuideStep) obj;
        if (!Intrinsics.areEqual(this.title, trackpadGuideStep.title)) {
            return false;
        }
        return Intrinsics.areEqual(this.body, trackpadGuideStep.body);
    }

    public int hashCode() {
        // The result is title hash × 31 plus body hash. A null title or body throws
        // NullPointerException here.
        return this.body.hashCode() + (this.title.hashCode() * 31);
    }

    public String toString() {
        return "TrackpadGuideStep(title=" + this.title + ", body=" + this.body + ")";
    }
}
