/*
 * Robolectric tests of the deck page of a paired MainActivity, which is item 3 of the modes pager.
 * The tests click grid buttons and page tabs, push profile state patches through session.desktop,
 * and check two things: which messages the desktop receives, and how the grid adapter splits the
 * buttons into pages. page and patchProfile build the profile JSON, while showDeckPage and tab
 * find views. Each test first records the desktop log size, so that only messages sent after that
 * point are matched.
 */
package com.ralvovan.controlpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.DeckPageAdapter;
import app.ui.DeckPageView;

/** The deck page of the modes pager: its button grid and page tabs. */
@RunWith(RobolectricTestRunner.class)
public class DeckModeTest {
    /**
     * The rule gives each test its own session, whose launchPaired and desktop the tests use.
     */
    @Rule
    public final StandInSession session = new StandInSession();

    /**
     * Switches pages without animation, then idles 100 ms so layout runs, and only returns once
     * the deck panel is actually on screen.
     */
    private DeckPageView showDeckPage(MainActivity activity) {
        activity.modesPager.setCurrentItem(3, false);
        StandInSession.idle(100);
        DeckPageView deck = activity.modesAdapter.pagesPanel;
        assertTrue(deck.isShown());
        return deck;
    }

    /**
     * Compares the text of each strip child's first child exactly with name, so every strip child
     * must be a ViewGroup whose first child is a TextView; fails the test if no tab matches.
     */
    private static View tab(DeckPageView deck, String name) {
        for (int i = 0; i < deck.pageStrip.getChildCount(); i++) {
            ViewGroup tab = (ViewGroup) deck.pageStrip.getChildAt(i);
            if (((TextView) tab.getChildAt(0)).getText().toString().equals(name)) {
                return tab;
            }
        }
        throw new AssertionError("no tab " + name);
    }

    /**
     * The id doubles as the page name, so tabs are found by id; buttons get ids such as "media-0"
     * and "media-1", which the tests look up as view tags, and every button has an empty actions
     * list.
     */
    private static JsonObject page(String id, int columns, int buttons) {
        JsonObject page = new JsonObject();
        page.addProperty("id", id);
        page.addProperty("name", id);
        page.addProperty("columns", columns);
        JsonArray list = new JsonArray();
        for (int i = 0; i < buttons; i++) {
            JsonObject button = new JsonObject();
            button.addProperty("id", id + "-" + i);
            button.addProperty("label", "Key " + i);
            button.addProperty("iconAssetId", "builtin:copy");
            button.addProperty("color", "#29435C");
            button.add("actions", new JsonArray());
            list.add(button);
        }
        page.add("buttons", list);
        return page;
    }

    /**
     * Puts all the given pages, in argument order, into one profile and sends it as the profiles
     * list of a state patch.
     */
    private void patchProfile(String activePageId, JsonObject... pages) {
        JsonObject profile = new JsonObject();
        profile.addProperty("id", "stand-in");
        profile.addProperty("name", "Stand-in Desktop");
        profile.addProperty("activePageId", activePageId);
        JsonArray list = new JsonArray();
        for (JsonObject page : pages) {
            list.add(page);
        }
        profile.add("pages", list);
        JsonArray profiles = new JsonArray();
        profiles.add(profile);
        JsonObject patch = new JsonObject();
        patch.add("profiles", profiles);
        session.desktop.sendStatePatch(patch);
    }

    @Test
    public void aDeckButtonSendsButtonInvokeAndAPageTabSendsPageSelect() throws Exception {
        MainActivity activity = session.launchPaired();
        DeckPageView deck = showDeckPage(activity);
        // Later waits start at this index, so messages sent during launch are not matched.
        long from = session.desktop.log().size();
        assertTrue(activity.content.findViewWithTag("btn-undo").performClick());
        assertEquals("btn-undo", session.desktop.awaitMessage(from, "button.invoke", 5000).get("buttonId").getAsString());

        from = session.desktop.log().size();
        assertTrue(tab(deck, "Media").performClick());
        assertEquals("media", session.desktop.awaitMessage(from, "deck.page.select", 5000).get("pageId").getAsString());
        // Idles so the deck redraws: afterwards the Media page's play button is present and the
        // Editing page's undo button is gone.
        StandInSession.idle(100);
        assertNotNull(activity.content.findViewWithTag("btn-play"));
        assertNull(activity.content.findViewWithTag("btn-undo"));
    }

    @Test
    public void theChosenPageStaysThroughAStatePatchUntilTheDesktopRemovesIt() throws Exception {
        MainActivity activity = session.launchPaired();
        DeckPageView deck = showDeckPage(activity);
        tab(deck, "Media").performClick();
        // The patch names editing as active, but the user picked media and media still exists, so
        // the deck should stay on media.
        patchProfile("editing", page("editing", 4, 6), page("media", 3, 4));
        StandInSession.idleUntil("the first patch", () -> activity.content.findViewWithTag("media-0") != null);
        assertEquals("media", deck.currentPageId);
        // This patch drops media, so the deck falls back to the active page and only one tab
        // remains.
        patchProfile("editing", page("editing", 4, 6));
        StandInSession.idleUntil("the second patch", () -> activity.content.findViewWithTag("editing-0") != null);
        assertEquals("editing", deck.currentPageId);
        assertEquals(1, deck.pageStrip.getChildCount());
    }

    @Test
    public void theGridClampsItsColumnsAndSplitsTheButtonsIntoPages() throws Exception {
        MainActivity activity = session.launchPaired();
        DeckPageView deck = showDeckPage(activity);
        // One column asked for gives three; two rows fit on a phone, so 7 buttons need 2 pages.
        patchProfile("narrow", page("narrow", 1, 7));
        StandInSession.idleUntil("the narrow page", () -> activity.content.findViewWithTag("narrow-0") != null);
        // Read again after each change rather than kept, since the tests do not rely on the pager
        // holding the same adapter.
        DeckPageAdapter grid = (DeckPageAdapter) deck.pager.getAdapter();
        // 1 column is raised to 3; at 3 columns by 2 rows a page holds 6 buttons, so 7 buttons
        // split into pages of 6 and 1.
        assertEquals(3, grid.getCols());
        assertEquals(2, grid.getItemCount());
        assertEquals(6, grid.getPages().get(0).size());
        assertEquals(1, grid.getPages().get(1).size());
        // Ten columns give six, and a page with no buttons still has one empty grid page.
        patchProfile("wide", page("wide", 10, 13), page("empty", 4, 0));
        StandInSession.idleUntil("the wide page", () -> activity.content.findViewWithTag("wide-0") != null);
        grid = (DeckPageAdapter) deck.pager.getAdapter();
        // 10 columns are lowered to 6; with 2 rows a page holds 12 buttons, so 13 buttons make 2
        // pages.
        assertEquals(6, grid.getCols());
        assertEquals(2, grid.getItemCount());
        // The empty page is reached only through its tab, because the profile's active page is
        // wide.
        tab(deck, "empty").performClick();
        StandInSession.idle(100);
        grid = (DeckPageAdapter) deck.pager.getAdapter();
        assertEquals(1, grid.getItemCount());
        assertTrue(grid.getPages().get(0).isEmpty());
    }
}
