/*
 * Runs one of three small jobs chosen by kind. Kind 1 is a search-timeout check on the activity.
 * Kind 2 is a UDP discovery pass: it sends a request to broadcast or configured addresses on port
 * 4179 and posts each parsed reply to the main handler. Any other kind applies a decoder frame
 * rate. Kinds 1 and 2 treat token as a search generation and stop once the owner's generation
 * counter moves on, so stale work is dropped. The discovery pass shares ServiceDiscovery.socket
 * under socketLock and clears it only if it still holds its own socket.
 */
package app.core;

import android.content.Context;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.ralvovan.controlpad.MainActivity;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import animation.DiscoveryProtocol;
import app.ui.DesktopInfo;
import app.ui.ResultPoster;
import app.ui.SecondScreenDecoder;
import app.ui.ServiceDiscovery;
import kotlin.ResultKt;
import kotlin.text.Charsets;

public final class TaskRunnable implements Runnable {
    public final int kind;
    /**
     * Holds the search generation for kinds 1 and 2, and the requested frame rate for any other
     * kind.
     */
    public final int token;
    public final Object target;

    /**
     * Always builds a kind 1 timeout check.
     */
    public TaskRunnable(int token, MainActivity activity) {
        this.kind = 1;
        this.token = token;
        this.target = activity;
    }

