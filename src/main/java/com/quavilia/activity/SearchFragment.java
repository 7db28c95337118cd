/*
 * Runs a keyword search in three stages, each feeding the next: a paged search on one fixed site,
 * then a parallel search over the configured sources, then a filter over a locally held manga
 * list. Each stage is an AsyncTask that holds the fragment weakly, builds MangaItem lists on a
 * background thread and hands them to onSearchResult with a mode of 0, 1 or -1. onSearchResult
 * appends them to the shared items list, updates the paging counters and starts the next stage.
 * Results are matched against what the list already holds, so no entry is added twice. The scroll
 * listener fetches more site pages, and onDetach cancels any task still running.
 */
package com.quavilia.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavilia.HtmlSource;
import com.quavilia.AppManager;
import com.quavilia.DividerDecoration;
import com.quavilia.GridSpacingDecoration;
import com.quavilia.vi.R;
import com.quavilia.zh.common.SourceConfig;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import common.MangaItem;
import common.MangaAdapter;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

/**
 * The instance fields are shared with the nested tasks, which read items from their background
 * threads while onSearchResult changes it on the UI thread.
 */
public class SearchFragment extends Fragment {

    /**
     * Backs the adapter and is replaced in every onCreateView; results are only ever appended,
     * never removed.
     */
    private ArrayList<MangaItem> items;
    private MangaAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Site paging counters: another page is requested only while maxPage > page, so with both at 1
     * no scroll fetch happens until a result raises maxPage.
     */
    private int maxPage = 1;
    private int page = 1;
    /**
     * True while a site page is in flight, so repeated scroll events at the bottom cannot start a
     * second fetch before onSearchResult clears it.
     */
    private boolean loading;
    /**
     * Ends with the page query parameter left open, so the page number passed to the task is
     * simply appended.
     */
    private String searchUrl = "";
    private Activity activity;
    /**
     * Only the newest site task is kept, so onDetach can cancel only that one.
     */
    private SiteSearchTask siteTask;
    /**
     * Created up front so onDetach always has an object to cancel; onSearchResult replaces both
     * with fresh tasks before the chain runs.
     */
    private MultiSourceSearchTask multiSourceTask = new MultiSourceSearchTask(this);
    private LocalFilterTask localFilterTask = new LocalFilterTask(this);

