package com.km.morph.imagesearch.listener;

/**
 * Hears of the photo chosen from the web search: its local path and its licence (null when none).
 */
public interface SearchResultListener {
    void returnResult(String imagePath, String licence);
}
