/*
 * Builds a fixed ControlPadState filled with sample data. It holds one profile, "demo", with two
 * pages of buttons, plus music, lyrics, system and OBS values. Every call constructs a new state
 * and new lists.
 */
package com.ralvovan.controlpad.model;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class ModelsKt {
    public static final ControlPadState demoState() {
        // Each button gets an id, a label, a "builtin:" reference, a hex color and an empty
        // trailing list. Neighbouring buttons share a color in pairs.
        List navigation = CollectionsKt.listOf(new DeckButton[]{new DeckButton("demo-copy", "Copy", "builtin:copy", "#29435C", CollectionsKt.emptyList()), new DeckButton("demo-paste", "Paste", "builtin:paste", "#29435C", CollectionsKt.emptyList()), new DeckButton("demo-undo", "Undo", "builtin:undo", "#713033", CollectionsKt.emptyList()), new DeckButton("demo-redo", "Redo", "builtin:redo", "#713033", CollectionsKt.emptyList()), new DeckButton("demo-find", "Find", "builtin:search", "#315642", CollectionsKt.emptyList()), new DeckButton("demo-save", "Save", "builtin:save", "#315642", CollectionsKt.emptyList()), new DeckButton("demo-new", "New Tab", "builtin:new", "#4B3B69", CollectionsKt.emptyList()), new DeckButton("demo-close", "Close Tab", "builtin:close", "#4B3B69", CollectionsKt.emptyList()), new DeckButton("demo-cut", "Cut", "builtin:scissors", "#6A452B", CollectionsKt.emptyList()), new DeckButton("demo-select", "Select All", "builtin:select", "#6A452B", CollectionsKt.emptyList()), new DeckButton("demo-window", "Next Window", "builtin:app", "#28525A", CollectionsKt.emptyList()), new DeckButton("demo-desktop", "Desktop", "builtin:monitor", "#28525A", CollectionsKt.emptyList())});
        List system = CollectionsKt.listOf(new DeckButton[]{new DeckButton("demo-play", "Play / Pause", "builtin:play", "#315642", CollectionsKt.emptyList()), new DeckButton("demo-volume-down", "Volume Down", "builtin:volume-down", "#29435C", CollectionsKt.emptyList()), new DeckButton("demo-volume-up", "Volume Up", "builtin:volume-up", "#29435C", CollectionsKt.emptyList()), new DeckButton("demo-mute", "Mute", "builtin:volume-mute", "#713033", CollectionsKt.emptyList())});
        // The two pages hold 12 and 4 buttons, built in the lists above.
        List pages = CollectionsKt.listOf(new DeckPage[]{new DeckPage("navigation", "Navigation", 6, navigation), new DeckPage("system", "System", 4, system)});
        // The profile's third argument, "navigation", is the id of the first page. The music
        // values 244000 and 83000 line up with the lyric timings: 244000 is where the last lyric
        // line ends, and 83000 falls inside the second line, which runs from 40000 to 90000.
        return new ControlPadState(
            "macos",
            CollectionsKt.listOf(new Profile("demo", "Demo Controls", "navigation", pages)),
            "demo",
            new MusicState(true, true, "Starlight", "WingDeck Demo", "Demo Session", null, 244000L, 83000L, 62, "demo"),
            new LyricsState(true, "available", "demo", CollectionsKt.listOf(new LyricLine[]{
                new LyricLine(0L, 40000L, "WingDeck is ready"),
                new LyricLine(40000L, 90000L, "Every control follows your flow"),
                new LyricLine(90000L, 150000L, "Keep the music moving"),
                new LyricLine(150000L, 244000L, "Your whole desktop is close at hand")
            })),
            new SystemState(24.0f, 7800000000L, 16000000000L, 48.7f, 420000L, 86000L, Float.valueOf(55.0f), Float.valueOf(49.0f), Float.valueOf(84.0f), Boolean.TRUE, "AC Power", null),
            new ObsState(true, true, "Studio", false, false),
            CollectionsKt.emptyList()
        );
    }
}
