package com.ralvovan.controlpad;

import static com.ralvovan.controlpad.MediaLinks.assertDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import kotlin.Unit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.UsbCable;

/**
 * The USB cable, plugged in through the stand-in: the system's attach and permission answer, the
 * app's own openAccessory, then pairing, state, buttons and assets over the accessory link.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbCableTest {
    @Rule
    public final StandInSession session = new StandInSession();

    @Test
    public void anUnpairedPhoneOnTheCablePairsOverUsbOnceTheDesktopApproves() throws Exception {
        // launch rather than launchPaired: no pairing is stored, so the cable link leads to a
        // pairing request.
        MainActivity activity = session.launch();
        session.plugInUsb();
        StandInSession.idleUntil("the pairing request", () -> activity.usbPairingPending);
        assertDialog("USB Pairing Required", "Approve this device in WingDeck on the computer to pair over USB.");

        String token = session.desktop.approveUsbPairing();
        StandInSession.idleUntil("the state over USB", () -> activity.modesPager != null && !activity.state.getProfiles().isEmpty());
        assertEquals(token, activity.client.getDesktopToken());
        assertFalse(activity.usbPairingPending);
        assertEquals("USB connection", activity.client.getConnectionLabel());
        // The desktop's keepalive, which started the link, was answered with the cable's heartbeat.
        assertEquals(1, session.desktop.messages("usb", "device.heartbeat").size());
    }

    @Test
    public void aSecondScreenStartThatTheDesktopNeverAnswersNamesTheDesktopAtTheDeadline() throws Exception {
        // The desktop answers nothing but the pairing request on the cable of a phone it has not paired.
        MainActivity activity = session.launch();
        session.plugInUsb();
        activity.startSecondScreen(true);
        // Waiting for the start request ensures that a request was actually sent before the clock
        // advances 25 s.
        StandInSession.idleUntil("the start request", () -> !session.desktop.messages("usb", "display.control").isEmpty());
        StandInSession.idle(25_000);
        assertNull(activity.secondScreenView);
        assertDialog("Second Screen Did Not Start",
                "WingDeck connected by USB, but the computer did not start the display. Please try again.");
    }

    @Test
    public void aRefusedPermissionIsNotAskedAgainUntilTheCableIsPluggedInAgain() throws Exception {
        MainActivity activity = session.launchPaired();
        UsbCable.plugIn(session.desktop);
        // The permission is refused at plug-in; allowing it later and then 20 s of retries must
        // still leave the accessory closed.
        UsbCable.refusePermission(true);
        StandInSession.idle(100);
        // The user would allow it now, but the app's retries do not ask again.
        UsbCable.refusePermission(false);
        StandInSession.idle(20_000);
        assertFalse(activity.client.usbTransport.isUsbOpen());
        UsbCable.pull();
        // Unplugging and plugging in again asks for permission once more, and plugInUsb waits for
        // the link to come up.
        session.plugInUsb();
        assertEquals("USB connection", activity.client.getConnectionLabel());
    }

    @Test
    public void onTheCableButtonsAndAssetsGoOverUsbAndAPulledCableFallsBackToTheNetwork() throws Exception {
        MainActivity activity = session.launchPaired();
        session.plugInUsb();
        // Moves the pager to page 3 without animation; the btn-undo button is then looked up in
        // the content.
        activity.modesPager.setCurrentItem(3, false);
        StandInSession.idle(100);
        assertTrue(activity.content.findViewWithTag("btn-undo").performClick());
        StandInSession.idleUntil("the press over USB", () -> session.desktop.messages("usb", "button.invoke").size() == 1);

        // A blank 4 x 3 PNG is served as icon-usb; a decoded bitmap width of 4 shows that the
        // bytes arrived intact.
        BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        session.desktop.registerAsset("icon-usb", png.toByteArray());
        AtomicReference<Bitmap> icon = new AtomicReference<>();
        // The callback is a Kotlin function type, so the Java lambda has to return Unit.INSTANCE.
        activity.client.requestAsset("icon-usb", bitmap -> {
            icon.set(bitmap);
            return Unit.INSTANCE;
        });
        StandInSession.idleUntil("the icon", () -> icon.get() != null);
        assertEquals(4, icon.get().getWidth());
        assertEquals(1, session.desktop.messages("usb", "asset.request").size());

        UsbCable.pull();
        StandInSession.idleUntil("the link to go", () -> !activity.client.usbTransport.getConnected());
        assertTrue(activity.content.findViewWithTag("btn-undo").performClick());
        // With no channel given, messages counts button.invoke over the network; the USB count
        // staying at 1 shows that the second press did not use the cable.
        StandInSession.idleUntil("the press over the network", () -> session.desktop.messages("button.invoke").size() == 1);
        assertNotNull(session.desktop.messages("button.invoke").get(0).get("buttonId"));
        assertEquals(1, session.desktop.messages("usb", "button.invoke").size());
    }
}
