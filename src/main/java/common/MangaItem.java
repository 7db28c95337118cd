/*
 * Holds one manga's texts, null where a site has none. MangaAdapter shows the non-empty ones,
 * downloads cover and stars favourites.
 */
package common;

/**
 * One manga as a row of the list, search and history screens. Each site fills the fields it has.
 */
public class MangaItem {
    public String title;
    public String url;
    public String cover;
    public String imageId;
    public String summary;
    public String author;
    public String status;
    public String genre;
    public String power;
    public String rating;
    public String views;
    public String updateInfo;
    public String updateTime;
    public String lastChapter;
    public boolean favorite;
}
