/*
 * Finds desktops on the local network by running DNS-SD discovery for "_controlpad._tcp."
 * alongside a background UDP search thread. Found services are resolved one at a time. A
 * generation counter, raised by every startDiscovery, makes callbacks from an older listener or
 * generation do nothing. state follows the NSD lifecycle, and restartPending defers a restart
 * until a stop completes. publishServices merges entries that describe the same desktop into one,
 * picks a representative and ordered URLs for each, and posts the sorted list to the main thread
 * only when it changed.
 */
package app.ui

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Handler
import android.os.Looper
import animation.DiscoveryProtocol
import app.core.PendingAction
import app.core.TaskRunnable
import com.ralvovan.controlpad.MainActivity
import java.net.DatagramSocket

class ServiceDiscovery(activity: MainActivity, val callback: ControlCallbacks) {
    // For the settings the UDP search reads (TaskRunnable kind 2).
    @JvmField
    val context: Context = activity.applicationContext
    val nsdManager = activity.getSystemService(Context.NSD_SERVICE) as NsdManager
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    @JvmField
    val services = LinkedHashMap<String, NearbyDesktop>()
    @JvmField
    val pendingServices = ArrayDeque<NsdServiceInfo>()
    /**
     * Cleared together with pendingServices whenever discovery stops or resets.
     */
    @JvmField
    val queuedNames = linkedSetOf<String>()

    var discoveryListener: ServiceDiscoveryListener? = null
    @JvmField
    var state = StreamState.STOPPED
    @JvmField
    var restartPending = false
    @JvmField
    var generation = 0

    @JvmField
    var resolving = false
    /**
     * Guards socket, which startDiscovery closes before launching a new search thread.
     */
    @JvmField
    val socketLock = Any()
    @JvmField
    var socket: DatagramSocket? = null
    /**
     * The last published list; a rebuilt list equal to it is not posted again.
     */
    var serviceList: List<NearbyDesktop> = emptyList()

    /**
     * Acts only for the current listener and generation, so a late callback from an older
     * discovery cannot wipe newer state. Afterwards it honours any deferred restart.
     */
    fun resetIfCurrent(listener: ServiceDiscoveryListener, generation: Int) {
        if (!isCurrent(listener, generation)) return
        discoveryListener = null
        state = StreamState.STOPPED
        pendingServices.clear()
        queuedNames.clear()
        resolving = false
        if (restartPending) {
            restartPending = false
            startDiscovery()
        }
    }

    fun publishServices() {
        // Services that describe the same desktop are merged into one group.
        val endpointGroups = mutableListOf<MutableList<NearbyDesktop>>()

        // Grouping is transitive. If A and B sit in separate groups and C matches both, the groups
        // are merged into one holding A, B and C.
        services.values.forEach { service ->
            val serviceTags = DiscoveryProtocol.annotationTagsOf(service)
            val serviceKeys = DiscoveryProtocol.annotationKeysOf(service)
            val matchingGroups = endpointGroups.filter { group ->
                group.any { member ->
                    matchesService(member, service, serviceTags, serviceKeys)
                }
            }

            if (matchingGroups.isEmpty()) {
                endpointGroups += mutableListOf(service)
                return@forEach
            }

            val primaryGroup = matchingGroups.first()
            primaryGroup += service
            matchingGroups.drop(1).forEach { duplicateGroup ->
                primaryGroup += duplicateGroup
                endpointGroups -= duplicateGroup
            }
        }

        // compareByDescending on a Boolean puts true first. Protocol-v2 services therefore win,
        // then mDNS URLs, then the smallest id.
        val nextServices = endpointGroups.map { endpoints ->
            val representative = endpoints.minWithOrNull(
                compareByDescending<NearbyDesktop> { service ->
                    DiscoveryProtocol.usesAnnotationProtocolV2(service)
                }.thenBy { service ->
                    if (DiscoveryProtocol.isMdnsRouteUrl(service.url)) 0 else 1
                }.thenBy { service -> service.id }
            ) ?: endpoints.first()
            // Gathers every group member's URL and string candidates without duplicates. They are
            // ordered mDNS, IPv4, IPv6, then other, with shorter URLs first within each kind, and
            // the first becomes the main url.
            val endpointUrls = endpoints.flatMap { service ->
                listOf(service.url) + service.candidateUrls.filterIsInstance<String>()
            }
                .distinct()
                .sortedWith(
                    compareBy<String> { url ->
                        when {
                            DiscoveryProtocol.isMdnsRouteUrl(url) -> 0
                            DiscoveryProtocol.isIpv4RouteUrl(url) -> 1
                            DiscoveryProtocol.isIpv6RouteUrl(url) -> 2
                            else -> 3
                        }
                    }.thenBy(String::length)
                )

            NearbyDesktop(
                id = representative.id,
                name = representative.name,
                url = endpointUrls.firstOrNull() ?: representative.url,
                candidateUrls = endpointUrls,
            )
        }.sortedBy { it.name.lowercase() }

        if (nextServices != serviceList) {
            serviceList = nextServices
            mainHandler.post(PendingAction(this, 6, nextServices))
        }
    }