    /**
     * Makes a new task for every page, since an AsyncTask can only execute once, and remembers it
     * for cancellation.
     */
    private SiteSearchTask createSiteTask() {
        siteTask = new SiteSearchTask(this);
        return siteTask;
    }

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    /**
     * Called on the UI thread from each task's onPostExecute. An empty list sets maxPage to page,
     * which ends site paging. Worked case: page 1 returns ten items, so maxPage becomes 2 and
     * nothing else starts. Scrolling to the bottom fetches page 2, which returns nothing, so
     * maxPage stays 2 and page >= maxPage holds. The counters reset and the multi-source stage
     * begins.
     */
    private void onSearchResult(List<MangaItem> mangaDtoList, int mode) {
        if (mangaDtoList.isEmpty()) {
            maxPage = page;
        } else {
            items.addAll(mangaDtoList);
            // A site page with results may be followed by another, which the scroll listener asks
            // for at the bottom of the list.
            if (mode == 0) {
                maxPage = page + 1;
            }
        }

        // Cleared for every mode, so the scroll listener may fetch again once a result is in.
        loading = false;
        adapter.notifyDataSetChanged();

        // This check holds once the site's paging is over, and after every result of the later
        // stages, so the next stage starts then. Resetting both counters to 1 keeps the scroll
        // listener's maxPage > page check false while the later stages run.
        if (page >= maxPage) {
            page = 1;
            maxPage = 1;
            if (mode == 0) {
                // An AsyncTask can execute only once, so each run of the chain, such as after the
                // view is rebuilt, takes new tasks.
                multiSourceTask = new MultiSourceSearchTask(this);
                localFilterTask = new LocalFilterTask(this);
                multiSourceTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);//多源搜索
            }
            // The multi-source stage reports with mode 1, so its result starts the local filter,
            // which in turn reports with mode -1.
            if (mode == 1) {
                localFilterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);//本地过滤搜索
            }
            // Mode -1 is the last stage: the adapter's loading row is hidden, and the toast shows
            // only when no stage found anything.
            if (mode < 0) {
                adapter.showLoading = false;
                adapter.notifyDataSetChanged();
                if (items.size() == 0 && getContext() != null) {
                    Toast.makeText(getContext(), "No manga found!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Each new view starts the search over with an empty list and page 1. loading is set to true
     * so the scroll listener stays idle until the first site result arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);

        page = 1;
        maxPage = 1;
        loading = true;

        // Falls back to the activity that AppManager tracks when the fragment has none at this
        // point.
        activity = getActivity();
        if (activity == null) {
            activity = AppManager.getInstance().getCurrentActivity();
        }

        recyclerView = view.findViewById(R.id.recycler_view);
        // The adapter is given this same list instance, so items added in onSearchResult show
        // after notifyDataSetChanged.
        items = new ArrayList<>();
        ToolTipRelativeLayout toolTipRelativeLayout = view.findViewById(R.id.search_tooltip);
        adapter = new MangaAdapter(activity, items, -1, toolTipRelativeLayout);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                // canScrollVertically(1) is false once the list cannot move further down, that is,
                // at its bottom. All three conditions must hold for a fetch.
                if (!rv.canScrollVertically(1) && !loading && maxPage > page) {
                    loading = true;
                    // page is raised before the task starts, so the task fetches the new page and
                    // onSearchResult compares maxPage with it.
                    ++page;
                    createSiteTask().executeOnExecutor(AppManager.taskExecutor, searchUrl, String.valueOf(page));
                }
            }
        });

        AppManager.getInstance().bindAdapter(activity, recyclerView, adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerDecoration(getContext(), 0));
        recyclerView.addItemDecoration(new GridSpacingDecoration(2));
        // The keyword is encoded into the query; the task appends the page number, so page 2
        // requests searchUrl + "2".
        searchUrl = String.format("http://en.dm5.com/search?title=%s&language=1&t=0&ft=0&time=0&by=0&page=", AppManager.encode(AppManager.searchKeyword));
        // First fetch, with page still 1.
        createSiteTask().executeOnExecutor(AppManager.taskExecutor, searchUrl, String.valueOf(page));
        return view;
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
        // cancel(true) interrupts a running doInBackground, and a cancelled AsyncTask gets
        // onCancelled instead of onPostExecute, so no result from it reaches onSearchResult.
        if (siteTask != null) {
            siteTask.cancel(true);
        }
        if (multiSourceTask != null) {
            multiSourceTask.cancel(true);
        }
        if (localFilterTask != null) {
            localFilterTask.cancel(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * params[0] is the base URL ending in the page parameter and params[1] is the page number. The
     * fragment is held weakly, so a running task does not keep it alive.
     */
    private static class SiteSearchTask extends AsyncTask<String, Void, List<MangaItem>> {
        private WeakReference<SearchFragment> fragment;

        private SiteSearchTask(SearchFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        protected List<MangaItem> doInBackground(String... params) {
            List<MangaItem> mangaDtos = new ArrayList<>();
            // Favorites and blocked titles are read once per page; blocked titles are skipped and
            // favorite titles are flagged.
            List<String> favorites = AppManager.getInstance().getStore().getList("FAVORITES");
            List<String> block = AppManager.getInstance().getStore().getList("BLOCK");//忽略漫画
            try {
                // Concatenates the two parameters, so "…page=" and "3" make "…page=3".
                String url = params[0] + params[1];
                HtmlSource htmlSource = new HtmlSource(url);
                Document document = htmlSource.getDocument();
                Element bodyElement = document.body();

                Element root = bodyElement.getElementsByClass("mt70").first();
                // On page 1, a missing detail block returns an empty list without reading the
                // mh-item list. That empty list ends site paging and starts the next stage. On
                // later pages, parsing goes on to the list.
                if (root == null && fragment.get().page == 1) {
                    return mangaDtos;
                }

                String title, href, coverImgUrl, summary, lastChapter, status, theme, power, author, rate;
                // The detail block supplies more fields than list entries do: status, genre and
                // power come from its tip blocks.
                if (root != null) {
                    // 解析详情块
                    Node aElement = root.getElementsByTag("a").first();
                    Node image = root.getElementsByClass("cover").first().getElementsByTag("img").first();
                    Element content = root.getElementsByClass("title").first().getElementsByTag("span").first();
                    Element authorInfo = root.getElementsByClass("subtitle").first();
                    Element description = root.getElementsByClass("content").first();
                    Element lastChar = root.getElementsByClass("bottom").first();
                    Node lastChapterNode = lastChar.getElementsByClass("btn-2").first();//最新
                    Elements tips = root.getElementsByClass("tip").first().getElementsByClass("block");

                    title = aElement.attr("title");
                    href = aElement.attr("href");
                    // Relative links are resolved against the site root; links that already start
                    // with http are kept as they are.
                    if (!href.startsWith("http")) {
                        href = AppManager.resolveUrl("http://en.dm5.com", href);
                    }
                    lastChapter = lastChapterNode.attr("title");
                    coverImgUrl = image.attr("src");
                    summary = description.text().trim();
                    author = authorInfo.text().trim().replace("作者：", "");
                    // Drops the unit character after the score and appends "/10", so a score text
                    // of 8.5 plus its unit gives "8.5/10".
                    rate = content.getElementsByClass("score").text().replace("分", "") + "/10";
                    // All three start empty and stay empty when no tip carries the matching label.
                    status = theme = power = "";
                    for (Element element : tips) {
                        String text = element.text().trim();
                        if (text.startsWith("状态")) {
                            status = text.replaceAll("状态", "").trim();
                        }
                        if (text.startsWith("题材")) {
                            theme = text.replaceAll("题材", "").trim();
                        }
                        if (text.startsWith("战力：")) {
                            // ".*：" is greedy, so everything up to the last full-width colon is
                            // removed and only the value after it remains.
                            power = text.replaceAll(".*：", "").trim();
                        }
                    }

                    // The detail entry is checked only against the block list, not against entries
                    // already shown.
                    if (!block.contains(title)) {
                        MangaItem manga = new MangaItem();
                        manga.title = title;
                        manga.url = href;
                        manga.summary = summary;
                        manga.lastChapter = lastChapter;
                        manga.cover = coverImgUrl;
                        manga.rating = rate;
                        manga.author = author;
                        manga.status = status;
                        manga.genre = theme;
                        manga.power = power;
                        manga.favorite = favorites.contains(title);
                        mangaDtos.add(manga);
                    }
                }

                // Each list entry yields one item, whose cover comes from a style attribute and
                // whose rating comes from a class name.
                Elements mangaDivs = bodyElement.getElementsByClass("mh-item");//多结果列表
                for (Element div : mangaDivs) {
                    Node aElement = div.getElementsByTag("a").first();
                    Node image = div.getElementsByAttributeValueStarting("class", "mh-cover").first();
                    Node rateElement = div.getElementsByClass("zl").first().getElementsByTag("span").last();
                    Element authorInfo = div.getElementsByClass("author").first();
                    Element description = div.getElementsByClass("desc").first();
                    Node chapterLink = div.getElementsByClass("chapter").first().getElementsByTag("a").first();

                    title = aElement.attr("title");
                    href = aElement.attr("href");
                    if (!href.startsWith("http")) {
                        href = AppManager.resolveUrl("http://en.dm5.com", href);
                    }
                    String lastChapterTitle = chapterLink.attr("title");
                    coverImgUrl = image.attr("style").replaceAll(".*http", "http").replaceAll("\\).*", "");
                    summary = description.text().trim();
                    author = authorInfo.text().trim().replace("作者：", "");
                    // Keeps what follows the last "star-" in the class attribute, so "icon star-8"
                    // gives "8".
                    rate = rateElement.attr("class").replaceAll(".*star-", "");

                    if (block.contains(title)) {
                        continue;
                    }

                    MangaItem manga = new MangaItem();
                    manga.title = title;
                    manga.url = href;
                    manga.summary = summary;
                    manga.lastChapter = lastChapterTitle;
                    manga.cover = coverImgUrl;
                    manga.rating = rate;
                    manga.author = author;
                    manga.favorite = favorites.contains(title);

                    // Duplicates are matched by URL, ignoring case, first against everything
                    // already in the fragment's list and then against this page's own results.
                    boolean exist = false;
                    for (MangaItem mangaDto : fragment.get().items) {
                        if (mangaDto.url.equalsIgnoreCase(manga.url)) {
                            exist = true;
                            break;
                        }
                    }

                    if (!exist) {
                        boolean find = false;
                        for (MangaItem mangaDto : mangaDtos) {
                            if (mangaDto.url.equalsIgnoreCase(manga.url)) {
                                find = true;
                                break;
                            }
                        }

                        if (!find) {
                            mangaDtos.add(manga);
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }

            return mangaDtos;
        }

        /**
         * Runs on the UI thread and reports as mode 0, the site stage.
         */
        @Override
        protected void onPostExecute(List<MangaItem> mangaDtoList) {
            fragment.get().onSearchResult(mangaDtoList, 0);
        }
    }

    /**
     * Sends one job per enabled source to a private pool, waits for all of them, then merges the
     * results in configuration order, keeping the first item for each title.
     */
    private static class MultiSourceSearchTask extends AsyncTask<String, Void, List<MangaItem>> {
        private WeakReference<SearchFragment> fragment;

        private MultiSourceSearchTask(SearchFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        protected List<MangaItem> doInBackground(String... params) {
            // The sources' tasks put their results from the pool's threads at the same time.
            final Map<String, List<MangaItem>> map = new ConcurrentHashMap<>();
            // The queue is unbounded, so no submission is rejected.
            ThreadPoolExecutor executor = new ThreadPoolExecutor(AppManager.corePoolSize, AppManager.maxPoolSize,
                    1, TimeUnit.MINUTES, new LinkedBlockingQueue<Runnable>());
            List<Future<?>> futures = new ArrayList<>();
            // sourceUrls, sourceTypes and searchUrls are read with the same index. A source is
            // skipped when its search URL is marked disabled, and types other than 1, 2 and 3 get
            // no job.
            for (int i = 0; i < SourceConfig.sourceUrls.length; ++i) {
                int type = SourceConfig.sourceTypes[i];
                if (SourceConfig.searchUrls.length > i && AppManager.isSourceDisabled(SourceConfig.searchUrls[i])) {
                    continue;
                }

                if (type == 1) {
                    final int index = i;
                    futures.add(executor.submit(() -> {
                        try {
                            List<String> favorites = AppManager.getInstance().getStore().getList("FAVORITES");
                            List<String> block = AppManager.getInstance().getStore().getList("BLOCK");//忽略漫画
                            String source = SourceConfig.sourceUrls[index];
                            List<MangaItem> mangaDtos = new ArrayList<>();
                            // The search URL is a format pattern taking the encoded keyword. The
                            // fixed locale keeps the formatting the same on every device.
                            String url = String.format(new Locale("en"), SourceConfig.searchUrls[index], AppManager.encode(AppManager.searchKeyword));
                            HtmlSource htmlSource = new HtmlSource(url);
                            Document document = htmlSource.getDocument();
                            Element bodyElement = document.body();
                            Elements bookResult = bodyElement.getElementsByClass("book-result").first().getElementsByTag("li");
                            for (Element book : bookResult) {
                                Node headline = book.getElementsByClass("bcover").first();
                                Element rate = book.getElementsByClass("score-avg").first();
                                Node image = book.getElementsByTag("img").first();
                                Element statusTags = book.getElementsByClass("tags status").first();
                                // Author, genre and summary are found by the label each span
                                // starts with, inside the detail rows.
                                ArrayList<Element> paras = book.getElementsByClass("book-detail").first().getElementsByTag("dd");

                                String title = headline.attr("title").trim();
                                String href = headline.attr("href");
                                href = AppManager.resolveUrl(source, href);

                                String coverImgUrl = image.attr("src");
                                coverImgUrl = AppManager.resolveUrl(source, coverImgUrl);

                                // The score's first child gives the number, to which "/10" is
                                // appended.
                                String rateText = rate.child(0).text() + "/10";

                                String author = "", summary = "", theme = "";
                                for (Element para : paras) {
                                    Elements spans = para.children();
                                    for (Element span : spans) {
                                        String text = span.text().trim();

                                        if (text.startsWith("类型：")) {
                                            theme = text.replaceAll(".*：", "").trim();
                                        }

                                        if (text.startsWith("作者：")) {
                                            author = text.replaceAll(".*：", "").trim();
                                        }

                                        if (text.startsWith("简介：")) {
                                            summary = text.replaceAll(".*：", "").replace("[详情]", "").trim();
                                        }
                                    }
                                }

                                String status = "", lastChapterTitle = "", lastChapterUpdateTime = "";
                                // Status data is read only when at least two spans exist: the
                                // first span is the status and the second the update time, while
                                // the first link gives the last chapter. Otherwise all three stay
                                // empty.
                                if (statusTags != null && statusTags.getElementsByTag("span").size() > 1) {
                                    status = statusTags.getElementsByTag("span").first().text();
                                    lastChapterUpdateTime = statusTags.getElementsByTag("span").get(1).text();
                                    lastChapterTitle = statusTags.getElementsByTag("a").first().text();
                                }

                                if (block.contains(title)) {
                                    continue;
                                }

                                MangaItem manga = new MangaItem();
                                manga.title = title;
                                manga.url = href;
                                manga.cover = coverImgUrl;
                                manga.author = author;
                                manga.genre = theme;
                                manga.status = status;
                                manga.summary = summary;
                                manga.rating = rateText;
                                manga.lastChapter = lastChapterTitle;
                                manga.updateTime = lastChapterUpdateTime;
                                manga.favorite = favorites.contains(title);
                                // This stage and the local filter match duplicates by title,
                                // ignoring case, rather than by URL.
                                boolean exist = false;
                                for (MangaItem mangaDto : fragment.get().items) {
                                    if (mangaDto.title.equalsIgnoreCase(manga.title)) {
                                        exist = true;
                                        break;
                                    }
                                }

                                if (!exist) {
                                    boolean find = false;
                                    for (MangaItem mangaDto : mangaDtos) {
                                        if (mangaDto.title.equalsIgnoreCase(manga.title)) {
                                            find = true;
                                            break;
                                        }
                                    }

                                    if (!find) {
                                        mangaDtos.add(manga);
                                    }
                                }
                            }

                            // A list is stored only when the whole page parsed. A source whose job
                            // threw has no entry and adds nothing to the merge.
                            map.put(source, mangaDtos);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }));
                } else if (type == 2) {
                    final int index = i;
                    futures.add(executor.submit(() -> {
                        try {
                            List<String> favorites = AppManager.getInstance().getStore().getList("FAVORITES");
                            List<String> block = AppManager.getInstance().getStore().getList("BLOCK");//忽略漫画
                            String source = SourceConfig.sourceUrls[index];
                            List<MangaItem> mangaDtos = new ArrayList<>();
                            String url = String.format(new Locale("en"), SourceConfig.searchUrls[index], AppManager.encode(AppManager.searchKeyword));
                            HtmlSource htmlSource = new HtmlSource(url);
                            Document document = htmlSource.getDocument();
                            // Each ul inside the list_mh container is one book.
                            Element table = document.body().getElementsByClass("list_mh").first();
                            Elements books = table.getElementsByTag("ul");
                            for (Element book : books) {
                                Node headline = book.getElementsByClass("title").first().getElementsByTag("a").first();
                                Node image = book.getElementsByTag("img").first();
                                Element status = book.getElementsByClass("biaoqian").first();
                                Element updateTime = book.getElementsByClass("info").first();

                                String title = headline.attr("title").trim();
                                String href = headline.attr("href");
                                href = AppManager.resolveUrl(source, href);

                                String coverImgUrl = image.attr("src");
                                coverImgUrl = AppManager.resolveUrl(source, coverImgUrl);
                                // Both texts keep only what follows the last full-width colon.
                                String statusText = status.text().replaceAll(".*：", "").trim();
                                String updateTimeTitle = updateTime.text().replaceAll(".*：", "").trim();

                                if (block.contains(title)) {
                                    continue;
                                }

                                MangaItem manga = new MangaItem();
                                manga.title = title;
                                manga.url = href;
                                manga.cover = coverImgUrl;
                                manga.genre = statusText;
                                manga.summary = updateTimeTitle;
                                manga.favorite = favorites.contains(title);
                                boolean exist = false;
                                for (MangaItem mangaDto : fragment.get().items) {
                                    if (mangaDto.title.equalsIgnoreCase(manga.title)) {
                                        exist = true;
                                        break;
                                    }
                                }

                                if (!exist) {
                                    boolean find = false;
                                    for (MangaItem mangaDto : mangaDtos) {
                                        if (mangaDto.title.equalsIgnoreCase(manga.title)) {
                                            find = true;
                                            break;
                                        }
                                    }

                                    if (!find) {
                                        mangaDtos.add(manga);
                                    }
                                }
                            }

                            map.put(source, mangaDtos);
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }));
                } else if (type == 3) {
                    final int index = i;
                    futures.add(executor.submit(() -> {
                        try {
                            List<String> favorites = AppManager.getInstance().getStore().getList("FAVORITES");
                            List<String> block = AppManager.getInstance().getStore().getList("BLOCK");//忽略漫画
                            String source = SourceConfig.sourceUrls[index];
                            List<MangaItem> mangaDtos = new ArrayList<>();
                            // This source's search URL is used as is: the keyword goes in the POST
                            // form field instead of the URL.
                            String url = SourceConfig.searchUrls[index];

                            // ignoreHttpErrors(true) makes Jsoup parse a page with an error status
                            // instead of throwing.
                            Document document = Jsoup.connect(url)
                                    .header("User-Agent", HtmlSource.USER_AGENT)
                                    .data("keywords", AppManager.searchKeyword)
                                    .ignoreHttpErrors(true)
                                    .post();
                            Element root = document.body().getElementsByClass("tab-con autoHeight").first();
                            Elements elements = root.getElementsByTag("li");
                            for (Element element : elements) {
                                Node title = element.getElementsByTag("a").first();
                                Node img = element.getElementsByTag("img").first();
                                Element writer = element.getElementsByClass("auth").first();
                                Element lastChapter = element.getElementsByClass("newPage").first();

                                String titleText = title.attr("title").trim();
                                String href = title.attr("href");
                                String hrefAbsolute = AppManager.resolveUrl(source, href);
                                String imgUrl = img.attr("src");
                                String imgUrlAbsolute = AppManager.resolveUrl(source, imgUrl);
                                String authorText = writer.text().trim();
                                String lastChapterText = lastChapter.text().replace("最新：", "").trim();
                                if (block.contains(titleText)) {
                                    continue;
                                }
                                MangaItem dto = new MangaItem();
                                dto.title = titleText;
                                dto.url = hrefAbsolute;
                                dto.cover = imgUrlAbsolute;
                                dto.author = authorText;
                                dto.lastChapter = lastChapterText;
                                dto.favorite = favorites.contains(titleText);
                                boolean exist = false;
                                for (MangaItem mangaDto : fragment.get().items) {
                                    if (mangaDto.title.equalsIgnoreCase(dto.title)) {
                                        exist = true;
                                        break;
                                    }
                                }

                                if (!exist) {
                                    boolean find = false;
                                    for (MangaItem mangaDto : mangaDtos) {
                                        if (mangaDto.title.equalsIgnoreCase(dto.title)) {
                                            find = true;
                                            break;
                                        }
                                    }

                                    if (!find) {
                                        mangaDtos.add(dto);
                                    }
                                }
                            }

                            map.put(source, mangaDtos);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }));
                }
            }
            // The submitted searches still run; the pool's threads end once they are done.
            executor.shutdown();

            List<MangaItem> mangaDtoList = new ArrayList<>();

            try {
                //阻塞等待所有子线程结束
                for (Future<?> future : futures) {
                    // get() blocks until each job has ended. The jobs catch their own errors, so
                    // an interrupt from cancel(true) is what leads to the catch below.
                    future.get();
                }

                boolean isAllDone = false;
                while (!isAllDone) {
                    isAllDone = true;
                    for (Future<?> future : futures) {
                        isAllDone &= future.isDone();
                    }

                    if (!isAllDone) {
                        //休眠500毫秒后再检查
                        Thread.sleep(500);
                    }
                }

                // Merging follows the configuration order, so when two sources both return "Title
                // X", the item from the earlier source is kept.
                for (String source : SourceConfig.sourceUrls) {
                    if (!map.containsKey(source)) {
                        continue;
                    }

                    for (MangaItem item : map.get(source)) {
                        boolean exist = false;
                        for (MangaItem temp : mangaDtoList) {
                            if (temp.title.equalsIgnoreCase(item.title)) {
                                exist = true;
                                break;
                            }
                        }

                        if (!exist) {
                            mangaDtoList.add(item);
                        }
                    }
                }
            } catch (Throwable throwable) {
                // Any failure while waiting or merging returns whatever was merged so far.
                throwable.printStackTrace();
            }

            return mangaDtoList;
        }

        @Override
        protected void onPostExecute(List<MangaItem> mangaDtoList) {
            fragment.get().onSearchResult(mangaDtoList, 1);
        }
    }

    /**
     * Matches the keyword against the titles in the app-wide manga list, with no network access.
     */
    private static class LocalFilterTask extends AsyncTask<String, Void, List<MangaItem>> {
        private WeakReference<SearchFragment> fragment;

        private LocalFilterTask(SearchFragment fragment) {
            this.fragment = new WeakReference<>(fragment);
        }

        @Override
        protected List<MangaItem> doInBackground(String... params) {
            // When the shared list is empty, SourceConfig is asked to load it before filtering.
            if (AppManager.allManga.size() == 0) {
                SourceConfig.getInstance().loadMangaList();
            }
            List<MangaItem> mangaDtos = new ArrayList<>();
            // Iterates over a copy of the shared list rather than the list itself.
            ArrayList<MangaItem> dtos = new ArrayList<>(AppManager.allManga);
            for (MangaItem item : dtos) {
                // A case-insensitive substring match, so an empty keyword matches every title.
                if (item.title.toLowerCase().contains(AppManager.searchKeyword.toLowerCase())) {
                    boolean exist = false;
                    for (MangaItem temp : fragment.get().items) {
                        if (temp.title.equalsIgnoreCase(item.title)) {
                            exist = true;
                            break;
                        }
                    }

                    // Items already shown and titles repeated within this result are both left
                    // out, matched by title ignoring case.
                    if (!exist) {
                        boolean ignore = false;
                        for (MangaItem temp : mangaDtos) {
                            if (temp.title.equalsIgnoreCase(item.title)) {
                                ignore = true;
                                break;
                            }
                        }

                        if (!ignore) {
                            mangaDtos.add(item);
                        }
                    }
                }
            }

            return mangaDtos;
        }

        @Override
        protected void onPostExecute(List<MangaItem> mangaDtoList) {
            // Mode -1 marks the final stage, so onSearchResult hides the loading row and may show
            // the no-results toast.
            fragment.get().onSearchResult(mangaDtoList, -1);
        }
    }
}
