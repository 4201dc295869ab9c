package com.ralvovan.controlpad;

import static com.ralvovan.controlpad.MediaLinks.assertDialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.provider.Settings;
import android.view.TextureView;

import app.ui.ActionClickListener;
import app.ui.CameraLens;
import app.ui.CameraOverlayView;
import app.ui.CameraPanel;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodecList;

import stubs.ReceivedLog;

/** The phone as the desktop's webcam: camera.control from the desktop, camera.status back. */
@RunWith(RobolectricTestRunner.class)
public class CameraWebcamTest {
    @Rule
    public final StandInSession session = new StandInSession();
    MainActivity activity;

    @Before
    public void startPairedWithACamera() throws Exception {
        // One rear camera mounted at 90 degrees, and an H.264 encoder taking semi-planar input.
        Camera.CameraInfo rear = new Camera.CameraInfo();
        // This facing and this orientation are what the first test reads back as "back" and a
        // rotation of 90.
        rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        rear.orientation = 90;
        ShadowCamera.addCameraInfo(0, rear);
        // Added to Robolectric's codec list with a 1920x1080 AVC format and YUV420 semi-planar as
        // its only colour format.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.avc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setIsEncoder(true)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build());
        // Launched only after the camera and the codec are registered, so the activity starts with
        // both in place.
        activity = session.launchPaired();
    }

    /** The fake microphone: three 960-byte reads of samples, then reads wait until the test ends. */
    final Semaphore micOpen = new Semaphore(0);
    /**
     * Counts reads over the whole test; from the fourth read on, each read parks on micOpen. It is
     * atomic because the reads may come on a thread other than the test's.
     */
    final AtomicInteger micReads = new AtomicInteger();

    @After
    public void stop() {
        activity.stopCamera();
        // Frees any read still parked in acquireUninterruptibly, so the microphone's reader gets 0
        // back instead of blocking past the test; 1000 permits cover many parked reads.
        micOpen.release(1000);
    }

    private JsonObject awaitCameraStatus(int count) throws InterruptedException {
        // Waits for at least count statuses, then requires exactly count, so an extra status fails
        // the test. It returns the count-th status: count 2 returns statuses.get(1).
        StandInSession.idleUntil("camera.status #" + count, () -> session.desktop.messages("camera.status").size() >= count);
        List<JsonObject> statuses = session.desktop.messages("camera.status");
        assertEquals(count, statuses.size());
        return statuses.get(count - 1);
    }

