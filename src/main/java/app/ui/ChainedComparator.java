/*
 * Orders items by chaining a tie-breaker onto an earlier comparator chosen by kind. Kind 0 wraps
 * another ChainedComparator and breaks ties by SwitchTarget desktop name, kind 1 wraps a
 * BaseComparator and puts discovered SwitchTargets first, and any other kind wraps a
 * BaseComparator and compares NearbyDesktop entries by a host key from DiscoveryProtocol. The
 * wrapped comparator always decides first and only its 0 result reaches the tie-breaker, so kind 0
 * instances can nest into longer chains. target and the compared items must match the types each
 * kind casts to, or compare throws ClassCastException.
 */
package app.ui;

import animation.DiscoveryProtocol;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.Intrinsics;

import java.net.URI;
import java.util.Comparator;
import java.util.Locale;

public final class ChainedComparator implements Comparator {
    public final int kind;
    public final Object target;

    public ChainedComparator(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final int compare(Object a, Object b) {
        switch (this.kind) {
            case 0:
                ChainedComparator previous = (ChainedComparator) this.target;
                int result = previous.compare(a, b);
                if (result != 0) {
                    return result;
                }
                SwitchTarget wrapper1 = (SwitchTarget) a;
                SwitchTarget wrapper2 = (SwitchTarget) b;
                String name1 = wrapper1.desktop.name;
                // Lowercasing with Locale.ROOT makes the name order case-insensitive and
                // independent of the device locale; for example beta and Beta compare equal here.
                Locale locale = Locale.ROOT;
                String nameLower1 = name1.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(nameLower1, "toLowerCase(...)");
                String nameLower2 = wrapper2.desktop.name.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(nameLower2, "toLowerCase(...)");
                return ComparisonsKt.compareValues(nameLower1, nameLower2);
            case 1:
                BaseComparator base = (BaseComparator) this.target;
                int baseRes = base.compare(a, b);
                if (baseRes != 0) {
                    return baseRes;
                }
                SwitchTarget first = (SwitchTarget) a;
                SwitchTarget second = (SwitchTarget) b;
                // Arguments are swapped so true sorts before false: with first discovered and
                // second not, this compares false to true and returns a negative value.
                return ComparisonsKt.compareValues(Boolean.valueOf(second.discovered), Boolean.valueOf(first.discovered));
            default:
            case 2:
                BaseComparator baseByHost = (BaseComparator) this.target;
                int baseRes2 = baseByHost.compare(a, b);
                if (baseRes2 != 0) {
                    return baseRes2;
                }
                NearbyDesktop desktop1 = (NearbyDesktop) a;
                Object host1;
                try {
                    host1 = new URI(desktop1.url).getHost();
                } catch (Throwable e) {
                    host1 = ResultKt.createFailure(e);
                }
                // A URL that URI cannot parse, or one with no host part, yields null here and is
                // keyed as the empty string; the second desktop below gets the same treatment.
                if (host1 instanceof Result.Failure) host1 = null;
                String hostName1 = (String) host1;
                Integer hostNumber1 = DiscoveryProtocol.hostSortKey(hostName1 == null ? "" : hostName1);
                NearbyDesktop desktop2 = (NearbyDesktop) b;
                Object host2;
                try {
                    host2 = new URI(desktop2.url).getHost();
                } catch (Throwable e) {
                    host2 = ResultKt.createFailure(e);
                }
                if (host2 instanceof Result.Failure) host2 = null;
                String hostName2 = (String) host2;
                return ComparisonsKt.compareValues(hostNumber1, DiscoveryProtocol.hostSortKey(hostName2 != null ? hostName2 : ""));
        }
    }
}
