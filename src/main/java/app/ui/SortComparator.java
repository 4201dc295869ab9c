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

/**
 * mode picks the ordering. Any value above 3, and any negative value, compares URL strings by
 * host.
 */
public final class SortComparator implements BaseComparator {
    public final int mode;

    public SortComparator(int i) {
        this.mode = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        String lowerCase;
        String lowerCase2;
        String lowerCase3;
        // Each mode casts both arguments, so mixed element types throw ClassCastException.
        int i = this.mode;
        switch (i) {
            case 0:
                // obj2 goes first here, unlike the other modes, which reverses this order.
                return ComparisonsKt.compareValues(((SwitchTarget) obj2).active, ((SwitchTarget) obj).active);
            case 1:
                // Locale.ROOT keeps the case folding independent of the device language.
                String strLowercase = ((TrustedDesktopCredential) obj).getName().toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(strLowercase, "toLowerCase(...)");
                TrustedDesktopCredential trustedDesktopCredential = (TrustedDesktopCredential) obj2;
                lowerCase3 = trustedDesktopCredential.getName().toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase3, "toLowerCase(...)");
                return ComparisonsKt.compareValues(strLowercase, lowerCase3);
            case 2:
                String strLowercase2 = ((NearbyDesktop) obj).name.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(strLowercase2, "toLowerCase(...)");
                NearbyDesktop nearbyDesktop = (NearbyDesktop) obj2;
                lowerCase3 = nearbyDesktop.name.toLowerCase(Locale.ROOT);
                Intrinsics.checkNotNullExpressionValue(lowerCase3, "toLowerCase(...)");
                return ComparisonsKt.compareValues(strLowercase2, lowerCase3);
            case 3:
                Integer zero = 0;
                Integer one = 1;
                // Preferred desktops compare as 1 and all others as 0.
                return ComparisonsKt.compareValues(DiscoveryProtocol.isPreferred((NearbyDesktop) obj) ? one : zero, DiscoveryProtocol.isPreferred((NearbyDesktop) obj2) ? one : zero);
            default:
                String firstUrl = (String) obj;
                Object objO;
                try {
                    objO = new URI(firstUrl).getHost();
                } catch (Throwable th) {
                    objO = ResultKt.createFailure(th);
                }
                if (objO instanceof Failure) {
                    objO = null;
                }
                lowerCase = (String) objO;
                if (lowerCase == null) {
                    lowerCase = "";
                }
                Integer obj3 = DiscoveryProtocol.hostSortKey(lowerCase);
                String secondUrl = (String) obj2;
                Object obj4;
                try {
                    obj4 = new URI(secondUrl).getHost();
                } catch (Throwable th2) {
                    obj4 = ResultKt.createFailure(th2);
                }
                lowerCase2 = (String) (obj4 instanceof Failure ? null : obj4);
                return ComparisonsKt.compareValues(obj3, DiscoveryProtocol.hostSortKey(lowerCase2 != null ? lowerCase2 : ""));
        }
    }
}