    /** The preview's SurfaceTexture arrives as a TextureView hands it over once it is drawn. */
    private static void showPreview(CameraOverlayView camera) {
        // The TextureView is the overlay's first child.
        TextureView preview = (TextureView) camera.getChildAt(0);
        // Robolectric never draws, so the texture is set and the listener is called directly, at a
        // size of 1280x720.
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1280, 720);
    }

    @Test
    public void theDesktopsStartOpensTheCameraAndReportsItsSettingsAndStopClosesIt() throws Exception {
        // Granted up front, so start opens the camera at once instead of asking for permission as
        // in the refusal tests.
        shadowOf(session.application).grantPermissions(Manifest.permission.CAMERA);
        session.desktop.sendCameraControl("start", null);
        StandInSession.idleUntil("the camera panel", () -> activity.cameraView != null);
        CameraOverlayView camera = activity.cameraView;
        // The panel is attached directly to the activity's content view.
        assertSame(activity.content, camera.getParent());
        showPreview(camera);

        JsonObject status = awaitCameraStatus(1);
        assertTrue(status.get("active").getAsBoolean());
        assertEquals("back", status.get("cameraPosition").getAsString());
        JsonObject capture = status.getAsJsonObject("capture");
        // The largest preview size within the requested 1280x720, at the fps range nearest 30.
        assertEquals("back", capture.get("position").getAsString());
        assertEquals(640, capture.get("width").getAsInt());
        assertEquals(480, capture.get("height").getAsInt());
        assertEquals(30, capture.get("fps").getAsInt());
        // The rotation echoes the 90-degree orientation given to the camera in the @Before method.
        assertEquals(90, capture.get("rotation").getAsInt());
        assertFalse(capture.get("screenSaver").getAsBoolean());
        assertEquals(2, capture.getAsJsonArray("modes").size());
        assertEquals("LIVE", camera.titleText.getText().toString());
        // While live, the controller holds an open camera; after stop it is null again.
        assertNotNull(camera.controller.camera);

        session.desktop.sendCameraControl("stop", null);
        StandInSession.idleUntil("the camera panel to close", () -> activity.cameraView == null);
        // Stop detaches the panel and releases the camera, and the second status reports the
        // camera inactive with no capture block.
        assertNull(camera.getParent());
        assertNull(camera.controller.camera);
        JsonObject stopped = awaitCameraStatus(2);
        assertFalse(stopped.get("active").getAsBoolean());
        assertFalse(stopped.has("capture"));
    }

    @Test
    public void aCameraWithSeveralLensesEnablesTheLensButtonAndItsDialogListsEachLensOnce() throws Exception {
        shadowOf(session.application).grantPermissions(Manifest.permission.CAMERA);
        session.desktop.sendCameraControl("start", null);
        StandInSession.idleUntil("the camera panel", () -> activity.cameraView != null);
        // Cast to CameraPanel to reach the controller's lens list and the lens button.
        CameraPanel camera = (CameraPanel) activity.cameraView;
        // As a camera that reports its lenses (the legacy camera here reports none).
        camera.controller.lenses = Arrays.asList(new CameraLens("0", "Wide"), new CameraLens("2", "Ultra wide"),
                new CameraLens("0", "Wide"));
        showPreview(camera);
        awaitCameraStatus(1);
        // Three entries with two distinct lenses among them leave the button enabled.
        assertTrue(camera.lensButton.isEnabled());

        // The click goes through an ActionClickListener on the panel with argument 0; the chooser
        // it shows is read back as the latest AlertDialog.
        new ActionClickListener(camera, 0).onClick(camera.lensButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The repeated "0"/"Wide" entry appears once, so three entries give two items, and the
        // second is "Ultra wide", keeping first-seen order.
        assertEquals(2, dialog.getListView().getAdapter().getCount());
        assertEquals("Ultra wide", dialog.getListView().getAdapter().getItem(1).toString());
    }

    @Test
    public void cameraAudioSendsTheMicrophoneAndPlaysTheDesktopsSoundOfItsSession() throws Exception {
        shadowOf(session.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Replaces the microphone's input. The first three reads fill the request with byte 7;
        // each later read blocks until stop() releases it and then returns 0, so samples come only
        // from the first three reads.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                if (micReads.incrementAndGet() > 3) {
                    micOpen.acquireUninterruptibly();
                    return 0;
                }
                Arrays.fill(buffer, offset, offset + size, (byte) 7);
                return size;
            }
        });
        session.desktop.sendCameraControl("start", null);
        StandInSession.idleUntil("the camera panel", () -> activity.cameraView != null);
        CameraOverlayView camera = activity.cameraView;
        showPreview(camera);
        awaitCameraStatus(1);

        // Session 7 asks for both microphone and speaker; the status is expected to echo the
        // session and both flags, with no error.
        JsonObject request = new JsonObject();
        request.addProperty("sessionId", 7);
        request.addProperty("microphone", true);
        request.addProperty("speaker", true);
        session.desktop.sendCameraControl("audio", request);
        StandInSession.idleUntil("camera.audio.status", () -> !session.desktop.messages("camera.audio.status").isEmpty());
        JsonObject audio = session.desktop.messages("camera.audio.status").get(0);
        assertEquals(7, audio.get("sessionId").getAsLong());
        assertTrue(audio.get("microphone").getAsBoolean());
        assertTrue(audio.get("speaker").getAsBoolean());
        assertFalse(audio.has("error"));

        // The microphone's samples reach the desktop as media channel 2, each behind a 12-byte
        // header: 48000 Hz, mono, 16-bit, then the audio session.
        StandInSession.idleUntil("three microphone frames", () -> session.desktop.mediaFrames().size() >= 3);
        // Every frame received so far is checked, not only the first three.
        for (ReceivedLog.Entry frame : session.desktop.mediaFrames()) {
            assertEquals("media", frame.type);
            assertEquals(2, frame.data.get("channel").getAsInt());
            ByteBuffer payload = ByteBuffer.wrap(frame.bytes);
            // The payload is 972 bytes: the 12-byte header plus one 960-byte read.
            assertEquals(12 + 960, payload.remaining());
            assertEquals(48000, payload.getInt());
            // Bytes 4 and 5 hold 1 each, for mono and 16-bit; bytes 6 and 7 are not checked.
            assertEquals(1, payload.get());
            assertEquals(1, payload.get());
            // The session id sits at offset 8, and byte 12, the first sample, is the fake
            // microphone's 7.
            assertEquals(7, payload.getInt(8));
            assertEquals(7, payload.get(12));
        }

        // The desktop's sound (channel 6, the same header) plays for this session only.
        MediaLinks.sendOverWebSocket(session.desktop, MediaLinks.wdmp(6, 0, 0, 1, speakerPcm(8, 1920)));
        MediaLinks.sendOverWebSocket(session.desktop, MediaLinks.wdmp(6, 0, 0, 2, speakerPcm(7, 1920)));
        StandInSession.idleUntil("the speaker to play", () -> camera.audio.sentFrames >= 960);
        // Had the session-8 frame played too, the count would be 1920; exactly 960 shows that only
        // session 7's frame was taken.
        assertEquals(960, camera.audio.getReceivedFrames());
    }

    @Test
    public void theAudioButtonsChooserAsksTheDesktopAndTheAnswerTurnsTheSpeakerOn() throws Exception {
        shadowOf(session.application).grantPermissions(Manifest.permission.CAMERA);
        JsonObject audioSetUp = new JsonObject();
        audioSetUp.addProperty("audioAvailable", true);
        // Unlike in the other tests, the start carries audioAvailable set to true.
        session.desktop.sendCameraControl("start", audioSetUp);
        StandInSession.idleUntil("the camera panel", () -> activity.cameraView != null);
        CameraOverlayView camera = activity.cameraView;
        showPreview(camera);
        awaitCameraStatus(1);

        // The audio button is found by its content description; item 1 of its chooser asks for the
        // speaker alone.
        ControlSurfaceDriver.find(camera, "Microphone and speaker settings").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        StandInSession.idleUntil("camera.audio.status", () -> !session.desktop.messages("camera.audio.status").isEmpty());
        // The request the desktop received has the microphone off and the speaker on; the
        // desktop's answer, session 1, is what the status repeats.
        JsonObject request = session.desktop.messages("camera.audio.request").get(0);
        assertFalse(request.get("microphone").getAsBoolean());
        assertTrue(request.get("speaker").getAsBoolean());
        JsonObject audio = session.desktop.messages("camera.audio.status").get(0);
        assertEquals(1, audio.get("sessionId").getAsLong());
        assertFalse(audio.get("microphone").getAsBoolean());
        assertTrue(audio.get("speaker").getAsBoolean());
        // Opened again, the chooser offers to turn the speaker off.
        ControlSurfaceDriver.find(camera, "Microphone and speaker settings").performClick();
        // With the speaker on, the same item now offers to turn it off.
        assertEquals("Turn speaker off", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[1].toString());
    }

    /**
     * Builds a 12-byte header of 48000, 1, 1, a zero short and the session, then bytes of zero
     * samples, since ByteBuffer.allocate zero-fills. For example, (8, 1920) gives 1932 bytes.
     */
    static byte[] speakerPcm(int session, int bytes) {
        return ByteBuffer.allocate(12 + bytes).putInt(48000).put((byte) 1).put((byte) 1).putShort((short) 0)
                .putInt(session).array();
    }

    @Test
    public void withoutCameraPermissionTheAppAsksAndARefusalTellsTheDesktopTheCameraIsOff() throws Exception {
        // No permission is granted here, so start makes the activity ask, and the shadow records
        // the request.
        ShadowActivity shadow = shadowOf(activity);
        session.desktop.sendCameraControl("start", null);
        StandInSession.idleUntil("the permission request", () -> shadow.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        assertNull(activity.cameraView);

        // The denial is delivered by calling the result callback directly.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // A refusal leaves the panel closed, sends an inactive status and shows an explanation
        // dialog.
        assertFalse(awaitCameraStatus(1).get("active").getAsBoolean());
        assertNull(activity.cameraView);
        assertDialog("Camera Unavailable", "Allow camera access to use this phone as a webcam.");

        // Asked again and granted, the desktop's request opens the camera.
        session.desktop.sendCameraControl("start", null);
        // Compared by identity: a new request object means the second start asked again.
        StandInSession.idleUntil("the second request", () -> shadow.getLastRequestedPermission() != request);
        ShadowActivity.PermissionsRequest again = shadow.getLastRequestedPermission();
        // Granted in the shadow too, before the callback, so any permission check the activity
        // makes agrees with the result it is given.
        shadowOf(session.application).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(again.requestCode, again.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // No waiting is needed: the panel is in place as soon as the callback returns.
        assertNotNull(activity.cameraView);
        assertSame(activity.content, activity.cameraView.getParent());
    }

    @Test
    public void theRefusedCamerasSettingsButtonOpensTheAppsPageInSystemSettings() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        session.desktop.sendCameraControl("start", null);
        StandInSession.idleUntil("the permission request", () -> shadow.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        shadow.clearNextStartedActivities(); // the permission request's
        // The refusal dialog's neutral button is the one that leads to system settings.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the tasks posted by the click before the started activity is read.
        StandInSession.idle(0);
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The intent targets this app's details page through a package: URI.
        assertEquals("package:" + activity.getPackageName(), intent.getDataString());
    }
}
