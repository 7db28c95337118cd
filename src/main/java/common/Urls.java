package common;

/**
 * Addresses of the list site.
 */
public class Urls {
    public static final String BASE_URL = "http://mangaviet.example";
    /**
     * LIST_URL plus String.format(SORT_FORMAT, 5) plus "2" asks for sort 5, page 2.
     */
    public static final String LIST_URL = BASE_URL + "/danh-sach";
    // Takes the sort number; the page number is appended after it.
    public static final String SORT_FORMAT = "?sort=%d&page=";
}
