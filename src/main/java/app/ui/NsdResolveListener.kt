package app.ui

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

/**
 * Resolves one service found by ServiceDiscovery's NSD search into a NearbyDesktop and hands the
 * queue on to the next service. Results for an older search generation are dropped.
 *
 * The desktop's TXT record may carry "id" and "name" (the same keys as its UDP discovery reply), so
 * both searches find one desktop under one id; without them the service name stands in.
 */
class NsdResolveListener(val discovery: ServiceDiscovery, val generation: Int) : NsdManager.ResolveListener {
    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
        // Handled like a lost service: the resolve slot is freed and the queue keeps draining.
        discovery.onResolveFailed(serviceInfo.serviceName, generation)
    }

    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
        if (discovery.generation != generation) return
        val desktop = desktopOf(serviceInfo) ?: return discovery.onResolveFailed(serviceInfo.serviceName, generation)
        // Keyed by service name, so a service that resolves again replaces its old entry.
        discovery.services[serviceInfo.serviceName] = desktop
        discovery.publishServices()
        discovery.resolving = false
        discovery.resolveNext(generation)
    }

    private fun desktopOf(info: NsdServiceInfo): NearbyDesktop? {
        val address = info.host?.hostAddress?.substringBefore('%') ?: return null
        val port = info.port.takeIf { it in 1..65535 } ?: HttpUrlHelper.DEFAULT_PORT
        val url = HostUrlBuilder(port).invoke(address) as String
        val attributes = runCatching { info.attributes }.getOrNull().orEmpty()
        fun text(key: String) = attributes[key]?.toString(Charsets.UTF_8)?.trim()?.takeIf { it.isNotEmpty() }
        val id = text("id") ?: "nsd:" + info.serviceName
        val name = text("name") ?: info.serviceName
        return NearbyDesktop(id, name, url, listOf(url))
    }
}
