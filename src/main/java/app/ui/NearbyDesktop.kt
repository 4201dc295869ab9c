package app.ui

/**
 * A desktop found nearby (discovery, pairing and the switch dialog use this name); the fields,
 * equals, hashCode and toString are DesktopInfo's. candidateUrls is stored unchecked, as a raw
 * List.
 */
class NearbyDesktop(id: String, name: String, url: String, candidateUrls: List<*>?) :
    DiscoveredComputer(id, name, url, candidateUrls)
