package app.ui;

import android.app.AlertDialog;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Click handler for a CameraPanel. Mode 0 opens the lens dialog, mode 1 calls brightenScreen, and
 * any other mode calls darkenScreen.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    public final CameraPanel owner;

    public ActionClickListener(CameraPanel cameraPanel, int i) {
        this.mode = i;
        this.owner = cameraPanel;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                {
                    // Shows a single-choice dialog of the distinct camera lenses.
                    CameraPanel cameraPanel = this.owner;
                    Object lenses = cameraPanel.controller.lenses;
                    ArrayList arrayList = new ArrayList();
                    Iterator it = ((Iterable) lenses).iterator();
                    while (it.hasNext()) {
                        arrayList.add((CameraLens) it.next());
                    }
                    HashSet hashSet = new HashSet();
                    ArrayList arrayList2 = new ArrayList();
                    int size = arrayList.size();
                    int selected = 0;
                    int index = 0;
                    while (index < size) {
                        Object item = arrayList.get(index);
                        index++;
                        if (hashSet.add(((CameraLens) item).id)) {
                            arrayList2.add(item);
                        }
                    }
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(cameraPanel.getContext()).setTitle("Camera lens");
                    ArrayList names = new ArrayList(CollectionsKt.collectionSizeOrDefault(arrayList2, 10));
                    int size1 = arrayList2.size();
                    int nameIndex = 0;
                    while (nameIndex < size1) {
                        Object item = arrayList2.get(nameIndex);
                        nameIndex++;
                        CameraLens cameraLens = (CameraLens) item;
                        cameraLens.getClass();
                        names.add(cameraLens.name);
                    }
                    // toArray with a String array yields String[], which Java accepts where
                    // CharSequence[] is expected.
                    CharSequence[] items = (CharSequence[]) names.toArray(new String[0]);
                    int size2 = arrayList2.size();
                    int searchIndex = 0;
                    while (true) {
                        // If no entry matches lensId, selected becomes -1. AlertDialog takes -1 to
                        // mean no item is pre-checked.
                        if (searchIndex >= size2) {
                            selected = -1;
                            break;
                        }
                        Object item = arrayList2.get(searchIndex);
                        searchIndex++;
                        if (Intrinsics.areEqual(((CameraLens) item).id, cameraPanel.lensId)) {
                            break;
                        }
                        selected++;
                    }
                    // Cancel has a null listener, so pressing it only dismisses the dialog.
                    AlertDialog.Builder negativeButton = builder
                            .setSingleChoiceItems(items, selected, new ChoiceClickListener(arrayList2, cameraPanel, 1))
                            .setNegativeButton("Cancel", null);
                    Intrinsics.checkNotNullExpressionValue(negativeButton, "setNegativeButton(...)");
                    cameraPanel.showDialog(negativeButton);
                    return;
                }
            case 1:
                CameraPanel.brightenScreen(this.owner);
                return;
            default:
                CameraPanel.darkenScreen(this.owner);
                return;
        }
    }
}
