/*
 * Shows the titles from the stored "RECENT" list as a one-column manga list. A menu toggle keeps
 * only the titles that HistoryFilter reports as unread, and a menu action empties the history.
 * Loading runs in HistoryLoader on the shared AppManager.taskExecutor. The loader holds the
 * fragment weakly and passes its result to showHistory on the main thread, which replaces the list
 * contents. A load starts from onResume whenever the list is empty and from reload after each
 * filter toggle, and onDetach cancels the latest task.
 */
package com.quavilia.view.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavilia.AppManager;
import com.quavilia.HistoryFilter;
import com.quavilia.DividerDecoration;
import com.quavilia.GridSpacingDecoration;
import com.quavilia.vi.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import common.MangaAdapter;
import common.MangaItem;

public class HistoryFragment extends Fragment {
    private RecyclerView recyclerView;
    private ArrayList<MangaItem> mangas;
    private MangaAdapter adapter;
    private HistoryLoader loadTask;

    /**
     * HistoryLoader reads this on its background thread, once for each entry.
     */
    private boolean hideRead = false;

    public static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    /**
     * The list is replaced rather than appended to, because each load reads the whole stored list.
     * hasMore is set to false because history has no further pages to fetch.
     */
    private void showHistory(ArrayList<MangaItem> history) {
        mangas.clear();
        mangas.addAll(history);
        adapter.hasMore = false;
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((Main) activity).selectSection(5);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);
        setHasOptionsMenu(true);

        // Drops tasks still waiting on the shared executor, so loads queued by an earlier screen
        // do not start after this one. A task already running is not affected.
        AppManager.taskExecutor.getQueue().clear();

        recyclerView = rootView.findViewById(R.id.list);
        mangas = new ArrayList<>();
        // The adapter is given mangas itself, so later changes to that list only need a
        // notifyDataSetChanged.
        adapter = new MangaAdapter(getActivity(), mangas, -1, null);
        AppManager.getInstance().bindAdapter(getActivity(), recyclerView, adapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
        recyclerView.addItemDecoration(new GridSpacingDecoration(2));

        return rootView;
    }

    @Override
    public void onDestroy() {
        // onDestroy and onDestroyView both release whatever adapter is currently set on the list.
        AppManager.getInstance().releaseAdapter(recyclerView.getAdapter());
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        AppManager.getInstance().releaseAdapter(recyclerView.getAdapter());
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only the most recent task is held, because createLoadTask overwrites loadTask.
        // cancel(true) keeps AsyncTask from calling onPostExecute for that task.
        if (loadTask != null)
            loadTask.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_hideread) {
            hideRead = !hideRead;
            // Full opacity (255) marks the filter as on, and 100 dims the icon when it is off.
            if (hideRead)
                item.getIcon().setAlpha(255);
            else
                item.getIcon().setAlpha(100);
            reload();
        }

        if (id == R.id.action_clearhistory) {
            // Overwrites the stored history with an empty list, then clears the shown items
            // directly without starting a load.
            AppManager.getInstance().openStore(getActivity()).putList("RECENT", new ArrayList<>());
            AppManager.getInstance().syncRecent(getContext(), true);
            mangas.clear();
            adapter.notifyDataSetChanged();
        }

        // The superclass result is returned for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }

    private void reload() {
        mangas.clear();
        // The adapter is reset and the list emptied before the new task starts, so the old entries
        // are gone while loading.
        adapter.reset();
        adapter.notifyDataSetChanged();
        createLoadTask().executeOnExecutor(AppManager.taskExecutor, new String[]{});
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem hideRead = menu.findItem(R.id.action_hideread);
        if (hideRead != null) {
            // The icon shows the filter's state, as after a toggle.
            hideRead.getIcon().setAlpha(this.hideRead ? 255 : 100);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        // mangas is created in onCreateView, which runs before onResume, so this loads only when
        // nothing is shown yet.
        if (mangas.size() == 0)
            createLoadTask().executeOnExecutor(AppManager.taskExecutor, new String[]{});

        adapter.notifyDataSetChanged();
        super.onResume();
    }

    private HistoryLoader createLoadTask() {
        loadTask = new HistoryLoader(this);
        return loadTask;
    }

    private static class HistoryLoader extends AsyncTask<String, Void, ArrayList<MangaItem>> {
        private WeakReference<HistoryFragment> fragmentRef;

        private HistoryLoader(HistoryFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<MangaItem> doInBackground(String... params) {
            ArrayList<MangaItem> result = new ArrayList<>();

            try {
                // A failure anywhere in the loop is caught below, and the titles gathered before
                // it are still returned.
                for (String mangaTitle : AppManager.getInstance().getStore().getList("RECENT")) {
                    // Skip malformed entries
                    if (mangaTitle.length() > 150)
                        continue;
                    // Only the title is filled in; the other MangaItem fields keep their defaults.
                    MangaItem m = new MangaItem();
                    m.title = mangaTitle;
                    // For example, with hideRead on, a title for which isUnread returns false is
                    // dropped. With it off, every title of up to 150 characters is kept.
                    if (fragmentRef.get().hideRead && !HistoryFilter.isUnread(mangaTitle))
                        continue;
                    result.add(m);
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<MangaItem> result) {
            // Runs on the main thread after doInBackground returns.
            fragmentRef.get().showHistory(result);
        }

    }
}
