/*
 * Runs the search screen against MangaSites. The screen merges the site's own search, each
 * SourceConfig source and the app's manga list. The tests check order and de-duplication, that the
 * search leaves no idle worker threads, and that a rebuilt view shows the same results. They also
 * check that a disabled source and blocked titles are skipped and that finding nothing shows a
 * toast.
 */
package com.quavilia;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quavilia.view.activity.Main;
import com.quavilia.zh.common.SourceConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SearchTest extends AppTest {
    @Test
    public void mergesSiteSearchSourcesAndLocalListWithoutDuplicates() throws Exception {
        Main main = startMain();
        // The mixed-case keyword must still find every "Red Dragon" title.
        search(main, "red Dragon");
        // The site search, then sources one, two and three, then the app's own list.
        assertEquals(List.of("Red Dragon Harbor", "Red Dragon Tea House", "Red Dragon Academy",
                "Red Dragon Diner", "Red Dragon Pass", "Red Dragon Express", "Red Dragon Atlas"), loadedTitles(main));
    }

    /** Pool threads waiting for work on an unbounded queue, the app's own pool's once it is idle among them. */
    private static long idlePoolThreads() throws InterruptedException {
        waitForTasks();
        Thread.sleep(100);
        // Counts threads of any pool that are blocked in LinkedBlockingQueue.take, waiting for
        // work. AppManager.taskExecutor's idle threads are among them, so callers compare against
        // a baseline. The wait and the sleep let finished workers get back to take first.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(frame ->
                frame.getClassName().endsWith("LinkedBlockingQueue") && frame.getMethodName().equals("take"))).count();
    }

    @Test
    public void searchLeavesNoIdleThreadsAndRunsAgainWhenItsViewIsRebuilt() throws Exception {
        Main main = startMain();
        long idle = idlePoolThreads();
        search(main, "red Dragon");
        List<String> found = loadedTitles(main);
        long end = System.currentTimeMillis() + 5000;
        // Measures again until the count is back to the baseline, and fails if that takes more
        // than five seconds.
        while (idlePoolThreads() > idle)
            assertTrue("source pool threads left idle", System.currentTimeMillis() < end);

        Fragment search = screen(main);
        FragmentManager fragments = main.getSupportFragmentManager();
        // Detaching and attaching destroys and rebuilds the fragment's view but keeps the
        // fragment; commitNow applies each step at once.
        fragments.beginTransaction().detach(search).commitNow();
        fragments.beginTransaction().attach(search).commitNow();
        assertEquals(found, loadedTitles(main));
    }

    @Test
    public void skipsDisabledSourceAndBlockedTitlesAndMarksFavourites() throws Exception {
        // Stores source two's exact search address, so AppManager.isSourceDisabled skips that
        // source.
        store("DISABLED_SOURCES", SourceConfig.searchUrls[1]);
        store("BLOCK", "Red Dragon Tea House", "Red Dragon Express");
        store("FAVORITES", "Red Dragon Diner");
        Main main = startMain();
        search(main, "red Dragon");
        // Red Dragon Pass is missing too, along with the two blocked titles.
        assertEquals(List.of("Red Dragon Harbor", "Red Dragon Academy", "★ Red Dragon Diner", "Red Dragon Atlas"), loadedTitles(main));
    }

    @Test
    public void nothingFoundSaysSo() throws Exception {
        Main main = startMain();
        search(main, "no such manga");
        assertEquals(List.of(), loadedTitles(main));
        // ShadowToast records the text of the last toast the app showed.
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
    }
}
