/*
 * Immutable value describing a camera capture request: lens position and optional lens id, frame
 * width and height, frame rate, rotation, a screen-saver flag and a list of modes. Equality
 * compares all eight fields, using Intrinsics.areEqual for the object ones. Hashing and the string
 * form cover the same fields in the same order.
 */
package app.ui;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class CameraCaptureSettings {
    public final int height;
    public final String lensId;
    public final List modes;
    public final String position;
    public final int rotation;
    public final boolean screenSaver;
    public final int fps;
    public final int width;

    public CameraCaptureSettings(String position, int width, int height, int fps, boolean screenSaver, int rotation, List modes, String lensId) {
        this.position = position;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.screenSaver = screenSaver;
        this.rotation = rotation;
        this.modes = modes;
        this.lensId = lensId;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CameraCaptureSettings)) {
            return false;
        }
        CameraCaptureSettings cameraCaptureSettings = (CameraCaptureSettings) other;
        if (!Intrinsics.areEqual(this.position, cameraCaptureSettings.position)) {
            return false;
        }
        if (this.width != cameraCaptureSettings.width) {
            return false;
        }
        if (this.height != cameraCaptureSettings.height) {
            return false;
        }
        if (this.fps != cameraCaptureSettings.fps) {
            return false;
        }
        if (this.screenSaver != cameraCaptureSettings.screenSaver) {
            return false;
        }
        if (this.rotation != cameraCaptureSettings.rotation) {
            return false;
        }
        // Intrinsics.areEqual on the two lists falls back to List.equals, so modes match element
        // by element in order, not by identity.
        if (!Intrinsics.areEqual(this.modes, cameraCaptureSettings.modes)) {
            return false;
        }
        return Intrinsics.areEqual(this.lensId, cameraCaptureSettings.lensId);
    }

    public final int hashCode() {
        // Fields are folded in declaration order with multiplier 31, and screenSaver adds 1231 or
        // 1237 as Boolean.hashCode does. position and modes are dereferenced directly here, so
        // both must be non-null when hashing.
        int hashCode = (((((((((this.position.hashCode() * 31) + this.width) * 31) + this.height) * 31) + this.fps) * 31) + (this.screenSaver ? 1231 : 1237)) * 31) + this.rotation;
        int hashCode2 = (this.modes.hashCode() + (hashCode * 31)) * 31;
        String str = this.lensId;
        // A null lensId adds 0, so two settings that differ only by a null versus absent lens
        // still hash the same way equals treats them.
        return hashCode2 + (str == null ? 0 : str.hashCode());
    }

    public final String toString() {
        return "CameraCaptureSettings(position=" + this.position + ", width=" + this.width + ", height=" + this.height + ", fps=" + this.fps + ", screenSaver=" + this.screenSaver + ", rotation=" + this.rotation + ", modes=" + this.modes + ", lensId=" + this.lensId + ')';
    }
}
