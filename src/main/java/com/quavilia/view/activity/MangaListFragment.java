/*
 * Fetches a paginated manga listing as HTML, turns each row into a MangaItem, and appends the rows
 * to a one-column RecyclerView as the user scrolls. onCreateView builds the base URL from
 * Urls.LIST_URL or AppManager.listUrl plus the stored sort choice, then starts the first
 * MangaListLoader. The scroll listener starts one loader for each further page. Loaders run on the
 * shared AppManager.taskExecutor, hold the fragment weakly, and write maxPage and currentPage back
 * to it. showResults then appends the rows, clears loading and decides whether more pages remain.
 */
package com.quavilia.view.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavilia.HtmlSource;
import com.quavilia.AppManager;
import com.quavilia.DividerDecoration;
import com.quavilia.GridSpacingDecoration;
import com.quavilia.vi.R;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import common.MangaAdapter;
import common.Urls;
import common.MangaItem;

import org.jsoup.helper.StringUtil;
import org.jsoup.nodes.Element;

public class MangaListFragment extends Fragment {
    private Activity activity;
    private RecyclerView recyclerView;
    private ArrayList<MangaItem> mangas;
    private MangaAdapter adapter;
    /**
     * Each loader raises this to the largest numeric page label found in the paging block; nothing
     * here lowers it.
     */
    private int maxPage = 1;
    private int currentPage = 1;
    private String baseUrl = "";
    /**
     * True from onCreateView until the first result is shown, and again from each scroll-triggered
     * request until its result is shown. While true, the scroll listener starts no new page.
     */
    private boolean loading;

    private MangaListLoader loadTask;

    public static MangaListFragment newInstance() {
        return new MangaListFragment();
    }

