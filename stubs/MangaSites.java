/*
 * Stand-in for the sites that the app reads, which can't be reached from here: the list site, the
 * en.dm5.com search and the three extra search sources, each answered in the shape that the app's
 * parsers read, plus a small PNG for any cover address. Pages are made from the small catalogue
 * below. The app reaches it through the JVM's proxy setting (http.proxyHost=127.0.0.1,
 * http.proxyPort=PORT), so its addresses stay as written; the Host header names the site.
 * Run alone: java stubs/MangaSites.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class MangaSites {
    static final String LIST_SITE = "mangaviet.example";
    // The search sites, in this order: each serves its own share of the catalogue (see serves).
    static final String[] SEARCH_SITES = {"en.dm5.com", "one.mangasource.example", "two.mangasource.example", "three.mangasource.example"};
    static final int PAGE_SIZE = 12;
    static final int SEARCH_PAGE_SIZE = 2;

    record Manga(int id, String title, String author, String genre, String status, String summary,
                 String lastChapter, LocalDate date, double rating, long views) {
    }

    static final List<Manga> CATALOGUE = new ArrayList<>();

    static {
        String[] rows = {
                "Red Dragon Harbor|Lan Vu|Adventure|Ongoing|A port town where dragons carry the mail|Chapter 41|2026-12-01|8.7|1234567",
                "Moon Blade Chronicle|Kenji Aoki|Action|Ongoing|A swordsmith forges a blade from moonlight|Chapter 88|2026-11-20|8.1|987654",
                "Paper Sky Garden|Mai Tran|Slice of life|Completed|Two sisters grow a garden on a rooftop|Chapter 30|2025-06-14|7.4|45678",
                "Iron Lantern|Duc Pham|Mystery|Ongoing|A night watchman hunts a lantern thief|Chapter 12|2026-10-02|7.9|23456",
                "Red Dragon Tea House|Hoa Le|Comedy|Ongoing|The tea house staff are all retired dragons|Chapter 57|2026-12-10|8.9|765432",
                "Red Dragon Diner|Sam Park|Cooking|Ongoing|A diner that only opens after midnight|Chapter 23|2026-11-28|7.6|54321",
                "Red Dragon Pass|Minh Ngo|Adventure|Hiatus|Smugglers cross the mountains by dragon|Chapter 19|2026-08-08|7.2|34567",
                "Red Dragon Express|Yuki Mori|Action|Ongoing|A train crew fights sky pirates|Chapter 64|2026-12-05|8.3|456789",
                "Red Dragon Academy|Thu Dang|School|Ongoing|A school for young dragon riders|Chapter 102|2026-12-12|9.1|2345678",
                "Glass Harbor Nights|Anh Bui|Romance|Completed|Letters between two lighthouse keepers|Chapter 45|2024-02-17|8.0|123456",
                "The Quiet Forge|Rin Sato|Fantasy|Ongoing|A blacksmith who never speaks|Chapter 33|2026-09-30|7.7|67890",
                "Silver Kite|Bao Ho|Sports|Completed|A kite-fighting tournament by the sea|Chapter 70|2023-11-11|7.1|98765",
                "River of Lanterns|Linh Do|Drama|Ongoing|A festival that lasts a hundred nights|Chapter 26|2026-11-02|8.4|345678",
                "Nine Tailed Courier|Aya Kudo|Fantasy|Ongoing|A fox spirit delivers parcels|Chapter 51|2026-12-08|8.6|876543",
                "Winter Orchard|Quang Vo|Drama|Completed|An apple farm in the highlands|Chapter 38|2025-01-25|7.3|43210",
                "Salt and Thunder|Nam Trinh|Action|Ongoing|Sailors caught in an endless storm|Chapter 29|2026-10-19|7.8|210987",
                "Clockwork Heron|Emi Ono|Sci-fi|Ongoing|A mechanical bird learns to fly|Chapter 17|2026-07-07|7.0|19876",
                "Ash Valley Knights|Tuan Ly|Action|Ongoing|Knights guard a valley of ash|Chapter 93|2026-12-03|8.2|1098765",
                "Summer Signal|Hana Ito|Romance|Completed|A radio club in a seaside town|Chapter 24|2022-08-21|7.5|56789",
                "The Last Ferryman|Khoa Mai|Mystery|Ongoing|The ferry crosses to an island no map shows|Chapter 48|2026-11-15|8.8|654321",
                "Amber Crown|Vy Luong|Fantasy|Ongoing|A queen who rules from a library|Chapter 61|2026-10-27|8.5|432109",
                "Hollow Moon Cafe|Sora Endo|Slice of life|Ongoing|A cafe for travellers between worlds|Chapter 35|2026-12-11|7.9|321098",
                "Star Cartographer|Hieu Cao|Sci-fi|Ongoing|A girl maps the stars by hand|Chapter 22|2026-09-09|8.0|87654",
                "Blue Fox Detective|Mio Kato|Mystery|Completed|A detective agency run by a fox|Chapter 80|2024-12-24|8.3|543210",
                "Thousand Steps|Long Dinh|Sports|Ongoing|A climber trains on the temple stairs|Chapter 40|2026-11-25|7.6|76543",
                "Lotus Engine|Ren Abe|Sci-fi|Ongoing|An engine that runs on flowers|Chapter 14|2026-12-06|7.4|65432",
                "Shadow Postman|Phuc Ta|Horror|Ongoing|Letters arrive from people long gone|Chapter 27|2026-10-10|8.1|234567",
                "Green Tide|Nao Ueda|Drama|Completed|A fishing village and its last boat|Chapter 52|2023-05-05|7.2|32109",
                "Midnight Bakery|Tam Huynh|Cooking|Ongoing|Bread that grants one small wish|Chapter 31|2026-12-09|8.4|198765",
                "Copper Sparrow|Kai Mura|Action|Ongoing|A thief with wings of copper|Chapter 46|2026-11-11|7.8|109876"};
        for (String row : rows) {
            String[] f = row.split("\\|");
            CATALOGUE.add(new Manga(CATALOGUE.size(), f[0], f[1], f[2], f[3], f[4], f[5], LocalDate.parse(f[6]),
                    Double.parseDouble(f[7]), Long.parseLong(f[8])));
        }
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Serving the stand-in sites on 127.0.0.1:" + args[0]);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", MangaSites::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            Map<String, String> form = decode(exchange.getRequestURI().getRawQuery());
            form.putAll(decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String type = "text/html; charset=utf-8";
            String page;
            if (exchange.getRequestURI().getPath().endsWith(".png")) {
                type = "image/png";
                page = null;
            } else if (host.equals(LIST_SITE)) {
                page = listPage(Integer.parseInt(form.getOrDefault("sort", "5")), Integer.parseInt(form.getOrDefault("page", "1")));
            } else if (host.equals(SEARCH_SITES[0])) {
                page = siteSearch(found(0, form.get("title")), Integer.parseInt(form.getOrDefault("page", "1")));
            } else if (host.equals(SEARCH_SITES[1])) {
                page = sourceOne(found(1, form.get("keyword")));
            } else if (host.equals(SEARCH_SITES[2])) {
                page = sourceTwo(found(2, form.get("key")));
            } else if (host.equals(SEARCH_SITES[3]) && exchange.getRequestMethod().equals("POST")) {
                page = sourceThree(found(3, form.get("keywords")));
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = page == null ? cover(exchange.getRequestURI().getPath()) : page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The query or form fields, each decoded once. */
    static Map<String, String> decode(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty())
            return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** Search site 0 serves every fourth entry from 0, site 1 from 1, and so on; every tenth entry is on all of them, and entries 5, 15, 25 on every source. */
    static boolean serves(int site, Manga manga) {
        return manga.id() % 4 == site || manga.id() % 10 == 0 || (site > 0 && manga.id() % 10 == 5);
    }

    static List<Manga> found(int site, String keyword) {
        List<Manga> found = new ArrayList<>();
        for (Manga manga : CATALOGUE)
            if (serves(site, manga) && keyword != null
                    && manga.title().toLowerCase(Locale.ROOT).contains(keyword.toLowerCase(Locale.ROOT)))
                found.add(manga);
        return found;
    }

    /** The list site: 1 by title, 2 by views, 3 by rating, 4 oldest update first, 5 newest update first. */
    static String listPage(int sort, int page) {
        List<Manga> sorted = new ArrayList<>(CATALOGUE);
        Comparator<Manga> order = switch (sort) {
            case 1 -> Comparator.comparing(Manga::title);
            case 2 -> Comparator.comparingLong(Manga::views).reversed();
            case 3 -> Comparator.comparingDouble(Manga::rating).reversed();
            case 4 -> Comparator.comparing(Manga::date);
            case 5 -> Comparator.comparing(Manga::date).reversed();
            default -> Comparator.comparingInt(Manga::id);
        };
        sorted.sort(order);
        int pages = (sorted.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        List<Manga> shown = sorted.subList(Math.min(sorted.size(), (page - 1) * PAGE_SIZE), Math.min(sorted.size(), page * PAGE_SIZE));
        StringBuilder html = new StringBuilder("<html><body><div class=\"list\"><p class=\"head\"><span>Title</span><span>Updated</span><span>Views</span></p>\n");
        for (Manga m : shown)
            html.append(String.format("<p><span data-tiptip=\"tip-%d\"><a href=\"/truyen/%d\">%s</a></span><span>%s</span><span>%s</span></p>\n",
                    m.id(), m.id(), m.title(), m.date().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")),
                    String.format(Locale.ROOT, "%,d", m.views()).replace(',', '.')));
        html.append("</div>\n");
        for (Manga m : shown)
            html.append(String.format("<div class=\"tooltip\" id=\"tip-%d\"><img id=\"tiptip-content-%d\" src=\"/covers/%d.png\"><b>%s</b> %s</div>\n",
                    m.id(), m.id(), m.id(), m.title(), m.summary()));
        html.append("<div class=\"paging\">");
        for (int p = 1; p <= pages; p++)
            html.append(String.format("<a class=\"page\" href=\"/danh-sach?sort=%d&page=%d\">%d</a>", sort, p, p));
        html.append(String.format("<a class=\"page\" href=\"/danh-sach?sort=%d&page=%d\">Next</a></div></body></html>", sort, Math.min(pages, page + 1)));
        return html.toString();
    }

    /** en.dm5.com: SEARCH_PAGE_SIZE matches a page, the first page's first as a detail block and the others as rows; pages past the last are empty. */
    static String siteSearch(List<Manga> found, int page) {
        StringBuilder html = new StringBuilder("<html><body>");
        List<Manga> shown = found.subList(Math.min(found.size(), (page - 1) * SEARCH_PAGE_SIZE), Math.min(found.size(), page * SEARCH_PAGE_SIZE));
        if (shown.isEmpty())
            return html.append("</body></html>").toString();
        Manga m = shown.get(0);
        if (page == 1)
            html.append(String.format("<div class=\"mt70\"><a href=\"/manhua-%d/\" title=\"%s\">%s</a>"
                            + "<div class=\"cover\"><img src=\"http://en.dm5.com/covers/%d.png\"></div>"
                            + "<div class=\"title\"><span>%s <span class=\"score\">%.1f分</span></span></div>"
                            + "<p class=\"subtitle\">作者：%s</p><p class=\"content\">%s</p>"
                            + "<div class=\"bottom\"><a class=\"btn-2\" href=\"/m%d/\" title=\"%s\">Read</a></div>"
                            + "<div class=\"tip\"><span class=\"block\">状态 %s</span><span class=\"block\">题材 %s</span></div></div>\n",
                    m.id(), m.title(), m.title(), m.id(), m.title(), m.rating(), m.author(), m.summary(), m.id(), m.lastChapter(), m.status(), m.genre()));
        html.append("<ul class=\"mh-list\">");
        for (Manga r : page == 1 ? shown.subList(1, shown.size()) : shown)
            html.append(String.format("<li><div class=\"mh-item\"><a href=\"/manhua-%d/\" title=\"%s\"><p class=\"mh-cover\" style=\"background-image: url(http://en.dm5.com/covers/%d.png)\"></p></a>"
                            + "<p class=\"zl\"><span>Rating</span><span class=\"icon star-%d\"></span></p><p class=\"author\">作者：%s</p>"
                            + "<p class=\"desc\">%s</p><p class=\"chapter\"><a href=\"/m%d/\" title=\"%s\">%s</a></p></div></li>\n",
                    r.id(), r.title(), r.id(), Math.round(r.rating() / 2), r.author(), r.summary(), r.id(), r.lastChapter(), r.lastChapter()));
        return html.append("</ul></body></html>").toString();
    }

    static String sourceOne(List<Manga> found) {
        StringBuilder html = new StringBuilder("<html><body><div class=\"book-result\"><ul>");
        for (Manga m : found)
            html.append(String.format("<li><a class=\"bcover\" href=\"/book/%d/\" title=\"%s\"><img src=\"/covers/%d.png\"></a>"
                            + "<dl class=\"book-detail\"><dd><span>类型：%s</span></dd><dd><span>作者：%s</span></dd><dd><span>简介：%s[详情]</span></dd></dl>"
                            + "<div class=\"score-avg\"><strong>%.1f</strong></div>"
                            + "<div class=\"tags status\"><span>%s</span><span>%s</span><a href=\"/book/%d/last\">%s</a></div></li>\n",
                    m.id(), m.title(), m.id(), m.genre(), m.author(), m.summary(), m.rating(), m.status(), m.date(), m.id(), m.lastChapter()));
        return html.append("</ul></div></body></html>").toString();
    }

    static String sourceTwo(List<Manga> found) {
        StringBuilder html = new StringBuilder("<html><body><div class=\"list_mh\">");
        for (Manga m : found)
            html.append(String.format("<ul><li class=\"title\"><a href=\"/comic/%d/\" title=\"%s\">%s</a></li><li><img src=\"/covers/%d.png\"></li>"
                            + "<li class=\"biaoqian\">状态：%s</li><li class=\"info\">更新：%s</li></ul>\n",
                    m.id(), m.title(), m.title(), m.id(), m.status(), m.date()));
        return html.append("</div></body></html>").toString();
    }

    static String sourceThree(List<Manga> found) {
        StringBuilder html = new StringBuilder("<html><body><div class=\"tab-con autoHeight\"><ul>");
        for (Manga m : found)
            html.append(String.format("<li><a href=\"/manga/%d/\" title=\"%s\"><img src=\"/covers/%d.png\"></a>"
                            + "<p class=\"auth\">%s</p><p class=\"newPage\">最新：%s</p></li>\n",
                    m.id(), m.title(), m.id(), m.author(), m.lastChapter()));
        return html.append("</ul></div></body></html>").toString();
    }

    /** A small solid cover, its colour taken from the address. */
    static byte[] cover(String path) throws IOException {
        BufferedImage image = new BufferedImage(48, 64, BufferedImage.TYPE_INT_RGB);
        int colour = 0x404040 | (path.hashCode() & 0xBFBFBF);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
                image.setRGB(x, y, colour);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
