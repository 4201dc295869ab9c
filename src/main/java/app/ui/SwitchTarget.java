/*
 * Value record pairing a NearbyDesktop with a TrustedDesktopCredential and active and discovered
 * flags, with equality and hashing over all four; ChainedComparator sorts these by desktop name
 * and puts discovered ones first.
 */
package app.ui;

import com.ralvovan.controlpad.TrustedDesktopCredential;

import kotlin.jvm.internal.Intrinsics;

public final class SwitchTarget {
    public final boolean active;
    public final TrustedDesktopCredential credential;
    public final boolean discovered;
    public final NearbyDesktop desktop;

    public SwitchTarget(NearbyDesktop desktop, TrustedDesktopCredential credential, boolean active, boolean discovered) {
        this.desktop = desktop;
        this.credential = credential;
        this.active = active;
        this.discovered = discovered;
    }

    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof SwitchTarget)) return false;
        SwitchTarget switchTarget = (SwitchTarget) obj;
        if (!Intrinsics.areEqual(this.desktop, switchTarget.desktop)) return false;
        if (!Intrinsics.areEqual(this.credential, switchTarget.credential)) return false;
        if (this.active != switchTarget.active) return false;
        return this.discovered == switchTarget.discovered;
    }

    public final int hashCode() {
        // Hash chain: desktop, then credential, then the two flags as 1231 or 1237, each step
        // multiplying by 31.
        return ((((this.credential.hashCode() + (this.desktop.hashCode() * 31)) * 31) + (this.active ? 1231 : 1237)) * 31) + (this.discovered ? 1231 : 1237);
    }

    public final String toString() {
        // Printed under the label ComputerSwitchTarget with the names isActive and isDiscovered.
        return "ComputerSwitchTarget(desktop=" + this.desktop + ", credential=" + this.credential + ", isActive=" + this.active + ", isDiscovered=" + this.discovered + ")";
    }
}
