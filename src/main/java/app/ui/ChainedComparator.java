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
    public final /* synthetic */ int kind;
    public final /* synthetic */ Object target;

    public /* synthetic */ ChainedComparator(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public final int compare(Object l0, Object l1) {
        switch (this.kind) {
            case 0:
                ChainedComparator previous = (ChainedComparator) this.target;
                int result = previous.compare(l0, l1);
                if (result != 0) {
                    return result;
                }
                SwitchTarget wrapper1 = (SwitchTarget) l0;
                SwitchTarget wrapper2 = (SwitchTarget) l1;
                String name1 = wrapper1.desktop.name;
                Locale locale = Locale.ROOT;
                String nameLower1 = name1.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(nameLower1, "toLowerCase(...)");
                String name2 = wrapper2.desktop.name.toLowerCase(locale);
                Intrinsics.checkNotNullExpressionValue(name2, "toLowerCase(...)");
                return ComparisonsKt.compareValues(nameLower1, name2);
            case 1:
                BaseComparator base = (BaseComparator) this.target;
                int baseRes = base.compare(l0, l1);
                if (baseRes != 0) {
                    return baseRes;
                }
                SwitchTarget first = (SwitchTarget) l0;
                SwitchTarget second = (SwitchTarget) l1;
                return ComparisonsKt.compareValues(Boolean.valueOf(second.discovered), Boolean.valueOf(first.discovered));
            default:
            case 2:
                BaseComparator baseByHost = (BaseComparator) this.target;
                int baseRes2 = baseByHost.compare(l0, l1);
                if (baseRes2 != 0) {
                    return baseRes2;
                }
                NearbyDesktop desktop1 = (NearbyDesktop) l0;
                Object host1;
                try {
                    host1 = new URI(desktop1.url).getHost();
                } catch (Throwable e) {
                    host1 = ResultKt.createFailure(e);
                }
                if (host1 instanceof Result.Failure) host1 = null;
                String hostName1 = (String) host1;
                Integer hostNumber1 = DiscoveryProtocol.hostSortKey(hostName1 == null ? "" : hostName1);
                NearbyDesktop desktop2 = (NearbyDesktop) l1;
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