    private void showResults(List<MangaItem> result) {
        // For example, with maxPage 5, page 2 with 20 rows keeps hasMore, page 2 with 8 rows ends
        // it, and page 5 ends it whatever its size. Nothing here sets hasMore back to true.
        if (currentPage >= maxPage || result.size() <= 10)
            adapter.hasMore = false;
        loading = false;
        if (!result.isEmpty())
            mangas.addAll(result);
        // The adapter is bound again when the first page arrives.
        if (currentPage == 1) AppManager.getInstance().bindAdapter(getActivity(), recyclerView, adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The section is selected only for the plain listing, when AppManager has neither a list
        // URL nor a search keyword set.
        if (AppManager.listUrl.isEmpty() && AppManager.searchKeyword.isEmpty())
            ((Main) activity).selectSection(1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_manga_list, container, false);
        // Drops loads still queued on the shared executor before this screen queues its own.
        AppManager.taskExecutor.getQueue().clear();

        // Paging state is reset for each new view. loading starts as true because the first page
        // is requested at the end of this method.
        currentPage = 1;
        maxPage = 1;
        loading = true;
        activity = getActivity();
        // Falls back to AppManager's current activity when the fragment has none.
        if (activity == null)
            activity = AppManager.getInstance().getCurrentActivity();
        recyclerView = rootView.findViewById(R.id.list);
        mangas = new ArrayList<>();
        ToolTipRelativeLayout tipRelativeLayout = rootView.findViewById(R.id.main_content);
        adapter = new MangaAdapter(activity, mangas, -1, tipRelativeLayout);
        // Load the next page once the list is scrolled to the bottom
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // canScrollVertically(1) is false once the list is at its bottom. For example, at
                // page 2 of 5 with no load running, currentPage becomes 3 and the loader fetches
                // baseUrl followed by "3".
                if (!recyclerView.canScrollVertically(1) && !loading && maxPage > currentPage) {
                    loading = true;
                    currentPage++;
                    createLoadTask().executeOnExecutor(AppManager.taskExecutor, new String[]{baseUrl, String.valueOf(currentPage)});
                }
            }
        });
        AppManager.getInstance().bindAdapter(activity, recyclerView, adapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
        recyclerView.addItemDecoration(new GridSpacingDecoration(2));

        baseUrl = Urls.LIST_URL;
        if (!AppManager.listUrl.isEmpty())
            baseUrl = AppManager.listUrl;
        // The sort value defaults to 5 when none has been stored. It is formatted into
        // Urls.SORT_FORMAT, so each loader's page number is appended after it.
        SharedPreferences preferences = activity.getSharedPreferences("MangaVietInfo", Context.MODE_PRIVATE);
        int sort = preferences.getInt("MANGA_SORT", 5);
        baseUrl += String.format(Urls.SORT_FORMAT, sort);
        createLoadTask().executeOnExecutor(AppManager.taskExecutor, new String[]{baseUrl, String.valueOf(currentPage)});

        return rootView;
    }

    @Override
    public void onDestroy() {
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
        if (loadTask != null)
            loadTask.cancel(true);
    }

    private MangaListLoader createLoadTask() {
        loadTask = new MangaListLoader(this);
        return loadTask;
    }

    private static class MangaListLoader extends AsyncTask<String, Void, List<MangaItem>> {
        private WeakReference<MangaListFragment> fragmentRef;
        // Set when the page could not be fetched.
        private boolean failed;

        private MangaListLoader(MangaListFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected void onPreExecute() {
            // Also covers the first load, which the scroll listener does not start.
            fragmentRef.get().loading = true;
        }

        @Override
        protected List<MangaItem> doInBackground(String... params) {
            List<MangaItem> result = new ArrayList<>();
            // Both lists are read once per page and compared with the row title by exact match.
            List<String> favoritedMangas = AppManager.getInstance().getStore().getList("FAVORITES");
            List<String> blockedByTitles = AppManager.getInstance().getStore().getList("BLOCK");
            try {

                // params holds the base URL and the page number, joined here into the request URL.
                Element doc = new HtmlSource(params[0] + params[1]).getDocument().body();

                Element paging = doc.getElementsByClass("paging").first();
                if (paging != null)
                    for (Element page : paging.getElementsByClass("page")) {
                        String pageStr = page.text();
                        // Non-numeric labels are ignored. maxPage is written from this background
                        // thread straight into the fragment.
                        if (StringUtil.isNumeric(pageStr)) {
                            int pageInt = Integer.parseInt(pageStr);
                            if (fragmentRef.get().maxPage < pageInt) fragmentRef.get().maxPage = pageInt;
                        }
                    }
                Element mangaList = doc.getElementsByClass("list").first();

                ArrayList<Element> children = mangaList.children();
                // The first child is the list header
                children.remove(0);
                for (Element manga : children) {
                    String imgId;
                    Element mangaImage, mangaName, mangaViews, mangaUpdate;
                    // Only p children are treated as rows.
                    if (!manga.tagName().toLowerCase().equals("p"))
                        continue;
                    // Each row points to its tooltip element, which holds the cover and description
                    Element tooltip = doc.getElementById(manga.getElementsByTag("span").first().attr("data-tiptip"));
                    // The cover comes from the tooltip element. The name link, update text and
                    // view count come from the row's first, second and third span.
                    mangaImage = tooltip.getElementsByTag("img").first();
                    mangaName = manga.getElementsByTag("span").first().getElementsByTag("a").first();
                    mangaUpdate = manga.getElementsByTag("span").get(1);
                    mangaViews = manga.getElementsByTag("span").get(2);

                    String title = mangaName.text();
                    String url = mangaName.attr("href");
                    url = AppManager.resolveUrl(Urls.BASE_URL, url);
                    // Pattern.quote makes any regex characters in the title literal. The first
                    // occurrence of the title is removed from the tooltip text, and what remains
                    // becomes the summary.
                    String description = tooltip.text().replaceFirst(Pattern.quote(title), "").trim();
                    String update = AppManager.getString(R.string.reading_updated) + ": " + mangaUpdate.text();
                    String imgUrl = mangaImage.attr("src");
                    imgUrl = AppManager.resolveUrl(Urls.BASE_URL, imgUrl);
                    // For example, "1.234.567" becomes "1234567", then "1,234,567 views" when the
                    // default locale groups digits with commas. Text that is not a number, such as
                    // "N/A", becomes "N/A views".
                    String views = mangaViews.text().replace(".", "");
                    try {
                        views = new DecimalFormat("#,###,###").format(Long.valueOf(views)) + " views";
                    } catch (Exception e) {
                        views += " views";
                    }
                    // imageId is the image's id with the "tiptip-content-" text removed.
                    imgId = mangaImage.id().replaceAll("tiptip-content-", "");

                    // Blocked rows are skipped only after they have been parsed.
                    if (blockedByTitles.contains(title))
                        continue;
                    MangaItem m = new MangaItem();
                    m.title = title;
                    m.url = url;
                    m.summary = description;
                    m.updateInfo = update;
                    m.cover = imgUrl;
                    m.views = views;
                    m.imageId = imgId;
                    m.favorite = favoritedMangas.contains(title);

                    boolean isAdded = false;
                    // A row is dropped if its URL already appears in the shown list or earlier in
                    // this page's result, so overlapping pages add no duplicates.
                    for (MangaItem mm : fragmentRef.get().mangas)
                        if (mm.url.contentEquals(m.url)) {
                            isAdded = true;
                            break;
                        }
                    if (isAdded) continue;
                    isAdded = false;
                    for (MangaItem mm : result)
                        if (mm.url.contentEquals(m.url)) {
                            isAdded = true;
                            break;
                        }
                    if (!isAdded)
                        result.add(m);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                // Only an IOException marks the page as failed. Any other error leaves failed
                // false, and the rows parsed before either kind of error are still returned.
                failed = e instanceof IOException;
            }
            return result;
        }

        @Override
        protected void onPostExecute(List<MangaItem> result) {
            try {
                // A page that could not be fetched is asked for again at the next scroll to the
                // bottom, instead of being skipped.
                if (failed)
                    fragmentRef.get().currentPage--;
                // The result is shown even when the page failed, so loading is cleared and the
                // next scroll can request again.
                fragmentRef.get().showResults(result);
            } catch (Throwable e) {
                // Exceptions raised while updating the fragment are only printed.
                e.printStackTrace();
            }
        }

    }
}
