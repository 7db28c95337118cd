/*
 * Describes the extra search sources as three parallel arrays matched by index: site address,
 * request type and search address. It also loads the app's bundled manga list. loadMangaList needs
 * AppManager's current activity to reach the assets. It appends to AppManager.allManga, so calling
 * it twice adds every title twice.
 */
package com.quavilia.zh.common;

import com.quavilia.AppManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import common.MangaItem;

/**
 * The extra sources that the search asks, and the app's own manga list.
 */
public class SourceConfig {
    public static final String[] sourceUrls = {
            "http://one.mangasource.example",
            "http://two.mangasource.example",
            "http://three.mangasource.example"};
    // 1 and 2: a GET address with %s for the keyword; 3: a form POST address.
    public static final int[] sourceTypes = {1, 2, 3};
    /**
     * Index i here belongs with sourceTypes[i] and sourceUrls[i]. Storing one of these exact
     * strings in DISABLED_SOURCES makes AppManager.isSourceDisabled skip that source.
     */
    public static final String[] searchUrls = {
            "http://one.mangasource.example/search?keyword=%s",
            "http://two.mangasource.example/search?key=%s",
            "http://three.mangasource.example/search"};

    private static final SourceConfig instance = new SourceConfig();

    public static SourceConfig getInstance() {
        return instance;
    }

    /**
     * Fills AppManager.allManga from the asset manga_list.txt: a title, a tab and its address a line.
     */
    public void loadMangaList() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                AppManager.getInstance().getCurrentActivity().getAssets().open("manga_list.txt"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // "Title\taddr\textra" gives the title and address and ignores the rest. A line
                // with no tab, such as a blank one, yields one part and is skipped.
                String[] parts = line.split("\t");
                if (parts.length < 2)
                    continue;
                MangaItem item = new MangaItem();
                item.title = parts[0];
                item.url = parts[1];
                AppManager.allManga.add(item);
            }
        } catch (IOException e) {
            // If reading fails partway, the items added so far stay in the list.
            e.printStackTrace();
        }
    }
}
