/*
 * Fetches and parses one page with Jsoup, sending a fixed desktop browser User-Agent. Each
 * getDocument call makes a new blocking request, so it must not run on the UI thread.
 */
package com.quavilia;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.IOException;

/**
 * A page fetched with a browser's User-Agent.
 */
public class HtmlSource {
    public static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Safari/537.36";

    private final String url;

    public HtmlSource(String url) {
        this.url = url;
    }

    public Document getDocument() throws IOException {
        return Jsoup.connect(url).userAgent(USER_AGENT).get();
    }
}
