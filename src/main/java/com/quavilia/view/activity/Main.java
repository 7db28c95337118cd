/*
 * Shows one screen fragment at a time in the container: the list, history or search screen,
 * switched from the action bar. onCreate registers the activity with AppManager and reopens the
 * store before any fragment is created. show() resets the section to 0 so the history-only items
 * hide, and the new screen calls selectSection to set its title and menu. A search stores its
 * keyword in AppManager.searchKeyword before the search screen is created.
 */
package com.quavilia.view.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quavilia.AppManager;
import com.quavilia.activity.SearchFragment;
import com.quavilia.vi.R;

/**
 * The start: one screen at a time in the container, chosen from the action bar.
 */
public class Main extends FragmentActivity {
    /**
     * Only 5 is ever tested. It selects title_section5 and shows the hide-read and clear-history
     * items; every other value gets title_section1 and hides them.
     */
    private int section;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate. Fragments restored there may already read the store or
        // call AppManager.getString.
        AppManager.getInstance().setCurrentActivity(this);
        AppManager.getInstance().openStore(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // On recreation the FragmentManager brings back the previous screen, and replacing it here
        // would throw that screen away.
        if (savedInstanceState == null)
            show(MangaListFragment.newInstance());
    }

    /**
     * Called by the screen that opens: titles the bar for it and shows its menu items.
     */
    public void selectSection(int number) {
        section = number;
        setTitle(number == 5 ? R.string.title_section5 : R.string.title_section1);
        invalidateOptionsMenu();
    }

    /**
     * Replaces the screen with a new one, keeping no back stack.
     */
    private void show(Fragment fragment) {
        section = 0;
        invalidateOptionsMenu();
        // commit is asynchronous, so the new fragment is attached only when the main looper next
        // runs.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem search = menu.findItem(R.id.action_search);
        ((SearchView) search.getActionView()).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The keyword is stored before show, so the new search screen finds it when it
                // starts. Collapsing the search view closes the input box.
                AppManager.searchKeyword = query;
                search.collapseActionView();
                show(SearchFragment.newInstance());
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false keeps the default behaviour; typing alone starts nothing.
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_hideread).setVisible(section == 5);
        menu.findItem(R.id.action_clearhistory).setVisible(section == 5);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_list) {
            // The list screen always opens with an empty keyword.
            AppManager.searchKeyword = "";
            show(MangaListFragment.newInstance());
            return true;
        }
        if (item.getItemId() == R.id.action_history) {
            show(HistoryFragment.newInstance());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
