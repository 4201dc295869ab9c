package app.ui;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import kotlin.Result;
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
                    host1 = i0.n_2.o(e);
                }
                if (host1 instanceof Result.Failure) host1 = null;
                String hostName1 = (String) host1;
                Integer hostNumber1 = i0.n_2.q(hostName1 == null ? "" : hostName1);
                NearbyDesktop desktop2 = (NearbyDesktop) l1;
                Object host2;
                try {
                    host2 = new URI(desktop2.url).getHost();
                } catch (Throwable e) {
                    host2 = i0.n_2.o(e);
                }
                if (host2 instanceof Result.Failure) host2 = null;
                String hostName2 = (String) host2;
                return ComparisonsKt.compareValues(hostNumber1, i0.n_2.q(hostName2 != null ? hostName2 : ""));
            default:
                MaterialButton button1 = (MaterialButton) l0;
                MaterialButton button2 = (MaterialButton) l1;
                MaterialButtonToggleGroup group = (MaterialButtonToggleGroup) this.target;
                int result2 = Boolean.valueOf(button1.n).compareTo(Boolean.valueOf(button2.n));
                if (result2 != 0) {
                    return result2;
                }
                result2 = Boolean.valueOf(button1.isPressed()).compareTo(Boolean.valueOf(button2.isPressed()));
                if (result2 != 0) {
                    return result2;
                }
                return Integer.valueOf(group.indexOfChild(button1)).compareTo(Integer.valueOf(group.indexOfChild(button2)));
        }
    }
}
