/*
 * Handles network service discovery callbacks for one discovery generation, and acts on the shared
 * ServiceDiscovery state only while isCurrent accepts this listener and its generation. Found
 * services whose type starts with the control pad TCP type are queued once per name and handed to
 * resolveNext. Lost services are purged from the resolved services, the pending queue and the
 * seen-name set before publishServices runs. A successful start marks the state RUNNING unless it
 * is STOPPING, while stop and failure callbacks go to resetIfCurrent.
 */
package app.ui;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.util.Iterator;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.Set;

import kotlin.collections.ArrayDeque;
import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

// Callbacks are ignored once a newer discovery generation has replaced this listener.
public final class ServiceDiscoveryListener implements NsdManager.DiscoveryListener {
    public final ServiceDiscovery discovery;
    /**
     * Generation captured at construction, passed with this instance to isCurrent on every
     * callback.
     */
    public final int generation;

    public ServiceDiscoveryListener(ServiceDiscovery discovery, int generation) {
        this.discovery = discovery;
        this.generation = generation;
    }

    @Override
    public final void onDiscoveryStarted(String type) {
        int generation = this.generation;
        ServiceDiscovery discovery = this.discovery;
        // A start that arrives while the state is STOPPING leaves that state in place instead of
        // switching to RUNNING.
        if (discovery.isCurrent(this, generation) && discovery.state != StreamState.STOPPING) {
            discovery.state = StreamState.RUNNING;
        }
    }

    @Override
    public final void onDiscoveryStopped(String type) {
        discovery.resetIfCurrent(this, generation);
    }

    @Override
    public final void onServiceFound(NsdServiceInfo service) {
        ServiceDiscovery discovery = this.discovery;
        int generation = this.generation;
        if (discovery.isCurrent(this, generation)) {
            String serviceTypeValue = service.getServiceType();
            // The prefix match is case-sensitive, so any service whose type lacks this prefix is
            // skipped.
            if (StringsKt.startsWith(serviceTypeValue, "_controlpad._tcp", false)) {
                Set queuedNames = discovery.queuedNames;
                String serviceNameValue = service.getServiceName();
                // queuedNames works as a seen set, so a name is queued only the first time.
                // resolveNext still runs for duplicates.
                if (queuedNames.add(serviceNameValue)) {
                    discovery.pendingServices.addLast(service);
                }
                discovery.resolveNext(generation);
            }
        }
    }

    @Override
    public final void onServiceLost(NsdServiceInfo service) {
        int generation = this.generation;
        ServiceDiscovery discovery = this.discovery;
        if (!discovery.isCurrent(this, generation)) {
            return;
        }
        // Removed from the resolved services, the pending queue and queuedNames, so the name can
        // be queued again if found later.
        discovery.services.remove(service.getServiceName());
        ArrayDeque pendingServices = discovery.pendingServices;
        // Drop every queued entry with the lost service's name.
        if (!((Object) pendingServices instanceof RandomAccess)) {
            Iterator iterator = pendingServices.iterator();
            while (iterator.hasNext()) {
                NsdServiceInfo info = (NsdServiceInfo) iterator.next();
                if (Objects.equals(info.getServiceName(), service.getServiceName())) {
                    iterator.remove();
                }
            }
        } else {
            int lastIndex = CollectionsKt.getLastIndex(pendingServices);
            int keptCount = 0;
            if (lastIndex >= 0) {
                // Compaction keeps order by copying each kept entry down to index keptCount; for
                // names A, B, A with A lost, B moves to index 0 and keptCount ends at 1.
                for (int index = 0; index <= lastIndex; index++) {
                    Object item = pendingServices.get(index);
                    NsdServiceInfo info = (NsdServiceInfo) item;
                    if (!Objects.equals(info.getServiceName(), service.getServiceName())) {
                        if (keptCount != index) {
                            pendingServices.set(keptCount, item);
                        }
                        keptCount++;
                    }
                }
            }
            if (keptCount < pendingServices.size()) {
                // Slots from keptCount onward hold leftover copies after compaction, and removing
                // them from the end keeps the lower indices valid.
                for (int index = CollectionsKt.getLastIndex(pendingServices); index >= keptCount; index--) {
                    pendingServices.removeAt(index);
                }
            }
        }
        discovery.queuedNames.remove(service.getServiceName());
        // Runs only after all three structures have dropped the lost name.
        discovery.publishServices();
    }

    @Override
    public final void onStartDiscoveryFailed(String type, int errorCode) {
        // Handled the same way as onDiscoveryStopped.
        discovery.resetIfCurrent(this, generation);
    }

    @Override
    public final void onStopDiscoveryFailed(String type, int errorCode) {
        discovery.resetIfCurrent(this, generation);
    }
}
