/*
 * Handles clicks in a camera panel's choosers. which selects an entry of the shared items list of
 * CameraCaptureMode values. The branch then either builds a second dialog whose clicks go to
 * SelectionClickListener, or changes the panel's camera fields and restarts it.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

/**
 * Kind 0 picks a capture mode and opens a frame-rate chooser; any other kind picks a camera. which
 * indexes items in dialog order.
 */
public final class CameraChoiceClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final ArrayList items;
    public final CameraPanel host;

    public CameraChoiceClickListener(ArrayList items, CameraPanel host, int kind) {
        this.kind = kind;
        this.items = items;
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (kind) {
        case 0: {
            CameraCaptureMode item = (CameraCaptureMode) items.get(which);
            CameraPanel panel = host;
            // The title shows the chosen size, for example "Frame rate · 1920 × 1080".
            AlertDialog.Builder builder = new AlertDialog.Builder(panel.getContext()).setTitle("Frame rate \u00b7 " + item.width + " \u00d7 " + item.height);
            Iterable frameRates = item.frameRates;
            // Pre-sizes the label list to the frame-rate count when frameRates is a collection,
            // and to 10 otherwise.
            ArrayList labels = new ArrayList(kotlin.collections.CollectionsKt.collectionSizeOrDefault(frameRates, 10));
            Iterator iterator = frameRates.iterator();
            while (iterator.hasNext()) {
                labels.add(((Number) iterator.next()).intValue() + " fps");
            }
            // Labels are built in frameRates order, so the position clicked in the new dialog is
            // the same index that SelectionClickListener reads back.
            AlertDialog.Builder dialog = builder.setItems((CharSequence[]) labels.toArray(new String[0]), new SelectionClickListener(panel, 0, item))
                .setNegativeButton("Cancel", null);
            panel.showDialog(dialog);
            break;
        }
        default: {
            CameraCaptureMode info = (CameraCaptureMode) items.get(which);
            CameraPanel panel = host;
            // The camera restarts only while lensId is non-null. In that case lensId is cleared,
            // frontCamera is set when position equals "front", and the torch is turned off.
            if (!Intrinsics.areEqual(null, panel.lensId)) {
                panel.lensId = null;
                panel.frontCamera = info.position.equals("front");
                panel.torchEnabled = false;
                panel.startCamera();
            }
            // Dismissed on every path, whether or not the camera restarted.
            dialogInterface.dismiss();
        }
        }
    }
}
