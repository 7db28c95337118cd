package com.quavilia;

import com.quavilia.view.activity.Main;
import com.quavilia.zh.common.SourceConfig;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class SearchTest extends AppTest {
    @Test
    public void mergesSiteSearchSourcesAndLocalListWithoutDuplicates() throws Exception {
        Main main = startMain();
        search(main, "red Dragon");
        // The site search, then sources one, two and three, then the app's own list.
        assertEquals(List.of("Red Dragon Harbor", "Red Dragon Tea House", "Red Dragon Academy",
                "Red Dragon Diner", "Red Dragon Pass", "Red Dragon Express", "Red Dragon Atlas"), loadedTitles(main));
    }

    @Test
    public void skipsDisabledSourceAndBlockedTitlesAndMarksFavourites() throws Exception {
        store("DISABLED_SOURCES", SourceConfig.searchUrls[1]);
        store("BLOCK", "Red Dragon Tea House", "Red Dragon Express");
        store("FAVORITES", "Red Dragon Diner");
        Main main = startMain();
        search(main, "red Dragon");
        assertEquals(List.of("Red Dragon Harbor", "Red Dragon Academy", "★ Red Dragon Diner", "Red Dragon Atlas"), loadedTitles(main));
    }

    @Test
    public void nothingFoundSaysSo() throws Exception {
        Main main = startMain();
        search(main, "no such manga");
        assertEquals(List.of(), loadedTitles(main));
        assertEquals("No manga found!", ShadowToast.getTextOfLatestToast());
    }
}
