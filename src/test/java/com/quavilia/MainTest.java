/*
 * Walks Main through its three screens by menu and search box. At each step it checks the fragment
 * in the container, the bar title, the history-only menu items and AppManager's keyword.
 */
package com.quavilia;

import com.quavilia.activity.SearchFragment;
import com.quavilia.vi.R;
import com.quavilia.view.activity.HistoryFragment;
import com.quavilia.view.activity.Main;
import com.quavilia.view.activity.MangaListFragment;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainTest extends AppTest {
    @Test
    public void opensOnTheListAndReachesSearchAndHistory() {
        Main main = startMain();
        assertTrue(screen(main) instanceof MangaListFragment);
        assertEquals("Manga list", main.getTitle().toString());
        // The list screen leaves the section at something other than 5.
        assertFalse(menuItem(main, R.id.action_hideread).isVisible());

        click(main, R.id.action_history);
        assertTrue(screen(main) instanceof HistoryFragment);
        assertEquals("History", main.getTitle().toString());
        assertTrue(menuItem(main, R.id.action_hideread).isVisible());
        assertTrue(menuItem(main, R.id.action_clearhistory).isVisible());

        search(main, "moon");
        assertTrue(screen(main) instanceof SearchFragment);
        assertEquals("moon", AppManager.searchKeyword);
        // show() reset the section to 0, so the history items disappear on the search screen.
        assertFalse(menuItem(main, R.id.action_clearhistory).isVisible());

        click(main, R.id.action_list);
        assertTrue(screen(main) instanceof MangaListFragment);
        assertEquals("", AppManager.searchKeyword);
        assertEquals("Manga list", main.getTitle().toString());
    }
}
