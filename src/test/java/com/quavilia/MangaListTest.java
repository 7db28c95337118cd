/*
 * Runs the manga list screen against MangaSites. It checks that page one arrives with a loading
 * row, that later pages load as the list scrolls, that a failed page is asked for again, and that
 * the saved sort, block list and favourites apply.
 */
package com.quavilia;

import android.content.Context;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.quavilia.view.activity.Main;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class MangaListTest extends AppTest {
    private static List<String> scrollToBottom(RecyclerView list, int rowsAfter) throws InterruptedException {
        // Scrolls 10000 px and lets two seconds of looper time pass so the screen can start the
        // next page, then waits for at least rowsAfter rows.
        list.smoothScrollBy(0, 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitUntil(() -> rows(list).size() >= rowsAfter);
        return rows(list);
    }

    @Test
    public void showsPageOneThenLoadsPagesUpToTheLast() throws Exception {
        Main main = startMain();
        RecyclerView list = listOf(main);
        waitUntil(() -> rows(list).size() > 1);
        List<String> rows = rows(list);
        // Sort 5, newest update first: 12 rows and the loading row.
        assertEquals(13, rows.size());
        // Title, summary and info line, each taken from its own visible TextView.
        assertEquals("Red Dragon Academy\nA school for young dragon riders\nUpdated: 12/12/2026 · 2,345,678 views", rows.get(0));
        assertEquals("", rows.get(12));

        // 12 rows of page one plus 12 of page two plus the loading row make 25. Page three adds 6,
        // giving 30 with no loading row.
        assertEquals(25, scrollToBottom(list, 25).size());
        rows = scrollToBottom(list, 30);
        // Page 3 of 3 is the last: its 6 rows come, the loading row goes.
        assertEquals(30, rows.size());
        assertFalse(rows.contains(""));
        // No row appears twice, so no page was loaded twice.
        assertEquals(30, rows.stream().distinct().count());
    }

    @Test
    public void asksAgainForAPageThatCouldNotBeFetched() throws Exception {
        Main main = startMain();
        RecyclerView list = listOf(main);
        waitUntil(() -> rows(list).size() > 1);
        String port = System.getProperty("http.proxyPort");
        // The socket is bound to a free port and closed at once, so requests through that port
        // find nothing listening and fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // Page 2 fails: the loading row goes and no row comes.
        scrollToBottom(list, 0);
        // 12 rows means the loading row has gone and nothing was added.
        waitUntil(() -> rows(list).size() == 12);
        System.setProperty("http.proxyPort", port);
        // With the proxy restored, scrolling again asks for page two, whose first row lands at
        // index 12.
        scrollToBottom(list, 13);
        assertEquals("The Last Ferryman", titles(list).get(12));
    }

    @Test
    public void followsSavedSortDropsBlockedTitlesAndMarksFavourites() throws Exception {
        store("BLOCK", "Amber Crown");
        store("FAVORITES", "Blue Fox Detective");
        // The sort is stored as an int under MANGA_SORT, beside the lists.
        RuntimeEnvironment.getApplication().getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE).edit().putInt("MANGA_SORT", 1).commit();
        Main main = startMain();
        RecyclerView list = listOf(main);
        waitUntil(() -> rows(list).size() > 1);
        List<String> titles = titles(list);
        // Amber Crown is blocked and absent, and the favourite carries the star prefix.
        assertEquals(List.of("Ash Valley Knights", "★ Blue Fox Detective", "Clockwork Heron"), titles.subList(0, 3));
        // 11 rows are left of page 1 and more pages follow.
        assertEquals(12, titles.size());
    }
}
