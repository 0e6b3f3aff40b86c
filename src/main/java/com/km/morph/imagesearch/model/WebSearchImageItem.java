package com.km.morph.imagesearch.model;

/**
 * One photo that the web search answered: the full image's URL, its thumbnail's URL and its
 * licence (null when the search gave none).
 */
public class WebSearchImageItem {

    private final String url;
    private final String thumbnail;
    private final String licence;

    public WebSearchImageItem(String url, String thumbnail, String licence) {
        this.url = url;
        this.thumbnail = thumbnail;
        this.licence = licence;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getLicence() {
        return licence;
    }
}
