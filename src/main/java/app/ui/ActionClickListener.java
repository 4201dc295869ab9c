/*
 * Runs one of three click actions chosen by mode. Mode 0 opens a single-choice dialog listing the
 * owner's camera lenses, mode 1 brightens the owner's screen, and any other mode darkens it. The
 * lens dialog copies the controller's lens collection, keeps only the first lens for each id,
 * shows their names, and pre-checks the entry whose id matches the panel's lensId. The chosen
 * entry is handled by a ChoiceClickListener built with mode 1.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class ActionClickListener implements View.OnClickListener {
    /**
     * Set once at construction and read on every click. Only 0 and 1 have their own branches;
     * every other value falls to the default.
     */
    public final int mode;
    public final CameraPanel owner;

    public ActionClickListener(CameraPanel owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                {
                    // Shows a single-choice dialog of the distinct camera lenses.
                    CameraPanel cameraPanel = this.owner;
                    Object lenses = cameraPanel.controller.lenses;
                    ArrayList allLenses = new ArrayList();
                    // The lenses are read through an Iterable view. Each element is cast to
                    // CameraLens, so an element of another type throws ClassCastException here.
                    Iterator it = ((Iterable) lenses).iterator();
                    while (it.hasNext()) {
                        allLenses.add((CameraLens) it.next());
                    }
                    // HashSet.add returns false for an id already seen, so only the first lens
                    // with each id is kept, in its original order. For example, ids a, b, a give
                    // a, b.
                    HashSet seenIds = new HashSet();
                    ArrayList distinctLenses = new ArrayList();
                    int size = allLenses.size();
                    int selected = 0;
                    int index = 0;
                    while (index < size) {
                        Object item = allLenses.get(index);
                        index++;
                        if (seenIds.add(((CameraLens) item).id)) {
                            distinctLenses.add(item);
                        }
                    }
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(cameraPanel.getContext()).setTitle("Camera lens");
                    ArrayList names = new ArrayList(CollectionsKt.collectionSizeOrDefault(distinctLenses, 10));
                    int size1 = distinctLenses.size();
                    int nameIndex = 0;
                    while (nameIndex < size1) {
                        Object item = distinctLenses.get(nameIndex);
                        nameIndex++;
                        CameraLens cameraLens = (CameraLens) item;
                        cameraLens.getClass();
                        names.add(cameraLens.name);
                    }
                    // The names line up index for index with distinctLenses, which is handed to
                    // the choice listener, so dialog position i is distinctLenses.get(i).
                    CharSequence[] items = (CharSequence[]) names.toArray(new String[0]);
                    int size2 = distinctLenses.size();
                    int searchIndex = 0;
                    // selected counts the entries that don't match until one's id equals lensId,
                    // using null-safe equality. With no match it becomes -1, which leaves no item
                    // checked. For example, ids a, b, c with lensId b give 1.
                    while (true) {
                        if (searchIndex >= size2) {
                            selected = -1;
                            break;
                        }
                        Object item = distinctLenses.get(searchIndex);
                        searchIndex++;
                        if (Intrinsics.areEqual(((CameraLens) item).id, cameraPanel.lensId)) {
                            break;
                        }
                        selected++;
                    }
                    AlertDialog.Builder negativeButton = builder
                            .setSingleChoiceItems(items, selected, new ChoiceClickListener(distinctLenses, cameraPanel, 1))
                            .setNegativeButton("Cancel", null);
                    Intrinsics.checkNotNullExpressionValue(negativeButton, "setNegativeButton(...)");
                    // The panel receives the configured builder rather than a built dialog.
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
