/*
 * Shows the deck screen: a header with a scrollable row of page tabs and four buttons for the
 * camera, gamepad, second screen and trackpad sections, above a vertical ViewPager2 that holds the
 * selected page's buttons. updatePages stores the pages, chooses the current one and rebuilds the
 * tabs, then passes that page to showPage. showPage works out a grid from the pager's size, splits
 * the page's buttons into one chunk per pager page, and installs a new DeckPageAdapter unless the
 * cached signature and size still match. updateLayoutSizes runs on size changes and inset changes
 * from onMove. It shrinks the header and margins on short screens, clears the cache and posts work
 * to the pager.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import animation.DiscoveryProtocol;
import androidx.viewpager2.widget.ViewPager2;
import keys.AccessoryKeyMapper;

import com.ralvovan.controlpad.MainActivity;
import com.ralvovan.controlpad.model.DeckPage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyIterator;
import kotlin.collections.EmptyList;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class DeckPageView extends LinearLayout implements PointerMoveListener {
    public final DesktopClient client;
    public final boolean isTablet;
    public final LinearLayout pageStrip;
    public final ViewPager2 pager;
    public final LinearLayout header;
    /**
     * Read as a list of DeckPage everywhere it is used. It starts as an empty list so the tab
     * loops run zero times before the first update.
     */
    public List pages;
    /**
     * Id of the selected page. It survives updatePages while a page with that id is still present,
     * and is null when there are no pages and none was requested.
     */
    public String currentPageId;
    /**
     * Together with lastSignature, lastWidth and lastHeight, this is the key showPage compares to
     * skip a rebuild. The values 0 and "" mean nothing is cached, because 0 never equals a real
     * grid size.
     */
    public int cachedButtonsPerPage;
    public String lastSignature;
    public int lastWidth;
    public int lastHeight;
    /**
     * Bottom inset last received in onMove. updateLayoutSizes subtracts it from the height before
     * deciding compactness.
     */
    public int bottomPadding;

    public DeckPageView(MainActivity activity, DesktopClient client, MainActionRunner trackpadSection, MainActionRunner monitorSection, MainActionRunner cameraSection, MainActionRunner gamepadSection) {
        super(activity);
        Intrinsics.checkNotNullParameter(client, "client");
        this.client = client;
        // Chooses the larger value of every dp pair used below and in showPage and
        // updateLayoutSizes.
        this.isTablet = UiStyle.isTablet(activity);
        this.pageStrip = new LinearLayout(activity);
        this.pager = new ViewPager2(activity);
        this.header = new LinearLayout(activity);
        this.pages = EmptyList.INSTANCE;
        this.lastSignature = "";

        setOrientation(1);
        setBackgroundColor(UiStyle.backgroundDark);

        header.setOrientation(0);
        header.setGravity(16);
        header.setBackground(UiStyle.createRoundedDrawable(Color.rgb(17, 17, 19), UiStyle.viewDpToPx(this, 10), Color.rgb(46, 46, 50)));

        pageStrip.setGravity(16);
        pageStrip.setOrientation(0);
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        // The tab strip shows no edge glow.
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(pageStrip, new FrameLayout.LayoutParams(-2, -1));
        // Zero width with weight 1 gives the tab scroller whatever width the button row on its
        // right leaves over.
        LinearLayout.LayoutParams scrollParams = new LinearLayout.LayoutParams(0, -1, 1.0F);
        scrollParams.setMarginStart(UiStyle.viewDpToPx(this, 4));
        scrollParams.setMarginEnd(UiStyle.viewDpToPx(this, 8));
        header.addView(scroll, scrollParams);

        // headerHeight is in pixels, not an sp text size; updateLayoutSizes later
        // replaces it with 40 to 56 dp depending on compactness.
        int headerHeight = UiStyle.viewDpToPx(this, this.isTablet ? 56 : 44);
        int buttonSize = UiStyle.viewDpToPx(this, this.isTablet ? 48 : 38);
        LinearLayout buttonRow = new LinearLayout(activity);
        buttonRow.setOrientation(0);
        buttonRow.setGravity(16);
        // The buttons are added as camera, gamepad, monitor and then trackpad. Every one but the
        // last gets a 6 dp end margin, so the gaps sit only between buttons.
        FrameLayout cameraButton = createButton(activity, "video", "Open Camera", cameraSection);
        LinearLayout.LayoutParams cameraParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        cameraParams.setMarginEnd(UiStyle.viewDpToPx(this, 6));
        buttonRow.addView(cameraButton, cameraParams);
        FrameLayout gamepadButton = createButton(activity, "gamepad", "Open gamepad", gamepadSection);
        LinearLayout.LayoutParams gamepadParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        gamepadParams.setMarginEnd(UiStyle.viewDpToPx(this, 6));
        buttonRow.addView(gamepadButton, gamepadParams);
        FrameLayout monitorButton = createButton(activity, "monitor", "Open Second Screen", monitorSection);
        LinearLayout.LayoutParams monitorParams = new LinearLayout.LayoutParams(buttonSize, buttonSize);
        monitorParams.setMarginEnd(UiStyle.viewDpToPx(this, 6));
        buttonRow.addView(monitorButton, monitorParams);
        buttonRow.addView(createButton(activity, "pointer", "Open trackpad", trackpadSection), new LinearLayout.LayoutParams(buttonSize, buttonSize));
        LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(-2, buttonSize);
        buttonRowParams.setMarginEnd(UiStyle.viewDpToPx(this, this.isTablet ? 4 : 3));
        header.addView(buttonRow, buttonRowParams);

        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(-1, headerHeight);
        headerParams.topMargin = UiStyle.viewDpToPx(this, this.isTablet ? 16 : 8);
        headerParams.setMarginStart(UiStyle.viewDpToPx(this, this.isTablet ? 32 : 18));
        headerParams.setMarginEnd(UiStyle.viewDpToPx(this, this.isTablet ? 32 : 18));
        addView(header, headerParams);

        this.pager.setTag("deck-grid-pager");
        this.pager.setOrientation(1);
        // Keeps one neighbouring grid page on each side built while the user pages through.
        this.pager.setOffscreenPageLimit(1);
        // Zero height with weight 1 makes the pager fill the height left under the header, after
        // its own margins.
        LinearLayout.LayoutParams pagerParams = new LinearLayout.LayoutParams(-1, 0, 1.0F);
        pagerParams.topMargin = UiStyle.viewDpToPx(this, this.isTablet ? 28 : 20);
        pagerParams.bottomMargin = UiStyle.viewDpToPx(this, this.isTablet ? 50 : 34);
        addView(this.pager, pagerParams);
        this.pager.addOnLayoutChangeListener(new PageReselectListener(this));
    }

    /**
     * Wraps an IconButton in a rounded, bordered frame that the button fills completely. Every
     * header button is built this way.
     */
    public static final FrameLayout createButton(MainActivity activity, String icon, String description, Function0 action) {
        FrameLayout container = new FrameLayout(activity);
        container.setBackground(UiStyle.createRoundedDrawable(Color.rgb(29, 29, 31), UiStyle.viewDpToPx(container, 8), Color.rgb(66, 66, 71)));
        container.addView(new IconButton(activity, icon, false, description, action), new FrameLayout.LayoutParams(-1, -1));
        return container;
    }

    /**
     * The insets become left, right and bottom padding (top stays 0); bottom is also kept so
     * updateLayoutSizes can subtract it from the height.
     */
    @Override
    public final void onMove(int left, int right, int bottom) {
        this.bottomPadding = bottom;
        setPadding(left, 0, right, bottom);
        updateLayoutSizes(getHeight());
    }

    /**
     * Selection rule: if the current id still appears in newPages it is kept. Otherwise
     * selectedPageId is used, or the first page's id when that is null. For example, with current
     * "b", pages [a, c] and no requested id, "a" becomes current. A requested id that matches no
     * page leaves no tab marked, and showPage then gets null and changes nothing.
     */
    public final void updatePages(String selectedPageId, List newPages) {
        Intrinsics.checkNotNullParameter(newPages, "newPages");
        this.pages = newPages;
        boolean keepSelection = false;
        if (this.currentPageId != null && !newPages.isEmpty()) {
            for (Object item : newPages) {
                if (Intrinsics.areEqual(((DeckPage)item).getId(), this.currentPageId)) {
                    keepSelection = true;
                    break;
                }
            }
        }
        // The current page is gone: use the requested one, or the first page if none was requested
        if (!keepSelection) {
            String newPageId = selectedPageId;
            if (newPageId == null) {
                DeckPage firstPage = (DeckPage)CollectionsKt.firstOrNull(this.pages);
                newPageId = firstPage != null ? firstPage.getId() : null;
            }
            this.currentPageId = newPageId;
        }

        LinearLayout container = this.pageStrip;
        // The tabs are rebuilt from scratch on each call, so the selected flag is fixed when each
        // PageTabView is created.
        container.removeAllViews();
        for (DeckPage page : (List<DeckPage>) this.pages) {
            Context context = this.getContext();
            Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
            String name = page.getName();
            boolean isSelected = Intrinsics.areEqual(page.getId(), this.currentPageId);
            CallbackTask selectCallback = new CallbackTask(this, 3, page);
            PageTabView tab = new PageTabView(context, name, isSelected, selectCallback);
            container.addView(tab, new LinearLayout.LayoutParams(-2, -1));
        }

        DeckPage currentPage = null;
        for (DeckPage page : (List<DeckPage>) this.pages) {
            if (Intrinsics.areEqual(page.getId(), this.currentPageId)) {
                currentPage = page;
                break;
            }
        }
        this.showPage(currentPage);
    }

    public final void showPage(DeckPage page) {
        // Returns early when there is no page, or when the pager has not been laid out yet and its
        // size is still 0.
        if (page == null) return;
        ViewPager2 currentPager = this.pager;
        int width = currentPager.getWidth();
        int height = currentPager.getHeight();
        if (width <= 0 || height <= 0) return;

        int maxColumns = this.isTablet ? 8 : 6;
        // The page's column count is clamped to 3..6 on phones and 3..8 on tablets.
        int columns = RangesKt.coerceIn(page.getColumns(), 3, maxColumns);
        boolean isShort = height < UiStyle.viewDpToPx(this, this.isTablet ? 440 : 220);
        int buttonHeight = UiStyle.viewDpToPx(this, this.isTablet ? (isShort ? 100 : 124) : (isShort ? 64 : 76));
        int spacing = UiStyle.viewDpToPx(this, this.isTablet ? (isShort ? 14 : 18) : (isShort ? 10 : 14));
        int maxRows = this.isTablet ? (width >= UiStyle.viewDpToPx(this, 1100) ? 5 : 4) : 2;
        // Adding one spacing to the height counts n buttons with n-1 gaps between them. Example on
        // a tablet at density 1: a height of 600 is not short, so (600+18)/(124+18) = 4 rows,
        // within the maximum of 4 or 5.
        int rows = RangesKt.coerceIn((height + spacing) / (buttonHeight + spacing), 1, maxRows);
        int buttonsPerPage = columns * rows;
        // Page id, column count and every button, each rendered through AccessoryKeyMapper(1) and
        // joined by commas. A limit of -1 means nothing is truncated.
        String signature = page.getId() + ":" + columns + ":" + CollectionsKt.joinToString(page.getButtons(), ",", "", "", -1, "...", new AccessoryKeyMapper(1));

        // Nothing to rebuild when the grid and its contents are unchanged
        if (buttonsPerPage == this.cachedButtonsPerPage && Intrinsics.areEqual(signature, this.lastSignature) && width == this.lastWidth && height == this.lastHeight) return;

        this.cachedButtonsPerPage = buttonsPerPage;
        this.lastSignature = signature;
        this.lastWidth = width;
        this.lastHeight = height;

        // Split the buttons into chunks of one pager page each
        List buttons = page.getButtons();
        Intrinsics.checkNotNullParameter(buttons, "<this>");
        // Throws unless buttonsPerPage is positive. That always holds here, since columns is at
        // least 3 and rows at least 1.
        kotlin.collections.SlidingWindowKt.checkWindowSizeStep(buttonsPerPage, buttonsPerPage);
        if (buttons instanceof RandomAccess) {
            int size = buttons.size();
            // Ceiling division: 14 buttons at 6 per page give 2 + 1 = 3 chunks, of 6, 6 and 2
            // buttons.
            int totalPages = size / buttonsPerPage + (size % buttonsPerPage == 0 ? 0 : 1);
            List result = new ArrayList(totalPages);
            // The i >= 0 test ends the loop if i += buttonsPerPage overflows past the int range.
            for (int i = 0; i >= 0 && i < size; i += buttonsPerPage) {
                int end = Math.min(buttonsPerPage, size - i);
                List chunk = new ArrayList(end);
                for (int j = 0; j < end; ++j) {
                    chunk.add(buttons.get(i + j));
                }
                result.add(chunk);
            }
            buttons = result;
        } else {
            // Lists without fast index access are split with Kotlin's chunked instead of by index.
            // An empty list yields no chunks.
            List result = new ArrayList();
            Iterator iterator = buttons.iterator();
            Intrinsics.checkNotNullParameter(iterator, "iterator");
            Iterator chunkIter;
            if (!iterator.hasNext()) {
                chunkIter = EmptyIterator.INSTANCE;
            } else {
                chunkIter = CollectionsKt.chunked(buttons, buttonsPerPage).iterator();
            }
            while (chunkIter.hasNext()) {
                result.add((List)chunkIter.next());
            }
            buttons = result;
        }
        // A page with no buttons still gets one empty grid page, so the pager shows a blank grid
        // instead of nothing.
        List pageCards = buttons.isEmpty() ? CollectionsKt.listOf(EmptyList.INSTANCE) : buttons;

        // A new adapter is installed on every rebuild, and it receives the measured pager size
        // along with the chunks.
        DeckPageAdapter adapter = new DeckPageAdapter(this, page.getId(), pageCards, columns, width, height);
        currentPager.setAdapter(adapter);
    }

    /**
     * Compactness example on a phone at density 2: height 700 and bottom padding 80 give 620,
     * which is under 345 dp = 690, so the compact sizes apply. The header and pager params are
     * changed only when they are LinearLayout params.
     */
    public final void updateLayoutSizes(int height) {
        if (height <= 0) return;
        boolean isCompact = height - this.bottomPadding < UiStyle.viewDpToPx(this, this.isTablet ? 520 : 345);
        LinearLayout.LayoutParams headerParams = (LinearLayout.LayoutParams)(this.header.getLayoutParams() instanceof LinearLayout.LayoutParams ? this.header.getLayoutParams() : null);
        if (headerParams != null) {
            headerParams.height = UiStyle.viewDpToPx(this, this.isTablet ? (isCompact ? 50 : 56) : (isCompact ? 40 : 44));
            headerParams.topMargin = UiStyle.viewDpToPx(this, this.isTablet ? (isCompact ? 10 : 16) : (isCompact ? 5 : 8));
            this.header.setLayoutParams(headerParams);
        }

        LinearLayout.LayoutParams pagerParams = (LinearLayout.LayoutParams)(this.pager.getLayoutParams() instanceof LinearLayout.LayoutParams ? this.pager.getLayoutParams() : null);
        if (pagerParams != null) {
            pagerParams.topMargin = UiStyle.viewDpToPx(this, this.isTablet ? (isCompact ? 17 : 28) : (isCompact ? 11 : 20));
            pagerParams.bottomMargin = UiStyle.viewDpToPx(this, this.isTablet ? (isCompact ? 42 : 50) : (isCompact ? 27 : 34));
            this.pager.setLayoutParams(pagerParams);
        }

        // Clearing the cache forces the next showPage call to rebuild, even when the page and
        // signature are unchanged.
        this.cachedButtonsPerPage = 0;
        this.lastSignature = "";
        this.lastWidth = 0;
        this.lastHeight = 0;
        // Queued on the pager's message queue instead of run inline.
        this.pager.post(new androidx.activity.OwnerRunnable(9, this));
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.updateLayoutSizes(height);
    }
}