    /**
     * First publishes an empty list, then restarts according to the state. A stopped discovery
     * starts at once. A starting or running one is stopped with the restart deferred. A stopping
     * one only marks the restart, which resetIfCurrent carries out.
     */
    fun restart() {
        services.clear()
        publishServices()

        when (state) {
            StreamState.STOPPED -> startDiscovery()
            StreamState.STARTING, StreamState.RUNNING -> {
                restartPending = true
                stopDiscovery()
            }
            StreamState.STOPPING -> restartPending = true
        }
    }

    fun isCurrent(
        listener: NsdManager.DiscoveryListener,
        generation: Int
    ): Boolean = discoveryListener === listener && this.generation == generation

    /**
     * Ignores stale generations. Clearing resolving lets the next queued service proceed.
     */
    fun onResolveFailed(name: String, generation: Int) {
        if (this.generation != generation) return
        queuedNames.remove(name)
        resolving = false
        resolveNext(generation)
    }

    fun resolveNext(generation: Int) {
        // Keeps at most one resolve in flight and resolves only while discovery is running.
        if (this.generation != generation || state != StreamState.RUNNING || resolving) return
        val service = pendingServices.removeFirstOrNull() ?: return

        resolving = true
        val listener = NsdResolveListener(this, generation)
        runCatching {
            nsdManager.resolveService(service, listener)
        }.onFailure {
            onResolveFailed(service.serviceName, generation)
        }
    }

    fun startDiscovery() {
        when (state) {
            // Repeat calls while starting or running do nothing. During a stop, the start is
            // deferred instead.
            StreamState.RUNNING, StreamState.STARTING -> return
            StreamState.STOPPING -> { restartPending = true; return }
            StreamState.STOPPED -> Unit
        }

        // The generation is raised before the new listener exists, so callbacks tagged with the
        // old number no longer match.
        val generation = this.generation + 1
        this@ServiceDiscovery.generation = generation
        ServiceDiscoveryListener(this, generation).also { listener ->
            discoveryListener = listener
            state = StreamState.STARTING
            synchronized(socketLock) {
                socket?.close()
                socket = null
            }
            
            Thread(
                TaskRunnable(this, generation, 2),
                "WingDeck-UDP-Discovery"
            ).apply {
                // A daemon thread does not keep the process alive.
                isDaemon = true
            }.start()
            
            runCatching {
                nsdManager.discoverServices(
                    "_controlpad._tcp.",
                    NsdManager.PROTOCOL_DNS_SD,
                    listener
                )
            }.onFailure {
                // If discoverServices throws, state returns to STOPPED, and a pending restart
                // runs.
                resetIfCurrent(listener, generation)
            }
        }
    }

    fun stopDiscovery() {
        // Without a listener there is nothing to stop.
        val listener = discoveryListener ?: run {
            state = StreamState.STOPPED
            return
        }

        when (state) {
            StreamState.STOPPING -> return
            else -> state = StreamState.STOPPING
        }
        pendingServices.clear()
        queuedNames.clear()
        resolving = false
        
        // Captured so the failure path resets only when no newer discovery has started since.
        val generation = this.generation
        runCatching { nsdManager.stopServiceDiscovery(listener) }.onFailure {
            resetIfCurrent(listener, generation)
        }
    }

    /**
     * && binds tighter than ||. Services match on the same id, on any shared annotation tag, or on
     * equal names ignoring case. A name match also needs either side to be private or the two to
     * share an annotation key.
     */
    private fun matchesService(
        member: NearbyDesktop,
        service: NearbyDesktop,
        serviceTags: Set<String>,
        serviceKeys: Set<String>
    ): Boolean = member.id == service.id ||
        DiscoveryProtocol.annotationTagsOf(member).any(serviceTags::contains) ||
        member.name.equals(service.name, ignoreCase = true) &&
        (DiscoveryProtocol.isPrivate(member) || DiscoveryProtocol.isPrivate(service) ||
            DiscoveryProtocol.annotationKeysOf(member).any(serviceKeys::contains))
}
