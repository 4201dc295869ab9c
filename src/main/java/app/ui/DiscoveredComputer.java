package app.ui;

import java.util.List;

/** The pairing dialog's name for a desktop found nearby (the NearbyDesktop it picks its addresses from). */
public abstract class DiscoveredComputer extends DesktopInfo {
    public DiscoveredComputer(String id, String name, String url, List candidateUrls) {
        super(id, name, url, candidateUrls);
    }
}
