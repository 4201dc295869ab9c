/*
 * After each layout change of the watched view, looks up the page in owner.pages whose id equals
 * owner.currentPageId and shows it again through owner.showPage. The first match wins; when no
 * page matches, showPage receives null.
 */
package app.ui;

import android.view.View;

import com.ralvovan.controlpad.model.DeckPage;

import java.util.Iterator;

import kotlin.jvm.internal.Intrinsics;

public final class PageReselectListener implements View.OnLayoutChangeListener {
    public final DeckPageView owner;

    public PageReselectListener(DeckPageView owner) {
        this.owner = owner;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        DeckPageView owner = this.owner;
        DeckPage selectedPage = null;
        Iterator<DeckPage> iterator = owner.pages.iterator();
        while (iterator.hasNext()) {
            DeckPage p = iterator.next();
            if (Intrinsics.areEqual(p.getId(), owner.currentPageId)) {
                selectedPage = p;
                break;
            }
        }
        owner.showPage(selectedPage);
    }
}
