/*
 * A comparator whose mode decides what type it sorts. Mode 0 orders SwitchTargets by the active
 * field in reverse. Modes 1 and 2 order credentials and nearby desktops by lowercased name. Mode 3
 * places preferred desktops after the others. Any other mode orders URL strings by a host sort
 * key. Passing objects that do not match the mode throws ClassCastException.
 */
package app.ui;

import com.ralvovan.controlpad.TrustedDesktopCredential;

import animation.DiscoveryProtocol;
import kotlin.Result.Failure;
import kotlin.ResultKt;
import kotlin.comparisons.ComparisonsKt;
import java.net.URI;
import java.util.Comparator;
import java.util.Locale;
import kotlin.jvm.internal.Intrinsics;

public final class SortComparator implements BaseComparator {
    public final int mode;

    public SortComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object left, Object right) {
        String leftHostName;
        String rightHostName;
        String rightName;
        switch (this.mode) {
            case 0:
                // right goes first here, unlike the other modes, which reverses this order.
                return ComparisonsKt.compareValues(((SwitchTarget) right).active, ((SwitchTarget) left).active);
            case 1:
                // Lowercasing with Locale.ROOT keeps the order the same on every device locale, so
                // a Turkish locale, for example, cannot change how "I" lowercases.
                String leftCredentialName = ((TrustedDesktopCredential) left).getName().toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(leftCredentialName, "toLowerCase(...)");
                TrustedDesktopCredential trustedDesktopCredential = (TrustedDesktopCredential) right;
                rightName = trustedDesktopCredential.getName().toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(rightName, "toLowerCase(...)");
                return ComparisonsKt.compareValues(leftCredentialName, rightName);
            case 2:
                String leftDesktopName = ((NearbyDesktop) left).name.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(leftDesktopName, "toLowerCase(...)");
                NearbyDesktop nearbyDesktop = (NearbyDesktop) right;
                rightName = nearbyDesktop.name.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(rightName, "toLowerCase(...)");
                return ComparisonsKt.compareValues(leftDesktopName, rightName);
            case 3:
                Integer zero = 0;
                Integer one = 1;
                // Preferred maps to 1 and the rest to 0, compared in ascending order: for
                // [preferred, plain], plain sorts first.
                return ComparisonsKt.compareValues(DiscoveryProtocol.isPreferred((NearbyDesktop) left) ? one : zero, DiscoveryProtocol.isPreferred((NearbyDesktop) right) ? one : zero);
            default:
                String firstUrl = (String) left;
                Object leftHost;
                try {
                    leftHost = new URI(firstUrl).getHost();
                } catch (Throwable th) {
                    leftHost = ResultKt.createFailure(th);
                }
                if (leftHost instanceof Failure) {
                    leftHost = null;
                }
                // A null host, whether from a failed parse or from a URI with no host such as
                // "mailto:x", becomes "" before hostSortKey is called.
                leftHostName = (String) leftHost;
                if (leftHostName == null) {
                    leftHostName = "";
                }
                Integer leftKey = DiscoveryProtocol.hostSortKey(leftHostName);
                String secondUrl = (String) right;
                Object rightHost;
                try {
                    rightHost = new URI(secondUrl).getHost();
                } catch (Throwable th2) {
                    rightHost = ResultKt.createFailure(th2);
                }
                // The right side follows the same rule in one step: a failure or null host becomes
                // "".
                rightHostName = (String) (rightHost instanceof Failure ? null : rightHost);
                return ComparisonsKt.compareValues(leftKey, DiscoveryProtocol.hostSortKey(rightHostName != null ? rightHostName : ""));
        }
    }
}
