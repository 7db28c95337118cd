/*
 * Holds the process-wide state that all screens share: a thread pool for page and cover downloads,
 * the search keyword, the list address, the app's own manga list, the activity in front and a
 * Store of string lists backed by SharedPreferences. Main calls setCurrentActivity and then
 * openStore before any screen exists. Until openStore runs, the Store has no preferences and every
 * list reads as empty. Screens change lists in memory, and only RECENT is written back, through
 * syncRecent.
 */
package com.quavilia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import common.MangaAdapter;
import common.MangaItem;

/**
 * The app's shared state: the task pool, the search keyword, the stored lists and the activity in
 * front.
 */
public class AppManager {
    private static final String PREFERENCES = "MangaVietInfo";

    /**
     * The pool reads these sizes once, when the class loads. The queue is unbounded, so the pool
     * never starts more than corePoolSize threads; extra tasks wait in the queue instead.
     */
    public static int corePoolSize = 4;
    public static int maxPoolSize = 8;
    // Page loads and cover loads share this pool; a screen that opens clears its queue.
    public static final ThreadPoolExecutor taskExecutor = new ThreadPoolExecutor(corePoolSize, maxPoolSize,
            1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
    /**
     * Main sets this when a search is submitted and empties it when the list action is chosen.
     */
    public static String searchKeyword = "";
    public static String listUrl = "";
    /**
     * SourceConfig.loadMangaList appends to this list and never clears it.
     */
    public static final List<MangaItem> allManga = new ArrayList<>();

    private static final AppManager instance = new AppManager();

    private Activity currentActivity;
    private Store store = new Store(null);

    public static AppManager getInstance() {
        return instance;
    }

    /**
     * Uses form encoding, so "red Dragon" becomes "red+Dragon". UTF-8 is always supported, so the
     * exception is only rethrown as an unchecked one.
     */
    public static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Resolves href against base. A relative "x.html" replaces the last path segment of base, and
     * an absolute href replaces base outright. If either address is malformed, href is returned
     * unchanged.
     */
    public static String resolveUrl(String base, String href) {
        try {
            return new URL(new URL(base), href).toString();
        } catch (MalformedURLException e) {
            return href;
        }
    }

    public static String getString(int resId) {
        // Throws a NullPointerException if no activity has been set yet.
        return instance.currentActivity.getString(resId);
    }

    public static boolean isSourceDisabled(String searchUrl) {
        // The match is exact, so DISABLED_SOURCES must hold the very strings in
        // SourceConfig.searchUrls.
        return instance.getStore().getList("DISABLED_SOURCES").contains(searchUrl);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }

    public void bindAdapter(Activity activity, RecyclerView recyclerView, RecyclerView.Adapter<?> adapter) {
        recyclerView.setAdapter(adapter);
    }

    public void releaseAdapter(RecyclerView.Adapter<?> adapter) {
        // Only MangaAdapter keeps downloads to cancel; any other adapter is left alone.
        if (adapter instanceof MangaAdapter)
            ((MangaAdapter) adapter).cancelCoverLoads();
    }

    public Store getStore() {
        return store;
    }

    /**
     * Reads the stored lists anew from the preferences.
     */
    public Store openStore(Context context) {
        // Any list changed in memory but not written back is lost here. Each key is read again
        // from the preferences the first time it is asked for.
        store = new Store(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE));
        return store;
    }

    /**
     * Writes the RECENT list back to the preferences, at once when now is set.
     */
    public void syncRecent(Context context, boolean now) {
        // getList loads RECENT first if it has not been read yet. commit blocks until the write is
        // done; apply returns at once and writes in the background.
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString("RECENT", new JSONArray(store.getList("RECENT")).toString());
        if (now)
            editor.commit();
        else
            editor.apply();
    }

    /**
     * Lists of strings, each kept in the preferences as a JSON array under its key and held in
     * memory once read.
     */
    public static class Store {
        /**
         * Null only for the Store made at start-up, before openStore.
         */
        private final SharedPreferences preferences;
        /**
         * Caches each list on first read, so later edits to the preferences go unseen until
         * openStore makes a new Store.
         */
        private final Map<String, List<String>> lists = new HashMap<>();

        private Store(SharedPreferences preferences) {
            this.preferences = preferences;
        }

        /**
         * Returns the cached list itself, so a caller that changes it changes the Store's copy.
         * synchronized keeps two threads from reading and caching the same key at once.
         */
        public synchronized List<String> getList(String key) {
            List<String> list = lists.get(key);
            if (list == null) {
                list = new ArrayList<>();
                try {
                    // With no preferences, or no value stored under the key, this reads "[]", an
                    // empty list.
                    JSONArray array = new JSONArray(preferences == null ? "[]" : preferences.getString(key, "[]"));
                    for (int i = 0; i < array.length(); i++)
                        list.add(array.getString(i));
                } catch (JSONException e) {
                    // If the JSON cannot be parsed, the entries read before the error are kept and
                    // cached.
                    e.printStackTrace();
                }
                lists.put(key, list);
            }
            return list;
        }

        public synchronized void putList(String key, List<String> list) {
            // Stores a copy, so later changes to the caller's list do not reach the Store. Nothing
            // is written to the preferences here.
            lists.put(key, new ArrayList<>(list));
        }
    }
}
