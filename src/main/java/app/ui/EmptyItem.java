/*
 * Stateless DiscoveryProtocol subclass with one shared instance.
 */
package app.ui;

import animation.DiscoveryProtocol;

public final class EmptyItem extends DiscoveryProtocol {
    public static final EmptyItem instance = new EmptyItem();
}
