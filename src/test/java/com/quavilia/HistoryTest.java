/*
 * Seeds RECENT and READ into preferences before Main starts. Checks that history keeps the stored
 * order, that hide-read toggles the filter and its icon, and that clearing survives a restart.
 */
package com.quavilia;

import com.quavilia.vi.R;
import com.quavilia.view.activity.Main;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class HistoryTest extends AppTest {
    private static Main openHistory() {
        Main main = startMain();
        click(main, R.id.action_history);
        return main;
    }

    @Test
    public void listsRecentTitlesInOrder() throws Exception {
        // The 151-character entry is expected to be left out; the other three must appear in
        // stored order.
        store("RECENT", "Iron Lantern", "x".repeat(151), "Green Tide", "Silver Kite");
        Main main = openHistory();
        assertEquals(List.of("Iron Lantern", "Green Tide", "Silver Kite"), loadedTitles(main));
        assertEquals("History", main.getTitle().toString());
    }

    @Test
    public void hideReadTogglesTheFilterAndItsIcon() throws Exception {
        store("RECENT", "Iron Lantern", "Green Tide", "Silver Kite");
        store("READ", "Green Tide");
        Main main = openHistory();
        loadedTitles(main);
        click(main, R.id.action_hideread);
        assertEquals(List.of("Iron Lantern", "Silver Kite"), loadedTitles(main));
        // The icon is fully opaque (255) while the filter is on and dimmed to 100 when it is off.
        assertEquals(255, menuItem(main, R.id.action_hideread).getIcon().getAlpha());
        click(main, R.id.action_hideread);
        assertEquals(List.of("Iron Lantern", "Green Tide", "Silver Kite"), loadedTitles(main));
        assertEquals(100, menuItem(main, R.id.action_hideread).getIcon().getAlpha());
    }

    @Test
    public void clearedHistoryStaysClearedAfterRestart() throws Exception {
        store("RECENT", "Iron Lantern", "Green Tide");
        Main main = openHistory();
        loadedTitles(main);
        click(main, R.id.action_clearhistory);
        // Read straight after the click, with no waiting, so the list must empty at once.
        assertEquals(List.of(), titles(listOf(main)));
        // A second Main starts in the same test and reopens the store from preferences. The list
        // is empty only if the cleared history was saved.
        assertEquals(List.of(), loadedTitles(openHistory()));
    }
}
