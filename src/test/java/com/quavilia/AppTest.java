/*
 * Base for Robolectric tests that drive Main from end to end. Before each test it starts the
 * MangaSites server once per JVM and points the JVM's HTTP proxy at it, so the app's plain http
 * requests reach that server. It also empties AppManager's static keyword and list address, which
 * outlive each test. Helpers seed preferences, start Main, pump the main looper while pool threads
 * work, press menu items and read rows. Rows are read by binding every adapter position into a
 * fresh holder, so tests see all rows, not just those on screen.
 */
package com.quavilia;

import android.content.Context;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.quavilia.vi.R;
import com.quavilia.view.activity.Main;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.MangaSites;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in sites once and Main as Android would; helpers read the screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * 0 means the server has not started. Once started, it stays up for every later test in the
     * JVM.
     */
    private static int port;

    @Before
    public void startSites() throws Exception {
        if (port == 0)
            port = MangaSites.start(0).getAddress().getPort();
        // The default ProxySelector reads these properties for each connection, so changing them
        // mid-test, as MangaListTest does, redirects later requests. An empty nonProxyHosts makes
        // even local addresses go through the proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("http.nonProxyHosts", "");
        AppManager.searchKeyword = "";
        AppManager.listUrl = "";
    }

    /** Stores lists as other parts of the app would, before Main reads them. */
    static void store(String key, String... values) {
        // The preferences name must match AppManager's. commit makes sure the value is written
        // before Main's onCreate reopens the store.
        RuntimeEnvironment.getApplication().getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE)
                .edit().putString(key, new JSONArray(List.of(values)).toString()).commit();
    }

    static Main startMain() {
        // setup takes the activity through create, start and resume. The 100 ms idle then runs the
        // fragment commit that show() posted.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return main;
    }

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Gives up after 20 seconds. Each round idles the main looper so results posted by pool
        // threads with runOnUiThread actually run.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Runs any work that was posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app's pool has no page or cover load running or queued. */
    static void waitForTasks() throws InterruptedException {
        // Both checks are needed, since a queued task has not started yet and so is not counted as
        // active.
        waitUntil(() -> AppManager.taskExecutor.getActiveCount() == 0 && AppManager.taskExecutor.getQueue().isEmpty());
    }

    static MenuItem menuItem(Main main, int id) {
        Menu menu = shadowOf(main).getOptionsMenu();
        return menu.findItem(id);
    }

    static void click(Main main, int id) {
        // Goes through onMenuItemSelected, as a real tap on the options panel would, which ends in
        // Main.onOptionsItemSelected.
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(main, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void search(Main main, String keyword) {
        MenuItem item = menuItem(main, R.id.action_search);
        // The action view is expanded first. setQuery with submit true then calls Main's
        // onQueryTextSubmit.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(keyword, true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RecyclerView listOf(Main main) {
        View list = main.findViewById(R.id.recycler_view);
        // Screens use one of two view ids for their list.
        return list != null ? (RecyclerView) list : main.findViewById(R.id.list);
    }

    /** Scrolls to the bottom, as a user would, until the screen's loading row is gone and gives the rows' titles. */
    static List<String> loadedTitles(Main main) throws InterruptedException {
        waitUntil(() -> {
            RecyclerView list = listOf(main);
            // Keeps waiting while there is no adapter, and stops once no row is the empty loading
            // row. Otherwise it scrolls far down and lets 500 ms of looper time pass, so the
            // screen can load the next page.
            if (list.getAdapter() == null || !rows(list).contains(""))
                return list.getAdapter() != null;
            list.smoothScrollBy(0, 10000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return false;
        });
        return titles(listOf(main));
    }

    static Fragment screen(Main main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Each row as its texts, one a line, bound by the screen's own adapter; the loading row is "". */
    static List<String> rows(RecyclerView list) {
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            // The loading row has no visible text, so after trim it becomes "".
            rows.add(texts(holder.itemView).trim());
        }
        return rows;
    }

    private static String texts(View view) {
        if (view instanceof TextView)
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "\n" : "";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (String row : rows(list))
            titles.add(row.split("\n")[0]);
        return titles;
    }
}
