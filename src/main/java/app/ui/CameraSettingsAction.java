/*
 * Carries one camera-panel action as a Kotlin function object. The no-argument form is picked by
 * variant and either flips between front and back camera, toggles the torch, or offers a
 * video-resolution dialog. The three-integer form updates the panel once the stream has started.
 * Both forms write CameraPanel fields such as frontCamera, lensId, torchEnabled and streamReady
 * directly, then call back into the panel and its controller, so those are shared state. Each form
 * returns Unit.INSTANCE to satisfy the Kotlin function interfaces.
 */
package app.ui;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Intrinsics;

/**
 * invoke() runs the no-argument action chosen by variant; invoke(a, b, c) handles stream start with three integers.
 */
public final class CameraSettingsAction implements Function3, Function0 {
    public final CameraPanel owner;
    public final int variant;

    public CameraSettingsAction(CameraPanel owner, int variant) {
        this.variant = variant;
        this.owner = owner;
    }

    @Override
    public Object invoke() {
        // Variants 1 and 2 pick the flip and torch actions; any other value, such as 0, opens the
        // resolution chooser.
        switch (this.variant) {
            case 1:
                CameraPanel cameraPanel = this.owner;
                cameraPanel.frontCamera = !cameraPanel.frontCamera;
                // Lens id and torch state belong to the camera being left, so both are reset
                // before startCamera runs with the new facing.
                cameraPanel.lensId = null;
                cameraPanel.torchEnabled = false;
                cameraPanel.startCamera();
                break;
            case 2:
                CameraPanel cameraPanel2 = this.owner;
                // The light button is disabled before setTorch is asked for the opposite of
                // torchEnabled, and the result goes to a PreferenceCallback built with this panel
                // and 2.
                cameraPanel2.lightButton.setEnabled(false);
                cameraPanel2.controller.setTorch(!cameraPanel2.torchEnabled, new PreferenceCallback(cameraPanel2, 2));
                break;
            default:
                CameraPanel cameraPanel3 = this.owner;
                Object modes = cameraPanel3.controller.modes;
                final ArrayList matchingModes = new ArrayList<>();
                Iterator it = ((Iterable) modes).iterator();
                while (it.hasNext()) {
                    Object next = it.next();
                    // Only modes whose position string matches the current facing, "front" or
                    // "back", are collected.
                    if (((CameraCaptureMode) next).position.equals(cameraPanel3.frontCamera ? "front" : "back") && Intrinsics.areEqual(null, cameraPanel3.lensId)) {
                        matchingModes.add(next);
                    }
                }
                // With no matching mode, no dialog is shown and the action does nothing.
                if (!matchingModes.isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(cameraPanel3.getContext()).setTitle("Video resolution");
                    // The label list is presized to the number of matching modes.
                    ArrayList labels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(matchingModes, 10));
                    int size = matchingModes.size();
                    int i = 0;
                    while (i < size) {
                        Object item = matchingModes.get(i);
                        i++;
                        CameraCaptureMode mode = (CameraCaptureMode) item;
                        // A 1280 by 720 mode is listed as "1280 × 720".
                        labels.add(mode.width + " × " + mode.height);
                    }
                    // Labels are built in the same order as matchingModes, so a tapped index selects
                    // the same mode.
                    AlertDialog.Builder builder2 = builder.setItems((CharSequence[]) labels.toArray(new String[0]), new CameraChoiceClickListener(matchingModes, cameraPanel3, 0)).setNegativeButton("Cancel", null);
                    // Throws if the builder chain returned null, before any dialog is shown.
                    Intrinsics.checkNotNullExpressionValue(builder2, "setNegativeButton(...)");
                    cameraPanel3.showDialog(builder2);
                }
                break;
        }
        return Unit.INSTANCE;
    }

    @Override
    public Object invoke(Object obj, Object obj2, Object obj3) {
        CameraPanel cameraPanel = this.owner;
        // The three arguments must be Integer objects: anything else fails the cast, and null
        // fails the unboxing.
        int width = ((Integer) obj).intValue();
        int height = ((Integer) obj2).intValue();
        int fps = ((Integer) obj3).intValue();
        // The first two integers are shown as the resolution and the third as the frame rate. For
        // 1920, 1080, 30 the text is "1920 × 1080 · 30 fps".
        // onStarted is posted to the UI thread. streamReady must be set before
        // sendStreamConfig, or that call returns without sending. The preview size
        // must be copied before applyPreviewTransform, which scales by it.
        cameraPanel.streamReady = true;
        cameraPanel.previewWidth = width;
        cameraPanel.previewHeight = height;
        CameraCaptureSettings activeSettings = cameraPanel.controller.activeSettings;
        // When the controller has no active settings, the lens id becomes null, which hides the
        // lens button further down.
        cameraPanel.lensId = activeSettings != null ? activeSettings.lensId : null;
        cameraPanel.subtitleText.setText(width + " × " + height + " · " + fps + " fps");
        cameraPanel.titleText.setText("LIVE");
        cameraPanel.statusDot.setBackground(cameraPanel.createRoundedBackground(Color.rgb(255, 74, 65), 4));
        // The flip button is enabled only when the controller reports flipping support, and is
        // drawn at 40% opacity otherwise.
        cameraPanel.flipButton.setEnabled(cameraPanel.controller.flipSupported);
        cameraPanel.flipButton.setAlpha(cameraPanel.controller.flipSupported ? 1.0f : 0.4f);
        cameraPanel.refreshLightButton();
        Object modes = cameraPanel.controller.modes;
        Iterator it = ((Iterable) modes).iterator();
        Object firstMode = null;
        while (true) {
            if (it.hasNext()) {
                Object next = it.next();
                if (Intrinsics.areEqual(null, cameraPanel.lensId)) {
                    firstMode = next;
                    break;
                }
            } else {
                break;
            }
        }
        CameraCaptureMode cameraCaptureMode = (CameraCaptureMode) firstMode;
        cameraPanel.lensButton.setText("Lens");
        cameraPanel.lensButton.setContentDescription("Choose camera lens");
        cameraPanel.videoButton.setEnabled(true);
        View lensButton = cameraPanel.lensButton;
        // The button is enabled when the camera offers more than one distinct lens.
        Object lenses = cameraPanel.controller.lenses;
        ArrayList lensIds = new ArrayList();
        Iterator it2 = ((Iterable) lenses).iterator();
        while (it2.hasNext()) {
            lensIds.add(((CameraLens) it2.next()).id);
        }
        // Ids are de-duplicated first: lenses with ids a, a and b give two distinct ids, which is
        // enough to enable the button.
        lensButton.setEnabled(CollectionsKt.distinct(lensIds).size() > 1);
        // The lens button is hidden while no lens id is known.
        cameraPanel.lensButton.setVisibility(cameraPanel.lensId == null ? View.GONE : View.VISIBLE);
        cameraPanel.applyPreviewTransform();
        cameraPanel.sendStreamConfig();
        return Unit.INSTANCE;
    }
}
