package com.ralvovan.controlpad.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class DemoStateTest {
    @Test
    public void demoStateIsAPlayableSampleDesktop() {
        ControlPadState state = ModelsKt.demoState();
        Profile profile = state.getProfiles().get(0);
        assertEquals(state.getActiveProfileId(), profile.getId());
        // The profile's starting page is one of its pages, and every button id is distinct.
        Set<String> ids = new HashSet<>();
        boolean startFound = false;
        int buttons = 0;
        for (DeckPage page : profile.getPages()) {
            startFound |= page.getId().equals(profile.getActivePageId());
            for (DeckButton button : page.getButtons()) {
                assertTrue(button.getId().startsWith("demo-"));
                ids.add(button.getId());
                buttons++;
            }
        }
        assertTrue(startFound);
        assertEquals(buttons, ids.size());
        // The lyrics run end to end up to the track's duration, and the playing position falls in
        // the second line.
        MusicState music = state.getMusic();
        long end = 0L;
        for (LyricLine line : state.getLyrics().getLines()) {
            assertEquals(end, line.getStartMs());
            end = line.getEndMs();
        }
        assertEquals((long) music.getDurationMs(), end);
        LyricLine current = state.getLyrics().getLines().get(1);
        assertTrue(current.getStartMs() <= music.getPositionMs() && music.getPositionMs() < current.getEndMs());
        // Each call builds a new state.
        assertTrue(state != ModelsKt.demoState());
        assertEquals(state, ModelsKt.demoState());
    }
}
