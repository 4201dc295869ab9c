package app.ui;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/**
 * Value type for a discovered desktop; equals and hashCode both cover all four fields.
 * DesktopClient, RetryAction, RetryContinuation and the UDP search (TaskRunnable) name it
 * DesktopInfo; every instance is made as its subclass NearbyDesktop (hence abstract), which is
 * why equals and toString name NearbyDesktop.
 */
public abstract class DesktopInfo {
    public final List candidateUrls;
    public final String id;
    public final String name;
    public final String url;

    protected DesktopInfo(String id, String name, String url, List candidateUrls) {
        // Only id, name and url are checked for null; candidateUrls is stored unchecked.
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(url, "url");
        this.id = id;
        this.name = name;
        this.url = url;
        this.candidateUrls = candidateUrls;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NearbyDesktop)) {
            return false;
        }
        NearbyDesktop nearbyDesktop = (NearbyDesktop) obj;
        if (!Intrinsics.areEqual(this.id, nearbyDesktop.id) || !Intrinsics.areEqual(this.name, nearbyDesktop.name) || !Intrinsics.areEqual(this.url, nearbyDesktop.url) || !Intrinsics.areEqual(this.candidateUrls, nearbyDesktop.candidateUrls)) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Folds id, name, url and then candidateUrls with factor 31, the same fields equals
        // compares, so equal objects hash alike.
        return this.candidateUrls.hashCode() + StringMixer.hashMix(this.url, StringMixer.hashMix(this.name, this.id.hashCode() * 31, 31), 31);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "NearbyDesktop(id=" + this.id + ", name=" + this.name + ", url=" + this.url + ", candidateUrls=" + this.candidateUrls + ')';
    }
}