    /**
     * kind picks the branch in run(): 1 and 2 are handled explicitly, and any other value is
     * treated as a decoder frame-rate update.
     */
    public TaskRunnable(Object target, int token, int kind) {
        this.kind = kind;
        this.target = target;
        this.token = token;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object target = this.target;
        int token = this.token;
        switch (kind) {
            case 1:
                MainActivity mainActivity = (MainActivity) target;
                // Acts only if no newer search has started, nothing was found and no USB link
                // exists. An earlier search's timeout therefore changes nothing.
                if (token == mainActivity.searchGeneration && mainActivity.nearbyDesktops.isEmpty() && !mainActivity.usbConnected) {
                    mainActivity.noComputersFound = true;
                    View view = mainActivity.discoveryLayout;
                    // If the layout or the tagged label is missing, only the flag is set.
                    if (view != null) {
                        TextView textView = (TextView) view.findViewWithTag("nearby-status");
                        if (textView != null) {
                            textView.setText("No computers found\nOffice Wi-Fi? Use manual address");
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 2:
                // Broadcasts discovery requests and collects replies until the deadline passes or a newer search starts.
                final ServiceDiscovery serviceDiscovery = (ServiceDiscovery) target;
                final int expectedGeneration = token;
                DatagramSocket datagramSocket = null;
                try {
                    // The socket is created unbound (null address) so reuse and broadcast can be
                    // set before bind. Port 0 lets the system choose a free local port.
                    DatagramSocket created = new DatagramSocket((SocketAddress) null);
                    created.setReuseAddress(true);
                    created.setBroadcast(true);
                    // The 350 ms timeout makes receive return often, so the loop can recheck the
                    // generation, the deadline and the resend time.
                    created.setSoTimeout(350);
                    created.bind(new InetSocketAddress(0));
                    datagramSocket = created;
                } catch (Throwable e) {
                    // On failure the socket stays null and the branch returns without sending
                    // anything.
                    ResultKt.createFailure(e);
                }
                final DatagramSocket socket = datagramSocket;
                if (socket != null) {
                    synchronized (serviceDiscovery.socketLock) {
                        // If a newer search began while the socket was being created, this socket
                        // is closed and never published.
                        if (serviceDiscovery.generation != expectedGeneration) {
                            socket.close();
                            return;
                        }
                        serviceDiscovery.socket = socket;
                    }
                    byte[] bytes = "WINGDECK_DISCOVER_V1".getBytes(Charsets.UTF_8);
                    // Insertion order is kept and duplicates collapse, so a broadcast address
                    // reported by two interfaces gets one request per round.
                    LinkedHashSet broadcastTargets = new LinkedHashSet();
                    try {
                        broadcastTargets.add(InetAddress.getByName("255.255.255.255"));
                    } catch (Throwable e) {
                        ResultKt.createFailure(e);
                    }
                    try {
                        List interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                        Iterator interfaceIterator = interfaces.iterator();
                        while (interfaceIterator.hasNext()) {
                            Iterable interfaceAddresses = ((NetworkInterface) interfaceIterator.next()).getInterfaceAddresses();
                            Iterator addressIterator = interfaceAddresses.iterator();
                            while (addressIterator.hasNext()) {
                                // getBroadcast returns null for IPv6 addresses and for interfaces
                                // without broadcast, and those are skipped.
                                InetAddress broadcast = ((InterfaceAddress) addressIterator.next()).getBroadcast();
                                if (broadcast != null) {
                                    broadcastTargets.add(broadcast);
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // If enumeration fails, the targets collected so far are kept.
                        ResultKt.createFailure(e);
                    }
                    // The discovery_targets setting (comma-separated addresses in the
                    // wingdeck_settings preferences) replaces the default targets above, so a run
                    // can keep the search on chosen networks or on this machine (127.0.0.1).
                    String configuredTargets = serviceDiscovery.context.getSharedPreferences("wingdeck_settings", Context.MODE_PRIVATE).getString("discovery_targets", null);
                    if (configuredTargets != null && !configuredTargets.trim().isEmpty()) {
                        broadcastTargets.clear();
                        for (String address : configuredTargets.split(",")) {
                            try {
                                if (!address.trim().isEmpty()) {
                                    broadcastTargets.add(InetAddress.getByName(address.trim()));
                                }
                            } catch (Throwable e) {
                                ResultKt.createFailure(e);
                            }
                        }
                    }
                    long deadline = System.currentTimeMillis() + 4000;
                    // Starting at 0 makes the first pass send at once.
                    long nextSendAt = 0;
                    byte[] buffer = new byte[512];
                    while (!socket.isClosed() && serviceDiscovery.generation == expectedGeneration && System.currentTimeMillis() < deadline) {
                        long now = System.currentTimeMillis();
                        if (now >= nextSendAt) {
                            Iterator targetIterator = broadcastTargets.iterator();
                            while (targetIterator.hasNext()) {
                                try {
                                    // A send failure to one target does not stop the sends to the
                                    // rest.
                                    socket.send(new DatagramPacket(bytes, bytes.length, (InetAddress) targetIterator.next(), 4179));
                                } catch (Throwable e) {
                                    ResultKt.createFailure(e);
                                }
                            }
                            // Requests go out about every 900 ms inside the 4000 ms window.
                            // Because a receive can hold the check up to 350 ms, that is roughly
                            // five rounds near 0, 900, 1800, 2700 and 3600 ms.
                            nextSendAt = now + 900;
                        }
                        try {
                            // The buffer is reused, and a reply longer than 512 bytes is cut to
                            // that size.
                            DatagramPacket datagramPacket = new DatagramPacket(buffer, 512);
                            socket.receive(datagramPacket);
                            byte[] data = datagramPacket.getData();
                            String reply = new String(data, datagramPacket.getOffset(), datagramPacket.getLength(), Charsets.UTF_8);
                            String hostAddress = datagramPacket.getAddress().getHostAddress();
                            // A null host text is replaced by an empty string.
                            if (hostAddress == null) {
                                hostAddress = "";
                            }
                            DesktopInfo info = DiscoveryProtocol.parseReply(reply, hostAddress);
                            if (info != null) {
                                // The reply is handed on with this run's generation and kind 1.
                                serviceDiscovery.mainHandler.post(new ResultPoster(serviceDiscovery, expectedGeneration, info, 1));
                            }
                        } catch (SocketTimeoutException ignored) {
                        } catch (Exception ignored) {
                            // A timeout only loops again. Any other receive error, such as the
                            // socket being closed, ends the pass.
                            break;
                        }
                    }
                    synchronized (serviceDiscovery.socketLock) {
                        // The shared field is cleared only if it still holds this socket, so a
                        // newer search's socket is left alone.
                        if (serviceDiscovery.socket == socket) {
                            serviceDiscovery.socket = null;
                        }
                    }
                    socket.close();
                    return;
                }
                return;
            default:
                SecondScreenDecoder secondScreenDecoder = (SecondScreenDecoder) target;
                // Only an upper bound applies: 144 becomes 120, while 60, 0 or negative values
                // pass unchanged.
                secondScreenDecoder.frameRate = token > 120 ? 120 : token;
                Surface surface = secondScreenDecoder.surface;
                // The rate is always stored, and a surface rate is requested only when a surface
                // exists.
                if (surface != null) {
                    secondScreenDecoder.requestSurfaceRate(surface);
                    return;
                }
                return;
        }
    }
}
