// Stands in for the phone's USB port with the desktop's cable in it: a Robolectric shadow of UsbManager whose
// openAccessory hands the app one end of a local two-way connection (a socket pair on 127.0.0.1); the other end
// is the stand-in desktop's USB side. Plugging and pulling the cable send the system's attach and detach
// broadcasts, and the permission request is answered as the system's dialog would be (granted unless refused).
package stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.CloseGuard;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Registered for every run in robolectric.properties. Usage: {@link #plugIn(DesktopStandIn)} after the app has
 * started, {@link #pull()} to lose the cable; {@link #refusePermission(boolean)} after plugging in (before the main
 * looper runs) answers the permission requests with a refusal, until the next plug. Opening the accessory needs {@code --add-opens java.base/sun.nio.ch=ALL-UNNAMED}
 * (the socket's file descriptor is handed to the app).
 */
@Implements(UsbManager.class)
public class UsbCable extends ShadowUsbManager {
    private static volatile DesktopStandIn desktop;
    private static volatile UsbAccessory accessory;
    private static volatile boolean refuse;

    /** Plugs the desktop's cable in: the accessory is attached and the system's attach broadcast is sent. */
    public static UsbAccessory plugIn(DesktopStandIn to) {
        desktop = to;
        refuse = false;
        accessory = new UsbAccessory("WingDeck", "WingDeck Desktop", "WingDeck desktop companion", "1.0",
                to.baseUrl(), "stand-in-" + to.httpPort());
        manager().setAttachedUsbAccessory(accessory);
        to.log().note("usb", "cable plugged in");
        context().sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
                .putExtra(UsbManager.EXTRA_ACCESSORY, accessory));
        return accessory;
    }

    /** Pulls the cable: the desktop's end closes, permission is gone and the detach broadcast is sent. */
    public static void pull() {
        UsbAccessory pulled = accessory;
        DesktopStandIn from = desktop;
        if (pulled == null) {
            return;
        }
        accessory = null;
        desktop = null;
        manager().setAttachedUsbAccessory(null);
        manager().revokePermission(pulled, context().getPackageName());
        from.usbClosed();
        from.log().note("usb", "cable pulled");
        context().sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED)
                .putExtra(UsbManager.EXTRA_ACCESSORY, pulled));
    }

    /** Whether the user refuses the permission requests from now on. */
    public static void refusePermission(boolean refused) {
        refuse = refused;
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static UsbCable manager() {
        return Shadow.extract(context().getSystemService(UsbManager.class));
    }

    /** The system's dialog, answered once the main looper runs: granted unless refused. */
    @Implementation
    protected void requestPermission(UsbAccessory requested, PendingIntent answer) {
        boolean granted = !refuse && requested.equals(accessory);
        if (granted) {
            grantPermission(requested);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                answer.send(context(), 0, new Intent().putExtra(UsbManager.EXTRA_ACCESSORY, requested)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** A new connection to the desktop's USB side each time; null when the cable is not in or not allowed. */
    @Implementation
    protected ParcelFileDescriptor openAccessory(UsbAccessory opened) {
        DesktopStandIn to = desktop;
        if (to == null || !opened.equals(accessory) || !hasPermission(opened)) {
            return null;
        }
        try (ServerSocketChannel server = ServerSocketChannel.open()) {
            server.bind(new InetSocketAddress(InetAddress.getByName(DesktopStandIn.HOST), 0));
            SocketChannel appEnd = SocketChannel.open(server.getLocalAddress());
            to.usbOpened(server.accept());
            Method getFd = appEnd.getClass().getDeclaredMethod("getFD");
            getFd.setAccessible(true);
            FileDescriptor fd = (FileDescriptor) getFd.invoke(appEnd);
            // The app's end closes once, through its channel, whoever closes it first; its close guard is told.
            Field guard = ParcelFileDescriptor.class.getDeclaredField("mGuard");
            guard.setAccessible(true);
            return new ParcelFileDescriptor(fd) {
                @Override
                public FileDescriptor getFileDescriptor() {
                    return fd;
                }

                @Override
                public void close() throws IOException {
                    appEnd.close();
                    try {
                        ((CloseGuard) guard.get(this)).close();
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            };
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("the cable's connection could not be made", e);
        }
    }
}
